package com.quaremex.meterpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CrcTest {

    // "123456789", the usual CRC check string.
    private static final String CHECK = "313233343536373839";

    @Test
    public void calcCrcIsMsbFirstPoly8005FromFFFFOverAllButTheTrailingBytes() {
        assertEquals("AEE7", CRC.CalcCRC(CHECK, 0));
        assertEquals("AEE7", CRC.CalcCRC(CHECK + "FFFF23", 3));
    }

    @Test
    public void crc16AppendsTheModbusCrcLowByteFirstAndChecksIt() {
        byte[] buf = CRC_16.getSendBuf(CHECK);
        assertEquals(CHECK.toUpperCase() + "374B", CRC_16.getBufHexStr(buf));
        assertTrue(CRC_16.checkBuf(buf));
        buf[0] ^= 1;
        assertFalse(CRC_16.checkBuf(buf));
    }
}
