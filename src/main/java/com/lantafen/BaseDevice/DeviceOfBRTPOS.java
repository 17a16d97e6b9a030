/*
 * Adapts one Android POS terminal to the IDevices contract by binding to a remote device-manager
 * service and routing each card operation to a per-card-type binder interface. InitDevice starts
 * the asynchronous bind. Once onServiceConnected has stored the manager, a CheckCard* method must
 * fetch the matching card interface into a field before that card's read, write or verify methods
 * can use it. CPU-card file, balance and gas work is forwarded to the three static stream helpers
 * built in getInstance, which turn CardException into a handler message plus a fixed failure
 * value. CheckCard442 sets the vertical442 flag, which decides which 442 service the 442 read and
 * write methods use.
 */
package com.lantafen.BaseDevice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dralero.smartpos.aidl.sys.AidlDeviceManager;
import com.lantafen.BasePBOC.CardException;
import com.lantafen.utilsEnum.EnumECode;

import app.memcard.AT24C02Card;
import app.memcard.Mem1608Card;
import app.memcard.Mem2Card;
import app.memcard.MemCardMarkerE;
import app.memcard.MemCardMarkerF;
import app.memcard.MemCardMarkerG;
import app.memcard.MemCardService;
import app.memcard.VerticalMemCard;
import vendor.pos.device.aidl.rfcard.RfCard;
import vendor.pos.device.util.HexUtils;
import vendor.pos.device.util.PosSdk;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * 描述：	BRT PC POS设备 基类
 */
public class DeviceOfBRTPOS implements IDevices {
    /**
     * Log tag used by the connection callbacks and onDeviceConnected.
     */
    private String TAG = DeviceOfBRTPOS.class.getSimpleName();
    private static DeviceOfBRTPOS instance;
    /**
     * Static CPU-card stream helpers, created once in getInstance with the singleton passed in;
     * the CPU-card file and gas methods below delegate to them.
     */
    private static CPUCardStreamCN mCpuCN;
    private static CPUCardStreamTX mCpuTX;
    private static CPUCardStreamZR mCpuZR;

    /**
     * Stored by InitDevice; CloseDevice unbinds through it, so CloseDevice needs a prior
     * InitDevice.
     */
    private Context context;
    private MemCardService memCard;
    private VerticalMemCard vMemCard;
    private Mem2Card mem2Card;
    private Mem1608Card memCard1608;
    private AT24C02Card memCardAt24c02;
    private MemCardMarkerE verticalMemCard1608;
    private MemCardMarkerF verticalMem2Card;
    private MemCardMarkerG verticalMemCardAt24c02;
    private RfCard rfcard;

    /**
     * Set by the connection callback and cleared on disconnect or CloseDevice; every CheckCard*
     * method asks it for a card binder, so it stays null until the bind has completed.
     */
    private AidlDeviceManager deviceManager = null;

    /**
     * Set only by CheckCard442: true when the vertical 442 service reset and the horizontal one
     * did not. ReadDataOf442Card and WriteDataOf442Card use it to choose between vMemCard and
     * memCard.
     */
    private boolean vertical442 = false;
    private boolean vertical102 = false;
    private boolean vertical24 = false;
    private boolean vertical08 = false;
    private boolean verticalcpu = false;

    /**
     * 初始化设备服务
     */
    private void bindser(Context context) {
        // Targets the service by both package and action, as an explicit package is required when
        // binding to a service by action; BIND_AUTO_CREATE starts the service if it is not yet
        // running.
        Intent intent = new Intent();
        intent.setPackage("com.dralero.smartposservice");// 包名
        intent.setAction("com.dralero.smartpos.service.MANAGER_SERVICE");// 动作
        context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * The connection callback is the only place deviceManager gets a non-null value; disconnection
     * clears it, so later CheckCard* calls fail until a new bind completes.
     */
    private ServiceConnection conn = new ServiceConnection() {
        // 绑定成功回调
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            deviceManager = AidlDeviceManager.Stub.asInterface(service);
            if (null != deviceManager)
                onDeviceConnected(deviceManager);
        }

        // 断开连接回调
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "断开连接");
            deviceManager = null;
        }
    };


    /**
     * 创建单例
     */
    public static synchronized DeviceOfBRTPOS getInstance() {
        // Synchronized lazy creation guarantees a single instance and builds the three CPU stream
        // helpers at the same time, so they are non-null whenever a caller obtained the device
        // through this method.
        if (instance == null) {
            instance = new DeviceOfBRTPOS();
            mCpuCN = new CPUCardStreamCN(instance);
            mCpuTX = new CPUCardStreamTX(instance);
            mCpuZR = new CPUCardStreamZR(instance);
        }
        return instance;
    }


    /*************************************************************************
     * 释放资源
     */
    @Override
    public void CloseDevice() {
        // Unbinds the connection made in InitDevice and drops the manager; card interface fields
        // such as rfcard or memCard keep their last values.
        context.unbindService(conn);
        deviceManager = null;
    }

    /*************************************************************************
     * 描述：	初始化设备
     *
     * @return 是否成功
     */
    @Override
    public boolean InitDevice(Context cont) {
        // Returns true as soon as the bind has been requested; bindService completes
        // asynchronously, so deviceManager can still be null right after this returns. A manager
        // that is already connected is not bound again.
        context = cont;
        PosSdk.init(context);
        if (deviceManager == null)
            bindser(context);
        return true;
    }

    /**
     * 获取终端编号
     */
    @Override
    public String GetTerminalID() {
        // Returns a fixed twelve-zero string rather than reading anything from the device.
        String strRtn = "000000000000";

        return strRtn;
    }

    /**
     * 获取终端编号
     */
    @Override
    public String GetTerminalIDEx() {
        String strRtn = "000000000000";
        return strRtn;
    }

    /*********************************************************************
     * 重置CPU卡
     */
    @Override
    public String ResetCPUCard(Handler handler) {
        // Uses rfcard, which only CheckCardCPU assigns. Only RemoteException is caught, so if
        // CheckCardCPU has not run, the NullPointerException reaches the caller. On success the
        // reset answer is returned as hex text.
        String rtnStr = null;
        byte[] rtnByte = null;
        try {
            rtnByte = rfcard.reset();
            rtnStr = HexUtils.bytesToHex(rtnByte);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
        if (rtnStr == null)
            return null;
        return rtnStr;
    }

    /********************************************************************
     * 发送APDU
     */
    @Override
    public String SendApdu(String szInstruction, int iInsSize, boolean b_IsEx) {
        // Converts the hex command to bytes, exchanges it over rfcard and returns the hex reply.
        // iInsSize and b_IsEx do not affect the exchange. Any exception, including bad hex or a
        // null rfcard, yields null.
        byte[] value = null;
        byte[] rtnValue = null;
        String secCardData;
        try {
            value = HexUtils.hexToBytes(szInstruction);
            rtnValue = rfcard.transceive(value);
            secCardData = HexUtils.bytesToHex(rtnValue);
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
        if (null == secCardData) {
            return null;
        } else {
            return secCardData;
        }
    }

    //读取cpu卡信息
    @Override
    public Hashtable<String, String> ReadCPUCardInfo(Handler handler) {
        // Every mCpu* delegating method below has this shape: the helper does the card dialogue,
        // and a CardException is posted to the handler as an EnumECode message while a
        // type-specific failure value is returned. Here that value is null.
        try {
            return mCpuZR.ReadCPUCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.setUNDDesc(e.getMessage()));
            return null;
        }
    }

    /**
     * Returns false after posting the fixed EISS_CPU_NOTWRITE15 code; the exception's own message
     * is not passed on.
     */
    @Override
    public boolean WriteCPUCommonFile(Handler handler, int cardTag, String assetsFileName, String validDate) {
        try {
            mCpuZR.WriteCommonFile(cardTag, assetsFileName, validDate);
            return true;
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.EISS_CPU_NOTWRITE15);
            return false;
        }
    }

    /**
     * Failure posts EISS_CPU_WRITE0A and returns false.
     */
    @Override
    public boolean WriteCPU0AFile(Handler handler, int cardTag, String assetsFileName, String validDate) {
        try {
            mCpuZR.Write0AFile(cardTag, assetsFileName, validDate);
            return true;
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.EISS_CPU_WRITE0A);
            return false;
        }
    }

    /**
     * Failure returns an empty string instead of null, so callers must test for emptiness.
     */
    @Override
    public String ReadCPU0AFile(Handler handler, int cardTag, int readLen) {
        try {
            return mCpuZR.Read0AFile(cardTag, readLen);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.ECHG_CPU_READ_OA_ERR);
            return "";
        }
    }

    /**
     * Writes pswBuffer through memCard, the horizontal 442 service set by CheckCard442, regardless
     * of vertical442. keyType is not used, and the result of writeBuffer is returned unchanged.
     */
    @Override
    public boolean UpdatePSW(int keyType, byte[] pswBuffer) {
        boolean result = false;
        try {
            result = memCard.writeBuffer(pswBuffer);
            if (result) {
                result = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
        return result;
    }


    /**
     * 检查加密芯存储器类型（102卡）
     *
     * @return 是否为加密芯存储器
     */
    @Override
    public boolean CheckCard102() {
        // Powers the card off and then resets it, so the result reflects a fresh reset. Only
        // RemoteException is caught, so a null deviceManager raises a NullPointerException to the
        // caller. The fetched interface stays in mem2Card for the 102 read, write, key and EzKey
        // methods.
        try {
            mem2Card = Mem2Card.Stub.asInterface(deviceManager.getServiceBinder(8219));
            mem2Card.powerOff();
            return mem2Card.reset();

        } catch (RemoteException e) {
            e.printStackTrace();
            return false;

        }
    }

    /**
     * The value of isPresent is discarded; only reset decides the answer. Any exception, including
     * a null deviceManager, returns false. memCard1608 is kept for the 1608 methods.
     */
    @Override
    public boolean CheckCard1608() {
        try {
            memCard1608 = Mem1608Card.Stub.asInterface(deviceManager.getServiceBinder(8220));
            memCard1608.isPresent();
            return memCard1608.reset();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Presence is again ignored; the card counts as detected only when status() returns exactly 1.
     * memCardAt24c02 is kept for ReadDataOf24Card and WriteDataOf24Card.
     */
    @Override
    public boolean CheckCard24() {
        byte status;
        try {
            memCardAt24c02 = AT24C02Card.Stub.asInterface(deviceManager.getServiceBinder(8221));
            memCardAt24c02.isPresent();
            status = memCardAt24c02.status();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return status == 1;
    }

    /**
     * 检查442卡：两种卡座都复位，记录复位成功的是哪一种
     *
     * @return 是否为442卡
     */
    @Override
    public boolean CheckCard442() {
        // Both interfaces are always fetched, powered off and reset, even when the horizontal one
        // succeeds. The horizontal result wins: when both resets succeed, vertical442 is false.
        // When neither succeeds, the flag keeps its previous value.
        try {
            memCard = MemCardService.Stub
                    .asInterface(deviceManager.getServiceBinder(8218));
            vMemCard = VerticalMemCard.Stub
                    .asInterface(deviceManager.getServiceBinder(8224));
            memCard.powerOff();
            vMemCard.powerOff();
            boolean result = memCard.reset();
            boolean vResult = vMemCard.reset();
            if (result) {
                vertical442 = false;
                return true;
            } else if (vResult) {
                vertical442 = true;
                return true;
            }
            return false;

        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Always reports success without contacting the device.
     */
    @Override
    public boolean CardTesting() {
        return true;
    }

    /**
     * 检查移动版CPU存储器类型
     *
     * @return 是否为CPU存储器
     */
    @Override
    public boolean CheckCardCPU() {
        // Only fetches rfcard and powers it off, then reports true without checking for a card; a
        // later ResetCPUCard performs the real reset. This method must run before ResetCPUCard,
        // SendApdu or getCPUCardFactory.
        try {
            rfcard = RfCard.Stub.asInterface(deviceManager
                    .getServiceBinder(8199));
            rfcard.powerOff();
            return true;

        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }

    }

    /*********************************************************************
     * 描述：验证卡片密钥
     *
     * @param keyType   密钥类型
     * @param keysValue 密钥值
     * @return false代表验证不通过，其他值验证通过
     */
    @Override
    public boolean VerifyPSW(int keyType, byte[] keysValue) {
        // Passes the key to memCard.writeSecure with the fixed selector 3; keyType is not used.
        try {
            return memCard.writeSecure((byte) 3, keysValue);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /*******************************************************************************  
     * 描述：更新102卡用户密钥
     *
     * @param sectionNo    写数据区域
     * @param buffer       写入数据buffer
     * @return false代表操作失败，其他值表示操作成功。
     */
    @Override
    public boolean Update102UserKey(int sectionNo, byte[] buffer) {
        // sectionNo is ignored; the whole buffer goes to mem2Card.writeBuffer.
        try {
            return mem2Card.writeBuffer(buffer);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * On success the string is stored in AryData[0], so the caller must pass an array of at least
     * length one.
     */
    @Override
    public boolean GetCDNAndRandom(Handler handler, String[] AryData) {
        try {
            AryData[0] = mCpuZR.getCDNAndRandom();
            return true;
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.EISS_CPU_CSN);
            return false;
        }
    }

    /**
     * Failure posts ECHG_CPU_WRITE_CORRECT_ERR and returns an empty string.
     */
    @Override
    public String GetPayRandom(Handler handler) {
        try {
            return mCpuZR.getPayRandom();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.ECHG_CPU_WRITE_CORRECT_ERR);
            return "";
        }
    }

    /**
     * Failure returns the sentinel 999 after posting ECHG_CPU_WRITE_EXCEPTION, so 999 cannot be
     * told apart from a helper that returns 999 itself.
     */
    @Override
    public int WriteCPUCardGas(Handler handler, String ConsumeGas, String TAC, String tag9F79_OUT) {
        try {
            return mCpuZR.WriteCPUCardGas(ConsumeGas, TAC, tag9F79_OUT);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.ECHG_CPU_WRITE_EXCEPTION);
            return 999;
        }
    }

    /**
     * The TX and CN methods that follow post the CardException text through setUNDDesc, so the
     * card-level reason reaches the handler.
     */
    @Override
    public Hashtable<String, String> TXQLReadCardInfo(Handler handler) {
        try {
            return mCpuTX.txqlReadCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.setUNDDesc(e.getMessage()));
            return null;
        }
    }

    /**
     * The arguments are handed to mCpuTX unchanged; true only means no CardException was thrown.
     */
    @Override
    public boolean TXQLWriteCardInfo(Handler handler, int cTypeTXQL, String pBegin, String pEnd, String pTimes, String pAirCode, String strEFTagFile) {
        try {
            mCpuTX.txqlWriteCardInfo(cTypeTXQL, pBegin, pEnd, pTimes, pAirCode, strEFTagFile);
            return true;
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.setUNDDesc(e.getMessage()));
            return false;
        }
    }

    @Override
    public Hashtable<String, String> TXJEReadCardInfo(Handler handler) {
        try {
            return mCpuTX.txjeReadCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.setUNDDesc(e.getMessage()));
            return null;
        }
    }

    @Override
    public boolean TXJEWriteCardInfo(Handler handler, int cTypeTXJE, String pWorkID, String pArCode, String strDingDianZhiNo, String pGasType, String pTotalGas) {
        try {
            mCpuTX.txjeWriteCardInfo(cTypeTXJE, pWorkID, pArCode, strDingDianZhiNo, pGasType, pTotalGas);
            return true;
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.setUNDDesc(e.getMessage()));
            return false;
        }
    }

    /**
     * Read and write for this card family go through mCpuCN rather than mCpuTX.
     */
    @Override
    public Hashtable<String, String> CNJEReadCardInfo(Handler handler) {
        try {
            return mCpuCN.cnjeReadCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.setUNDDesc(e.getMessage()));
            return null;
        }
    }

    @Override
    public boolean CNJEWriteCardInfo(Handler handler, int cTypeTXJE, String pWorkID, String pArCode, String strDingDianZhiNo, String pGasType, String pTotalGas) {
        try {
            mCpuCN.cnjeWriteCardInfo(cTypeTXJE, pWorkID, pArCode, strDingDianZhiNo, pGasType, pTotalGas);
            return true;
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.setUNDDesc(e.getMessage()));
            return false;
        }
    }

    @Override
    public Hashtable<String, String> CNQLReadCardInfo(Handler handler) {
        try {
            return mCpuCN.cnqlReadCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.setUNDDesc(e.getMessage()));
            return null;
        }
    }

    @Override
    public boolean CNQLWriteCardInfo(Handler handler, String strAfficialFile, String strEFTagFile, String pMainsCounter) {
        try {
            mCpuCN.cnqlWriteCardInfo(strAfficialFile, strEFTagFile, pMainsCounter);
            return true;
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.setUNDDesc(e.getMessage()));
            return false;
        }
    }

    /**
     * Returns the helper's string, or null after posting the exception text.
     */
    @Override
    public String InitWriteCPUCardGas(Handler handler, int cTypeBJKQ, String pGasData) {
        try {
            return mCpuZR.InitWriteCPUCardGas(cTypeBJKQ, pGasData);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.setUNDDesc(e.getMessage()));
            return null;
        }
    }

    @Override
    public int GetBalance(Handler handler) {
        try {
            // Integer division drops the remainder, so a helper value of 12345 returns 123. A
            // failure returns 0, so callers must rely on the handler message to tell a failure
            // from a zero balance.
            return mCpuZR.getBalance() / 100;
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.ECHG_CPU_WRITE_CORRECT_ERR);
            return 0;
        }
    }

    /*****************************************************************
     * 描述：连续读取102卡
     *
     * @param area   待读取的存储区域
     * @param addr   读数据起始地址
     * @param length 读数据长度
     * @param buffer 返回buffer
     * @return false代表操作失败，其他值表示操作成功
     */
    @Override
    public boolean ReadDataOf102Card(int area, int addr, int length, byte[] buffer) {
        // Area 1 starts at unit 22 and area 2 at unit 92; otherwise addr counts from zero. The
        // unit is then multiplied by 8, so area 1 with addr 2 gives 22*8 + 2*8 = 192.
        int saddr = 0;
        if (area == 1) {
            saddr = 22 * 8 + addr * 8;
        } else if (area == 2) {
            saddr = 92 * 8 + addr * 8;
        } else {
            saddr = addr * 8;
        }
        try {
            // Length is scaled by the same factor of 8 as the address. The returned bytes are
            // copied into buffer, which must be at least that long. An empty result returns false,
            // and a null result or an undersized buffer is caught and returns false.
            int iLength = length * 8;
            byte[] data = mem2Card.readBlock(saddr, iLength);
            if (data.length > 0) {
                for (int i = 0; i < data.length; i++) {
                    buffer[i] = data[i];
                }
                return true;
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /***************************************************************************
     * 描述：连续写102卡
     *
     * @param area   写数据区域
     * @param addr   起始地址
     * @param length 数据长度
     * @param buffer 写入数据
     * @return false代表操作失败，其他值表示操作成功。
     */
    @Override
    public boolean WriteDataOf102Card(int area, int addr, int length, byte[] buffer) {
        // Uses the same area-to-address mapping as ReadDataOf102Card. length is not used; the
        // whole buffer is passed to writeSector.
        int saddr = 0;
        if (area == 1) {
            saddr = 22 * 8 + addr * 8;
        } else if (area == 2) {
            saddr = 92 * 8 + addr * 8;
        } else {
            saddr = addr * 8;
        }
        try {
            return mem2Card.writeSector(saddr, buffer);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 描述：验证102卡用户密钥
     *
     * @param type          密钥类型
     * @param unlockbytekey 密钥
     * @return false代表操作失败，其他值表示操作成功
     */
    @Override
    public boolean Verify102UserKey(int type, byte[] unlockbytekey) {
        // type is ignored; the key bytes go straight to mem2Card.writeKey.
        try {
            return mem2Card.writeKey(unlockbytekey);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**************************************************************************
     * 描述：根据起始地址从卡中读取数据
     *
     * @param addr        起始地址
     * @param readDataLen 预读数据长度
     * @param readDataBuf 读取到的数据
     * @return false代表操作失败，其他值表示操作成功。
     */
    @Override
    public boolean ReadDataOf24Card(int addr, int readDataLen, byte[] readDataBuf) {
        // Blocks are read 8 bytes apart, so the block count comes from readDataLen divided by 8,
        // plus one for a partial tail. For readDataLen 5, addrIndex becomes 1 and lastLen 1. For
        // 8, one block is read and lastLen is 0, so no trimming happens.
        try {
            byte cardType = HexUtils.hexToBytes("A1")[0];
            byte zone = 0;
            int addrIndex = readDataLen / 8;
            int lastLen = 0;
            if (readDataLen >= 8) {
                lastLen = (int) Math.ceil(readDataLen % 8);
                if (lastLen > 1) {
                    addrIndex++;
                }
            } else {
                lastLen = 1;
                addrIndex++;
            }
            String allData = "";
            // 每次从当前地址读一块，地址递增8
            for (int i = 0; i < addrIndex; i++) {
                byte[] tempData;
                // The address is narrowed to a byte, so addresses above 127 wrap to negative byte
                // values.
                zone = Integer.valueOf(Integer.toString(addr)).byteValue();
                tempData = memCardAt24c02.readBytes(cardType, zone);
                String readData = HexUtils.bytesToHex(tempData);
                allData += readData;
                addr += 8;
            }
            byte[] readData = null;
            if (lastLen > 0) {
                // Keeps addrIndex*8 + lastLen*2 hex characters. For readDataLen 5 that is 8 + 2 =
                // 10 characters, which is 5 bytes. If the blocks supply fewer characters, the
                // substring throws and the method returns false.
                allData = allData.substring(0, addrIndex * 8 + lastLen * 2);
            }
            readData = HexUtils.hexToBytes(allData);
            for (int i = 0; i < readData.length; i++) {
                readDataBuf[i] = readData[i];
            }
            // After copying, the result depends only on the caller buffer being non-empty, not on
            // how many bytes were read.
            return readDataBuf.length > 0;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**************************************************************************************************
     * 描述：连续写入若干字节到24卡中，每次写8字节
     *
     * @param addr         写数据起始地址
     * @param writeDataLen 写入数据长度
     * @param writeData    写入数据
     * @return false代表操作失败，其他值表示操作成功
     */
    @Override
    public boolean WriteDataOf24Card(int addr, int writeDataLen, byte[] writeData) {
        // The loop count is writeDataLen/16 plus writeDataLen%16; for writeDataLen 16 that is 1 +
        // 0 = 1. Each pass copies 8 bytes from writeData, so writeData must hold 8 bytes per pass,
        // or arraycopy throws and false is returned.
        try {
            byte cardType = HexUtils.hexToBytes("A0")[0];
            byte zone = 0;
            byte[] writeDataBuf = null;
            int addrIndex = writeDataLen / 16 + (int) Math.floor(writeDataLen % 16);
            int offset = 0;
            boolean result = false;
            for (int i = 0; i < addrIndex; i++) {
                int writeLen = 8;
                zone = Integer.valueOf(String.valueOf(addr)).byteValue();
                writeDataBuf = new byte[writeLen];
                System.arraycopy(writeData, offset, writeDataBuf, 0, writeLen);
                // Each 8-byte chunk goes through authenticate with the A0 type byte and the
                // current address; the first false stops the loop and is returned.
                result = memCardAt24c02.authenticate(cardType, zone, writeDataBuf);
                offset += 8;
                addr += 8;
                if (!result) {
                    return result;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**************************************************************************
     * 描述：写数据到08卡
     *
     * @param zone        写数据区域
     * @param addr        写数据起始地址
     * @param writeLen    写入数据长度
     * @param writeDatBuf 写入源数据
     * @return false代表操作失败，其他值表示操作成功。
     */
    @Override
    public boolean WriteDataOf1608Card(int zone, int addr, int writeLen, byte[] writeDatBuf) {
        // Converting to hex text and parsing it in base 16 gives back the same int, which
        // byteValue then narrows, so 200 becomes the byte -56. Arrays.copyOf sends exactly
        // writeLen bytes, padding with zeros when writeLen exceeds the buffer length.
        try {
            byte zone2 = Integer.valueOf(Integer.toHexString(zone), 16).byteValue();
            byte addr2 = Integer.valueOf(Integer.toHexString(addr), 16).byteValue();
            boolean b = memCard1608.authenticate(zone2, addr2, Arrays.copyOf(writeDatBuf, writeLen));
            if(b){
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**************************************************************************
     * 描述：验证08卡写用户区密钥
     *
     * @param zone         数据区域
     * @param addr         数据起始地址
     * @param buffer       密钥
     * @return false代表操作失败，其他值表示操作成功。
     */
    @Override
    public boolean Verify1608WriteKey(int zone, int addr, byte[] buffer) {
        // addr is ignored. The fixed second argument 0 selects the write key, while
        // Verify1608ReadKey passes 1 with the same zone handling.
        try {
            zone = Integer.valueOf(Integer.toHexString(zone), 16).byteValue();
            return memCard1608.writeData((byte) zone, (byte) 0, buffer);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**************************************************************************
     * 描述：验证08卡读用户区密钥
     *
     * @param zone         读数据区域
     * @param addr         数据起始地址
     * @param buffer       密钥
     * @return false代表操作失败，其他值表示操作成功。
     */
    @Override
    public boolean Verify1608ReadKey(int zone, int addr, byte[] buffer) {
        // Same as Verify1608WriteKey except for the selector 1; addr is again unused.
        try {
            zone = Integer.valueOf(Integer.toHexString(zone), 16).byteValue();
            return memCard1608.writeData((byte) zone, (byte) 1, buffer);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**************************************************************************
     * 描述：从08卡中读取数据
     *
     * @param zone         读数据区域
     * @param addr         读数据起始地址
     * @param readDataLen  读数据长度
     * @param readDataBuf  读取目标数据空间
     * @return false代表操作失败，其他值表示操作成功。
     */
    @Override
    public boolean ReadDataOf1608Card(int zone, int addr, int readDataLen, byte[] readDataBuf) {
        // zone and addr are narrowed to bytes, while len keeps the full int value after the hex
        // round trip. readDataBuf must hold the whole result, or arraycopy throws and false is
        // returned.
        try {
            byte zone2 = Integer.valueOf(Integer.toHexString(zone), 16).byteValue();
            byte addr2 = Integer.valueOf(Integer.toHexString(addr), 16).byteValue();
            int len = Integer.valueOf(Integer.toHexString(readDataLen), 16);
            byte[] result;
            result = memCard1608.readData(zone2, addr2, len);
            System.arraycopy(result, 0, readDataBuf, 0, result.length);
            return result.length > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }


    /**************************************************************************
     * 描述：在校验好密钥的情况下，直接从08卡配置区读取数据
     *
     * @param addr         读数据起始地址
     * @param readDataLen  读数据长度
     * @param readDataBuf  读取目标数据空间
     * @return false代表操作失败，其他值表示操作成功。
     */
    @Override
    public boolean Get1608ConfigZoneData(int addr, int readDataLen, byte[] readDataBuf) {
        // Reads zone 0 directly, with no key check in this method; the caller is expected to have
        // verified the key first.
        try {
            byte addr2 = Integer.valueOf(Integer.toHexString(addr), 16).byteValue();
            int len = Integer.valueOf(Integer.toHexString(readDataLen), 16);
            byte[] result;
            result = memCard1608.readData((byte) 0, addr2, len);
            System.arraycopy(result, 0, readDataBuf, 0, result.length);
            return result.length > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**************************************************************************
     * 描述：取加密卡的产生密钥因子
     *
     * @param type    密钥产生因子类型
     * @param len     长度
     * @param keyBuf  密钥产生因子存储数组
     * @return false代表操作失败，其他值表示操作成功。
     */
    @Override
    public boolean GetEzKey(int type, int len, byte[] keyBuf) {
        // Type 1 reads block 688 for 48 and type 2 reads block 1248 for 32, both through mem2Card.
        // len is ignored, and any other type returns false. keyBuf must be at least as long as the
        // returned data.
        try {
            if (type == 1) {
                byte[] data = mem2Card.readBlock(688, 48);
                if (data.length > 0) {
                    for (int i = 0; i < data.length; i++) {
                        keyBuf[i] = data[i];
                    }
                    return true;
                }
                return false;
            } else if (type == 2) {
                byte[] data = mem2Card.readBlock(1248, 32);
                if (data.length > 0) {
                    for (int i = 0; i < data.length; i++) {
                        keyBuf[i] = data[i];
                    }
                    return true;
                }
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**************************************************************************
     * 描述：验证传入的数据是否与卡中的密钥因子一致
     *
     * @param type     密钥产生因子类型
     * @param len      长度
     * @param keyBuf   传入的数据
     * @return false代表操作失败，其他值表示操作成功。
     */
    @Override
    public boolean Verify102EzKey(int type, int len, byte[] keyBuf) {
        // Compares the hex text of the whole keyBuf with the block read for the given type, so
        // keyBuf must match both the length and the content of the stored block; len is unused.
        byte[] data = null;
        String temp = "";
        try {
            if (type == 1) {
                data = mem2Card.readBlock(688, 48);
                temp = HexUtils.bytesToHex(keyBuf);
                if (temp.equals(HexUtils.bytesToHex(data))) {
                    return true;
                }
                return false;
            } else if (type == 2) {
                data = mem2Card.readBlock(1248, 32);
                temp = HexUtils.bytesToHex(keyBuf);
                if (temp.equals(HexUtils.bytesToHex(data))) {
                    return true;
                }
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**************************************************************************
     * 描述：Mem数据接口：清数据密文
     *
     * @param type    数据区域
     * @param addr    起始地址
     * @param len     数据长度
     * @return false代表操作失败，其他值表示操作成功。
     */
    @Override
    public boolean EarseEzData(int type, int addr, int len) {
        // Maps the area and address like the 102 read and write methods, with the length also
        // scaled by 8, and then calls mem2Card.verify; the returned boolean is passed back
        // unchanged.
        if (type == 1) {
            addr = 22 * 8 + addr * 8;
        } else if (type == 2) {
            addr = 92 * 8 + addr * 8;
        } else {
            addr = addr * 8;
        }
        try {
            len = len * 8;
            return mem2Card.verify(addr, len);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /****************************************************  
     * 描述：获取当前卡的厂商
     * @return 厂商编号，失败返回0
     */
    @Override
    public int getCPUCardFactory() {
        // Any exception, including a null rfcard, falls through to the initial 0, so 0 means
        // failure.
        int factory = 0;
        try {
            return rfcard.getFactory();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return factory;
    }

    /**************************************************************************
     * 描述：从442卡中读取数据
     *
     * @param addr        读数据起始地址
     * @param readDataLen 读数据长度
     * @param readDataBuf 读取目标数据空间
     * @return false代表操作失败，其他值表示操作成功。
     */
    @Override
    public boolean ReadDataOf442Card(int addr, int readDataLen, byte[] readDataBuf) {
        // The horizontal branch rejects only a null result, while the vertical branch rejects an
        // empty one. In both, addr and length are narrowed to bytes, so a length of 200 is sent as
        // -56.
        try {
            if (!vertical442) {
                String addrHex = Integer.toHexString(addr);
                String lenHex = Integer.toHexString(readDataLen);
                byte addr2 = Integer.valueOf(addrHex, 16).byteValue();
                byte len2 = Integer.valueOf(lenHex, 16).byteValue();
                byte[] data = memCard.readBlock(addr2, len2);
                if (data != null) {
                    System.arraycopy(data, 0, readDataBuf, 0, data.length);
                    return true;
                }
                return false;
            }
            String addrHex = Integer.toHexString(addr);
            String lenHex = Integer.toHexString(readDataLen);
            // In this branch the hex text is also parsed in base 16, narrowed to a byte.
            byte addr2 = Integer.valueOf(addrHex, 16).byteValue();
            byte len2 = Integer.valueOf(lenHex, 16).byteValue();
            byte[] data = vMemCard.readBlock(addr2, len2);
            if (data.length > 0) {
                for (int i = 0; i < data.length; i++) {
                    readDataBuf[i] = data[i];
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**************************************************************************
     * 描述：逐字节写数据到442卡
     *
     * @param addr         写数据起始地址
     * @param writeDataLen 写入数据长度
     * @param writeData    写入源数据
     * @return false代表操作失败，其他值表示操作成功。
     */
    @Override
    public boolean WriteDataOf442Card(int addr, int writeDataLen, byte[] writeData) {
        // Writes one byte per checkPin call at the byte address i + addr, so addr 50 with three
        // bytes uses 50, 51 and 52. The count comes from writeData.length, and writeDataLen is not
        // used. The first failed or throwing call returns false.
        if (vertical442) {
            for (int i = 0; i < writeData.length; i++) {
                byte byteAddr = (byte) (i + addr);
                boolean result;
                try {
                    result = vMemCard.checkPin(byteAddr, writeData[i]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return false;
                }
                if (!result) {
                    return false;
                }
            }
        } else {
            for (int i = 0; i < writeData.length; i++) {
                byte byteAddr = (byte) (i + addr);
                boolean result;
                try {
                    result = memCard.checkPin(byteAddr, writeData[i]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return false;
                }
                if (!result) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Called from onServiceConnected once the manager is non-null; it only logs, so it is the
     * place to add work that must follow a successful bind.
     */
    public void onDeviceConnected(AidlDeviceManager deviceManager) {
        Log.d(TAG, "设备连接成功");
    }

    /**
     * Concatenating strings in a loop is fine here because the only caller in this class passes
     * two characters.
     */
    public String toBinary(String str) {// 每个字符转成二进制串，以空格分隔
        char[] strChar = str.toCharArray();
        String result = "";
        for (int i = 0; i < strChar.length; i++) {
            result += Integer.toBinaryString(strChar[i]) + " ";
        }
        return result;
    }


    /**************************************************************************
     *
     * 描述：读取442卡计数器
     *
     * @param pOutValue 返回计数值
     * @return false代表操作失败，其他值表示操作成功。
     */
    @Override
    public boolean ReadCounter(byte[] pOutValue) {
        // Takes the first two hex characters of the 442 response and turns each character code
        // into binary text. When both are digits, each becomes six bits after a space, and
        // characters 10 to 12 are the low three bits of the second digit. Byte 0x07 gives "110000
        // 110111 " and therefore "111", which maps to 3.
        try {
            String str = toBinary(HexUtils.bytesToHex(memCard.readResponse()).substring(0, 2));
            String counter = str.substring(10, str.length() - 1);
            if(counter.equals("111")){
                pOutValue[0] = 3;
                return  true;
            } else if(counter.equals("110")){
                pOutValue[0] =2;
                return true;
            } else if(counter.equals("100")){
                pOutValue[0] = 1;
                return true;
            } else if(counter.equals("000")){
                pOutValue[0] = 0;
                return true;
            }
            // Any unmatched pattern, including longer bit text produced by a letter digit, sets 0
            // and still reports success; only an exception returns false.
            pOutValue[0] = 0;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
