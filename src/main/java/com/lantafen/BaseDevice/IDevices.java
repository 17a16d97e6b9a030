/*
 * Declares the device contract that card-reading code programs against: reader setup and raw APDU
 * exchange, the 1608, 24, 442 and 102 memory-card families, and CPU cards from several factories.
 * Methods fill caller-supplied byte buffers and report success as a boolean. CPU methods take an
 * Android Handler, to which implementations such as DeviceOfZXBLE post error codes instead of
 * throwing. A caller detects the card type with a CheckCard method, then reads, verifies keys or
 * writes through that family's methods.
 */
package com.lantafen.BaseDevice;

import android.content.Context;
import android.os.Handler;

import java.util.Hashtable;

//统一接口，不同设备有自身的实现
public interface IDevices {
    boolean InitDevice(Context h);
    void CloseDevice();
    /**
     * Takes and returns hex strings; DeviceOfZXBLE returns null when the reader is not connected
     * or the exchange fails.
     */
    String SendApdu(String respApduStr, int timeout, boolean cTwo);
    String GetTerminalID();
    String GetTerminalIDEx();

    //1608========================================================
    boolean CheckCard1608();
    boolean EarseEzData(int len, int writeOffset, int writeLen);
    boolean Get1608ConfigZoneData(int index, int addr, byte[] Data);
    /**
     * Data must have room for len bytes; DeviceOfZXBLE fills it only on success.
     */
    boolean ReadDataOf1608Card(int index, int addr, int len, byte[] Data);
    boolean WriteDataOf1608Card(int index, int addr, int len, byte[] Data);
    boolean UpdatePSW(int keyLen, byte[] key);
    boolean VerifyPSW(int keyLen, byte[] key);
    boolean Verify1608WriteKey(int index, int eztype, byte[] key);
    boolean Verify1608ReadKey(int index, int eztype, byte[] key);

    //24========================
    boolean CheckCard24();
    boolean ReadDataOf24Card(int startAddr, int wantLen, byte[] DataBuf);
    boolean WriteDataOf24Card(int startAddr, int wantLen, byte[] WriteData);
    boolean ReadCounter(byte[] dataBuf);

    //442=====================
    boolean CheckCard442();
    boolean ReadDataOf442Card(int startAddr, int wantLen, byte[] DataBuf);
    boolean WriteDataOf442Card(int startAddr, int wantLen, byte[] WriteData);

    //====================TESTING
    boolean CardTesting();

    //102=======================
    boolean CheckCard102();
    boolean ReadDataOf102Card(int memSize, int addr, int len, byte[] Data);
    boolean WriteDataOf102Card(int memSize, int addr, int len, byte[] Data);
    boolean Verify102EzKey(int eztype, int len, byte[] key);
    boolean Verify102UserKey(int len, byte[] key);
    boolean Update102UserKey(int len, byte[] key);

    //CPU========================================================
    boolean CheckCardCPU();
    /**
     * Returns one of the UtilsMacroDef factory constants, or its unknown value when no selection
     * matches.
     */
    int getCPUCardFactory();

    String ResetCPUCard(Handler wnd);

    Hashtable<String, String> TXJEReadCardInfo(Handler wnd);
    boolean TXJEWriteCardInfo(Handler wnd, int Balance, String Aip1, String Aip1P, String As1, String Aip2, String As2);
    Hashtable<String, String> TXQLReadCardInfo(Handler wnd);
    boolean TXQLWriteCardInfo(Handler wnd, int Balance, String Aip1, String Aip1P, String As1, String Aip2, String As2);
    Hashtable<String, String> CNJEReadCardInfo(Handler wnd);
    boolean CNJEWriteCardInfo(Handler wnd, int Balance, String Aip1, String Aip1P, String As1, String Aip2, String As2);
    Hashtable<String, String> CNQLReadCardInfo(Handler wnd);
    boolean CNQLWriteCardInfo(Handler wnd, String Aip1, String Aip1P, String As1);

    String InitWriteCPUCardGas(Handler wnd, int inTotalAmount, String hsDate);
    boolean WriteCPUCommonFile(Handler wnd, int recordNo, String ProYear, String strData);
    String ReadCPU0AFile(Handler wnd, int startByte, int len);
    boolean WriteCPU0AFile(Handler wnd, int startByte, String ProYear, String strData);
    /**
     * DeviceOfZXBLE returns the card value divided by 100, truncated, and 0 on failure.
     */
    int GetBalance(Handler wnd);

    //gas API部分
    boolean GetCDNAndRandom(Handler wnd, String[] cdnAndRand);
    /**
     * DeviceOfZXBLE returns 999 on failure, so callers must not read that as a balance.
     */
    int WriteCPUCardGas(Handler wnd, String inOrderHexStr, String ProYear, String sRandom);
    boolean GetEzKey(int keyType, int len, byte[] outKey);
    String GetPayRandom(Handler wnd);
    Hashtable<String, String> ReadCPUCardInfo(Handler wnd);

}
