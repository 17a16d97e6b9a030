/*
 * Declares card reader operations that take a port number and caller-supplied byte arrays, with no
 * fields or shared state between calls. Every method from initReader to checkResponse throws a
 * RuntimeException when called, while copyBuffer, getLength, getCount and getChecksum return 0 and
 * getBuffer returns null, whatever their arguments.
 */
package app.reader;

public class CardCommands {

    public boolean initReader(int port, int baudRate, int timeout) {
        throw new RuntimeException("stub");
    }

    public boolean readBlock(int port, int block, byte[] buffer) {
        throw new RuntimeException("stub");
    }

    public boolean writeBlock(int port, int block, int length, byte[] data) {
        throw new RuntimeException("stub");
    }

    public boolean readSector(int port, int sector, int blockCount, byte[] buffer) {
        throw new RuntimeException("stub");
    }

    public boolean writeSector(int port, int sector, byte[] data) {
        throw new RuntimeException("stub");
    }

    /**
     * The two writeSector overloads differ only by the length argument; Java picks one by argument
     * count, so adding or dropping length at a call site changes which one runs.
     */
    public boolean writeSector(int port, int sector, int length, byte[] data) {
        throw new RuntimeException("stub");
    }

    public boolean read102Data(int port, int length, int zone, byte[] buffer) {
        throw new RuntimeException("stub");
    }

    /**
     * Unlike the other reader calls, read24Data and write24Data take no port argument, only an
     * address, a length and a buffer.
     */
    public boolean read24Data(int address, int length, byte[] buffer) {
        throw new RuntimeException("stub");
    }

    public boolean write24Data(int address, int length, byte[] data) {
        throw new RuntimeException("stub");
    }

    public boolean selectCard(int port, byte[] uid) {
        throw new RuntimeException("stub");
    }

    public boolean verifyKey(int port, int sector, byte[] key) {
        throw new RuntimeException("stub");
    }

    public boolean resetCard(int port, byte[] buffer) {
        throw new RuntimeException("stub");
    }

    public boolean powerOn(int port, int voltage, byte[] atr) {
        throw new RuntimeException("stub");
    }

    public boolean powerOff(int port, int mode, byte[] unused) {
        throw new RuntimeException("stub");
    }

    public boolean transmit(int port, int length, int slot, byte[] data) {
        throw new RuntimeException("stub");
    }

    public boolean receive(int port, int length, int slot, byte[] data) {
        throw new RuntimeException("stub");
    }

    public boolean checkAccess(int port, int block, byte[] key) {
        throw new RuntimeException("stub");
    }

    public int getStatus(byte[] status) {
        throw new RuntimeException("stub");
    }

    /**
     * Returns an int rather than a boolean, as do getStatus, writeData, getLastError,
     * combineBytes, parseResponse and checkResponse.
     */
    public int exchangeApdu(byte[] command, int length, byte[] response, byte[] slot) {
        throw new RuntimeException("stub");
    }

    public byte[] readData(int port, int slot) {
        throw new RuntimeException("stub");
    }

    public int writeData(int port, byte[] data, int length) {
        throw new RuntimeException("stub");
    }

    public int getLastError() {
        throw new RuntimeException("stub");
    }

    public boolean setConfig(int port, int timeout, byte[] config) {
        throw new RuntimeException("stub");
    }

    public int combineBytes(byte high, byte low, byte status) {
        throw new RuntimeException("stub");
    }

    public int parseResponse(byte[] response) {
        throw new RuntimeException("stub");
    }

    public int checkResponse(byte[] response) {
        throw new RuntimeException("stub");
    }

    /**
     * Returns 0 for any input and leaves data unchanged.
     */
    public int copyBuffer(int sector, byte[] data, int length) {
        return 0;
    }

    public int getLength(byte[] status) {
        return 0;
    }

    public int getCount(byte[] status) {
        return 0;
    }

    /**
     * Returns null for any port and address, so a caller that reads from the result without a null
     * check gets a NullPointerException.
     */
    public byte[] getBuffer(int port, int address) {
        return null;
    }

    public int getChecksum(byte[] data) {
        return 0;
    }
}
