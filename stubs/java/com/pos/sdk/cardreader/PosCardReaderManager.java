package com.pos.sdk.cardreader;

import android.content.Context;
import android.os.IBinder;

import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.utils.PosByteArray;

/**
 * Stand-in for the vendor SDK's card reader manager. It hands out the plain readers of this stand-in
 * and builds the project's own PosPiccCardReader client over an in-process reader service. The
 * readers see the one card at the device, PosEmvCoreManager.card; the IC and memory card readers also
 * the card put in the IC slot (PosCardManager.insert).
 */
public class PosCardReaderManager {
    private static PosCardReaderManager instance;
    private final PosIccCardReader icc = new PosIccCardReader();
    private final PosMagCardReader mag = new PosMagCardReader();
    private final PosMifareCardReader mifare = new PosMifareCardReader();
    private final PosMemoryCardReader memory = new PosMemoryCardReader();
    private PosPiccCardReader picc;

    public static synchronized PosCardReaderManager getDefault(Context context) {
        if (instance == null) instance = new PosCardReaderManager();
        return instance;
    }

    public PosIccCardReader getIccCardReader() {
        return icc;
    }

    public PosMagCardReader getMagCardReader() {
        return mag;
    }

    public PosMifareCardReader getMifareCardReader() {
        return mifare;
    }

    public PosMemoryCardReader getMemoryCardReader() {
        return memory;
    }

    public synchronized PosPiccCardReader getPiccCardReader() {
        if (picc == null) picc = new PosPiccCardReader(new PiccService());
        return picc;
    }

    /** The contactless reader service: opens and closes, detects the contactless card at the device. */
    static class PiccService extends IPosPiccCardReaderImpl.Stub {
        private IBinder owner;

        @Override
        public int open(IBinder cb) {
            if (owner != null) return -1;
            owner = cb;
            return 0;
        }

        @Override
        public int close(IBinder cb) {
            if (owner != cb) return -1;
            owner = null;
            return 0;
        }

        @Override
        public int detect(String mode) {
            return PosEmvCoreManager.getDefault().card.kind == 2 ? 0 : -1;
        }

        @Override
        public PosCardReaderInfo getCardReaderInfo() {
            return null;
        }

        @Override
        public int getCurrentOperation() {
            return 0;
        }

        @Override
        public int removeCard(int overMs, int retryCount) {
            return 0;
        }

        @Override
        public int transmitApdu(byte[] apdu, PosByteArray rsp, PosByteArray sw) {
            return -1;
        }

        @Override
        public int transmitRawCmd(byte[] cmd, PosByteArray rsp) {
            return -1;
        }
    }
}
