package com.sollanex.tkb.btjar.utils;

/**
 * Card types the reader reports on reset: 1 CPU, 2 AT88SC102, 3 SLE4442, 4 AT24C.
 */
public enum CardTypeEnum {
	UNKNOWN, CPU, CARD102, CARD4442, CARD24
}
