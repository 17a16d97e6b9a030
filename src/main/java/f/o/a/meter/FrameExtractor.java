/*
 * Finds a complete, checksum-valid frame inside a buffer of received bytes. It scans for each 0x68
 * byte, sizes a candidate frame from its length field, and accepts it only if it fits in the
 * buffer, ends in 0x16 and its checksum byte matches Checksum.sumMod256 of the bytes before it.
 * Only cmdType 0 is handled; other values return null.
 */
package f.o.a.meter;

import app.util.frame.Checksum;

public class FrameExtractor {
    public static byte[] extractFrame(byte[] complete, String dataOrder, int cmdType) {
        byte[] data = null;
        String[] aa = ByteUtils2.toSpacedHex(complete).split(" ");
        try {
            if (cmdType == 0) {
                String[] innerAa;
                innerAa = ByteUtils2.toSpacedHex(complete).split(" ");
                for (int i = 0; i < innerAa.length; i++) {
                    // A frame with no data is 23 bytes, so i+22 must still be inside the buffer.
                    if ("68".equalsIgnoreCase(innerAa[i]) && (i + 23) <= innerAa.length) {// 保证帧的最小长度
                        // The length field sits at offsets 9 and 10 with the low byte first, so
                        // the two bytes are swapped before parsing. Adding 13 restores the full
                        // size: 0E 00 gives 14 + 13 = 27.
                        byte[] tmp = new byte[]{complete[i + 10], complete[i + 9]};
                        int len = Integer.parseInt(ByteUtils2.toSpacedHex(tmp).replace(" ", ""), 16) + 13;
                        byte[] bytes = new byte[len];
                        if (i + len <= innerAa.length) {
                            ByteUtils2.copyRange(complete, bytes, i, len);
                            if ("16".equals(ByteUtils2.toSpacedHex(new byte[]{bytes[len - 1]}).trim())) {// 前面一位是校验码
                                byte[] byts = new byte[len - 2];
                                System.arraycopy(bytes, 0, byts, 0, len - 2);
                                String dataOrderH = ByteUtils2.toHex(new byte[]{complete[i + 19], complete[i + 18]});

                                //计算校验码
                                byte tByte = Checksum.sumMod256(byts);
                                // The scan continues after a match, so when the buffer holds
                                // several valid frames the last one is returned.
                                if (tByte == bytes[len - 2]) {
                                    System.out.println("接受信息完整了，关闭信道。");
                                    data = bytes;
                                }

                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return data;
    }
}
