/*
 * Empty class that MemoryCardReader creates and null-checks.
 */
package com.ixreno.pos.sdk.cardreader;

public class MemoryCardDriver {}
