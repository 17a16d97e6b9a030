/*
 * Gson type token that keeps the generic type List<Map<String, String>> at runtime, so Gson can
 * deserialize into it.
 */
package com.quaremex.meterpacket;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

final class ListOfMapTypeToken extends TypeToken<List<Map<String, String>>> {

}
