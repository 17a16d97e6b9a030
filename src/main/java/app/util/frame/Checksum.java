/*
 * Adds the bytes as signed values and keeps the low byte of the total.
 */
package app.util.frame;

public class Checksum {

    public static byte sumMod256(byte[] raw) {
        int total = 0;
        for (byte it : raw)
            total += it;
        // A negative total keeps its sign under %, but the byte cast still gives the low eight
        // bits: {0x80, 0x01} sums to -127 and returns 0x81; an empty array returns 0.
        return (byte) (total % 0x100);
    }

    public Checksum() {
        super();
    }

}
