/*
 * Checks arguments for AT88SC102 and AT88SC1608 card operations, then forwards them to one
 * PosManager held by each object. Bad input is rejected before any device call with negative
 * codes: -ENULL (-240) for null buffers, -EPARAM (-241) for bad types or lengths, -EOOB (-242) for
 * addresses or blocks out of range, and -101 in some methods. Several reads fill a fixed scratch
 * buffer and copy into the caller's array only when the native call returns a positive count. The
 * byte[]-returning reads log a non-positive result and return null.
 */
package cn.com.lornelix;

import android.util.Log;

public class At88scXX {
    /**
     * These are negated on return so every error code stays negative; for example, -ENULL is -240.
     */
    private final static int ENULL = 0xf0;
    private final static int EPARAM = 0xf1;
    private final static int EOOB = 0xf2;
    /**
     * Obtained once at construction and shared by every method of this object.
     */
    private PosManager mPosManager = PosManager.create();

    // at88sc102 check card type
    public int icc102CheckCardType(byte[] typeBuffer) {
        if (null == typeBuffer) {
            return -ENULL;
        } else if (typeBuffer.length != 2) {
            return -EPARAM;
        }

        return mPosManager.iccAt88sc102CheckCardType(typeBuffer);
    }

    // at88sc102 read application area
    public int icc102ReadAppArea(int address, int nOffset, int nLength, byte[] bufData) {
        // The native read fills a 64-byte scratch buffer, and only the first nLength bytes are
        // copied out, only when nRet is positive; on failure bufData is left untouched.
        if (null != bufData && bufData.length >= nLength) {
            byte[] bufTmp = new byte[64];
            int nRet = mPosManager.iccAt88sc102ReadAppArea(address, nOffset, nLength, bufTmp);
            if (nRet > 0) {
                System.arraycopy(bufTmp, 0, bufData, 0, nLength);
            }
            return nRet;
        } else {
            return -101;
        }
    }

    // at88sc102 read code protected block
    public int icc102ReadCodeProtectedBlock(int block, int length, byte[] buffer) {
        // block + length must stay within 8. For example, block 5 with length 3 passes (sum 8) but
        // length 4 fails (sum 9); the scratch buffer is sized to that limit.
        if (null == buffer || buffer.length < length || (block + length) > 8) {
            return -101;
        }
        byte[] bufTmp = new byte[8];
        int nRet = mPosManager.iccAt88sc102ReadCodeProtectedBlock(block, length, bufTmp);
        if (nRet > 0) {
            System.arraycopy(bufTmp, 0, buffer, 0, length);
        }
        return nRet;
    }

    // at88sc102 read data
    public int icc102ReadData(int nOffset, byte[] pTranBuffer, int nExpLen) {
        // Offset and expected length are each limited to 0..256 on their own; their sum and
        // pTranBuffer's size are not checked here.
        if (nOffset < 0 || nOffset > 256 || null == pTranBuffer || nExpLen < 0 || nExpLen > 256) {
            return -EPARAM;
        }
        return mPosManager.iccAt88sc102ReadData(nOffset, pTranBuffer, nExpLen);
    }

    // at88sc102 read block
    public int icc102ReadEraseKeyBlock(int type, int block, int length, byte[] blockData) {
        if (null == blockData) {
            return -ENULL;
        } else if (length != blockData.length) {
            return -EPARAM;
        } else if (type != 1 && type != 2) {
            return -EPARAM;
        }
        // Type is already known to be 1 or 2. Type 1 allows blocks 0..5 and lengths 1..6, and type
        // 2 allows blocks 0..3 and lengths 1..4; for example, type 2 with block 3 and length 5
        // gives -EOOB.
        if (type == 1) {// Application Zone Erase Ref
            if (block < 0 || block > 5 || length < 1 || length > 6)
                return -EOOB;
        } else if (type == 2) { // Application Zone Encryption Key
            if (block < 0 || block > 3 || length < 1 || length > 4)
                return -EOOB;
        }
        return mPosManager.iccAt88sc102ReadEraseKeyBlock(type, block, length, blockData);
    }

    // at88sc102 read error count block
    public int icc102ReadErrorCountBlock(byte[] errBuff) {
        if (null == errBuff) {
            return -ENULL;
        } else if (errBuff.length != 2) {
            return -EPARAM;
        }
        return mPosManager.iccAt88sc102ReadErrorCountBlock(errBuff);
    }

    // at88sc102 read mfrs lone code
    public byte[] icc102ReadMfrsLoneCode() {
        // Selector 1 uses an 8-byte buffer, and icc102ReadMfrsShortCode passes 0 with a 2-byte
        // buffer to the same native call.
        byte[] bufCode = new byte[8];
        int nRet = mPosManager.iccAt88sc102ReadMfrsCode((byte) 1, bufCode);
        if (nRet > 0) {
            return bufCode;
        } else {
            // The failure code goes only to the log; the caller sees null.
            Log.e("icc102ReadMfrsLoneCode", "ret = " + nRet);
            return null;
        }
    }

    // at88sc102 read mfrs short code
    public byte[] icc102ReadMfrsShortCode() {
        byte[] bufCode = new byte[2];
        int nRet = mPosManager.iccAt88sc102ReadMfrsCode((byte) 0, bufCode);
        if (nRet > 0) {
            return bufCode;
        } else {
            Log.e("icc102ReadMfrsShortCode", "ret = " + nRet);
            return null;
        }
    }

    // at88sc102 read pwd error count
    public int icc102ReadPwdErrorCount() {
        return mPosManager.iccAt88sc102ReadPwdErrorCount();
    }

    // at88sc102 read test block
    public byte[] icc102ReadTestBlock() {
        byte[] bufCode = new byte[2];
        int nRet = mPosManager.iccAt88sc102ReadTestBlock(bufCode);
        if (nRet > 0) {
            return bufCode;
        } else {
            Log.e("icc102ReadTestBlock", "ret = " + nRet);
            return null;
        }
    }

    // at88sc102 update pwd
    public int icc102UpdatePwd(byte[] pwd) {
        if (null == pwd) {
            return -ENULL;
        } else if (pwd.length != 2) {
            return -EPARAM;
        }
        return mPosManager.iccAt88sc102UpdatePwd(pwd);
    }

    // at88sc102 verify pwd
    public int icc102VerifyPwd(byte[] pwd) {
        if (null == pwd) {
            return -ENULL;
        } else if (pwd.length != 2) {
            return -EPARAM;
        }
        return mPosManager.iccAt88sc102VerifyPwd(pwd);
    }

    // at88sc102 write application zone
    public int icc102WriteAppArea(byte nType, byte nloc, byte[] DataBuffer) {
        // nloc is a signed byte, so values from -128 to 127 can arrive; only 0..63 passes. The
        // buffer length, which must be 1..64, is sent as the count.
        if (nType != 1 && nType != 2)
            return -EPARAM;
        if (nloc < 0 || nloc > 63) {
            return -EOOB;
        } else if (null == DataBuffer) {
            return -ENULL;
        } else if (DataBuffer.length < 1 || DataBuffer.length > 64) {
            return -EOOB;
        }
        return mPosManager.iccAt88sc102WriteAppArea(nType, nloc, DataBuffer.length, DataBuffer);
    }

    // at88sc102 write application erase/key block
    public int icc102WriteAppEraseKeyBlock(byte nType, byte nBlock, byte[] blockData) {
        // Uses the same type, block and length limits as icc102ReadEraseKeyBlock, but the length
        // comes from blockData itself, so there is no separate length to mismatch.
        if (null == blockData) {
            return -ENULL;
        } else if (nType != 1 && nType != 2) {
            return -EPARAM;
        }
        if (nType == 1) {// Application Zone Erase Ref
            if (nBlock < 0 || nBlock > 5 || blockData.length < 1 || blockData.length > 6)
                return -EOOB;
        } else if (nType == 2) { // Application Zone Encryption Key
            if (nBlock < 0 || nBlock > 3 || blockData.length < 1 || blockData.length > 4)
                return -EOOB;
        }
        return mPosManager.iccAt88sc102WriteAppEraseKeyBlock(nType, nBlock, blockData.length,
                blockData);
    }

    // at88sc102 write card mfrs data
    public int icc102WriteCardMfrsData(byte[] data) {
        // Only the 8-byte lower bound is checked; a longer array is passed whole.
        if (null != data && data.length >= 8)
            return mPosManager.iccAt88sc102WriteCardMfrsData(data);
        else
            return -101;
    }

    // at88sc102 write code protected block
    public int icc102WriteCodeProtectedBlock(int nBlock, int nBlockLen, byte[] pData) {
        // Only nBlockLen is checked against the array; nBlock goes to PosManager as given.
        if (null == pData || nBlockLen > pData.length)
            return -101;
        else
            return mPosManager.iccAt88sc102WriteCodeProtectedBlock(nBlock, nBlockLen, pData);
    }

    // at88sc102 write data
    public int icc102WriteData(int nOffset, byte[] nDataBuffer, int nExpLen) {
        if (nOffset < 0 || nOffset > 256 || null == nDataBuffer || nExpLen < 0 || nExpLen > 256) {
            return -EPARAM;
        }
        return mPosManager.iccAt88sc102WriteData(nOffset, nDataBuffer, nExpLen);
    }

    // at88sc102 write test block
    public int icc102WriteTestBlock(byte[] testBuff) {
        if (null != testBuff && testBuff.length >= 2)
            return mPosManager.iccAt88sc102WriteTestBlock(testBuff);
        else
            return -101;
    }

    // at88sc1608 certify
    public int icc1608Certify() {
        return mPosManager.iccAt88sc1608Certify();
    }

    // at88sc1608 check card type
    public int icc1608CheckCardType(byte[] typeBuffer) {
        if (null == typeBuffer) {
            return -ENULL;
        } else if (typeBuffer.length != 2) {
            return -EPARAM;
        }

        return mPosManager.iccAt88sc1608CheckCardType(typeBuffer);
    }

    // at88sc1608 read data
    public int icc1608Read(byte nType, byte nOffset, byte[] readbuffer) {
        // Only 0xB1 and 0xB5 are accepted. The casts make the comparison match the signed byte
        // value.
        if (nType != (byte) 0xB1 && nType != (byte) 0xB5) {
            return -EPARAM;
        }

        if (null == readbuffer) {
            return -ENULL;
        }

        if (nType == (byte) 0xB1) {
            // check address
            if ((nOffset & 0xFF) < 0) {
                return -EOOB;
            }

            if ((readbuffer.length < 1) || (readbuffer.length > 256)) {
                return -EOOB;
            }
        }

        if (nType == (byte) 0xB5) {
            // check address
            int addr = (nOffset & 0xFF);
            if ((addr < 0) || (addr > 127)) {
                return -EOOB;
            }

            if ((readbuffer.length < 1) || (readbuffer.length > 128)) {
                return -EOOB;
            }
        }
        // The whole buffer length is sent as the count, so the caller sizes readbuffer to the
        // number of bytes wanted.
        return mPosManager.iccAt88sc1608Read(nType, nOffset, readbuffer.length, readbuffer);
    }

    // at88sc1608 read authority
    public int icc1608ReadAuthority(byte accessCondId, Byte key) {
        // check access condition id
        if (accessCondId < 0 || accessCondId > 7) {
            return -EPARAM;
        }
        // The boxed key is passed straight through; this method does not check it for null.
        return mPosManager.iccAt88sc1608ReadAuthority(accessCondId, key);
    }

    // at88sc1608 select userarea
    public int icc1608SelectUserArea(byte nUserId) {
        // check user id
        if (nUserId < 0 || nUserId > 7) {
            return -EOOB;
        }
        return mPosManager.iccAt88sc1608SelectUserArea(nUserId);
    }

    // at88sc1608 verify key
    public int icc1608VerifyKey(byte nKey, byte[] pKeyBuf, byte nAccessCondId) {
        // Key 0 needs a 6-byte buffer, and keys 1 and 2 need 3 bytes. Checks run in order, so a
        // null buffer gives -ENULL before the access condition range 0..7 can give -EOOB.
        if (nKey != 0 && nKey != 1 && nKey != 2) {
            return -EPARAM;
        }
        if (null == pKeyBuf) {
            return -ENULL;
        }

        // check access condition id
        if (nAccessCondId < 0 || nAccessCondId > 7) {
            return -EOOB;
        }

        // check key length
        if (nKey == 0 && pKeyBuf.length != 6) {
            return -EPARAM;
        }

        if ((nKey == 1 || nKey == 2) && pKeyBuf.length != 3) {
            return -EPARAM;
        }

        return mPosManager.iccAt88sc1608VerifyKey(nKey, pKeyBuf, pKeyBuf.length, nAccessCondId);
    }

    // at88sc1608 write
    public int icc1608Write(byte nType, byte nOffset, byte[] writebuffer) {

        // Mirrors icc1608Read with types 0xB0 and 0xB4 in place of 0xB1 and 0xB5, using the same
        // address and length limits.
        if (nType != (byte) 0xB0 && nType != (byte) 0xB4) {
            return -EPARAM;
        }

        if (null == writebuffer) {
            return -ENULL;
        }

        if (nType == (byte) 0xB0) {
            // check address
            if ((nOffset & 0xFF) < 0) {
                return -EOOB;
            }

            if ((writebuffer.length < 1) || (writebuffer.length > 256)) {
                return -EOOB;
            }
        }

        if (nType == (byte) 0xB4) {
            // check address
            int addr = (nOffset & 0xFF);
            if ((addr < 0) || (addr > 127)) {
                return -EOOB;
            }

            if ((writebuffer.length < 1) || (writebuffer.length > 128)) {
                return -EOOB;
            }
        }

        return mPosManager.iccAt88sc1608Write(nType, nOffset, writebuffer.length, writebuffer);
    }

    // at88scxx power down
    public int powerDown() {
        return mPosManager.iccAt88scxxPowerDown();
    }

    // at88scxx power on
    public int powerOn() {
        return mPosManager.iccAt88scxxPowerOn();
    }
}
