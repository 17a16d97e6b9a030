/*
 * Gson type token that keeps the generic type Map<String, String> at runtime for deserialization.
 */
package com.quaremex.meterpacket;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

final  class MapElementTypeToken extends TypeToken<Map<String, String>> {
}
