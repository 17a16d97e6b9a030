/*
 * Builds a 4-byte MAC by chaining single-DES encryptions over 8-byte blocks, with 80 00 padding on
 * the last block. Each block is XORed into the running value and then encrypted with
 * DesUtil.encrypt.
 */
package com.lantafen.BasePBOC;

public class MacEcbUtils {
    public static byte[] IV = new byte[8];


    /**
     * Returns null when the lengths differ, otherwise a new array holding the XOR of each byte
     * pair.
     */
    public static byte[] bytesXOR(byte[] buff1, byte[] buff2) {

        byte[] buff3;

        int len = buff1.length;

        if (len != buff2.length)
            return null;

        buff3 = new byte[len];
        for (int i = 0; i < len; i++) {
            buff3[i] = byteXOR(buff1[i], buff2[i]);
        }

        return buff3;
    }

    public static byte byteXOR(byte b1, byte b2) {
        // Masking to 0xFF and casting back keeps only the low 8 bits of the XOR.
        return (byte) ((0x00FF & b1) ^ (0x00FF & b2));
    }

    /**
     * Only the first len bytes of data are used, and iv must hold at least 8 bytes. For len=12,
     * blocks=1, and the final block is bytes 8 to 11 followed by 80 00 00 00.
     */
    public static byte[] singleDesMAC(byte[] iv, byte[] data, int len, byte[] key) throws Exception {


        byte[] MAC = new byte[8];
        byte[] BlockData = new byte[8];
        byte[] PadData;

        byte[] byPadData = new byte[]{(byte) 0x80, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00}; //填充
        byte[] byTemp = new byte[8]; //临时变量
        int blocks; //数据分组的块数量

        PadData = byPadData;

        //数据分组的块数量
        blocks = len / 8;

        //初始块
        System.arraycopy(iv, 0, MAC, 0, 8);

        //对MAC加密
        for (int i = 0; i <= blocks - 1; i++) {
            //每次取出8字节
            BlockData = new byte[8];
            // Reads data from i*8 to i*8+7, so data must hold at least blocks*8 bytes.
            System.arraycopy(data, i * 8, BlockData, 0, 8);

            //与MAC异或
            System.arraycopy(bytesXOR(MAC, BlockData), 0, MAC, 0, 8);

            //加密
            System.arraycopy(DesUtil.encrypt(MAC, key), 0, MAC, 0, 8);
        }

        //对最后一块填充
        BlockData = new byte[8];

        // When len is a multiple of 8, for example 16, a whole extra block of 80 00 00 00 00 00 00
        // 00 is still processed, so padding is never left out.
        if (len % 8 == 0) {
            System.arraycopy(PadData, 0, BlockData, 0, 8);
        } else {
            //最后一组不足8字节的部分填充 80 00 ...
            System.arraycopy(data, blocks * 8, BlockData, 0, len
                    - blocks * 8);
            // The pad starts at 0x80, so that byte comes right after the last data byte.
            System.arraycopy(PadData, 0, BlockData, len - blocks * 8,
                    8 - (len - blocks * 8));
        }

        //与MAC异或
        System.arraycopy(bytesXOR(MAC, BlockData), 0, MAC, 0, 8);

        //加密
        System.arraycopy(DesUtil.encrypt(MAC, key), 0, MAC, 0, 8);

        //取前4字节为MAC
        System.arraycopy(MAC, 0, byTemp, 0, 4);

        // Only the first 4 of the 8 final bytes are returned.
        return byTemp;

    }

}
