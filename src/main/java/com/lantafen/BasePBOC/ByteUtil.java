package com.lantafen.BasePBOC;

/**
 * The card library's hex and byte conversions, the same as the reader library's.
 */
public class ByteUtil extends com.sollanex.tkb.btjar.utils.ByteUtil {
}
