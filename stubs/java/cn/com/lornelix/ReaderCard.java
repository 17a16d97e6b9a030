package cn.com.lornelix;

import java.util.function.UnaryOperator;

/**
 * Stand-in for a CPU card (contact or contactless) held by a stand-in reader: its answer to reset
 * and its answers to APDUs (response data followed by SW1 SW2).
 */
public interface ReaderCard {
    byte[] atr();

    byte[] transmit(byte[] apdu);

    static ReaderCard of(byte[] atr, UnaryOperator<byte[]> apdu) {
        return new ReaderCard() {
            public byte[] atr() {
                return atr.clone();
            }

            public byte[] transmit(byte[] command) {
                return apdu.apply(command);
            }
        };
    }
}
