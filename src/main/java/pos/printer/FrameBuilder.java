/*
 * Wraps a command byte and payload into a frame: start byte, two-byte big-endian length, a fixed
 * byte, the command, in buildFrame a segment byte, then the payload, an end byte and an XOR
 * checksum over everything after the start byte.
 */
package pos.printer;

public class FrameBuilder
  {
    /*
     * 构建打印数据包
     * @param cmd 指令码
     * @param payload 要打印的数据
     */
    public static byte[] buildFrame(byte cmd, byte[] payload){
        // E.g. a 960-byte page (20 lines) gives 959/48 = 19, which is sent with the high bit set.
        int frameCountMinus1 = (payload.length - 1) / 48;//总的帧数-1
        int datalenght=payload.length+3;
        byte buf[] =new byte[payload.length+6+1+1];
        buf[0]=0x02;
        buf[1]=(byte) (datalenght>>8);
        buf[2]=(byte) (datalenght);
        buf[3]=0x01;
        buf[4]=cmd;//指令码
        buf[5]=(byte) ((frameCountMinus1 ) | (0x80));
        System.arraycopy(payload,0,buf,6,payload.length);
        buf[6+payload.length]=0x03;
        // The range ends at the checksum slot itself, which is still zero there and so leaves the
        // XOR unchanged.
        buf[6+payload.length+1]=xorChecksum(buf,1,buf.length-1);
        return buf;
    }

    public static byte[] buildShortFrame(byte cmd, byte[] payload){
        int datalenght=payload.length+2;
        byte buf[] =new byte[payload.length+5+1+1];
        buf[0]=0x02;
        buf[1]=(byte) (datalenght>>8);
        buf[2]=(byte) (datalenght);
        buf[3]=0x01;
        buf[4]=cmd;//指令码
        System.arraycopy(payload,0,buf,5,payload.length);
        buf[5+payload.length]=0x03;


        buf[5+payload.length+1]=xorChecksum(buf,1,buf.length-1);
        return buf;
    }
    public static byte xorChecksum(byte data[], int ndx1, int ndx2){
        byte[] d2=new byte[ndx2-ndx1+1];
        System.arraycopy(data,ndx1,d2,0,d2.length);
        byte x = 0x00;
        for (int i = 0; i < d2.length; i++) {
            x = (byte)(x ^ d2[i]);
        }
        return x;
    }
}
