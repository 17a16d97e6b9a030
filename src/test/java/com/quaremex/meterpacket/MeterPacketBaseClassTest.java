package com.quaremex.meterpacket;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MeterPacketBaseClassTest {

    @Test
    public void stepsBecomeLowByteFirstTenthsAndMissingStepsRepeatTheLastVolume() {
        assertEquals("E8030250D0070300FFFF0300FFFF0300", meterPacketBaseClass.Calc_JtParams("2.5@3", "100@200"));
    }

    @Test
    public void aZeroOrUnlimitedStepIsFFFF() {
        assertEquals("FFFF0250FFFF0250FFFF0250FFFF0250", meterPacketBaseClass.Calc_JtParams("2.5", "999999"));
    }
}
