package com.odm.tty;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the device maker's serial-port (tty) device: a loop-back port, so what is written is
 * read back. A read returns the bytes waiting (0 when none, -1 when the port is closed).
 */
public class TtyDevice {
    private final String path;
    private boolean opened;
    private final LinkedBlockingQueue<Byte> line = new LinkedBlockingQueue<>();

    public TtyDevice(String path) {
        this.path = path;
    }

    public boolean isOpened() {
        return opened;
    }

    public int ttyOpen(int flags) {
        opened = true;
        return 0;
    }

    public int ttyInit(int speed, byte dataBits, byte parity, byte stopBits) {
        return opened ? 0 : -1;
    }

    public int ttyUsbInit(boolean usb) {
        return opened ? 0 : -1;
    }

    public int ttyRead(byte[] buf) {
        if (!opened) return -1;
        int n = 0;
        Byte b;
        while (n < buf.length && (b = line.poll()) != null) buf[n++] = b;
        return n;
    }

    public int ttyWrite(byte[] data) {
        if (!opened) return -1;
        for (byte b : data) line.add(b);
        return data.length;
    }

    public int ttyClose() {
        opened = false;
        line.clear();
        return 0;
    }
}
