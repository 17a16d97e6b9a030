/*
 * Extracts the application payload from a frame by dropping a 21-byte header and a 2-byte tail;
 * unpackFrame instead keeps only two bytes when the frame type at index 9 is C1 or C4. Both
 * methods rethrow any failure unchanged.
 */
package app.util.frame;

import f.o.a.meter.ByteUtils2;

public class FrameCodec {

    public static byte[] stripFrame(byte[] frame) throws Exception {
        try {
            // A 30-byte frame yields the 7 bytes at indices 21 to 27; a frame shorter than 23
            // bytes makes the array size negative and throws.
            int appLength = frame.length - 23;
            int appStart = 21;
            byte[] content = new byte[appLength];
            System.arraycopy(frame, appStart, content, 0, content.length);
            return content;
        } catch (Exception e) {
            throw e;
        }
    }

    public static byte[] unpackFrame(byte[] frame) throws Exception {
        try {
            String[] bytes = ByteUtils2.toSpacedHex(frame).split(" ");
            byte[] appFrame;
            // The type test reads token 9 of the spaced hex string and compares it
            // case-insensitively.
            if(!"C1".equalsIgnoreCase(bytes[9]) && !"C4".equalsIgnoreCase(bytes[9])){
                int appLength = frame.length - 23;
                int appStart = 21;
                appFrame = new byte[appLength];

                System.arraycopy(frame, appStart, appFrame, 0, appFrame.length);
            } else {
                // C1/C4 帧只取第9和第21字节
                appFrame = new byte[2];
                System.arraycopy(frame, 9, appFrame, 0, 1);
                System.arraycopy(frame, 21, appFrame, 1, 1);
                ByteUtils2.toSpacedHex(appFrame);
            }
            return appFrame;
        } catch (Exception e) {
            throw e;
        }
    }
}
