package com.quaremex.meterpacket;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Subclass keeps Map.Entry<String, String> past erasure so Gson can read it.
 */
final  class MapElementTypeToken extends TypeToken<Map.Entry<String, String>> {
}
