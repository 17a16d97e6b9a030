package com.pos.sdk.accessory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the terminal's thermal printer (a device, 384 dots = 48 bytes a line) that
 * PosAccessoryManager.transmitRawCmd hands its frames to. A frame is STX, length (2 bytes), 0x01,
 * command, data, ETX, XOR. Command 0x32 carries a flag byte and dot lines: the printer queues them
 * and prints them onto its paper at LINE_MS a line, then answers the frame through the listeners'
 * onTransmitRawCmdRet with STX, 00 04, 0x01, command, status 00 00, ETX, XOR. Command 0x31 drops
 * the frames not yet printed and is answered at once.
 */
public class ThermalPrinter {
    static final long LINE_MS = 1;

    /** The dot lines printed so far, 48 bytes each. */
    public final List<byte[]> paper = Collections.synchronizedList(new ArrayList<>());
    private final PosAccessoryManager manager;
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    private final AtomicInteger pending = new AtomicInteger();
    private Thread motor;

    ThermalPrinter(PosAccessoryManager manager) {
        this.manager = manager;
    }

    /** True when every frame received has been printed or dropped. */
    public boolean isIdle() {
        return pending.get() == 0;
    }

    synchronized void receive(byte[] frame) {
        if (frame[4] == 0x31) {
            pending.addAndGet(-queue.drainTo(new ArrayList<>()));
            answer(frame[4]);
        } else if (frame[4] == 0x32) {
            pending.incrementAndGet();
            queue.add(frame);
            if (motor == null) {
                motor = new Thread(this::run, "thermal-printer");
                motor.setDaemon(true);
                motor.start();
            }
        }
    }

    private void run() {
        while (true) {
            try {
                byte[] frame = queue.take();
                int length = ((frame[1] & 0xff) << 8 | frame[2] & 0xff) - 3;
                Thread.sleep(length / 48 * LINE_MS);
                for (int i = 0; i < length; i += 48) {
                    paper.add(Arrays.copyOfRange(frame, 6 + i, 6 + i + 48));
                }
                answer(frame[4]);
                pending.decrementAndGet();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void answer(byte command) {
        byte[] ret = {0x02, 0x00, 0x04, 0x01, command, 0x00, 0x00, 0x03, 0x00};
        for (int i = 1; i < 8; i++) {
            ret[8] ^= ret[i];
        }
        for (Object listener : manager.listeners.toArray()) {
            ((PosAccessoryManager.EventListener) listener).onTransmitRawCmdRet(manager, ret);
        }
    }
}
