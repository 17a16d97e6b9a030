/*
 * Adapts a POS card-reader SDK to the IDevices interface. Memory cards go through one
 * PosMemoryCardReader and CPU cards through one PosIccCardReader; InitDevice fetches both and
 * keeps them in static fields. Callers get the singleton with getInstance, call InitDevice, then
 * call a CheckCard* method that opens the reader for one card type before reading or writing that
 * type. A 102-card zone is built from several reader areas into one byte image, and writes to a
 * zone read that image, change it and write it back. CPU-card transactions are passed to the CN,
 * TX and ZR stream helpers; a CardException is posted to the caller's Handler and turned into a
 * false, null or default result.
 */
package com.lantafen.BaseDevice;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.tormerix.services.ServiceManager;
import com.lantafen.BasePBOC.CardException;
import com.lantafen.BasePBOC.ConvertHelper;
import com.lantafen.BasePBOC.Hex;
import com.lantafen.utils.UtilsMacroDef;
import com.lantafen.utilsEnum.EnumECode;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosIccCardReader;
import com.pos.sdk.cardreader.PosMemoryCardReader;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * Every public entry point works through the single instance held by DeviceObjectUtil and through
 * the static reader and helper fields.
 */
public class DeviceOfWQ implements IDevices {
    private static final String TAG = "DeviceWQ";
    /**
     * The three stream helpers are static and are built by getInstance around the singleton. The
     * CNJE/CNQL, TXJE/TXQL and ZR methods below use them without checking for null, so getInstance
     * must be called before any of those methods.
     */
    private static CPUCardStreamCN mCpuCN;
    private static CPUCardStreamTX mCpuTX;
    private static CPUCardStreamZR mCpuZR;
    /**
     * InitDevice sets this field. Every 102, 1608, 24 and 442 method dereferences it without a
     * null check, so InitDevice must succeed first.
     */
    private static PosMemoryCardReader mCardReader;
    /**
     * This reader can stay null after InitDevice. Only CheckCardCPU and CardTesting test it before
     * use.
     */
    private static PosIccCardReader CPUcardReader;

    /* WQ API 参数 */
    static int nRtn = -1;
    /**
     * These area ids go as areaId to the memory reader's read, write, verify and update calls
     * while a 102 card is open. ReadDataOf102Card groups them into four logical zones, numbered 0
     * to 3. Each id is final with a constant initializer, so it is a compile-time constant, which
     * is why memory_readEx can use it as a case label although it is an instance field.
     */
    final int AT88SC102_FZ = 0;
    final int AT88SC102_IZ = 1;
    final int AT88SC102_SC = 2;
    final int AT88SC102_SCAC = 3;
    final int AT88SC102_CPZ = 4;
    final int AT88SC102_AZ1 = 5;
    final int AT88SC102_EZ1 = 6;
    final int AT88SC102_AZ2 = 7;
    final int AT88SC102_EZ2 = 8;
    final int AT88SC102_EC2 = 9;
    final int AT88SC102_MTZ = 10;

    /**
     * These are area ids for a 1608 card. USER0 to USER7 also serve as the user index for the 1608
     * verify and write calls. CZ is the configuration zone read by Get1608ConfigZoneData.
     */
    final int AT88SC1608_USER0 = 0;
    final int AT88SC1608_USER1 = 1;
    final int AT88SC1608_USER2 = 2;
    final int AT88SC1608_USER3 = 3;
    final int AT88SC1608_USER4 = 4;
    final int AT88SC1608_USER5 = 5;
    final int AT88SC1608_USER6 = 6;
    final int AT88SC1608_USER7 = 7;
    final int AT88SC1608_CZ = 8;

    /**
     * This is a lazy holder. INSTANCE is created when DeviceObjectUtil is first touched, and the
     * JVM's class initialization runs that creation only once.
     */
    private static class DeviceObjectUtil {
        private static final DeviceOfWQ INSTANCE = new DeviceOfWQ();
    }

    private DeviceOfWQ() {
    }

    /**
     * If any helper is missing, all three are recreated around the same singleton. After the first
     * call all three are set, so later calls only return the instance.
     */
    public static final DeviceOfWQ getInstance() {
        if (null == mCpuCN || null == mCpuTX || null == mCpuZR) {
            mCpuCN = new CPUCardStreamCN(DeviceObjectUtil.INSTANCE);
            mCpuTX = new CPUCardStreamTX(DeviceObjectUtil.INSTANCE);
            mCpuZR = new CPUCardStreamZR(DeviceObjectUtil.INSTANCE);
        }
        return DeviceObjectUtil.INSTANCE;
    }

    /* INIT */
    @Override
    public boolean InitDevice(Context context) {
        // The ServiceManager must be initialized here before GetTerminalID, GetTerminalIDEx or
        // startFindingCard ask it for device or card services.
        ServiceManager.getInstence().init(context);
        PosCardReaderManager cardReaderManager = PosCardReaderManager.getDefault(context);
        mCardReader = cardReaderManager.getMemoryCardReader();
        CPUcardReader = cardReaderManager.getIccCardReader();
        // Only the memory reader decides success. A device with no ICC reader still returns true,
        // and the CPU methods then see a null CPUcardReader.
        if (mCardReader == null) {
            Log.e(TAG, "Memory cardreader is not support!");
            return false;
        }

        return true;
    }

    /**
     * 关闭设备
     */
    @Override
    public void CloseDevice() {
        // Only the memory reader is closed here. The CPU reader is closed by the CPU check methods
        // themselves.
        int rc = mCardReader.close();
        Log.d(TAG, "close:: " + ((rc == 0) ? "" : "fail"));
    }

    /**
     * 获取终端编号
     */
    @Override
    public String GetTerminalID() {
        String strTrmSN = "";
        try {
            strTrmSN = ServiceManager.getInstence().getDeviceinfo().getSN();
            // The last 12 characters of the serial are kept; a 16-character serial gives
            // characters 4 to 15. If the serial is shorter than 12, substring throws and strTrmSN
            // keeps the full serial. If getSN throws, the result stays empty.
            strTrmSN = strTrmSN.substring(strTrmSN.length() - 12);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strTrmSN;
    }


    /**
     * 返回完整的sn
     *
     * @return
     */
    @Override
    public String GetTerminalIDEx() {
        String strTrmSN = "";
        try {
            // This returns the serial exactly as reported. The initial empty value is returned
            // only if the service call throws.
            strTrmSN = ServiceManager.getInstence().getDeviceinfo().getSN();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strTrmSN;
    }

    /*         */
    /* SE REGION */
    /*         */

    /**
     * 获取计数器
     */
    @Override
    public boolean ReadCounter(byte[] aokRtn) {
        boolean bFlag = true;
        PosByteArray buffer = new PosByteArray();
        int rc = mCardReader.pac(buffer);
        // The whole reader buffer is copied, so aokRtn must be at least that long or arraycopy
        // throws.
        if (rc == 0)
            System.arraycopy(buffer.buffer, 0, aokRtn, 0, buffer.buffer.length);
        else
            bFlag = false;

        return bFlag;
    }

    @Override
    public boolean UpdatePSW(int iSeWay, byte[] abPSW) {
        boolean bOK = false;
        // iSeWay is not used. The reader's update call receives the whole abPSW array.
        int rc = mCardReader.update(abPSW);
        if (rc == 0)
            bOK = true;
        return bOK;
    }

    @Override
    public boolean VerifyPSW(int iSeWay, byte[] pbPSW) {
        boolean bOK = false;
        // iSeWay is not used here either. Any non-zero reader code counts as a failed
        // verification.
        int rc = mCardReader.verify(pbPSW);
        if (rc == 0)
            bOK = true;
        return bOK;
    }

    @Override
    public boolean Verify102UserKey(int iUserKey, byte[] pbKey) {
        boolean bOK = false;
        // Here iUserKey is the key length, not a key index. The first iUserKey bytes of pbKey are
        // copied and passed to ConvertHelper.lsbmsb, whose return value is ignored, before being
        // verified against the SC area. The parameter is then reused to hold the reader's return
        // code.
        byte[] byteKey = new byte[iUserKey];
        System.arraycopy(pbKey, 0, byteKey, 0, iUserKey);
        ConvertHelper.lsbmsb(byteKey);
        iUserKey = mCardReader.verify(AT88SC102_SC, byteKey);
        Log.d(TAG, "verify pin:: " + ((iUserKey == 0) ? "" : "fail"));
        if (0 == iUserKey) bOK = true;
        return bOK;

    }

    @Override
    public boolean Verify1608ReadKey(int iUserKey, int iKeyLen, byte[] pbKey) {
        // The second argument selects a read password, per the inline note. iKeyLen is not used,
        // and all of pbKey is passed.
        boolean bOK = false;
        // 1: 读密码
        int rc = mCardReader.verify(iUserKey, 1, 0, pbKey);
        Log.d(TAG, "verify read pin[user" + iUserKey + "]:: " + ((rc == 0) ? "" : "fail"));
        if (0 == rc) bOK = true;
        return bOK;
    }

    @Override
    public boolean Verify1608WriteKey(int iUserKey, int iKeyLen, byte[] pbKey) {
        // This mirrors Verify1608ReadKey, except that the second argument selects the write
        // password.
        boolean bOK = false;
        // 0: 写密码
        int rc = mCardReader.verify(iUserKey, 0, 0, pbKey);
        Log.d(TAG, "verify write pin[user" + iUserKey + "]:: " + ((rc == 0) ? "" : "fail"));
        if (0 == rc) bOK = true;
        return bOK;
    }

    /**
     * 102验证操作密钥
     *
     * @return
     */
    @Override
    public boolean Verify102EzKey(int iKeyType, int iZoneAddr, byte[] pbKey) {
        return true;
    }

    @Override
    public boolean Update102UserKey(int iUserKey, byte[] pbKey) {
        boolean bOK = false;
        // The key is prepared exactly as in Verify102UserKey, with iUserKey as the length, and is
        // then written to the SC area through update.
        byte[] byteKey = new byte[iUserKey];
        System.arraycopy(pbKey, 0, byteKey, 0, iUserKey);
        ConvertHelper.lsbmsb(byteKey);
        int rc = mCardReader.update(AT88SC102_SC, byteKey);
        Log.d(TAG, "update pin:: " + ((rc == 0) ? "" : "fail"));
        if (0 == rc) bOK = true;
        return bOK;
    }

    @Override
    public boolean EarseEzData(int iKeyType, int iZoneAddr, int iBlockNum) {
        return true;
    }

    @Override
    public boolean Get1608ConfigZoneData(int addr, int length, byte[] aokRtn) {
        boolean bFlag = true;
        // This reads from the CZ area at the given address and length. On success, buffer.length
        // bytes are copied, so aokRtn must hold at least that many.
        byte[] buffer = memory_read1608(mCardReader, AT88SC1608_CZ, addr, length);
        if (buffer == null)
            bFlag = false;
        else
            System.arraycopy(buffer, 0, aokRtn, 0, buffer.length);
        return bFlag;
    }

    @Override
    public boolean GetEzKey(int iKeyType, int iZoneAddr, byte[] pbData8Bytes) {
        boolean bFlag = true;
        // The caller's whole array is filled with 0xFF whatever the zone or key type; the card is
        // not accessed.
        Arrays.fill(pbData8Bytes, (byte) 0xFF);
        return bFlag;
    }

    @Override
    public boolean ReadDataOf102Card(int iZone, int iStartAddr, int iReadLen, byte[] aokRtn) {
        boolean bFlag = false;

        // Zone 0 is a 22-byte image: FZ at bytes 0-1, IZ at 2-9, SC at 10-11, SCAC at 12-13 and
        // CPZ at 14-21. An area that fails to read keeps its 0xFF fill, and the method still
        // reports success.
        if (iZone == 0) {
            byte[] byteFzIz = new byte[22];
            byte[] buffer;
            Arrays.fill(byteFzIz, (byte) 0xFF);

            buffer = memory_read(mCardReader, AT88SC102_FZ, 0, 2);
            if (buffer != null) {
                System.arraycopy(buffer, 0, byteFzIz, 0, 2);
            }

            buffer = memory_read(mCardReader, AT88SC102_IZ, 0, 8);
            if (buffer != null) {
                System.arraycopy(buffer, 0, byteFzIz, 2, 8);
            }

            buffer = memory_read(mCardReader, AT88SC102_SC, 0, 2);
            if (buffer != null) {
                System.arraycopy(buffer, 0, byteFzIz, 10, 2);
            }

            buffer = memory_read(mCardReader, AT88SC102_SCAC, 0, 2);
            if (buffer != null) {
                System.arraycopy(buffer, 0, byteFzIz, 12, 2);
            }

            buffer = memory_read(mCardReader, AT88SC102_CPZ, 0, 8);
            if (buffer != null) {
                System.arraycopy(buffer, 0, byteFzIz, 14, 8);
            }

            // The requested slice is taken from the image; for example, start 2 with length 8
            // yields the IZ bytes. A start plus length beyond 22 makes arraycopy throw. The whole
            // aokRtn array, not only the copied slice, is then passed to lsbmsb.
            System.arraycopy(byteFzIz, iStartAddr, aokRtn, 0, iReadLen);
            ConvertHelper.lsbmsb(aokRtn);
            bFlag = true;
        } else if (iZone == 1) {
            // Zone 1 is a 70-byte image: AZ1 at bytes 0-63 and EZ1 at 64-69.
            byte[] byteEz = new byte[70];
            byte[] buffer;
            Arrays.fill(byteEz, (byte) 0xFF);
            buffer = memory_read(mCardReader, AT88SC102_AZ1, 0, 64);
            if (buffer != null) {
                System.arraycopy(buffer, 0, byteEz, 0, 64);
            }

            buffer = memory_read(mCardReader, AT88SC102_EZ1, 0, 6);
            if (buffer != null) {
                System.arraycopy(buffer, 0, byteEz, 64, 6);
            }

            System.arraycopy(byteEz, iStartAddr, aokRtn, 0, iReadLen);
            ConvertHelper.lsbmsb(aokRtn);
            bFlag = true;

        } else if (iZone == 2) {
            // Zone 2 is a 68-byte image: AZ2 at bytes 0-63 and EZ2 at 64-67.
            byte[] byteAz2Ez2 = new byte[68];
            byte[] buffer = null;
            Arrays.fill(byteAz2Ez2, (byte) 0xFF);
            buffer = memory_read(mCardReader, AT88SC102_AZ2, 0, 64);
            if (buffer != null) {
                System.arraycopy(buffer, 0, byteAz2Ez2, 0, 64);
            }

            buffer = memory_read(mCardReader, AT88SC102_EZ2, 0, 4);
            if (buffer != null) {
                System.arraycopy(buffer, 0, byteAz2Ez2, 64, 4);
            }

            System.arraycopy(byteAz2Ez2, iStartAddr, aokRtn, 0, iReadLen);
            ConvertHelper.lsbmsb(aokRtn);
            bFlag = true;

        } else if (iZone == 3) {
            // Zone 3 is an 18-byte image: EC2 at bytes 0-15 and MTZ at 16-17. WriteDataOf102Card
            // has no branch for this zone.
            byte[] byteSc = new byte[18];
            byte[] buffer = null;
            Arrays.fill(byteSc, (byte) 0xFF);
            buffer = memory_read(mCardReader, AT88SC102_EC2, 0, 16);
            if (buffer != null) {
                System.arraycopy(buffer, 0, byteSc, 0, 16);
            }

            buffer = memory_read(mCardReader, AT88SC102_MTZ, 0, 2);
            if (buffer != null) {
                System.arraycopy(buffer, 0, byteSc, 16, 2);
            }
            System.arraycopy(byteSc, iStartAddr, aokRtn, 0, iReadLen);
            ConvertHelper.lsbmsb(aokRtn);

            bFlag = true;
        }
        // A zone number outside 0 to 3 returns false and leaves aokRtn unchanged.
        return bFlag;
    }

    @Override
    public boolean ReadDataOf1608Card(int iZone, int iStartAddr, int iReadLen, byte[] aokRtn) {
        boolean bFlag = true;
        // iZone is passed straight through as the 1608 area id, so 0-7 address the user areas and
        // 8 the CZ area.
        byte[] buffer = memory_read1608(mCardReader, iZone, iStartAddr, iReadLen);
        if (buffer == null)
            bFlag = false;
        else
            System.arraycopy(buffer, 0, aokRtn, 0, buffer.length);
        return bFlag;
    }

    @Override
    public boolean ReadDataOf24Card(int iStartAddr, int iReadLen, byte[] aokRtn) {
        // A null literal cannot bind to the int overload, so this call picks the String-prefix
        // memory_read. That overload does an untyped read by offset only.
        byte[] buffer = memory_read(mCardReader, null, iStartAddr, iReadLen);
        if (buffer != null) {
            System.arraycopy(buffer, 0, aokRtn, 0, buffer.length);
            return true;
        }
        return false;
    }

    @Override
    public boolean ReadDataOf442Card(int iStartAddr, int iReadLen, byte[] aokRtn) {
        // This takes the same untyped read path as the 24 card. Only the card type opened by
        // CheckCard442 differs.
        byte[] buffer = memory_read(mCardReader, null, iStartAddr, iReadLen);
        if (buffer != null) {
            System.arraycopy(buffer, 0, aokRtn, 0, buffer.length);
            return true;
        }
        return false;
    }

    @Override
    public boolean WriteDataOf102Card(int iZone, int iStartAddr, int iWriteLen, byte[] pbData) {
        boolean bFlag = false;

        // Zone 0 is written by read-modify-write on its 22-byte image. pbData is laid over the
        // image at iStartAddr, and only the IZ and CPZ slices are written back; FZ, SC and SCAC
        // changes are dropped. For example, start 14 with length 8 replaces CPZ.
        if (iZone == 0) {
            byte[] byteFzIz = new byte[22];
            byte[] buffer;
            int rc;

            // For zones 0 to 2, ReadDataOf102Card returns true even when an area read fails.
            // Unreadable bytes then enter the write as 0xFF.
            if (!ReadDataOf102Card(0, 0, 22, byteFzIz)) {
                bFlag = false;
                return bFlag;
            }

            System.arraycopy(pbData, 0, byteFzIz, iStartAddr, iWriteLen);
            ConvertHelper.lsbmsb(byteFzIz);

            /* IZ 与 CPZ 分别写入 */
            buffer = new byte[8];
            // IZ is written first. If it fails, CPZ is not attempted, so a false result can mean
            // nothing was written.
            System.arraycopy(byteFzIz, 2, buffer, 0, 8);
            rc = mCardReader.write(AT88SC102_IZ, 0, buffer);
            Log.d(TAG, "write::[IZ] " + ((rc == 0) ? "" : "fail"));
            if (rc != 0) {
                bFlag = false;
                return bFlag;
            }

            buffer = new byte[8];
            System.arraycopy(byteFzIz, 14, buffer, 0, 8);
            rc = mCardReader.write(AT88SC102_CPZ, 0, buffer);
            Log.d(TAG, "write::[CPZ] " + ((rc == 0) ? "" : "fail"));
            bFlag = ((rc == 0) ? true : false);
        }
        //AZ1 & EZ1 一起读，只写 AZ1
        else if (iZone == 1) {
            byte[] byteEz = new byte[70];
            byte[] buffer;
            int rc;

            // The whole 70-byte zone 1 image is read so offsets match ReadDataOf102Card. Only
            // bytes 0-63 (AZ1) are written, so changes that land in 64-69 are not stored.
            if (!ReadDataOf102Card(1, 0, 70, byteEz)) {
                bFlag = false;
                return bFlag;
            }

            System.arraycopy(pbData, 0, byteEz, iStartAddr, iWriteLen);
            ConvertHelper.lsbmsb(byteEz);

            buffer = new byte[64];
            System.arraycopy(byteEz, 0, buffer, 0, 64);
            rc = mCardReader.write(AT88SC102_AZ1, 0, buffer);
            Log.d(TAG, "write::[AZ1] " + ((rc == 0) ? "" : "fail"));
            bFlag = ((rc == 0) ? true : false);
        }
        //AZ2 & EZ2 一起读，只写 AZ2
        else if (iZone == 2) {
            byte[] byteEz2 = new byte[68];
            byte[] buffer;
            int rc;

            // As with zone 1, only the first 64 bytes (AZ2) of the 68-byte image are written;
            // bytes 64-67 are read-only here.
            if (!ReadDataOf102Card(2, 0, 68, byteEz2)) {
                bFlag = false;
                return bFlag;
            }

            System.arraycopy(pbData, 0, byteEz2, iStartAddr, iWriteLen);
            ConvertHelper.lsbmsb(byteEz2);

            buffer = new byte[64];
            System.arraycopy(byteEz2, 0, buffer, 0, 64);
            rc = mCardReader.write(AT88SC102_AZ2, 0, buffer);
            Log.d(TAG, "write::[AZ2] " + ((rc == 0) ? "" : "fail"));
            bFlag = ((rc == 0) ? true : false);
        }
        // Any zone other than 0 to 2 returns false without touching the card.
        return bFlag;
    }

    @Override
    public boolean WriteDataOf1608Card(int iUserKey, int iOffsetAddr, int iWriteLen, byte[] pbData) {
        byte[] Usedata;
        int rc;
        boolean bFlag = true;
        // The first iWriteLen bytes of pbData go to user area iUserKey at iOffsetAddr. The log
        // shows the inclusive range, so offset 16 with length 8 logs 16~23.
        Usedata = new byte[iWriteLen];

        System.arraycopy(pbData, 0, Usedata, 0, iWriteLen);
        rc = mCardReader.write(iUserKey, iOffsetAddr, 0, 0, Usedata);
        Log.d(TAG, "write[user" + iUserKey + "]::(" + iOffsetAddr + "~" + (iOffsetAddr + iWriteLen - 1) + ") " + (((rc == 0) ? "" : "fail")));
        if (0 != rc) bFlag = false;

        return bFlag;
    }

    @Override
    public boolean WriteDataOf24Card(int iStartAddr, int iWriteLen, byte[] pbData) {
        boolean bOK = false;
        byte[] Usedata;
        Usedata = new byte[iWriteLen];

        System.arraycopy(pbData, 0, Usedata, 0, iWriteLen);
        // This is the untyped write by start address. It only addresses the right card if
        // CheckCard24 or CheckCard442 opened the reader in that mode.
        int rc = mCardReader.write(iStartAddr, Usedata);
        if (0 == rc)
            bOK = true;
        return bOK;
    }

    @Override
    public boolean WriteDataOf442Card(int iStartAddr, int iWriteLen, byte[] pbData) {
        boolean bOK = false;
        byte[] Usedata;
        Usedata = new byte[iWriteLen];

        System.arraycopy(pbData, 0, Usedata, 0, iWriteLen);
        int rc = mCardReader.write(iStartAddr, Usedata);
        if (0 == rc)
            bOK = true;

        return bOK;
    }

    @Override
    public boolean CheckCard102() {
        int rc;
        PosByteArray ByteBuffer = new PosByteArray();
        // 2: AT88SC102
        rc = mCardReader.open(2, ByteBuffer);
        // If the open in mode 2 fails, the reader is closed and opened once more. A second failure
        // returns false.
        if (rc != 0) {
            mCardReader.close();
            rc = mCardReader.open(2, ByteBuffer);
        }

        if (rc != 0)
            return false;

        // After a successful open, a 2-byte FZ read must succeed, and its bytes are then compared
        // with Arrays.equals before the card is accepted.
        byte[] buffer = memory_read(mCardReader, 0, 0, 2);
        if (buffer == null) return false;
        if (!Arrays.equals(buffer, new byte[]{})) return false;

        return true;
    }

    @Override
    public boolean CheckCard1608() {
        int rc;
        PosByteArray ByteBuffer = new PosByteArray();
        // 5: AT88SC1608
        rc = mCardReader.open(5, ByteBuffer);
        // The open call and its retry are logged with the reader's response bytes in hex.
        Log.d(TAG, "open:: " + ((rc == 0) ? ("ok, RESP= " + PosUtils.bytesToHexString(ByteBuffer.buffer)) : ("fail" + String.format("", rc))));
        if (rc != 0) {
            mCardReader.close();
            rc = mCardReader.open(5, ByteBuffer);
            Log.d(TAG, "open again:: " + ((rc == 0) ? ("ok, RESP= " + PosUtils.bytesToHexString(ByteBuffer.buffer)) : ("fail" + String.format("", rc))));
            if (rc != 0)
                return false;
        }

        // A null response buffer is accepted as a 1608 card. A non-null buffer must pass the
        // Arrays.equals check.
        if (null == ByteBuffer.buffer) return true;
        if (!Arrays.equals(ByteBuffer.buffer, new byte[]{})) {
            Log.e(TAG, "not 1608 card.");
            return false;
        }
        return true;
    }

    @Override
    public boolean CheckCard24() {
        int rc;
        PosByteArray ByteBuffer = new PosByteArray();
        // 17: AT24
        rc = mCardReader.open(17, ByteBuffer);
        // Mode 17 uses the same open, close and retry-once pattern. Acceptance only needs an
        // untyped 2-byte read at offset 0 to succeed.
        if (rc != 0) {
            mCardReader.close();
            rc = mCardReader.open(17, ByteBuffer);
        }

        if (rc != 0)
            return false;

        byte[] buffer = memory_read(mCardReader, null, 0, 2);
        if (buffer == null) return false;

        return true;
    }


    @Override
    public boolean CheckCard442() {
        int rc;
        PosByteArray ByteBuffer = new PosByteArray();
        // 7: SLE4442
        rc = mCardReader.open(7, ByteBuffer);
        // Mode 7 uses the same retry pattern. A null response buffer is accepted; otherwise the
        // buffer is checked with Arrays.equals.
        if (rc != 0) {
            mCardReader.close();
            rc = mCardReader.open(7, ByteBuffer);
        }

        if (rc != 0)
            return false;

        if (null != ByteBuffer.buffer && !Arrays.equals(ByteBuffer.buffer, new byte[]{})
                && !Arrays.equals(ByteBuffer.buffer, new byte[]{})) {
            Log.e(TAG, "not SLE4442 card.");
            return false;
        }

        return true;
    }

    /*         */
    /*    CPU REGION */
    /*         */
    @Override
    public boolean CheckCardCPU() {
        if (null == CPUcardReader)
            return false;
        // The steps run in order: open (retried once), detect, reset, then read the reader info.
        // Any failure closes the reader and returns false.
        int rc = CPUcardReader.open();
        if (rc != 0) {
            CPUcardReader.close();
            rc = CPUcardReader.open();
        }
        if (rc != 0) {
            CPUcardReader.close();
            return false;
        }

        rc = CPUcardReader.detect();
        if (rc != 0) {
            CPUcardReader.close();
            return false;
        }

        rc = CPUcardReader.reset();
        if (rc != 0) {
            CPUcardReader.close();
            return false;
        }
        PosCardReaderInfo info = CPUcardReader.getCardReaderInfo();
        if (null == info) {
            CPUcardReader.close();
            return false;
        }
        Log.d(TAG, "   info.mAttribute=" + PosUtils.bytesToHexString(info.mAttribute));
        Log.d(TAG, "   info.mCardChannel=" + info.mCardChannel);
        Log.d(TAG, "   info.mCardType=" + info.mCardType);
        Log.d(TAG, "   info.mCategory=" + info.mCategory);
        Log.d(TAG, "   info.mSerialNum=" + PosUtils.bytesToHexString(info.mSerialNum));

        // Only card type 0 is accepted, and the reader is then left open so wqSendApdu and the
        // stream helpers can exchange APDUs. Any other type closes the reader.
        if (info.mCardType == 0)
            return true;

        CPUcardReader.close();
        return false;
    }

    @Override
    public boolean CardTesting() {
        if (null == CPUcardReader)
            return false;
        // This is a presence test only. The reader is closed whether or not a card is detected.
        int rc = CPUcardReader.open();
        if (rc != 0) {
            CPUcardReader.close();
            rc = CPUcardReader.open();
        }

        if (rc != 0) {
            CPUcardReader.close();
            return false;
        }
        rc = CPUcardReader.detect();
        if (rc != 0) {
            try {
                // After a failed detect, the method waits 50 ms before closing. An interrupt
                // during the wait is swallowed.
                Thread.sleep(50);
            } catch (Exception e) {
            }
            CPUcardReader.close();
            return false;
        }
        CPUcardReader.close();
        return true;
    }

    /**
     * This is static synchronized, so concurrent callers are serialized on the class lock. It
     * drives the ServiceManager card service rather than CPUcardReader.
     */
    public static synchronized int startFindingCard(int timeout) {
        try {
            ServiceManager.getInstence().getCard().setRFRegister(0x80, 0x00);

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        // nRtn is reset on each call. Any exception before resetCard returns leaves -1, and a
        // successful resetCard result is kept even if getCardInfo then throws. The filled
        // PosCardInfo is discarded.
        nRtn = -1;
        try {
            ServiceManager.getInstence().getCard().selectCpu();
            ServiceManager.getInstence().getCard().removeCard();
            ServiceManager.getInstence().getCard().openCPUAndDetect(0, null);
            try {
                PosCardInfo posCardInfo = new PosCardInfo();
                nRtn = ServiceManager.getInstence().getCard().resetCard();
                ServiceManager.getInstence().getCard().getCardInfo(0, posCardInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return nRtn;
    }

    private boolean SelectCardOK(String resp) {
        if (null == resp || resp.equals("") || resp.length() < 4) return false;

        // Only the last four hex characters, the status word, are checked; for example, "...9000"
        // passes and "6A82" fails.
        String b = resp.substring(resp.length() - 4);
        if (b.equals("9000")) return true;

        return false;
    }

    @Override
    public int getCPUCardFactory() {
        // Four selections are tried in a fixed order, ZR, CN_QL, CN_JE, then TX, and the first
        // status of 9000 decides. If none matches, FACTORY_UNKNOWN is returned. The 3000 timeout
        // is passed, but wqSendApdu does not use it.
        int nCardType = UtilsMacroDef.FACTORY_UNKNOWN;
        String resp = "";

        // 依次选择各厂商应用，响应 9000 即为对应厂商
        resp = wqSendApdu("", 3000, false);
        if (SelectCardOK(resp)) return UtilsMacroDef.FACTORY_ZR;

        resp = wqSendApdu("", 3000, false);
        if (SelectCardOK(resp)) return UtilsMacroDef.FACTORY_CN_QL;

        resp = wqSendApdu("", 3000, false);
        if (SelectCardOK(resp)) return UtilsMacroDef.FACTORY_CN_JE;

        resp = wqSendApdu("", 3000, false);
        if (SelectCardOK(resp)) return UtilsMacroDef.FACTORY_TX;

        return nCardType;
    }

    @Override
    public String ResetCPUCard(Handler ChildHandler) {
        String strAtr = "";
        try {
            // The ATR is the reader info's mAttribute as hex. The result is empty if reset returns
            // non-zero, the info is null or an exception is thrown. ChildHandler is not used.
            if (CPUcardReader.reset() == 0) {
                PosCardReaderInfo info = CPUcardReader.getCardReaderInfo();
                if (info != null) {
                    strAtr = Hex.toHexFromBytes(info.mAttribute);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strAtr;
    }

    @Override
    public String SendApdu(String pbCmd, int iTimeout, boolean bIsExchangeApdu) {
        return wqSendApdu(pbCmd, iTimeout, bIsExchangeApdu);
    }

    /* Common DEVICE REGION */

    /**
     * WQ 内部封装的API是Transmit
     *
     * @param pbCmd
     * @param iTimeout
     * @param bIsExchangeApdu
     * @return
     */
    public String wqSendApdu(String pbCmd, int iTimeout, boolean bIsExchangeApdu) {
        // The command hex is converted to bytes and sent with transmitApdu; iTimeout and
        // bIsExchangeApdu are not used.
        String szReturnResponse = null;
        PosByteArray byteRespond = new PosByteArray();
        PosByteArray byteStatus = new PosByteArray();
        // 转换发送指令
        byte[] bytCMD = PosUtils.hexStringToBytes(pbCmd);
        int retVal = CPUcardReader.transmitApdu(bytCMD, byteRespond, byteStatus);

        // A non-zero transmit code gives null. Callers such as SelectCardOK must allow for that.
        if (retVal != 0) return null;
        // The response data and status word are joined as hex; for example, data 1234 with status
        // 9000 gives "12349000". With no data, only the status is returned, and with neither,
        // null.
        if (byteRespond.len > 0 && byteStatus.len > 0) {
            szReturnResponse = PosUtils.bytesToHexString(byteRespond.buffer)
                    + PosUtils.bytesToHexString(byteStatus.buffer);
        } else if (byteStatus.len > 0) {
            szReturnResponse = PosUtils.bytesToHexString(byteStatus.buffer);
        }

        return szReturnResponse;
    }

    /**
     * This is the untyped read used by the 24 and 442 paths. prefix only labels the log line and
     * is omitted when null. The log range is inclusive, so offset 0 with length 2 logs [0~1].
     */
    byte[] memory_read(PosMemoryCardReader mDev, String prefix, int offset, int len) {
        String errMsg, succMsg;
        PosByteArray ByteBuffer = new PosByteArray();
        int rc = mDev.read(offset, len, ByteBuffer);
        if (rc != 0) {
            errMsg = "read::" + ((null == prefix) ? "" : ("[" + prefix + "]")) +
                    "[" + offset + "~" + (offset + len - 1) + "] failed, rc=" + String.format("", rc);
            Log.e(TAG, errMsg);
            return null;
        } else {
            succMsg = "read::" + ((null == prefix) ? "" : ("[" + prefix + "]")) +
                    "[" + offset + "~" + (offset + len - 1) + "] " + PosUtils.bytesToHexString(ByteBuffer.buffer);
            Log.d(TAG, succMsg);
        }

        return ByteBuffer.buffer;
    }

    /**
     * This fixes card type 2 so the log label comes from the 102 area names.
     */
    byte[] memory_read(PosMemoryCardReader mDev, int areaId, int offset, int len) {
        // 2: AT88SC102
        return memory_readEx(mDev, 2, areaId, offset, len);
    }

    /**
     * This fixes card type 5 so the log label comes from the 1608 area names.
     */
    byte[] memory_read1608(PosMemoryCardReader mDev, int areaId, int offset, int len) {
        // 5: AT88SC1608
        return memory_readEx(mDev, 5, areaId, offset, len);
    }

    byte[] memory_readEx(PosMemoryCardReader mDev, int cardTypeId, int areaId, int offset, int len) {
        byte[] resData = null;
        String errMsg, succMsg, prefix = null;
        PosByteArray ByteBuffer = new PosByteArray();
        // cardTypeId and the switches only choose the log prefix. An area id outside the listed
        // cases leaves prefix null, and the bracket is dropped from the log.
        if (cardTypeId == 2) {
            switch (areaId) {
                case AT88SC102_FZ:
                    prefix = "";
                    break;
                case AT88SC102_IZ:
                    prefix = "";
                    break;
                case AT88SC102_SC:
                    prefix = "";
                    break;
                case AT88SC102_SCAC:
                    prefix = "";
                    break;
                case AT88SC102_CPZ:
                    prefix = "";
                    break;
                case AT88SC102_AZ1:
                    prefix = "";
                    break;
                case AT88SC102_EZ1:
                    prefix = "";
                    break;
                case AT88SC102_AZ2:
                    prefix = "";
                    break;
                case AT88SC102_EZ2:
                    prefix = "";
                    break;
                case AT88SC102_EC2:
                    prefix = "";
                    break;
                case AT88SC102_MTZ:
                    prefix = "";
                    break;
                default:
                    break;
            }
        } else if (cardTypeId == 5) {
            switch (areaId) {
                case AT88SC1608_USER0:
                    prefix = "";
                    break;
                case AT88SC1608_USER1:
                    prefix = "";
                    break;
                case AT88SC1608_USER2:
                    prefix = "";
                    break;
                case AT88SC1608_USER3:
                    prefix = "";
                    break;
                case AT88SC1608_USER4:
                    prefix = "";
                    break;
                case AT88SC1608_USER5:
                    prefix = "";
                    break;
                case AT88SC1608_USER6:
                    prefix = "";
                    break;
                case AT88SC1608_USER7:
                    prefix = "";
                    break;
                case AT88SC1608_CZ:
                    prefix = "";
                    break;
                default:
                    break;
            }
        }

        // The card type is not passed to the reader, so the reader must already be open in the
        // matching mode from CheckCard102 or CheckCard1608. The method returns null on any
        // non-zero code.
        int rc = mDev.read(areaId, offset, len, ByteBuffer);
        if (rc != 0) {
            errMsg = "read::" + ((null == prefix) ? "" : ("[" + prefix + "]")) +
                    "[" + offset + "~" + (offset + len - 1) + "] failed, rc=" + String.format("", rc);
            Log.e(TAG, errMsg);

        } else {
            succMsg = "read::" + ((null == prefix) ? "" : ("[" + prefix + "]")) +
                    "[" + offset + "~" + (offset + len - 1) + "] " + PosUtils.bytesToHexString(ByteBuffer.buffer);
            Log.d(TAG, succMsg);
            resData = ByteBuffer.buffer;

        }

        return resData;
    }

    /** CN 初始化交易 * */
    @Override
    public boolean CNJEWriteCardInfo(Handler ChildHandler, int iMode, String sUserId, String sCardNum, String sCardBlanceS,
                                     String sCardBlanceE, String sUDate) {
        boolean bFlag = true;

        try {
            // Only CardException is caught; its message becomes a UI message through EnumECode and
            // the result becomes false. Other exceptions reach the caller.
            mCpuCN.cnjeWriteCardInfo(iMode, sUserId, sCardNum, sCardBlanceS, sCardBlanceE, sUDate);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(ChildHandler, EnumECode.setUNDDesc(e.getMessage()));
            bFlag = false;
        }

        return bFlag;
    }

    /** 读取卡信息 * */
    @Override
    public Hashtable<String, String> CNJEReadCardInfo(Handler ChildHandler) {

        // This returns null when the helper throws. Callers must tell that apart from an empty
        // table the helper might return.
        Hashtable<String, String> cardInfo = null;
        try {
            // 读取卡信息
            cardInfo = mCpuCN.cnjeReadCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(ChildHandler, EnumECode.setUNDDesc(e.getMessage()));
        }

        return cardInfo;
    }

    /** TX 初始化交易 * */
    @Override
    public boolean TXJEWriteCardInfo(Handler ChildHandler, int iMode, String sUserId, String sCardNum, String sCardBlanceS,
                                     String sCardBlanceE, String sUdate) {

        boolean bFlag = true;
        try {
            // This is the same pattern as CNJEWriteCardInfo but on the TX helper.
            mCpuTX.txjeWriteCardInfo(iMode, sUserId, sCardNum, sCardBlanceS, sCardBlanceE, sUdate);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(ChildHandler, EnumECode.setUNDDesc(e.getMessage()));
            bFlag = false;
        }

        return bFlag;
    }

    /** 读取卡信息 * */
    @Override
    public Hashtable<String, String> TXJEReadCardInfo(Handler ChildHandler) {

        Hashtable<String, String> cardInfo = null;
        try {
            // 读取卡信息
            cardInfo = mCpuTX.txjeReadCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(ChildHandler, EnumECode.setUNDDesc(e.getMessage()));
        }
        return cardInfo;
    }

    /** CN 钱包交易写入 * */
    @Override
    public boolean CNQLWriteCardInfo(Handler ChildHandler, String sUDate, String sUTime, String sCardId) {

        boolean bFlag = true;
        try {
            // This takes only the date, time and card id; on CardException it posts the message
            // and returns false.
            mCpuCN.cnqlWriteCardInfo(sUDate, sUTime, sCardId);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(ChildHandler, EnumECode.setUNDDesc(e.getMessage()));
            bFlag = false;
        }
        return bFlag;
    }

    /** 读取卡信息 * */
    @Override
    public Hashtable<String, String> CNQLReadCardInfo(Handler ChildHandler) {

        Hashtable<String, String> cardInfo = null;
        try {
            // 读取卡信息
            cardInfo = mCpuCN.cnqlReadCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(ChildHandler, EnumECode.setUNDDesc(e.getMessage()));
        }
        return cardInfo;
    }

    /** TX 钱包交易写入 * */
    @Override
    public boolean TXQLWriteCardInfo(Handler ChildHandler, int iMode, String sUserId, String sCardNum, String sCardBlanceS,
                                     String sCardBlanceE, String sUdate) {

        boolean bFlag = true;
        try {
            // This passes the same parameter set as TXJEWriteCardInfo, but to the helper's wallet
            // write.
            mCpuTX.txqlWriteCardInfo(iMode, sUserId, sCardNum, sCardBlanceS, sCardBlanceE, sUdate);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(ChildHandler, EnumECode.setUNDDesc(e.getMessage()));
            bFlag = false;
        }
        return bFlag;
    }

    /** 读取卡信息 * */
    @Override
    public Hashtable<String, String> TXQLReadCardInfo(Handler ChildHandler) {

        Hashtable<String, String> cardInfo = null;
        try {
            // 读取卡信息
            cardInfo = mCpuTX.txqlReadCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(ChildHandler, EnumECode.setUNDDesc(e.getMessage()));
        }
        return cardInfo;
    }


    /*         */
    /*     ZR REGION */
    /*         */

    /**
     * 初始换写累计 * *
     */
    @Override
    public String InitWriteCPUCardGas(Handler ChildHandler, int consumeMode, String consumeGas) {
        String pos_count = null;
        try {
            // pos_count stays null when the helper throws, and the exception text is posted.
            pos_count = mCpuZR.InitWriteCPUCardGas(consumeMode, consumeGas);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(ChildHandler, EnumECode.setUNDDesc(e.getMessage()));
        }
        return pos_count;
    }

    /**
     * CPU准备好的交易数据写卡 * *
     */
    @Override
    public int WriteCPUCardGas(Handler ChildHandler, String posRand, String posCount, String desData) {
        // 999 is the result when the helper throws. A fixed error code is posted instead of the
        // exception text.
        int result = 999;
        try {
            result = mCpuZR.WriteCPUCardGas(posRand, posCount, desData);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(ChildHandler, EnumECode.ECHG_CPU_WRITE_EXCEPTION);
        }
        return result;
    }

    /**
     * 读取0A文件 * *
     *
     * @return readContent
     */
    @Override
    public String ReadCPU0AFile(Handler ChildHandler, int reloadMode, int consumeMode) {
        String readResult = null;
        try {
            // A failure returns an empty string, unlike the null that other read wrappers here
            // return. A fixed read error code is posted.
            readResult = mCpuZR.Read0AFile(reloadMode, consumeMode);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(ChildHandler, EnumECode.ECHG_CPU_READ_OA_ERR);
            readResult = "";
        }
        return readResult;
    }

    @Override
    public Hashtable<String, String> ReadCPUCardInfo(Handler ChildHandler) {

        Hashtable<String, String> cpucardInfo = null;
        try {
            cpucardInfo = mCpuZR.ReadCPUCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(ChildHandler, EnumECode.setUNDDesc(e.getMessage()));
        }
        return cpucardInfo;
    }

    @Override
    public boolean WriteCPU0AFile(Handler ChildHandler, int czlx, String fkqdate, String readContent) {
        boolean bFlag = true;
        try {
            // A failure posts the fixed EISS_CPU_WRITE0A code and returns false.
            mCpuZR.Write0AFile(czlx, fkqdate, readContent);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(ChildHandler, EnumECode.EISS_CPU_WRITE0A);
            bFlag = false;
        }
        return bFlag;
    }

    @Override
    public String GetPayRandom(Handler ChildHandler) {
        String posRandom = "";
        try {
            // A failure returns an empty string and posts ECHG_CPU_WRITE_CORRECT_ERR.
            posRandom = mCpuZR.getPayRandom();
        } catch (CardException e1) {
            EnumECode.postMessageToWnd(ChildHandler, EnumECode.ECHG_CPU_WRITE_CORRECT_ERR);
        }
        return posRandom;
    }

    @Override
    public boolean WriteCPUCommonFile(Handler ChildHandler, int bsxlh, String type, String buffContent) {
        boolean bFlag = true;
        try {
            // A failure posts EISS_CPU_NOTWRITE15 and returns false.
            mCpuZR.WriteCommonFile(bsxlh, type, buffContent);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(ChildHandler, EnumECode.EISS_CPU_NOTWRITE15);
            bFlag = false;
        }

        return bFlag;
    }

    @Override
    public boolean GetCDNAndRandom(Handler ChildHandler, String[] kstr) {
        boolean bFlag = true;
        try {
            // kstr must have at least one element. kstr[0] is written only on success and is left
            // unchanged on failure.
            String val = mCpuZR.getCDNAndRandom();
            kstr[0] = val;
        } catch (CardException e) {
            EnumECode.postMessageToWnd(ChildHandler, EnumECode.EISS_CPU_CSN);
            bFlag = false;
        }
        return bFlag;
    }

    @Override
    public int GetBalance(Handler ChildHandler) {
        int cardGas = 0;
        try {
            // Integer division by 100 truncates, so 12345 gives 123 and 99 gives 0. A failure also
            // returns 0, so a zero result is ambiguous.
            cardGas = mCpuZR.getBalance() / 100;
        } catch (CardException e1) {
            EnumECode.postMessageToWnd(ChildHandler, EnumECode.ECHG_CPU_WRITE_CORRECT_ERR);
        }
        return cardGas;
    }
}
