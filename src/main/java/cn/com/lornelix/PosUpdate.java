/*
 * Sends a firmware image to the device through PosManager in CRC-checked 4096-byte packets. The
 * other public methods pass single protocol steps straight through.
 */
package cn.com.lornelix;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

public final class PosUpdate {
    private PosManager mPosManager = PosManager.create();

    /**
     * The protected constructor limits creation to this package and subclasses.
     */
    protected PosUpdate() {
    }

    /**
     * Little-endian encoding: 0x12345678 becomes bytes 78 56 34 12 followed by four zero bytes.
     */
    private byte[] longToByte(long value) {
        byte[] byte_num = new byte[8];
        for (int ix = 0; ix < 8; ++ix) {
            byte_num[ix] = new Long(value & 0xff).byteValue();
            value >>= 8;
        }
        return byte_num;
    }

    public int confirmUpdate() {
        return mPosManager.posUpdateConfirmUpdate();
    }

    public int sendEndSignal() {
        return mPosManager.posUpdateSendEndSignal();
    }

    public int sendStartSignal(int bin_size) {
        return mPosManager.posUpdateSendStartSignal(bin_size);
    }

    public int sendSystemBin(int package_num, byte[] file_bin, byte[] crc) {
        return mPosManager.posUpdateSendSystemBin(package_num, file_bin, crc);
    }

    /**
     * Sends a start signal with the stream's available() size, waits 5 seconds, then sends
     * numbered packets and an end signal. Returns 0 on success, -1 if the start fails, -2 if a
     * packet fails and -3 if the end signal fails.
     */
    public int updateSE(InputStream systemBin) throws IOException {
        int len = systemBin.available();
        if (1 != mPosManager.posUpdateSendStartSignal(len)) {
            return -1;
        }
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        final int CONST_BUFFSIZE = 4096;
        len = systemBin.available();
        byte[] buffer = new byte[CONST_BUFFSIZE];

        int index = 1;
        int sigIdex = 0;
        // Keeps reading until the buffer is full or the stream ends. A 10000-byte image goes out
        // as packets 1 (4096 bytes), 2 (4096 bytes) and 3 (1808 bytes). After the last partial
        // packet the next read returns -1 with an empty buffer, which ends the loop.
        while (true) {
            len = systemBin.read(buffer, sigIdex, CONST_BUFFSIZE - sigIdex);
            if (len > 0) {
                sigIdex += len;
            }
            Log.d("len", "" + len);
            if (sigIdex != CONST_BUFFSIZE && len != -1) {
                continue;
            }
            if (sigIdex == 0 && len == -1) {
                break;
            }

            CRC32 crc32 = new CRC32();
            crc32.update(Arrays.copyOf(buffer, sigIdex));
            Log.d("crc32.getValue()", "" + crc32.getValue());
            boolean sended = false;
            // Each packet is tried up to three times, with the same index and CRC on every try.
            for (int i = 0; i < 3; ++i) {
                if (1 == mPosManager.posUpdateSendSystemBin(index, Arrays.copyOf(buffer, sigIdex), longToByte(crc32.getValue()))) {
                    sended = true;
                    break;
                }
            }
            if (!sended) {
                return -2;
            }
            ++index;
            sigIdex = 0;
        }
        if (1 != mPosManager.posUpdateSendEndSignal()) {
            return -3;
        }
        return 0;
    }
}
