package com.pos.sdk.accessory;

import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the vendor terminal SDK's accessory manager (beeper, LEDs, versions, clock, RF
 * registers, raw commands to the secure processor). A plain device: it keeps what it is told and
 * answers from that. Version 5 (the SDK) has the "x.y.z_yyyymmdd" form the code's version checks
 * read; version 7 (the device SN) has the 12 hex digits a terminal ID takes (DeviceOfWQ).
 */
public class PosAccessoryManager {
    public interface EventListener {
        void onError(PosAccessoryManager manager, int device, int errno);

        void onInfo(PosAccessoryManager manager, int type, int value);

        void onTransmitRawCmdRet(PosAccessoryManager manager, byte[] data);
    }

    private static final PosAccessoryManager INSTANCE = new PosAccessoryManager();
    private static final String[] VERSIONS = {null, "V3.5.9", "MP-1.0.0", "AP-1.0.0", "HW-1.0",
            "2.1.40_20200101", "PSN00000001", "000000000001", "KSN00000001", "KERNEL-1.0.0"};

    public final Map<String, String> properties = new HashMap<>();
    public final Map<Integer, Integer> leds = new TreeMap<>();
    /** The on and off times (ms) of each LED set flashing. */
    public final Map<Integer, int[]> ledFlashes = new TreeMap<>();
    public final Map<Integer, Map<Integer, Integer>> rfRegisters = new TreeMap<>();
    public final List<EventListener> listeners = new ArrayList<>();
    public final List<byte[]> rawCommands = new ArrayList<>();
    /** The printer that the raw printer commands go to. */
    public final ThermalPrinter printer = new ThermalPrinter(this);
    public int[] lastBeep;
    private long clockOffsetMs;

    public static PosAccessoryManager getDefault() {
        return INSTANCE;
    }

    public String getVersion(int type) {
        return type > 0 && type < VERSIONS.length ? VERSIONS[type] : null;
    }

    public String getSpVersion() {
        return VERSIONS[1];
    }

    /** The clock as BCD yy MM dd HH mm ss. */
    public byte[] getDateTime() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + clockOffsetMs);
        int[] f = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
        byte[] out = new byte[6];
        for (int i = 0; i < 6; i++) out[i] = (byte) ((f[i] / 10) << 4 | f[i] % 10);
        return out;
    }

    public int setDateTime(byte[] time) {
        if (time == null || time.length < 6) return -1;
        int[] f = new int[6];
        for (int i = 0; i < 6; i++) f[i] = ((time[i] >> 4) & 0xf) * 10 + (time[i] & 0xf);
        Calendar c = Calendar.getInstance();
        c.set(2000 + f[0], f[1] - 1, f[2], f[3], f[4], f[5]);
        clockOffsetMs = c.getTimeInMillis() - System.currentTimeMillis();
        return 0;
    }

    public int setProperty(String key, String value) {
        properties.put(key, value);
        return 0;
    }

    public int setBeep(boolean on, int frequency, int timeMs) {
        lastBeep = on ? new int[]{frequency, timeMs} : null;
        return 0;
    }

    public int setLed(int mask, boolean on) {
        leds.put(mask, on ? 1 : 0);
        return 0;
    }

    public int setLedFlash(int mask, int onMs, int offMs) {
        leds.put(mask, 2);
        ledFlashes.put(mask, new int[]{onMs, offMs});
        return 0;
    }

    public int setRFRegister(int type, int reg, int value) {
        rfRegisters.computeIfAbsent(type, k -> new TreeMap<>()).put(reg, value);
        return 0;
    }

    /** Answers with the registers set so far: an outer object holding one object per register type. */
    public int getRFRegister(byte[] request, PosByteArray response) {
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        for (Map.Entry<Integer, Map<Integer, Integer>> t : rfRegisters.entrySet()) {
            ByteArrayOutputStream pairs = new ByteArrayOutputStream();
            for (Map.Entry<Integer, Integer> r : t.getValue().entrySet()) {
                pairs.write(r.getKey());
                pairs.write(r.getValue());
            }
            byte[] o = PosTlv.constructTlvObject(t.getKey(), pairs.toByteArray());
            inner.write(o, 0, o.length);
        }
        response.set(PosTlv.constructTlvObject(0x01, inner.toByteArray()));
        return 0;
    }

    public void registerListener(EventListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    public int transmitRawCmd(boolean wait, byte[] frame, PosByteArray response) {
        rawCommands.add(frame);
        printer.receive(frame);
        return 0;
    }
}
