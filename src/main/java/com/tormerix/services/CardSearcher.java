/*
 * Polls the magnetic-stripe, IC, contactless and Mifare readers and reports the first card found
 * through a PosEmvCoreManager.EventListener. Callers enable reader types and may set a timeout,
 * then call startSearch. That opens the enabled readers and starts a background thread, which
 * polls until a card is detected, the timeout passes or stopSearch sets the stopped flag.
 * stopSearch closes readers according to the enable flags as they stand at that moment.
 */
package com.tormerix.services;

import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosIccCardReader;
import com.pos.sdk.cardreader.PosMagCardReader;
import com.pos.sdk.cardreader.PosMifareCardReader;
import com.pos.sdk.cardreader.PosPiccCardReader;
import com.pos.sdk.emvcore.PosEmvCoreManager;

import app.emv2.PosSettings;
import app.log.Logger;

public class CardSearcher {
    private boolean magEnabled = false;
    private boolean icEnabled = false;
    private boolean piccEnabled = false;
    private boolean m1Enabled = false;
    private long startTime = 0;
    /**
     * Search timeout in seconds. It is 60 unless setTimeoutSec is called before startSearch.
     */
    private int timeoutSec = 60;
    private PosMagCardReader magReader = null;
    private PosIccCardReader icReader = null;
    private PosPiccCardReader piccReader = null;
    private PosMifareCardReader m1Reader = null;
    private PosEmvCoreManager.EventListener listener = null;
    /**
     * Declared volatile so the polling thread sees the write made by stopSearch on another thread.
     */
    private volatile boolean stopped = false;

    /**
     * The timeoutSec argument is compared against elapsed milliseconds. startSearch passes
     * timeoutSec * 1000, so the default of 60 gives 60000 ms, and the search expires only once
     * more than that has elapsed.
     */
    private boolean isTimedOut(long startTime, int timeoutSec) {
        long now = System.currentTimeMillis();
        return now - startTime > timeoutSec;
    }

    /**
     * Reader objects are fetched once here, using the context held in PosSettings, and are reused
     * by every search.
     */
    public CardSearcher() {
        stopped = false;
        magReader = PosCardReaderManager.getDefault(PosSettings.getInstance().context).getMagCardReader();
        icReader = PosCardReaderManager.getDefault(PosSettings.getInstance().context).getIccCardReader();
        piccReader = PosCardReaderManager.getDefault(PosSettings.getInstance().context).getPiccCardReader();
        m1Reader = PosCardReaderManager.getDefault(PosSettings.getInstance().context).getMifareCardReader();
    }

    public int startSearch(final PosEmvCoreManager.EventListener listener) {
        this.listener = listener;
        // With no type enabled, magnetic, IC and contactless are switched on as defaults, but
        // Mifare is not. These flags stay set for later searches and for stopSearch.
        if (!magEnabled && !icEnabled && !piccEnabled && !m1Enabled) {
            Logger.logInfo(CardSearcher.class, "没有需要寻的卡，使用默认选项");
            magEnabled = true;
            icEnabled = true;
            piccEnabled = true;
        }
        stopped = false;
        // startTime is a field that the polling thread reads, so calling startSearch again also
        // resets the deadline seen by any thread still running.
        startTime = System.currentTimeMillis();
        if(magEnabled) {
            Logger.logInfo(CardSearcher.class, "打开mag");
            magReader.open();
        }
        if (icEnabled) {
            Logger.logInfo(CardSearcher.class, "打开icc");
            icReader.open();
        }
        if (piccEnabled) {
            Logger.logInfo(CardSearcher.class, "打开picc");
            piccReader.open();
        }
        if (m1Enabled) {
            Logger.logInfo(CardSearcher.class, "打开m1");
            m1Reader.open();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // Readers are checked in a fixed order: magnetic, IC, contactless, Mifare, so
                    // when several cards are present the earlier one wins. The reported types are
                    // 4, 1, 2 and 8 respectively, with a null first argument. The loop polls again
                    // immediately, with no pause between rounds.
                    if (!isTimedOut(startTime, timeoutSec * 1000) && !stopped) {
                        if (magEnabled && magReader.detect() == 0) {
                            Logger.logInfo(getClass(), "检测到磁条卡");
                            CardSearcher.this.listener.onCardDetected(null, 4);
                            return;
                        } else if (icEnabled && icReader.detect() == 0) {
                            Logger.logInfo(getClass(), "检测到ICC卡");
                            CardSearcher.this.listener.onCardDetected(null, 1);
                            return;
                        } else if (piccEnabled && piccReader.detect() == 0) {
                            Logger.logInfo(getClass(), "检测到PICC卡");
                            CardSearcher.this.listener.onCardDetected(null, 2);
                            return;
                        } else if (m1Enabled && m1Reader.detect() == 0) {
                            Logger.logInfo(getClass(), "检测到M1卡");
                            CardSearcher.this.listener.onCardDetected(null, 8);
                            return;
                        }
                    } else {
                        // a search that times out is reported like the kernel's own: error 1
                        if (!stopped) {
                            // Both expiry and stopping end the thread, but only an expiry on a
                            // search that was never stopped reaches onError.
                            CardSearcher.this.listener.onError(null, 1, 0);
                        }
                        return;
                    }
                }
            }
        }).start();
        // Returns 0 at once. Results arrive only through the listener, on the polling thread.
        return 0;
    }

    /**
     * Reads track data from the magnetic reader. The track numbering is defined by
     * PosMagCardReader.
     */
    public byte[] getTraceData(int track) {
        return magReader.getTraceData(track);
    }

    public void setIcEnabled(boolean icEnabled) {
        Logger.logInfo(CardSearcher.class, "设置支持IC卡");
        this.icEnabled = icEnabled;
    }

    public void setM1Enabled(boolean m1Enabled) {
        Logger.logInfo(CardSearcher.class, "设置支持M1卡");
        this.m1Enabled = m1Enabled;
    }

    public void setMagEnabled(boolean magEnabled) {
        Logger.logInfo(CardSearcher.class, "设置支持磁条卡");
        this.magEnabled = magEnabled;
    }

    public void setPiccEnabled(boolean piccEnabled) {
        Logger.logInfo(CardSearcher.class, "设置支持PICC卡");
        this.piccEnabled = piccEnabled;
    }

    public void setTimeoutSec(int timeoutSec) {
        this.timeoutSec = timeoutSec;
    }

    /**
     * Readers are closed according to the current flags, so the flags should stay unchanged
     * between startSearch and stopSearch. The contactless reader also gets removeCard before it is
     * closed.
     */
    public void stopSearch() {
        stopped = true;
        if (magEnabled) {
            Logger.logInfo(CardSearcher.class, "关闭mag");
            magReader.close();
        }
        if (icEnabled) {
            Logger.logInfo(CardSearcher.class, "关闭icc");
            icReader.close();
        }
        if (piccEnabled) {
            Logger.logInfo(CardSearcher.class, "关闭picc");
            piccReader.removeCard();
            piccReader.close();
        }
        if (m1Enabled) {
            Logger.logInfo(CardSearcher.class, "关闭m1");
            m1Reader.close();
        }
    }
}
