package com.quaremex.meterpacket;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MeterCardDataTest {

    @Test
    public void buildsACardImageThatReadsBack() {
        String json = meterCardData.buildCardData("njzy", "12",
                "{'ql':'44.0','orders':'2','ecuId':'7654321','orderId':'AB1234567890'}");
        MeterCardObject built = (MeterCardObject) JsonHelper.convertStringToObject(MeterCardObject.class, json);
        assertEquals("NJZY", built.getFactoryFlag());
        assertEquals("FFFF12", built.getCompanyCode());
        String image = built.getWriteCardData();
        assertEquals(512, image.length());
        assertEquals("A2131091", image.substring(0, 8));
        assertEquals("6D29270464", image.substring(16, 26));
        assertEquals(StringHelper.AsciiToHexStr("AB1234567890").toUpperCase(), image.substring(288, 312));

        MeterCardObject read = (MeterCardObject) JsonHelper.convertStringToObject(MeterCardObject.class,
                meterCardData.analyzeCardData("NJZY", "12", image));
        assertEquals("0", read.getError().getCode());
        assertEquals("7654321", read.getEcuId());
        assertEquals("44.00", read.getQl());
        assertEquals("1", read.getOrders());
        assertEquals("AB1234567890", read.getOrderId());
    }

    @Test
    public void aCardCarriesTheGasBoughtToTheHundredth() {
        String json = meterCardData.buildCardData("njzy", "12",
                "{'ql':'1.15','orders':'1','ecuId':'7654321','orderId':'AB1234567890'}");
        String image = ((MeterCardObject) JsonHelper.convertStringToObject(MeterCardObject.class, json)).getWriteCardData();
        MeterCardObject read = (MeterCardObject) JsonHelper.convertStringToObject(MeterCardObject.class,
                meterCardData.analyzeCardData("NJZY", "12", image));
        assertEquals("1.15", read.getQl());
    }

    @Test
    public void aCardOfAnotherMakerIsRefused() {
        StringBuilder image = new StringBuilder();
        for (int i = 0; i < 256; i++) image.append("FF");
        MeterCardObject read = (MeterCardObject) JsonHelper.convertStringToObject(MeterCardObject.class,
                meterCardData.analyzeCardData("NJZY", "12", image.toString()));
        assertEquals("1", read.getError().getCode());
    }
}
