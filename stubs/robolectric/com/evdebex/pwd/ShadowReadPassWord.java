package com.evdebex.pwd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libReadPassWord, the vendor library that derives a 102 card's user key from 20
 * bytes of its data: a Robolectric shadow (listed in robolectric.properties, so the class's
 * System.loadLibrary is skipped). The vendor's derivation is not public; this one folds the 20
 * bytes (given as 40 hex digits) by XOR into the 2-byte key, even bytes into out[0] and odd ones
 * into out[1], and answers 0 (keep the key). Input that is not 40 hex digits answers -1.
 */
@Implements(value = ReadPassWord.class, isInAndroidSdk = false)
public class ShadowReadPassWord {
    @Implementation
    protected static int ReadPassWord(String hexKey, byte[] out) {
        if (hexKey == null || !hexKey.matches("[0-9A-Fa-f]{40}")) {
            return -1;
        }
        out[0] = 0;
        out[1] = 0;
        for (int i = 0; i < 20; i++) {
            out[i % 2] ^= (byte) Integer.parseInt(hexKey.substring(2 * i, 2 * i + 2), 16);
        }
        return 0;
    }
}
