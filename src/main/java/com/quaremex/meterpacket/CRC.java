package com.quaremex.meterpacket;

public class CRC {//ushort 当成int 处理 byte当成 Short处理 否则变负数
    public static int getUnsignedByte(byte data){
        return data&0xff;
    }
    public long getUnsignedIntt (int data){
        return data&0xffffffffL;
    }
    public static int getUnsignedByte (short data){
        return data&0xffff;
    }
    /**
     * MSB-first CRC step over one byte. A sign-extended negative byte is harmless, because only
     * bit 0x80 is tested and the shift is masked to 8 bits.
     */
    public static int culCalcCRC(short crcByte,int crc) {
        short i = 0;
        for (i = 0; i < 8; i++) {
            // high bit of crc xor high bit of the data byte
            int ntemp = ((0x8000 & crc) >> 8) ^ (0x0080 & crcByte);
            crc = (ntemp == 0x80) ? (crc << 1) ^ 0x8005 : (crc << 1);
            // The left shift can push bits past 16, so this mask keeps crc within 0..0xFFFF.
            crc = 0xffff&crc;
            crcByte = (short)(0x00ff&(crcByte << 1));
        }
        return crc;
    }
    public static  String CalcCRC(String dataStr,Integer Plen) {
        byte SourceByte[] = Hex.hexToBytes(dataStr);
        // Plen trailing bytes are left out. For example, "AABBCC" with Plen 1 covers AA BB.
        int nbLen =   SourceByte.length - Plen;//计算字长度比字符的字长度 少一半 例：AA BB CC 3个字块  6个字符
        int icrc = CRC.getUnsignedByte((short)0xffff);
        for (int i = 0; i < nbLen; i++) {
            icrc = CRC.culCalcCRC (SourceByte[i], icrc);
        }

        // toHexString drops leading zeros, so 0x00A1 comes out as "A1" before padding.
        String mr0=Integer.toHexString(icrc).toUpperCase();
        mr0 = StringHelper.LeftPadCh(mr0,"0",4) ;
        return mr0;
    }
}
