/*
 * Adapts the IDevices calls to a Bluetooth LE card reader by forwarding each one to the
 * BleCommander obtained in init and turning the raw byte array it returns into the interface's
 * result type. Commands that change or verify card state succeed only when the response's
 * lowercase hex text equals "11", card-type checks compare that text with one fixed code each, and
 * read commands copy the response bytes into the caller's buffer. A null response maps to false or
 * null. The commander field is assigned only in init, so init has to run before any method that
 * uses it.
 */
package com.lantafen.BaseDevice;

import android.content.Context;
import android.os.Handler;

import com.clj.fastble.data.BleDevice;
import com.lantafen.utils.UtilsMacroDef;

import ble.command.BleCommander;
import app.ble.util2.HexUtils;

import java.util.Hashtable;

/**
 * getInstance hands out one shared object, but the constructor is public, so other instances can
 * still be created and each needs its own init call before use.
 */
public class DeviceOfBRTBLE implements IDevices {
    /**
     * Null until init runs; every method that sends a device command dereferences it.
     */
    private BleCommander commander;
    private byte[] bData;
    private static DeviceOfBRTBLE instance = null;

    /**
     * Synchronized so two threads calling it for the first time cannot each create an object;
     * every later call returns the same instance.
     */
    public static synchronized DeviceOfBRTBLE getInstance() {
        if (instance == null) {
            instance = new DeviceOfBRTBLE();
        }
        return instance;
    }


    public DeviceOfBRTBLE() {
    }

    public void init(BleDevice bleDevice) {
        commander = BleCommander.getInstance();
        commander.connect(bleDevice);
        throw null;
    }

    /**
     * Performs no setup and ignores context; the reader connection is made in init instead.
     */
    public boolean InitDevice(Context context) {
        return true;
    }

    public void CloseDevice() {
        commander.close();
        throw null;
    }

    /**
     * Returns the response to sendInit as lowercase hex text, or null when the commander returns
     * nothing; the handler is passed through unchanged.
     */
    public String ResetCPUCard(Handler hand) {

        byte[] data = commander.sendInit(hand);
        if (data != null)
            return HexUtils.toLowerHexString(data);
        return null;
    }

    /**
     * strApdu, nLen and hasLen go to sendString as given; the result follows the same hex-or-null
     * rule as ResetCPUCard.
     */
    public String SendApdu(String strApdu, int nLen, boolean hasLen) {
        byte[] data = commander.sendString(strApdu, nLen, hasLen);
        if (data != null)
            return HexUtils.toLowerHexString(data);
        return null;
    }

    /**
     * Reads the reader's pending response rather than sending a command, so it reports on whatever
     * reply is waiting. Only a response whose whole hex text is "01" counts as a match; a longer
     * response that merely starts with that byte does not. The other CheckCard methods below work
     * the same way, each with its own code.
     */
    public boolean CheckCard24() {
        byte[] data = commander.readResponse();
        if (data != null)
            return HexUtils.toLowerHexString(data).equals("01");
        return false;
    }

    public boolean CheckCard102() {
        byte[] data = commander.readResponse();
        if (data != null)
            return HexUtils.toLowerHexString(data).equals("0e");
        return false;
    }

    public boolean CheckCardCPU() {
        byte[] data = commander.readResponse();
        if (data != null)
            return HexUtils.toLowerHexString(data).equals("10");
        return false;
    }

    public boolean CheckCard1608() {
        byte[] data = commander.readResponse();
        if (data != null)
            return HexUtils.toLowerHexString(data).equals("0f");
        return false;
    }

    public boolean CheckCard442() {
        byte[] data = commander.readResponse();
        if (data != null)
            return HexUtils.toLowerHexString(data).equals("0c");
        return false;
    }

    /**
     * Copies only the first response byte into buf[0]; buf must hold at least one byte, and a
     * non-null but empty response makes data[0] throw.
     */
    public boolean ReadCounter(byte[] buf) {
        byte[] data = commander.sendSettings(buf);
        if (data != null) {
            buf[0] = data[0];
            return true;
        }
        return false;
    }

    /**
     * Reports success only for the exact status text "11"; any other reply, including a longer
     * one, gives false. The write, verify, update and erase methods below use the same test.
     */
    public boolean WriteDataOf24Card(int mode, int index, byte[] buf) {
        byte[] data = commander.requestMode(mode, index, buf);
        if (data != null)
            return HexUtils.toLowerHexString(data).equals("11");
        return false;
    }

    /**
     * buf must be at least as long as the response or the copy loop throws
     * ArrayIndexOutOfBoundsException. Bytes of buf past the response length keep their old values,
     * and an empty response returns true without touching buf.
     */
    public boolean ReadDataOf24Card(int mode, int index, byte[] buf) {
        byte[] data = commander.readStatus(mode, index);
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                buf[i] = data[i];
            }
            return true;
        }
        return false;
    }

    public boolean Verify102EzKey(int mode, int index, byte[] buf) {
        byte[] data = commander.writeFrame(mode, index, buf);
        if (data != null)
            return HexUtils.toLowerHexString(data).equals("11");
        return false;
    }

    public boolean Verify102UserKey(int mode, byte[] buf) {
        byte[] data = commander.writeBuffer(mode, buf);
        if (data != null)
            return HexUtils.toLowerHexString(data).equals("11");
        return false;
    }

    public boolean Update102UserKey(int mode, byte[] buf) {
        byte[] data = commander.writeBlock(mode, buf);
        if (data != null)
            return HexUtils.toLowerHexString(data).equals("11");
        return false;
    }

    public boolean GetEzKey(int mode, int index, byte[] buf) {
        byte[] data = commander.requestInfo(mode, index);
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                buf[i] = data[i];
            }
            return true;
        }
        return false;
    }

    /**
     * Unlike the other read methods, an empty response counts as failure here, so true means at
     * least one byte was copied into buf.
     */
    public boolean ReadDataOf102Card(int mode, int index, int len, byte[] buf) {
        byte[] data = commander.writeData(mode, index, len);
        if (data != null && data.length > 0) {
            for (int i = 0; i < data.length; i++) {
                buf[i] = data[i];
            }
            return true;
        }
        return false;

    }

    /**
     * len and bytes go to readBlock together; success again means the reply text is exactly "11".
     */
    public boolean WriteDataOf102Card(int mode, int index, int len, byte[] bytes) {
        byte[] data = commander.readBlock(mode, index, len, bytes);
        if (data != null)
            return HexUtils.toLowerHexString(data).equals("11");
        return false;
    }

    public boolean CardTesting() {
        commander.sendCode08();
        throw null;
    }

    public boolean VerifyPSW(int mode, byte[] buf) {
        byte[] data = commander.writeReset(mode, buf);
        if (data != null)
            return HexUtils.toLowerHexString(data).equals("11");
        return false;
    }

    public boolean UpdatePSW(int mode, byte[] buf) {
        byte[] data = commander.writeConfig(mode, buf);
        if (data != null)
            return HexUtils.toLowerHexString(data).equals("11");
        return false;
    }

    public boolean Verify1608ReadKey(int mode, int index, byte[] Key) {
        byte[] data = commander.writeEnable(mode, index, Key);
        if (data != null)
            return HexUtils.toLowerHexString(data).equals("11");
        return false;
    }

    public boolean Verify1608WriteKey(int mode, int index, byte[] Key) {
        byte[] data = commander.writeDisable(mode, index, Key);
        // the response is checked and the result is reported from it
        if (data != null)
            return HexUtils.toLowerHexString(data).equals("11");
        return false;
    }

    public boolean EarseEzData(int amt, int time, int mode) {
        byte[] data = commander.readData(amt, time, mode);
        if (data != null)
            return HexUtils.toLowerHexString(data).equals("11");
        return false;
    }

    /**
     * Same copy rule as ReadDataOf24Card: bytes must fit the whole response, and only that many
     * leading bytes are overwritten.
     */
    public boolean Get1608ConfigZoneData(int mode, int index, byte[] bytes) {
        byte[] data = commander.requestConfig(mode, index);
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                bytes[i] = data[i];
            }
            return true;
        }
        return false;
    }

    /**
     * time is passed as the third argument to writeParams; the reply is copied whole into bytes
     * with the same length requirement.
     */
    public boolean ReadDataOf1608Card(int mode, int index, int time, byte bytes[]) {
        byte[] data = commander.writeParams(mode, index, time);
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                bytes[i] = data[i];
            }
            return true;
        }
        return false;
    }

    public boolean WriteDataOf1608Card(int mode, int index, int time, byte bytes[]) {
        byte[] data = commander.readRecord(mode, index, time, bytes);
        if (data != null)
            return HexUtils.toLowerHexString(data).equals("11");
        return false;

    }

    /**
     * sendSetup receives only mode and index; the reply fills the start of bytes.
     */
    public boolean ReadDataOf442Card(int mode, int index, byte bytes[]) {
        byte[] data = commander.sendSetup(mode, index);
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                bytes[i] = data[i];
            }
            return true;
        }
        return false;
    }

    public boolean WriteDataOf442Card(int mode, int index, byte bytes[]) {
        byte[] data = commander.writeSection(mode, index, bytes);
        if (data != null)
            return HexUtils.toLowerHexString(data).equals("11");
        return false;
    }

    /**
     * Returns a fixed twelve-character string of zeros without contacting the reader;
     * GetTerminalIDEx below does the same.
     */
    public String GetTerminalID() {
        return "000000000000";
    }

    public String GetTerminalIDEx() {
        return "000000000000";
    }

    /**
     * This and the CPU-card methods that follow return null, false or zero directly and never use
     * commander, so calling them does not depend on init having run.
     */
    public String GetPayRandom(Handler handler) {
        return null;
    }

    public boolean GetCDNAndRandom(Handler handler, String[] output) {
        return false;
    }

    public int GetBalance(Handler handler) {
        return 0;
    }

    public Hashtable<String, String> ReadCPUCardInfo(Handler handler) {
        return null;
    }


    public Hashtable<String, String> TXQLReadCardInfo(Handler handler) {
        return null;
    }

    public Hashtable<String, String> TXJEReadCardInfo(Handler handler) {
        return null;
    }

    public int WriteCPUCardGas(Handler handler, String SAMCommand, String SAMSeq, String SAMRandomOut) {
        return 0;
    }

    public String InitWriteCPUCardGas(Handler handler, int KeyMode, String SAMCommand) {
        return null;
    }

    public Hashtable<String, String> CNQLReadCardInfo(Handler handler) {
        return null;
    }

    public boolean CNQLWriteCardInfo(Handler handler, String CDN, String CNQLData, String KeyInfo) {
        return false;
    }

    /**
     * Returns the unknown-factory constant regardless of which card is present.
     */
    public int getCPUCardFactory() {
        return UtilsMacroDef.FACTORY_UNKNOWN;
    }

    public Hashtable<String, String> CNJEReadCardInfo(Handler handler) {
        return null;
    }

    public boolean CNJEWriteCardInfo(Handler handler, int SAMUseMode, String HostTime, String HostRandomHex2, String InCmd1, String MAC1, String HostMAC1) {
        return false;
    }

    public boolean TXQLWriteCardInfo(Handler handler, int block, String QF, String CDN, String SF, String QLData, String KeyInfo) {
        return false;
    }

    public boolean TXJEWriteCardInfo(Handler handler, int SAMUseMode, String HostTime, String HostRandomHex2, String InCmd1, String MAC1, String HostMAC1) {
        return false;
    }

    public boolean WriteCPU0AFile(Handler handler, int ControlByte, String FileData, String Control0A) {
        return false;
    }

    public boolean WriteCPUCommonFile(Handler handler, int File, String ControlCode, String Control0A) {
        return false;
    }

    public String ReadCPU0AFile(Handler handler, int File, int ReadMode) {
        return null;
    }

}
