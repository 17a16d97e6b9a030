package com.lantafen.BaseHTXX;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.lornelix.MemoryCard;
import cn.com.lornelix.ShadowPosManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AT24C_ApiTest {
    @Test
    public void pageWrittenIsReadBack() {
        ShadowPosManager.reset();
        ShadowPosManager.insert(0, MemoryCard.at24c02());
        assertEquals(0, AT24C_Api.open_Api());
        assertEquals(AT24C_Api.AT24C02, AT24C_Api.checkType_Api());
        byte[] page = {1, 2, 3, 4, 5, 6, 7, 8};
        assertEquals(0, AT24C_Api.write_Api(16, page, 8));
        byte[] back = new byte[8];
        assertEquals(8, AT24C_Api.read_Api(16, back, 8));
        assertArrayEquals(page, back);
        assertEquals(0, AT24C_Api.close_Api());
        assertEquals(-37892, AT24C_Api.read_Api(16, back, 8));
    }
}
