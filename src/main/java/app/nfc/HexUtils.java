/*
 * Turns the first length bytes of buffer into uppercase hex, two digits each, so {0x0A, 0xFF} with
 * length 2 gives "0AFF".
 */
package app.nfc;

public class HexUtils {  
    public static String toHex(byte[] buffer, long length)  
    {  
        String s = "";  
        for (int i=0; i<length; i++)  
        {  
            String s1 = Integer.toHexString(0xFF & buffer[i]);  
            if (s1.length() == 1)  
            {  
                s1 = '0' + s1;  
            }  
            s = s + s1.toUpperCase();  
        }  
         return s;  
    }  
}
