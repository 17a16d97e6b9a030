package com.pos.sdk.emvcore;

/** Stand-in for the vendor EMV kernel's terminal parameters. */
public class PosEmvParam {
    public byte[] Capability = {(byte) 0xE0, (byte) 0xF9, (byte) 0xC8};
    public byte[] ExCapability = {0x6F, 0x00, (byte) 0xF0, (byte) 0xF0, 0x01};
    public byte[] MerchName = new byte[40];

    @Override
    public String toString() {
        return "PosEmvParam{Capability=" + hex(Capability) + ", ExCapability=" + hex(ExCapability) + "}";
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x & 0xff));
        return sb.toString();
    }
}
