/*
 * Keeps one process-wide manager that lazily creates and then reuses one IccCardReader and one
 * MemoryCardReader. All callers therefore share the same reader objects and the same open state.
 * getInstance builds the manager on its first call under the class lock, and later calls return
 * that same manager.
 */
package com.ixreno.pos.sdk.cardreader;

import android.content.Context;

public class CardReaderManager {
    private static CardReaderManager mCardReaderManager;
    private IccCardReader mIccCardReader;
    private MemoryCardReader mMemoryCardReader;

    private CardReaderManager(Context mContext) {
        clearReaders();
    }

    public static synchronized CardReaderManager getInstance(Context mContext) {
        synchronized (CardReaderManager.class) {
            if (mCardReaderManager == null) {
                mCardReaderManager = new CardReaderManager(mContext);
            }
            return mCardReaderManager;
        }
    }

    private void clearReaders() {
        this.mIccCardReader = null;
        this.mMemoryCardReader = null;
    }

    /**
     * The reader is created with a null binder on the first call. The method is synchronized on
     * the manager, so concurrent callers all receive the same instance.
     */
    public synchronized IccCardReader getIccCardReader() {
        if (this.mIccCardReader == null) {
            this.mIccCardReader = new IccCardReader(null);
        }
        return this.mIccCardReader;
    }

    public synchronized MemoryCardReader getMemoryCardReader() {
        if (this.mMemoryCardReader == null) {
            this.mMemoryCardReader = new MemoryCardReader(null);
        }
        return this.mMemoryCardReader;
    }
}
