/*
 * Holds one public static version string that any code can reassign.
 */
package com.quaremex.meterpacket;

public class Const {
    public static String Ver = "1.0.0.1";
}
