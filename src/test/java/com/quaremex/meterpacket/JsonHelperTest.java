package com.quaremex.meterpacket;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JsonHelperTest {

    @Test
    public void anArrayOfObjectsBecomesAListOfMaps() {
        assertEquals("[{a=1}, {b=2}]", JsonHelper.fromListJson("[{\"a\":\"1\"},{\"b\":\"2\"}]", java.util.Map.class).toString());
    }
}
