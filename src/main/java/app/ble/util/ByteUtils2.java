/*
 * Static byte helpers: an XOR checksum, and big-endian two-byte reads and writes.
 */
package app.ble.util;

public class ByteUtils2 {
 
    /** 
     * 返回对byte[]数组内所有元素进行异或后的值 
     */  
    public static byte xorChecksum(byte[] data){  
        // Starts at 0, so an empty array gives 0.
        byte xor = 0;  
        for(int i = 0;i < data.length;i++){  
            xor ^= data[i];  
        }  
        return xor;  
    }  
 
    /** 
     * 读2个字节的short数值
     */  
    public static short readShort(byte[] data, int offset) {  
    	 short result = 0;
		try {
			// Big-endian: {0x12, 0x34} gives 0x1234 (4660) and {0xFF, 0xFF} gives -1. An offset
			// too close to the end is caught here, and the method returns 0.
			result = (short) (data[offset + 0] & 0xff);
	        result <<= 8;  
	        result += (data[offset + 1] & 0xff);  
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return result;
    }  
 
    /*
     * 写2个byte
     */
    public static boolean writeShort(int data, byte[] buf,
			int start, int len) {
    	// len is the space the caller has from start on; under 2 nothing is written and false
    	// comes back. Only the low 16 bits of data are kept, high byte first.
    	if (len < 2) {
    		return false;
    	}
		buf[start + 0] = (byte) ((data >> 8) & 0xFF);
		buf[start + 1] = (byte) (data & 0xFF);
		return true;
	}
    
}
