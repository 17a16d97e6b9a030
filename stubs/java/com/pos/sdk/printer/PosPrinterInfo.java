package com.pos.sdk.printer;

/** Stand-in for the vendor terminal SDK's printer information holder. */
public class PosPrinterInfo {
    public PosPrinterInfo() {
    }
}
