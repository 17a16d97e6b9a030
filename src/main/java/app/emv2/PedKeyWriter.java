package app.emv2;

import android.os.Bundle;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PedKeyInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import app.log.Logger;

public class PedKeyWriter {
    private PosSecurityManager posSecurity =
            PosSecurityManager.getDefault();
    private PosCardManager posCard =
            PosCardManager.getDefault();

    public PedKeyWriter() {
        PosAccessoryManager.getDefault();
    }

    public int writePinKey(int keyIndex, byte[] data, int keyLen, byte[] Kcv) {

        int kcv = 0;
        byte[] _kcv = null;
        if (Kcv == null) {
            Logger.logError(PedKeyWriter.class, "");
            kcv = 0;
            _kcv = new byte[5];
        } else {
            Logger.logError(PedKeyWriter.class, "");
            kcv = 1;
            _kcv = Kcv;
        }
        int masterKeyType = 2;
        int masterKeyIndex = keyIndex;
        int srcKeyType = 6;
        int srcKeyIndex = 6;

        int algthFlag = 0;
        byte[] aucBufIn = data;
        int dstKeyLen = keyLen;

        PedKeyInfo pedKeyInfo = new PedKeyInfo(masterKeyType, masterKeyIndex, srcKeyType, srcKeyIndex, algthFlag, dstKeyLen, aucBufIn);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(kcv, _kcv);
        writeKeyLoadIndex(12, data, keyLen);
        return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writeDerivedKey(int keyIndex,int keyIndexTwo, byte[] data, int keyLen, byte[] Kcv) {

        int kcv = 0;
        byte[] _kcv = null;
        if (Kcv == null) {
            Logger.logError(PedKeyWriter.class, "");
            kcv = 0;
            _kcv = new byte[5];
        } else {
            Logger.logError(PedKeyWriter.class, "");
            kcv = 1;
            _kcv = Kcv;
        }
        int masterKeyType = 2;
        int masterKeyIndex = keyIndex;
        int srcKeyType = 6;
        int srcKeyIndex = keyIndexTwo;

        int algthFlag = 32;
        byte[] aucBufIn = data;
        int dstKeyLen = keyLen;

        PedKeyInfo pedKeyInfo = new PedKeyInfo(masterKeyType, masterKeyIndex, srcKeyType, srcKeyIndex,algthFlag, dstKeyLen, aucBufIn);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(kcv, _kcv);
        writeKeyWithSlot(keyIndex,keyIndexTwo+1,data,keyLen);
        return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    /*写主密钥*/
    public int writeMasterKey(byte[] data, int keyLen) {
        byte[] Kcv = new byte[5];

        int masterKeyType = 0;
        int masterKeyIndex = 0;
        int srcKeyType = 5;
        int srcKeyIndex = 12;

        int algthFlag = 0;
        byte[] aucBufIn = data;
        int dstKeyLen = keyLen;

        PedKeyInfo pedKeyInfo = new PedKeyInfo(masterKeyType, masterKeyIndex, srcKeyType, srcKeyIndex, algthFlag, dstKeyLen, aucBufIn);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, Kcv);
        return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int closeCard() {
        return posCard.close();
    }

    public PosByteArray generateRandom(int num) {
        // 随机数输出变量
        PosByteArray rnd = new PosByteArray();
        posSecurity.PedGetRandom(num, rnd);
        return rnd;
    }

    public int removeContactlessCard() {
        Bundle bundle = new Bundle();
        bundle.putInt("picccard-mode", 82);
        return posCard.removeCard(bundle);
    }

    /*
    * DES运算，失败时重试
    * @return 0: 成功
    * */
    public int calculateDes(int srcKeyIndex, int DstKeyIndex, byte[] keys, byte[] buffer, int mode) {
        // 对要进行des运算的数据进行复制
        PosByteArray output = new PosByteArray(buffer, buffer.length);
        int ret = posSecurity.PedCalDes(srcKeyIndex, mode, keys, output);
        // 重试3次
        int i = 0;
        while (ret < 0) {
            try {
                Thread.currentThread();
                // 延时
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (i >= 3) {
                break;
            }
            ret = posSecurity.PedCalDes(srcKeyIndex, mode, keys, output);
            i++;
        }
        if (ret == 0) {
            System.arraycopy(output.buffer, 0, buffer, 0, output.buffer.length);
        }
        return ret;
    }

    /*擦除密钥*/
    public int eraseKeys() {
        return posSecurity.PedErase();
    }

    /*
    * 计算mac
    * */
    public int calculateMac(int keyIndex, int keytype, byte[] indata, byte[] outData, int algthflag) {
        PosByteArray output = new PosByteArray(outData, outData.length);
        int ret = posSecurity.PedGetMac(keyIndex, algthflag, indata, output);
        if (ret == 0) {
            System.arraycopy(output.buffer, 0, outData, 0, output.buffer.length);
        }
        return ret;
    }

    /*
    * 设置输入密码超时时间
    * */
    public int setIntervalTime(int timeout) {
        return posSecurity.PedSetIntervalTime(timeout, timeout);
    }

    /**
     * 写入密钥，参数全部由调用方指定
     *
     * @return 0: 成功
     * 非0: 失败
     */
    public int writeKeyFull(int cSrcKeyType, int ucSrcKeyIdx, int cDstKeyType, int ucDstKeyIdx, int nAlgorithmFlag, int unDstKeyLen, byte[] VoutBuf, int ucCheckMode, byte[] aucCheckBufIn) {
        Logger.logInfo(PedKeyWriter.class, "PedWriteKey:");

        Logger.logInfo(PedKeyWriter.class, "srcKeyType:" + cSrcKeyType + " srcKeyIdx:" + ucSrcKeyIdx + " dstKeyType:" + cDstKeyType + " dstKeyIdx:" + ucDstKeyIdx + " algthflag:" + nAlgorithmFlag + " dstKeyLen:" + unDstKeyLen);
        Logger.logInfo(PedKeyWriter.class, "mode:" + ucCheckMode);
        if (aucCheckBufIn != null) {
            String checkBufIn = HexUtils.toHexSpaced(aucCheckBufIn, aucCheckBufIn.length);
            Logger.logInfo(PedKeyWriter.class, "aucCheckBufIn:" + checkBufIn);
        }
        byte[] _kcv = null;


        if (ucCheckMode == 0) {
            _kcv = new byte[5];
        } else {
            _kcv = aucCheckBufIn;
        }

        PedKeyInfo pedKeyInfo = new PedKeyInfo(cSrcKeyType, ucSrcKeyIdx, cDstKeyType, ucDstKeyIdx, nAlgorithmFlag, unDstKeyLen, VoutBuf);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(ucCheckMode, _kcv);
        return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writeKeyWithIndex(int keyType,int keyIndex, int keyIndexTwo, byte[] data, int kcvMode, byte[] Kcv) {

        PedKeyInfo pedKeyInfo = new PedKeyInfo(2, keyIndexTwo, keyType, keyIndex, 0, data.length, data);
        byte[] _kcv = new byte[5];
        if (Kcv != null) {
            _kcv = Kcv;
        }


        PedKcvInfo pedKcvInfo = new PedKcvInfo(kcvMode, _kcv);
        return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }
        public int writeInitialKey(byte[] data, int keyLen) {
        byte[] Kcv = new byte[5];

        int masterKeyType = 0;
        int masterKeyIndex = 0;
        int srcKeyType = 5;
        int srcKeyIndex = 9;

        int algthFlag = 0;
        byte[] aucBufIn = data;
        int dstKeyLen = keyLen;

        PedKeyInfo pedKeyInfo = new PedKeyInfo(masterKeyType, masterKeyIndex, srcKeyType, srcKeyIndex,algthFlag, dstKeyLen, aucBufIn);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, Kcv);
        return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writeKeyLength(int keyIndex, byte[] data, int keyLen) {
        byte[] Kcv = new byte[5];

        int masterKeyType = 0;
        int masterKeyIndex = 0;
        int srcKeyType = 5;
        int srcKeyIndex = keyIndex;

        int algthFlag = 32;
        byte[] aucBufIn = data;
        int dstKeyLen = keyLen;

        PedKeyInfo pedKeyInfo = new PedKeyInfo(masterKeyType, masterKeyIndex, srcKeyType, srcKeyIndex, algthFlag, dstKeyLen, aucBufIn);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, Kcv);
        return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writeDebugKey(int keyIndex, int keyIndexTwo, byte[] data, int keyLen, byte[] Kcv) {

        int kcv = 0;
        byte[] _kcv = null;
        if (Kcv == null) {
            Logger.logError(PedKeyWriter.class, "");
            kcv = 0;
            _kcv = new byte[5];
        } else {
            Logger.logError(PedKeyWriter.class, "");
            kcv = 1;
            _kcv = Kcv;
        }
        int masterKeyType = 2;
        int masterKeyIndex = keyIndex;
        int srcKeyType = 4;
        int srcKeyIndex = keyIndexTwo;

        int algthFlag = 0;
        byte[] aucBufIn = data;
        int dstKeyLen = keyLen;

        PedKeyInfo pedKeyInfo = new PedKeyInfo(masterKeyType, masterKeyIndex, srcKeyType, srcKeyIndex, algthFlag, dstKeyLen, aucBufIn);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(kcv, _kcv);
        Logger.logInfo(PedKeyWriter.class,"[pedKeyInfo] = " + pedKeyInfo.toString());
        Logger.logInfo(PedKeyWriter.class,"" + pedKcvInfo.toString());
        writeKeyToSlot(keyIndex,keyIndexTwo+1,data,keyLen);
        return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writePinKeyAlt(int keyIndex, byte[] data, int keyLen, byte[] Kcv) {

        int kcv = 0;
        byte[] _kcv = null;
        if (Kcv == null) {
            Logger.logError(PedKeyWriter.class, "");
            kcv = 0;
            _kcv = new byte[5];
        } else {
            Logger.logError(PedKeyWriter.class, "");
            kcv = 1;
            _kcv = Kcv;
        }
        int masterKeyType = 2;
        int masterKeyIndex = keyIndex;
        int srcKeyType = 4;
        int srcKeyIndex = 2;

        int algthFlag = 0;
        byte[] aucBufIn = data;
        int dstKeyLen = keyLen;

        PedKeyInfo pedKeyInfo = new PedKeyInfo(masterKeyType, masterKeyIndex, srcKeyType, srcKeyIndex, algthFlag, dstKeyLen, aucBufIn);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(kcv, _kcv);
        writeKeyLoadIndex(11, data, keyLen);
        return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }



    public int writeKeyNoKcv(byte[] data, int keyLen) {
        int masterKeyType = 0;
        int masterKeyIndex = 0;
        int srcKeyType = 4;

        int srcKeyIndex = 2;

        int algthFlag = 0;
        byte[] aucBufIn = data;
        int dstKeyLen = keyLen;

        PedKeyInfo pedKeyInfo = new PedKeyInfo(masterKeyType, masterKeyIndex, srcKeyType, srcKeyIndex, algthFlag, dstKeyLen, aucBufIn);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, null);
        return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writeDerivedKeyAlt(int keyIndex, int keyIndexTwo, byte[] data, int keyLen, byte[] Kcv) {

        int kcv = 0;
        byte[] _kcv = null;
        if (Kcv == null) {
            Logger.logError(PedKeyWriter.class, "");
            kcv = 0;
            _kcv = new byte[5];
        } else {
            Logger.logError(PedKeyWriter.class, "");
            kcv = 1;
            _kcv = Kcv;
        }
        int masterKeyType = 2;
        int masterKeyIndex = keyIndex;
        int srcKeyType = 4;
        int srcKeyIndex = keyIndexTwo;

        int algthFlag = 32;
        byte[] aucBufIn = data;
        int dstKeyLen = keyLen;

        PedKeyInfo pedKeyInfo = new PedKeyInfo(masterKeyType, masterKeyIndex, srcKeyType, srcKeyIndex, algthFlag, dstKeyLen, aucBufIn);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(kcv, _kcv);
        writeKeyWithSlot(keyIndex,keyIndexTwo+1,data,keyLen);
        return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writeKeyAtIndex(int keyIndex, byte[] data, int keyLen) {
        byte[] Kcv = new byte[5];

        int masterKeyType = 0;
        int masterKeyIndex = 0;
        int srcKeyType = 5;
        int srcKeyIndex = keyIndex;

        int algthFlag = 0;
        byte[] aucBufIn = data;
        int dstKeyLen = keyLen;

        PedKeyInfo pedKeyInfo = new PedKeyInfo(masterKeyType, masterKeyIndex, srcKeyType, srcKeyIndex, algthFlag, dstKeyLen, aucBufIn);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, Kcv);
        return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }


    public int writeKeyToSlot(int keyIndex, int keyIndexTwo, byte[] data, int keyLen) {
        byte[] Kcv = new byte[5];

        int masterKeyType = 2;
        int masterKeyIndex = keyIndex;
        int srcKeyType = 5;
        int srcKeyIndex = keyIndexTwo;

        int algthFlag = 0;
        byte[] aucBufIn = data;
        int dstKeyLen = keyLen;

        PedKeyInfo pedKeyInfo = new PedKeyInfo(masterKeyType, masterKeyIndex, srcKeyType, srcKeyIndex, algthFlag, dstKeyLen, aucBufIn);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, Kcv);
        return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

public int writeKeyLoadIndex(int keyIndex, byte[] data, int keyLen) {
    byte[] Kcv = new byte[5];

    int masterKeyType = 2;
    int masterKeyIndex = 1;
    int srcKeyType = 5;
    int srcKeyIndex = keyIndex;

    int algthFlag = 0;
    byte[] aucBufIn = data;
    int dstKeyLen = keyLen;

    PedKeyInfo pedKeyInfo = new PedKeyInfo(masterKeyType, masterKeyIndex, srcKeyType, srcKeyIndex, algthFlag, dstKeyLen, aucBufIn);

    PedKcvInfo pedKcvInfo = new PedKcvInfo(0, Kcv);
    return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
}

    public int writeKeyWithSlot(int keyIndex, int keyIndexTwo, byte[] data, int keyLen) {
        byte[] Kcv = new byte[5];
        int masterKeyType = 2;
        int masterKeyIndex = keyIndex;
        int srcKeyType = 5;
        int srcKeyIndex = keyIndexTwo;

        int algthFlag = 32;
        byte[] aucBufIn = data;
        int dstKeyLen = keyLen;

        PedKeyInfo pedKeyInfo = new PedKeyInfo(masterKeyType, masterKeyIndex, srcKeyType, srcKeyIndex, algthFlag, dstKeyLen, aucBufIn);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, Kcv);
        return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writeKeyTypeTwo(byte[] data, int keyType, int keyLen)  {
        byte[] Kcv = new byte[5];
        int masterKeyType = 0;
        int masterKeyIndex = 0;
        int srcKeyType = 2;
        int srcKeyIndex = keyType;

        int algthFlag = 0;
        byte[] aucBufIn = data;
        int dstKeyLen = keyLen;

        PedKeyInfo pedKeyInfo = new PedKeyInfo(masterKeyType, masterKeyIndex, srcKeyType, srcKeyIndex, algthFlag, dstKeyLen, aucBufIn);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, Kcv);
        Logger.logError(PedKeyWriter.class,"" + pedKeyInfo.toString());
        Logger.logError(PedKeyWriter.class,"" + pedKcvInfo.toString());
        return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writeKeyWithDebug(byte[] data, int KeyType, int keyLen, byte[] Kcv) {


        int kcv = 0;
        byte[] _kcv = null;
        if (Kcv == null) {
            Logger.logError(PedKeyWriter.class,"");
            kcv = 0;
            _kcv = new byte[5];
        } else {
            Logger.logError(PedKeyWriter.class,"");
            kcv = 1;
            _kcv = Kcv;
        }
        int masterKeyType = 2;
        int masterKeyIndex = 64;
        int srcKeyType = 2;
        int srcKeyIndex = KeyType;

        int algthFlag = 0;
        byte[] aucBufIn = data;
        int dstKeyLen = keyLen;

        PedKeyInfo pedKeyInfo = new PedKeyInfo(masterKeyType, masterKeyIndex, srcKeyType, srcKeyIndex, algthFlag, dstKeyLen, aucBufIn);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(kcv, _kcv);
        Logger.logInfo(PedKeyWriter.class,"[pedKeyInfo] = " + pedKeyInfo.toString());
        Logger.logInfo(PedKeyWriter.class,"" + pedKcvInfo.toString());
        int status = posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
        Logger.logInfo(PedKeyWriter.class,"" + status);
        return status;
    }

    public int writeKeyTypeOne(byte[] data, int keyType, int keyLen, byte[] Kcv) {
        int kcv = 0;
        byte[] _kcv = null;
        if (Kcv == null) {
            Logger.logError(PedKeyWriter.class,"");
            kcv = 0;
            _kcv = new byte[5];
        } else {
            Logger.logError(PedKeyWriter.class,"");
            kcv = 1;
            _kcv = Kcv;
        }

        int masterKeyType = 1;
        int masterKeyIndex = 1;

        int srcKeyType = 2;
        int srcKeyIndex = keyType;

        int algthFlag = 0;
        byte[] aucBufIn = data;
        int dstKeyLen = keyLen;

        PedKeyInfo pedKeyInfo = new PedKeyInfo(masterKeyType, masterKeyIndex, srcKeyType, srcKeyIndex, algthFlag, dstKeyLen, aucBufIn);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(kcv, _kcv);
        return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writeKeyNoTag(byte[] data, int keyType, int keyLen){
        byte[] Kcv = new byte[5];
        int masterKeyType = 0;
        int masterKeyIndex = 0;
        int srcKeyType = 2;
        int srcKeyIndex = keyType;

        int algthFlag = 32;
        byte[] aucBufIn = data;
        int dstKeyLen = keyLen;

        PedKeyInfo pedKeyInfo = new PedKeyInfo(masterKeyType, masterKeyIndex, srcKeyType, srcKeyIndex, algthFlag, dstKeyLen, aucBufIn);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, Kcv);
        return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }


    public int writeKeyTagged(byte[] data, int keyType, int keyLen, byte[] Kcv) {


        if (Kcv == null) {
            Logger.logError(PedKeyWriter.class,"");
            Kcv = new byte[5];
        } else {
            Logger.logError(PedKeyWriter.class,"");
        }

        int masterKeyType = 1;
        int masterKeyIndex = 1;

        int srcKeyType = 2;
        int srcKeyIndex = keyType;

        int algthFlag = 32;
        byte[] aucBufIn = data;
        int dstKeyLen = keyLen;

        PedKeyInfo pedKeyInfo = new PedKeyInfo(masterKeyType, masterKeyIndex, srcKeyType, srcKeyIndex, algthFlag, dstKeyLen, aucBufIn);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, Kcv);
        return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writeKeyAltDebug(int KeyType, int keyIndex, byte[] data, int keyLen, byte[] Kcv) {

        int kcv = 0;
        byte[] _kcv = null;
        if (Kcv == null) {
            Logger.logError(PedKeyWriter.class,"");
            kcv = 0;
            _kcv = new byte[5];
        } else {
            Logger.logError(PedKeyWriter.class,"");
            kcv = 1;
            _kcv = Kcv;
        }
        int masterKeyType = 2;
        int masterKeyIndex = KeyType;
        int srcKeyType = 3;
        int srcKeyIndex = keyIndex;

        int algthFlag = 0;
        byte[] aucBufIn = data;
        int dstKeyLen = keyLen;

        PedKeyInfo pedKeyInfo = new PedKeyInfo(masterKeyType, masterKeyIndex, srcKeyType, srcKeyIndex, algthFlag, dstKeyLen, aucBufIn);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(kcv, _kcv);
        Logger.logInfo(PedKeyWriter.class,"[pedKeyInfo] = " + pedKeyInfo.toString());
        Logger.logInfo(PedKeyWriter.class,"" + pedKcvInfo.toString());
        writeKeyToSlot(KeyType,keyIndex+1,data,keyLen);
        return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writePinKeyTen(int keyIndex, byte[] data, int keyLen, byte[] Kcv) {

        int kcv = 0;
        byte[] _kcv = null;
        if (Kcv == null) {
            Logger.logError(PedKeyWriter.class,"");
            kcv = 0;
            _kcv = new byte[5];
        } else {
            Logger.logError(PedKeyWriter.class,"");
            kcv = 1;
            _kcv = Kcv;
        }
        int masterKeyType = 2;
        int masterKeyIndex = keyIndex;

        int srcKeyType = 3;
        int srcKeyIndex = 1;

        int algthFlag = 0;
        byte[] aucBufIn = data;
        int dstKeyLen = keyLen;

        PedKeyInfo pedKeyInfo = new PedKeyInfo(masterKeyType, masterKeyIndex, srcKeyType, srcKeyIndex, algthFlag, dstKeyLen, aucBufIn);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(kcv, _kcv);
        writeKeyLoadIndex(10, data, keyLen);
        return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writeDerivedKeyFive(int keyType, int keyIndex, byte[] data, int keyLen, byte[] Kcv) {

        int kcv = 0;
        byte[] _kcv = null;
        if (Kcv == null) {
            Logger.logError(PedKeyWriter.class,"");
            kcv = 0;
            _kcv = new byte[5];
        } else {
            Logger.logError(PedKeyWriter.class,"");
            kcv = 1;
            _kcv = Kcv;
        }
        int masterKeyType = 2;
        int masterKeyIndex = keyType;

        int srcKeyType = 3;
        int srcKeyIndex = keyIndex;

        int algthFlag = 32;
        byte[] aucBufIn = data;
        int dstKeyLen = keyLen;

        PedKeyInfo pedKeyInfo = new PedKeyInfo(masterKeyType, masterKeyIndex, srcKeyType, srcKeyIndex, algthFlag, dstKeyLen, aucBufIn);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(kcv, _kcv);
        writeKeyWithSlot(keyType,keyIndex+1,data,keyLen);
        return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writeDerivedKeyThree(int KeyType, int keyIndex, byte[] data, int keyLen, byte[] Kcv_in) {


        int kcv = 0;
        byte[] _kcv = null;
        if (Kcv_in == null) {
            Logger.logError(PedKeyWriter.class,"");
            kcv = 0;
            _kcv = new byte[5];
        } else {
            Logger.logError(PedKeyWriter.class,"");
            kcv = 1;
            _kcv = Kcv_in;
        }
        int masterKeyType = 2;
        int masterKeyIndex = KeyType;
        int srcKeyType = 6;
        int srcKeyIndex = keyIndex;

        int algthFlag = 0;
        byte[] aucBufIn = data;
        int dstKeyLen = keyLen;

        PedKeyInfo pedKeyInfo = new PedKeyInfo(masterKeyType, masterKeyIndex, srcKeyType, srcKeyIndex, algthFlag, dstKeyLen, aucBufIn);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(kcv, _kcv);
        Logger.logInfo(PedKeyWriter.class,"[pedKeyInfo] = " + pedKeyInfo.toString());
        Logger.logInfo(PedKeyWriter.class,"" + pedKcvInfo.toString());
        writeKeyToSlot(KeyType,keyIndex+1,data,keyLen);
        return posSecurity.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }
}
