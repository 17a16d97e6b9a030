/*
 * Groups secure-element file, flash, NV RAM, serial-port and card reader calls, checking arguments
 * before forwarding each call to a PosManager held by the object. Most range or null failures
 * return -101 without touching the device. Some methods throw instead when given null or short
 * buffers. getFileListInSe and getRandom also decode native output into Java values.
 */
package cn.com.lornelix;

import android.os.Bundle;
import android.util.Log;

import cn.com.lornelix.config.CardReaderConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public final class Basic {
    PosManager mPosManager = PosManager.create();

    protected Basic() {
    }

    private int changeUsb(int port) {
        return mPosManager.changeUSB(port);

    }

    // check permission
    public boolean checkPermission(int nSourceID, String sourceCert) {
        if (null == sourceCert) {
            Log.d("checkPermission", "String permission should not be null");
            return false;
        }
        // Only a native result of exactly 1 counts as granted; any other value, errors included,
        // gives false.
        int ret = mPosManager.checkPermission(nSourceID, sourceCert);
        Log.d("checkPermission", "checkPermission ret = " + ret);
        return (ret == 1 ? true : false);
    }

    // delete file in SE
    public int deleteFileInSe(String fileName) {
        // Names longer than 16 characters are refused, matching the 16-byte name slots decoded in
        // getFileListInSe.
        if (fileName == null || fileName.length() > 16) {
            return -101;
        }
        return mPosManager.deleteFileInSe(fileName);
    }

    // delete data from flash
    public int deleteFlashData(int offset, int len) {
        // Flash spans 2560 KiB, so offset must be 0..2621439 and len 1..2621440; offset + len is
        // not checked against the end.
        if (offset < 0 || offset > (2560 * 1024 - 1) || len < 1 || len > 2560 * 1024) {
            return -101;
        }
        return mPosManager.deleteFlashDataInSe(offset, len);
    }

    // get file list in SE
    public int getFileListInSe(ArrayList<String> list) {
        if (list == null) {
            return -101;
        }
        // The list is cleared even when the native call then fails, so a negative return leaves it
        // empty.
        list.clear();
        byte[] out = new byte[2048];
        int ret = mPosManager.getFileListInSe(out);
        if (ret < 0) {
            return ret;
        }
        // each file name takes a 16-byte, zero-padded slot
        int fileCount = ret / 16;
        // ret is a byte count and any remainder under 16 is dropped; for example, 40 bytes yields
        // 2 names.
        for (int i = 0; i < fileCount; i++) {
            StringBuilder builder = new StringBuilder();
            int start = 16 * i;
            for (int j = start; j < 16 * (i + 1); j++) {
                // A name that fills all 16 bytes has no terminator and is taken whole. Each byte
                // is cast to a char on its own, so only single-byte characters decode as written.
                if (out[j] == 0)
                    break;
                builder.append((char) out[j]);
            }
            list.add(builder.toString());
        }
        return fileCount;
    }

    // get random
    public byte[] getRandom() {
        // Only the first ret bytes are returned; a result of 0 or below gives null.
        byte[] buf = new byte[25];
        int ret = mPosManager._getRandom(buf);
        if (ret <= 0) {
            return null;
        } else {
            return Arrays.copyOf(buf, ret);
        }
    }

    // get SE status
    public int getSEStatus() {
        return mPosManager.get_se_status();
    }

    public int getTemperAttackCode() {
        return mPosManager.getTemperAttackCode();
    }

    // read file from SE
    public int readFileFromSE(String fileName, byte[] data, int offset, int len) {
        if (fileName == null || fileName.length() > 16) {
            return -101;
        }
        if (offset < 0) {
            return -101;
        }
        if (data == null) {
            return -101;
        }
        if (len > data.length) {
            return -101;
        }
        int nRet = mPosManager.readFileFromSE(fileName, data, offset, len);
        // A native result of 1 is taken as success and replaced by len, so the caller gets the
        // byte count; other values pass through unchanged.
        if (nRet == 1) {
            nRet = len;
        }
        return nRet;
    }

    // read data from flash
    public int readFlashData(int offset, byte[] data) {
        if (offset < 0 || offset > (2560 * 1024 - 1)) {
            return -101;
        }
        if (null == data) {
            return -101;
        }
        // Each flash transfer moves 1..4096 bytes, with the count taken from the array length.
        if (data.length < 1 || data.length > 4096) {
            return -101;
        }
        return mPosManager.readFlashDataFromSe(offset, data.length, data);
    }

    // read file from nv ram
    public int readNvRamFile(int offset, byte[] buf, int len) {
        // A null buffer throws, while a bad offset or len returns -101. len is capped at 128 but
        // not compared with buf.length.
        Objects.requireNonNull(buf, "buf should not be null");
        if (offset < 0 || len < 0) {
            return -101;
        }
        if (len > 128) {
            return -101;
        }
        return mPosManager.readNvRamFile(offset, buf, len);
    }

    // read data from se's external flash
    public int readSeExternalFlash(int address, byte[] buffer) {
        // Reads need an address within 64 KiB (0..65535) and a buffer of at least 4096 bytes.
        if (address < 0 || address > (64 * 1024 - 1) || buffer == null || buffer.length < (4 * 1024)) {
            return -101;
        }
        return mPosManager.readSeFlash(address, buffer);
    }

    // read smartpos id code
    public int readSmartposIDCode(byte[] readbuffer) {
        Objects.requireNonNull(readbuffer, "buffer should not be null");
        // A short buffer throws instead of returning an error code.
        if (readbuffer.length < 128) {
            throw new RuntimeException("pls keep buffer.length >= 128");
        }
        return mPosManager.readSmartposIDCode(readbuffer);
    }

    // set card reader config
    public int setCardReaderConfig(Bundle bundle) {
        Objects.requireNonNull(bundle, "bundle should not be null");
        // CardReaderConfig converts the Bundle into a byte array, whose length is sent along with
        // it.
        CardReaderConfig config = new CardReaderConfig();
        config.setConfig(bundle);
        byte[] out = config.getByteArrays();
        return mPosManager.setCardReaderConfig(out, out.length);
    }

    // set encrypt mode
    public int setEncrypt(int mode) {
        if (mode != 1 && mode != 0) {

            return -101;
        }
        return mPosManager.setEncrypt(mode);
    }

    public int stopCommand() {
        return mPosManager.stopCommand();
    }

    // test serialport
    public int testSerialport(byte[] in, byte[] out) {
        // out must hold at least in.length bytes, and in is capped at 4096; each violation throws.
        if (in == null || out == null) {
            throw new NullPointerException("byte[] in or byte[] out should not be null");
        }
        if (out.length < in.length) {
            throw new RuntimeException("out.length < in.length");
        }
        if (in.length > 4096) {
            throw new RuntimeException("in.length max 4096");
        }
        return mPosManager.testSerialport(in, out);
    }

    // write file to SE
    public int writeFileToSE(String fileName, byte[] data, int offset, int len) {
        if (fileName == null || fileName.length() > 16) {
            return -101;
        }
        if (offset < 0) {
            return -101;
        }
        if (data == null) {
            return -101;
        }
        if (len > data.length) {
            return -101;
        }
        return mPosManager.writeFileToSE(fileName, data, offset, len);
    }

    // write data to flash
    public int writeFlashData(int offset, byte[] data) {
        if (offset < 0 || offset > (2560 * 1024 - 1)) {
            return -101;
        }
        if (null == data) {
            return -101;
        }
        if (data.length < 1 || data.length > 4096) {
            return -101;
        }
        return mPosManager.writeFlashDataToSe(offset, data.length, data);
    }

    // write file to nv ram
    public int writeNvRamFile(int offset, byte[] data, int len) {
        Objects.requireNonNull(data, "data should not be null");
        if (offset < 0 || len < 0) {
            return -101;
        }
        if (len > 128) {
            return -101;
        }
        return mPosManager.writeNvRamFile(offset, data, len);
    }

    // write data to se's external flash
    public int writeSeExternalFlash(int address, byte[] buffer) {
        // Any non-empty buffer is accepted here, and its full length is written.
        if (address < 0 || address > (64 * 1024 - 1) || buffer == null || buffer.length <= 0) {
            return -101;
        }
        return mPosManager.writeSeFlash(address, buffer, buffer.length);
    }

    // write smartpos id code
    public int writeSmartposIDCode(byte[] writebuffer) {
        Objects.requireNonNull(writebuffer, "data should not be null");
        if (writebuffer.length < 128) {
            throw new RuntimeException("pls keep data.length >= 128");
        }
        return mPosManager.writeSmartposIDCode(writebuffer);
    }
}
