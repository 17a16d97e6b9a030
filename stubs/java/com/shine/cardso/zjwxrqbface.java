package com.shine.cardso;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the card vendor's password library, which derives the AT88SC1608 zone passwords of
 * its gas cards from card data. The vendor's derivation can't be had: this one derives each 3-byte
 * password from its inputs with SHA-256, so the same card data always gives the same passwords.
 */
public class zjwxrqbface {

    /** Read password of user zone 7, from the vendor code and the card's configuration bytes (hex). */
    public static String rqbUserAreaRPwd(String vendorCode, String configHex) {
        return derive("7R|" + vendorCode + "|" + configHex);
    }

    /** Read and write passwords of zone 2, from 24 bytes of zone 7 (hex). */
    public static String[] rqbGasAreaRWPwd(String zone7Hex) {
        return new String[]{derive("2R|" + zone7Hex), derive("2W|" + zone7Hex)};
    }

    private static String derive(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            return String.format("%02X%02X%02X", digest[0], digest[1], digest[2]);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
