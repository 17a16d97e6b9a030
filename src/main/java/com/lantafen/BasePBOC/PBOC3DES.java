package com.lantafen.BasePBOC;

/**
 * The card library's PBOC MAC and 3DES, the same as the reader library's.
 */
public class PBOC3DES extends com.sollanex.tkb.btjar.utils.PBOC3DES {
}
