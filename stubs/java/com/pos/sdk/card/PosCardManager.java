package com.pos.sdk.card;

import android.os.Bundle;

import com.pos.sdk.utils.PosByteArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor terminal SDK's card manager (IC, contactless, PSAM, magnetic, M1, memory,
 * ID and ISO15693 cards). A plain device with no card in it: readers open and close, a search
 * finds nothing, and exchanges with a card fail with -1.
 */
public class PosCardManager {
    public interface EventListener {
        void onCardDetected(PosCardManager manager, int protocol);

        void onError(PosCardManager manager, int clazz, int error);

        void onInfo(PosCardManager manager, int clazz, int info);
    }

    public static class Parameters {
        public boolean piccDetectOptimization;

        public void PiccCardSetDetectOptimization(boolean on) {
            piccDetectOptimization = on;
        }
    }

    private static final PosCardManager INSTANCE = new PosCardManager();
    public final List<EventListener> listeners = new ArrayList<>();
    private Parameters parameters = new Parameters();
    public int openKinds;

    public static PosCardManager getDefault() {
        return INSTANCE;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public void registerListener(EventListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    public int open(int kinds, Bundle options) {
        openKinds = kinds;
        return 0;
    }

    public int close() {
        openKinds = 0;
        return 0;
    }

    /** Returns the kind of card found, 0 when there is none. */
    public int detectCard(Bundle options, int timeoutMs) {
        return 0;
    }

    public int switchCard(int slot, Bundle options) {
        return openKinds == 0 ? -1 : 0;
    }

    public int resetCard() {
        return -1;
    }

    public int removeCard(Bundle options) {
        return 0;
    }

    public int transmitApduToCard(byte[] apdu, int len, PosByteArray rsp, PosByteArray sw) {
        return -1;
    }

    public int PiccCardTransmitCmd(byte[] cmd, PosByteArray rsp) {
        return -1;
    }

    public int SidCardTransmitCmd(byte[] cmd, PosByteArray rsp) {
        return -1;
    }

    public int MemoryCardTransmitCmd(byte[] cmd, PosByteArray rsp) {
        return -1;
    }

    public int ViccCardTransmitCmd(int mode, byte[] cmd, PosByteArray rsp) {
        return -1;
    }

    public int SidCardGetSidInfo(PosByteArray info) {
        return -1;
    }

    public int M1CardKeyAuth(int keyType, int block, byte[] key, byte[] uid) {
        return -1;
    }

    public int M1CardReadBlock(int block, PosByteArray data) {
        return -1;
    }

    public int M1CardWriteBlock(int block, byte[] data) {
        return -1;
    }

    public int M1CardOperateBlock(int block, int opType, int value, int toBlock) {
        return -1;
    }

    public int getCardInfo(int kind, PosCardInfo info) {
        return -1;
    }

    public int getCardInfoList(List<PosCardInfo> list) {
        return 0;
    }
}
