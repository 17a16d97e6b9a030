package com.pos.sdk.card;

import android.os.Bundle;

import com.pos.sdk.utils.PosByteArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the vendor terminal SDK's card manager (IC, contactless, PSAM, magnetic, M1, memory,
 * ID and ISO15693 cards). Its readers hold the VirtualCards put in them with insert(slot, card):
 * slots 0 IC, 1 PSAM1, 2 PSAM2, 3 contactless, 4 magnetic (the numbers switchCard takes). A slot
 * also takes a cn.com.lornelix MemoryCard or ReaderCard, which only PosMemoryCardReader and
 * PosIccCardReader serve (held(slot) gives what a slot holds). open
 * takes the readers to use (1 IC/PSAM at "icccard-slot", 2 contactless, 4 magnetic, 8 memory
 * card). With a listener registered, detectCard looks for a card on its own thread until the
 * timeout and reports onCardDetected (1 IC, 2 contactless CPU/ID/ISO15693, 4 magnetic, 8 M1,
 * 16 memory card) or onError(1 = timeout); without one it answers at once with that number, 0
 * when there is no card. Exchanges go to the card found or selected.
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

    public static final int SLOT_ICC = 0, SLOT_PSAM1 = 1, SLOT_PSAM2 = 2, SLOT_PICC = 3, SLOT_MAG = 4;
    private static final PosCardManager INSTANCE = new PosCardManager();
    public final List<EventListener> listeners = new ArrayList<>();
    private Parameters parameters = new Parameters();
    public int openKinds;
    private final VirtualCard[] slots = new VirtualCard[5];
    private final Object[] held = new Object[5];
    private int iccSlot;
    private int active = -1;
    private int detection;

    public static PosCardManager getDefault() {
        return INSTANCE;
    }

    /** Puts a card in a reader slot (null takes it out). */
    public synchronized void insert(int slot, Object card) {
        held[slot] = card;
        slots[slot] = card instanceof VirtualCard ? (VirtualCard) card : null;
        if (card == null && active == slot) active = -1;
    }

    public synchronized Object held(int slot) {
        return held[slot];
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public synchronized void registerListener(EventListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    public synchronized int open(int kinds, Bundle options) {
        openKinds = kinds;
        iccSlot = options == null ? 0 : options.getInt("icccard-slot", 0);
        return 0;
    }

    public synchronized int close() {
        openKinds = 0;
        active = -1;
        detection++;
        return 0;
    }

    /** The protocol of the card an open reader holds (0 none); it becomes the selected card. */
    private synchronized int find(Bundle options) {
        Object mode = options == null ? null : options.get("picccard-mode");
        boolean m1Only = Integer.valueOf(109).equals(mode) || "m".equals(mode);
        VirtualCard c = slots[iccSlot];
        if ((openKinds & 1) != 0 && c != null && c.type == VirtualCard.CPU && !m1Only) return select(iccSlot, 1);
        c = slots[SLOT_ICC];
        if ((openKinds & 8) != 0 && c != null && c.type == VirtualCard.MEMORY_4442) return select(SLOT_ICC, 16);
        c = slots[SLOT_PICC];
        if ((openKinds & 2) != 0 && c != null && (c.type == VirtualCard.M1 || !m1Only)) {
            return select(SLOT_PICC, c.type == VirtualCard.M1 ? 8 : 2);
        }
        if ((openKinds & 4) != 0 && slots[SLOT_MAG] != null) return select(SLOT_MAG, 4);
        return 0;
    }

    private int select(int slot, int protocol) {
        active = slot;
        return protocol;
    }

    public int detectCard(final Bundle options, final int timeoutMs) {
        final int run;
        synchronized (this) {
            if (openKinds == 0) return -1;
            if (listeners.isEmpty()) return find(options);
            run = ++detection;
        }
        new Thread(() -> {
            long end = System.currentTimeMillis() + Math.max(timeoutMs, 0);
            while (true) {
                int protocol = find(options);
                List<EventListener> ls;
                synchronized (this) {
                    if (run != detection) return;
                    ls = new ArrayList<>(listeners);
                }
                if (protocol > 0 || System.currentTimeMillis() >= end) {
                    for (EventListener l : ls) {
                        if (protocol > 0) l.onCardDetected(this, protocol);
                        else l.onError(this, 1, -1);
                    }
                    return;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
        return 0;
    }

    public synchronized int switchCard(int slot, Bundle options) {
        if (openKinds == 0 || slot < 0 || slot >= slots.length || slots[slot] == null) return -1;
        active = slot;
        return 0;
    }

    public synchronized int resetCard() {
        return card(active) == null ? -1 : 0;
    }

    public int removeCard(Bundle options) {
        return 0;
    }

    private VirtualCard card(int slot) {
        return slot < 0 ? null : slots[slot];
    }

    /** The card in a slot when its reader is open and the card is of one of the given types. */
    private synchronized VirtualCard card(int slot, int kind, int... types) {
        VirtualCard c = slots[slot];
        if ((openKinds & kind) == 0 || c == null) return null;
        for (int t : types) if (c.type == t) return c;
        return null;
    }

    private static int answer(byte[] data, PosByteArray rsp) {
        if (data == null) return -1;
        rsp.set(data);
        return 0;
    }

    public int transmitApduToCard(byte[] apdu, int len, PosByteArray rsp, PosByteArray sw) {
        VirtualCard c;
        synchronized (this) {
            c = card(active);
        }
        if (c == null || (c.type != VirtualCard.CPU && c.type != VirtualCard.ID)) return -1;
        byte[] r = c.apdu(Arrays.copyOf(apdu, len));
        rsp.set(Arrays.copyOf(r, r.length - 2));
        sw.set(Arrays.copyOfRange(r, r.length - 2, r.length));
        return 0;
    }

    /** Raw contactless command to a type B (ID) card in the field; its answer is the card's PUPI. */
    public int PiccCardTransmitCmd(byte[] cmd, PosByteArray rsp) {
        if ((openKinds & 2) == 0) return -1;
        if (cmd != null && cmd.length > 0 && cmd[0] != 0x64) return answer(new byte[0], rsp);
        VirtualCard c = card(SLOT_PICC, 2, VirtualCard.ID);
        return answer(c == null ? null : c.serial, rsp);
    }

    public int SidCardTransmitCmd(byte[] cmd, PosByteArray rsp) {
        VirtualCard c = card(SLOT_PICC, 2, VirtualCard.ID);
        return answer(c == null ? null : c.apdu(cmd), rsp);
    }

    public int MemoryCardTransmitCmd(byte[] cmd, PosByteArray rsp) {
        VirtualCard c = card(SLOT_ICC, 8, VirtualCard.MEMORY_4442);
        return answer(c == null ? null : c.memoryCommand(cmd), rsp);
    }

    public int ViccCardTransmitCmd(int mode, byte[] cmd, PosByteArray rsp) {
        VirtualCard c = card(SLOT_PICC, 2, VirtualCard.ISO15693);
        return answer(c == null ? null : c.viccCommand(cmd), rsp);
    }

    public int SidCardGetSidInfo(PosByteArray info) {
        VirtualCard c = card(SLOT_PICC, 2, VirtualCard.ID);
        return answer(c == null ? null : c.sidInfo, info);
    }

    public int M1CardKeyAuth(int keyType, int block, byte[] key, byte[] uid) {
        VirtualCard c = card(SLOT_PICC, 2, VirtualCard.M1);
        return c != null && c.m1Auth(keyType, block, key, uid) ? 0 : -1;
    }

    public int M1CardReadBlock(int block, PosByteArray data) {
        VirtualCard c = card(SLOT_PICC, 2, VirtualCard.M1);
        return answer(c == null ? null : c.m1Read(block), data);
    }

    public int M1CardWriteBlock(int block, byte[] data) {
        VirtualCard c = card(SLOT_PICC, 2, VirtualCard.M1);
        return c != null && c.m1Write(block, data) ? 0 : -1;
    }

    public int M1CardOperateBlock(int block, int opType, int value, int toBlock) {
        VirtualCard c = card(SLOT_PICC, 2, VirtualCard.M1);
        return c != null && c.m1Operate(block, opType, value, toBlock) ? 0 : -1;
    }

    private static PosCardInfo info(VirtualCard c, int slot, PosCardInfo info) {
        info.mCardType = c.type;
        info.mCategory = slot == SLOT_PICC ? 2 : slot == SLOT_MAG ? 4 : 1;
        info.mCardChannel = slot;
        info.mSerialNum = c.serial;
        info.mAttribute = c.atr;
        return info;
    }

    /** The card selected or found last; else the contactless card for kind 2, the IC card for the others. */
    public synchronized int getCardInfo(int kind, PosCardInfo info) {
        int slot = active >= 0 ? active : kind == 2 ? SLOT_PICC : SLOT_ICC;
        if (slots[slot] == null) return -1;
        info(slots[slot], slot, info);
        return 0;
    }

    public synchronized int getCardInfoList(List<PosCardInfo> list) {
        for (int s = 0; s < slots.length; s++) {
            if (slots[s] != null) list.add(info(slots[s], s, new PosCardInfo()));
        }
        return 0;
    }
}
