/*
 * Turns the asynchronous card reader into blocking calls that return a result. Each command method
 * first clears the shared result with begin(), then hands the reader a CommandCallback, then parks
 * the calling thread in waitForResponse() until a callback calls notifyWaiters(). Before that
 * wake-up, the callbacks store success, and for reads they store responseData decoded from the hex
 * "data" string of the result Bundle. After the wait, the method copies or returns that result.
 * One instance exists per process, and success, responseData and signalled are single fields, so
 * only one command can be in flight at a time.
 */
package app.bluetooth.command;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.util.crypto.ByteUtil2;
import app.util.crypto.FileLogger;
import app.util.crypto.HexUtil;

public class CommandClient {
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a half-built instance.
     */
    private static volatile CommandClient instance;
    /**
     * Serves both as the log tag and as the monitor for every wait, notifyAll and synchronized
     * block here, so all of them must lock this same object.
     */
    private  static String TAG = "d";
    /**
     * Every command goes through this reader, and the callbacks given to it are the only code
     * besides begin() that writes success and responseData.
     */
    private CardReader client;
    /**
     * Bytes decoded from the "data" hex of the last successful read; begin() sets it to null, and
     * so do the onFailure callbacks of fetchData and sendData.
     */
    private byte[] responseData;
    /**
     * Only onSuccess callbacks set this to true, and it is read only after waitForResponse
     * returns.
     */
    private  boolean success;
    /** Set by notifyWaiters, so a callback that comes before the wait is not lost. */
    private boolean signalled;
    /** Set by connectDevice until an LE link reports connecting; see there. */
    private boolean linking;
    /**
     * Set only by readFlags. Each readFlags call first resets all five flags, so after it at most
     * one of them is true.
     */
    private boolean flagD = false;
    private boolean flagE = false;
    private boolean flagF = false;
    private boolean flagG = false;
    private boolean flagH = false;

    /**
     * The CardReader is built from the context of the first getInstance call.
     */
    private CommandClient(Context ctx) {
        client = new CardReader(ctx);
    }

    /**
     * The context is used only on the first call; later calls return the same instance whatever
     * context they pass.
     */
    public static CommandClient getInstance(Context context) {
        if (instance == null) {
            synchronized (CommandClient.class) {
                if (instance == null) {
                    instance = new CommandClient(context);
                }
            }
        }
        return instance;
    }

    // Clears the result and any wake-up left from an earlier command, before a command is sent
    private void begin(){
        // signalled must be false before the command is sent. A leftover true would let
        // waitForResponse return before this command's own callback had run.
        synchronized (TAG){
            success = false;
            responseData = null;
            signalled = false;
        }
    }

    // Blocks the caller until a callback calls notifyWaiters(), or returns at once if one already has
    private void waitForResponse(){
        // The wait has no timeout, and every onTimeout below is empty. A caller therefore returns
        // only after onSuccess or onFailure, or after an interrupt. On interrupt the trace is
        // printed, the interrupt status is restored and the caller reads success as it stands,
        // normally false.
        synchronized (TAG){
            try {
                // The loop handles both orders. If the callback already signalled, no wait happens
                // at all; after a spurious wake-up, the thread waits again.
                while (!signalled) {
                    TAG.wait();
                }
            }catch (InterruptedException e){
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
            // Consumes the signal so that the next command's wait blocks until its own callback
            // arrives.
            signalled = false;
        }
    }

    /**
     * Callbacks call this only after storing success or responseData. The waiter then takes the
     * same lock, so those writes are visible to it when it reads them.
     */
    private void notifyWaiters(){
        synchronized (TAG){
            signalled = true;
            TAG.notifyAll();
        }
    }

    /**
     * The first dataLength bytes of input, taken with ByteUtil2.subBytes, go to
     * writeCard1608UserZone together with offset and blockNumber. The result is true only if
     * onSuccess ran.
     */
    public boolean writeWithLength(int offset, int blockNumber, int dataLength, byte[] input) {
        begin();
        byte[] data = ByteUtil2.subBytes(input, 0, dataLength);
        client.writeCard1608UserZone(offset, blockNumber, data,
                new CommandCallback() { //writeCard1608UserZone
                    @Override
                    public void onFailure(Bundle data2) {
                        notifyWaiters();
                    }

                    @Override
                    public void onSuccess(Bundle data2) {
                        success = true;
                        notifyWaiters();
                    }

                    @Override
                    public void onTimeout() {

                    }
                });
        waitForResponse();
        return success;
    }

    /**
     * blockSize goes to writeCard24 with the first dataLength bytes of input; a failure callback
     * leaves success false.
     */
    public boolean writeSized(int blockSize, int dataLength, byte[] input) {
        begin();
        byte[] data = ByteUtil2.subBytes(input, 0, dataLength);
        client.writeCard24(data, blockSize,
                new CommandCallback() { //writeCard24
                    @Override
                    public void onFailure(Bundle data) {
                        notifyWaiters();
                    }

                    @Override
                    public void onSuccess(Bundle data) {
                        success = true;
                        notifyWaiters();
                    }

                    @Override
                    public void onTimeout() {

                    }
                });
        waitForResponse();
        return success;
    }


    /**
     * Sends the first dataLength bytes of input and the offset through readCard24Offset and
     * reports only whether it succeeded; no response bytes are kept.
     */
    public boolean writeFlagged(int offset, int dataLength, byte[] input) {
        begin();
        byte[] data = ByteUtil2.subBytes(input, 0, dataLength);
        client.readCard24Offset(data, offset,
                new CommandCallback() { //readCard24Offset
                    @Override
                    public void onFailure(Bundle data2) {
                        notifyWaiters();
                    }

                    @Override
                    public void onSuccess(Bundle data2) {
                        success = true;
                        notifyWaiters();
                    }

                    @Override
                    public void onTimeout() {

                    }
                });
        waitForResponse();
        return success;
    }

    /**
     * Forwards straight to the reader's disconnectDevice, with no wait for a callback.
     */
    public void close() {
        client.disconnectDevice();
    }

    public String getAddress() {
        return client.getDeviceId();
    }

    /**
     * Asks the reader directly and sends no command, so it never blocks.
     */
    public boolean isReady() {
        return client.isConnected();
    }

    /**
     * Sends deactivateCard and returns true only if its onSuccess runs.
     */
    public boolean readStatus() {
        begin();
        client.deactivateCard(new CommandCallback() {
            @Override
            public void onFailure(Bundle data) {
                notifyWaiters();
            }

            @Override
            public void onSuccess(Bundle data) {
                success = true;
                notifyWaiters();
            }

            @Override
            public void onTimeout() {

            }
        });
        waitForResponse();
        return success;
    }

    public boolean readFlags() {
        // The flags are cleared before the command is sent, so a failure leaves all five false.
        begin();
        flagH = false;
        flagD = false;
        flagG = false;
        flagE = false;
        flagF = false;
        // The string "00" is passed to activateCard unchanged.
        client.activateCard("00", new CommandCallback() {
            @Override
            public void onFailure(Bundle data) {
                notifyWaiters();
            }

            @Override
            public void onSuccess(Bundle data) {
                String status = data.getString("data");
                // Only the first two characters of "data" choose a flag. For example, "03A1" sets
                // flagE.
                String statusCode = status.substring(0, 2);
                switch (statusCode) {
                    case "01":
                        flagH = true;
                        break;
                    case "02":
                        flagF = true;
                        break;
                    case "03":
                        flagE = true;
                        break;
                    case "04":
                        flagG = true;
                        break;
                    case "05":
                        flagD = true;
                        break;
                    default:
                        break;
                }
                // An unlisted code such as "07" sets no flag but still counts as success.
                success = true;
                notifyWaiters();
            }

            @Override
            public void onTimeout() {

            }
        });
        waitForResponse();
        return success;
    }

    public boolean isFlagF() {
        return flagF;
    }

    public boolean isFlagG() {
        return flagG;
    }

    public boolean isFlagD() {
        return flagD;
    }

    public boolean isFlagE() {
        return flagE;
    }

    public boolean isFlagH() {
        return flagH;
    }

    public boolean connectDevice(String mac) {
        // A link closed just before this connect reports its disconnect (state 0) late, to
        // whichever connection listener is in place then. An LE connect reports connecting (code 2)
        // before any failure of its own, so until then a code 0 does not end this wait (checked
        // under the lock: one taken before begin() is cleared by it); a classic connect can fail
        // in pairing with no code 2.
        linking = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).getType()
                == BluetoothDevice.DEVICE_TYPE_LE;
        begin();
        // The previous device is released before the new connection listener replaces the old one.
        // Only a live link is released: releasing an idle LE driver reports a needless state 0.
        if (client.isConnected()) {
            client.releaseDevice();
        }
        // The new listener replaces the previous one, so from here on only this call's callbacks
        // can wake the waiter.
        client.setConnectionListener(new CommandCallback() {
            @Override
            public void onFailure(Bundle data) {
                // Bundle.getInt returns 0 when "code" is absent, so a failure without a code is
                // handled like state 0.
                int code = data.getInt("code");
                // Failure code 2 keeps the caller waiting for a later callback, and so does a code 0
                // while linking. Any other code ends the wait with false.
                if (code == 2) {
                    // code 2 does not end the wait
                    linking = false;
                } else {
                    // Example for an LE device. A late code 0 from the old link is ignored while
                    // linking is true. A code 2 then clears linking. A following code 0 wakes the
                    // caller, which gets false.
                    synchronized (TAG) {
                        if (code != 0 || !linking) {
                            notifyWaiters();
                        }
                    }
                    return;
                }
            }
            @Override
            public void onSuccess(Bundle data) {
                // Any success ends the wait with true, whether or not a code 2 came first.
                success = true;
                notifyWaiters();
            }

            @Override
            public void onTimeout() {

            }
        });
        // The address is logged under the same TAG that also serves as the lock.
        FileLogger.log(TAG, "MAC地址：" + mac);
        // The connect is issued only after begin() and the new listener are in place, so its
        // callbacks reach this wait.
        client.connectDevice(mac);
        waitForResponse();
        return success;
    }

    /**
     * offset, hex and value are passed unchanged to eraseCard102; the result is only success or
     * failure.
     */
    public boolean setParameters(int offset, int hex, int value) {
        begin();
        client.eraseCard102(offset, hex, value, new CommandCallback() {

            @Override
            public void onFailure(Bundle data) {
                notifyWaiters();
            }

            @Override
            public void onSuccess(Bundle data) {
                success = true;
                notifyWaiters();
            }

            @Override
            public void onTimeout() {

            }
        });
        waitForResponse();
        return success;
    }

    /**
     * readCard1608ConfigZone takes no position arguments. blockNumber and size only choose which
     * part of the whole response is copied into buffer.
     */
    public boolean readData(int blockNumber, int size, byte[] buffer) {
        begin();
        client.readCard1608ConfigZone(new CommandCallback() {
            @Override
            public void onFailure(Bundle data) {
                notifyWaiters();
            }

            @Override
            public void onSuccess(Bundle data) {
                String hex = data.getString("data");
                // The decoded bytes are kept until after the wait, so the copy happens on the
                // calling thread.
                responseData = HexUtil.fromHex(hex);
                success = true;
                notifyWaiters();
            }

            @Override
            public void onTimeout() {

            }
        });
        waitForResponse();
        if (success) {
            byte[] temp = responseData;
            // The copy length is capped at what remains after blockNumber. For a 32-byte response
            // with blockNumber 4 and size 8, bytes 4 to 11 are copied. Callers must keep
            // blockNumber within the response and length within buffer.
            int length = size > temp.length - blockNumber ? temp.length - blockNumber : size;
            System.arraycopy(temp, blockNumber, buffer, 0, length);
        }
        return success;
    }

    public boolean readBlock(int index, int offset, byte[] output) {
        // An index of 0 returns false at once, and no command is sent.
        if (index == 0) {
            return false;
        } else {
            begin();
            // The reader receives index, the constant 64 and offset. offset then also caps the
            // copy, so the method reads up to offset bytes.
            client.readCard102(index, 64, offset,
                    new CommandCallback() {

                        @Override
                        public void onFailure(Bundle data) {
                            notifyWaiters();
                        }

                        @Override
                        public void onSuccess(Bundle data) {
                            String hex = data.getString("data");
                            success = true;
                            responseData = HexUtil.fromHex(hex);
                            notifyWaiters();
                        }

                        @Override
                        public void onTimeout() {

                        }
                    });
            waitForResponse();
            if (success) {
                byte[] temp = responseData;
                // With a 32-byte response and offset 40, 32 bytes are copied. output must hold at
                // least the smaller of the two.
                int length = offset > temp.length ? temp.length : offset;
                System.arraycopy(temp, 0, output, 0, length);
            }
            return success;
        }
    }

    /**
     * Only byte 0 of the response is copied into buffer[0]; the rest is dropped.
     */
    public boolean readByte(byte[] buffer) {
        begin();
        client.readCard24Info(new CommandCallback() {

            @Override
            public void onFailure(Bundle data) {
                notifyWaiters();
            }

            @Override
            public void onSuccess(Bundle data) {
                String hex = data.getString("data");
                responseData = HexUtil.fromHex(hex);
                success = true;
                notifyWaiters();
            }

            @Override
            public void onTimeout() {

            }
        });
        waitForResponse();
        if (success) {
            System.arraycopy(responseData, 0, buffer, 0, 1);
        }
        return success;
    }

    /**
     * index, offset and size all go to readCard102. The copy length is then the smaller of size
     * and the response length.
     */
    public boolean readChunk(int index, int offset, int size, byte[] buffer) {
        begin();
        client.readCard102(index, offset, size,
                new CommandCallback() {
                    @Override
                    public void onFailure(Bundle data) {
                        notifyWaiters();
                    }

                    @Override
                    public void onSuccess(Bundle data) {
                        success = true;
                        String hex = data.getString("data");
                        responseData = HexUtil.fromHex(hex);
                        notifyWaiters();
                    }

                    @Override
                    public void onTimeout() {

                    }
                });
        waitForResponse();
        if (success) {
            byte[] temp = responseData;
            // For example, size 16 with a 10-byte response copies 10 bytes; buffer[10] onward
            // keeps its old contents.
            int length = size > temp.length ? temp.length : size;
            System.arraycopy(temp, 0, buffer, 0, length);
        }
        return success;
    }

    /**
     * Only index goes to the reader; offset and size just select the slice copied out of the
     * response.
     */
    public boolean readRange(int index, int offset, int size, byte[] buffer) {
        begin();
        client.readCard1608UserZone(index, new CommandCallback() {
            @Override
            public void onFailure(Bundle data) {
                notifyWaiters();
            }

            @Override
            public void onSuccess(Bundle data) {
                String hex = data.getString("data");
                responseData = HexUtil.fromHex(hex);
                success = true;
                notifyWaiters();
            }

            @Override
            public void onTimeout() {

            }
        });
        waitForResponse();
        if (success) {
            byte[] temp = responseData;
            int length = size > temp.length - offset ? temp.length - offset : size;
            // The copy starts at response[offset]. The cap uses what remains after offset, so
            // offset must stay within the response.
            System.arraycopy(temp, offset, buffer, 0, length);
        }
        return success;
    }

    /**
     * index and size go to readCard24, and size also caps how many bytes are copied into buffer.
     */
    public boolean readSegment(int index, int size, byte[] buffer) {
        begin();
        client.readCard24(index, size,
                new CommandCallback() {

                    @Override
                    public void onFailure(Bundle data) {
                        notifyWaiters();
                    }

                    @Override
                    public void onSuccess(Bundle data) {
                        String hex = data.getString("data");
                        responseData = HexUtil.fromHex(hex);
                        success = true;
                        notifyWaiters();
                    }

                    @Override
                    public void onTimeout() {

                    }
                });
        waitForResponse();
        if (success) {
            byte[] temp = responseData;
            int length = size > temp.length ? temp.length : size;
            System.arraycopy(temp, 0, buffer, 0, length);
        }
        return success;
    }

    /**
     * readCard24Page receives only index; size limits the copy, just as in readSegment.
     */
    public boolean readPage(int index, int size, byte[] buffer) {
        begin();
        client.readCard24Page(index,
                new CommandCallback() {

                    @Override
                    public void onFailure(Bundle data) {
                        notifyWaiters();
                    }

                    @Override
                    public void onSuccess(Bundle data) {
                        String hex = data.getString("data");
                        responseData = HexUtil.fromHex(hex);
                        success = true;
                        notifyWaiters();
                    }

                    @Override
                    public void onTimeout() {

                    }
                });
        waitForResponse();
        if (success) {
            byte[] temp = responseData;
            int length = size > temp.length ? temp.length : size;
            System.arraycopy(temp, 0, buffer, 0, length);
        }
        return success;
    }

    /**
     * The result is HexUtil.toHex of responseData. On failure onFailure sets that to null, so null
     * is what reaches toHex, and callers must treat the result accordingly.
     */
    public String fetchData(Handler handler) {
        begin();
        client.resetCpuCard(
                new CommandCallback() {

                    @Override
                    public void onFailure(Bundle data) {
                        responseData = null;
                        notifyWaiters();
                    }

                    @Override
                    public void onSuccess(Bundle data) {
                        String hex = data.getString("data");
                        responseData = HexUtil.fromHex(hex);
                        success = true;
                        notifyWaiters();
                    }

                    @Override
                    public void onTimeout() {

                    }
                });
        waitForResponse();
        return HexUtil.toHex(responseData);
    }

    /**
     * The command hex is decoded to bytes, and timeout is passed to sendCpuCommand. The response
     * is returned as hex, the same way fetchData returns its result.
     */
    public String sendData(String command, int timeout, boolean wakeUp) {
        begin();
        byte[] data = HexUtil.fromHex(command);
        client.sendCpuCommand(data,
                timeout,
                new CommandCallback() {
                    @Override
                    public void onFailure(Bundle data) {
                        responseData = null;
                        notifyWaiters();
                    }
                    @Override
                    public void onSuccess(Bundle data) {
                        String hex = data.getString("data");
                        responseData = HexUtil.fromHex(hex);
                        success = true;
                        notifyWaiters();
                    }
                    @Override
                    public void onTimeout() {

                    }
                });
        waitForResponse();
        return HexUtil.toHex(responseData);
    }

    /**
     * Erase and write form a chain. writeCard102 is sent only from the erase's onSuccess, and
     * notifyWaiters runs once, either on erase failure or from the write's callbacks.
     */
    public boolean writeConfig(int size, byte[] buffer) {
        begin();
        // The data is built before the erase so the inner callback can capture it; it is the first
        // size bytes of buffer.
        byte[] data = ByteUtil2.subBytes(buffer, 0, size);
        client.eraseCard102(0, 10, 2,
                new CommandCallback() {
                    @Override
                    public void onFailure(Bundle result) {
                        notifyWaiters();
                    }

                    @Override
                    public void onSuccess(Bundle result) {
                        client.writeCard102(0, 10, data,
                                new CommandCallback() {
                                    @Override
                                    public void onFailure(Bundle data2) {
                                        notifyWaiters();
                                    }

                                    @Override
                                    public void onSuccess(Bundle data2) {
                                        // Only the write's success sets success, so a successful
                                        // erase followed by a failed write returns false.
                                        success = true;
                                        notifyWaiters();
                                    }

                                    @Override
                                    public void onTimeout() {
                                    }
                                });
                    }

                    @Override
                    public void onTimeout() {

                    }
                });
        waitForResponse();
        return success;
    }

    /**
     * segmentIndex is used as the length of the slice sent to readCard24Block; there is no
     * separate index argument.
     */
    public boolean writeBuffer(int segmentIndex, byte[] input) {
        begin();
        byte[] data = ByteUtil2.subBytes(input, 0, segmentIndex);
        client.readCard24Block(data,
                new CommandCallback() {
                    @Override
                    public void onFailure(Bundle data) {
                        notifyWaiters();
                    }

                    @Override
                    public void onSuccess(Bundle data) {
                        success = true;
                        notifyWaiters();
                    }

                    @Override
                    public void onTimeout() {
                    }
                });
        waitForResponse();
        return success;
    }

    /**
     * type is the slice length, and only element [3] of ByteUtil2.intToBytes(segmentIndex) is sent
     * as the first argument of verifyCard102Pwd.
     */
    public boolean writeRegister(int segmentIndex, int type, byte[] input) {
        begin();
        byte[] data = ByteUtil2.subBytes(input, 0, type);
        byte[] realIndex = ByteUtil2.intToBytes(segmentIndex);
        client.verifyCard102Pwd(realIndex[3], data,
                new CommandCallback() { //verifyCard102Pwd
                    @Override
                    public void onFailure(Bundle data2) {
                        notifyWaiters();
                    }

                    @Override
                    public void onSuccess(Bundle data2) {
                        success = true;
                        notifyWaiters();
                    }

                    @Override
                    public void onTimeout() {
                    }
                });
        waitForResponse();
        return success;
    }

    /**
     * The first segmentIndex bytes go to verifyCard102Pwd with a fixed first argument of 0.
     */
    public boolean writeCommand(int segmentIndex, byte[] output) {
        begin();
        byte[] data = ByteUtil2.subBytes(output, 0, segmentIndex);
        client.verifyCard102Pwd((byte) 0, data,
                new CommandCallback() {
                    @Override
                    public void onFailure(Bundle data2) {
                        notifyWaiters();
                    }

                    @Override
                    public void onSuccess(Bundle data2) {
                        success = true;
                        notifyWaiters();
                    }

                    @Override
                    public void onTimeout() {
                    }
                });
        waitForResponse();
        return success;
    }

    /**
     * offset is the slice length, and the reader gets segmentIndex + 8. For example, segmentIndex
     * 1 is sent as 9.
     */
    public boolean writeOffset(int segmentIndex, int offset, byte[] output) {
        begin();
        byte[] data = ByteUtil2.subBytes(output, 0, offset);
        client.verifyCard1608Pwd(segmentIndex + 8, data,
                new CommandCallback() { //verifyCard1608Pwd
                    @Override
                    public void onFailure(Bundle data2) {
                        notifyWaiters();
                    }

                    @Override
                    public void onSuccess(Bundle data2) {
                        success = true;
                        notifyWaiters();
                    }

                    @Override
                    public void onTimeout() {
                    }
                });
        waitForResponse();
        return success;
    }

    /**
     * Unlike writeOffset, segmentIndex goes to verifyCard1608Pwd unchanged, with the first size
     * bytes of buffer.
     */
    public boolean writeAddress(int segmentIndex, int size, byte[] buffer) {
        begin();
        byte[] data = ByteUtil2.subBytes(buffer, 0, size);
        client.verifyCard1608Pwd(segmentIndex, data,
                new CommandCallback() { //verifyCard1608Pwd
                    @Override
                    public void onFailure(Bundle data2) {
                        notifyWaiters();
                    }

                    @Override
                    public void onSuccess(Bundle data2) {
                        success = true;
                        notifyWaiters();
                    }

                    @Override
                    public void onTimeout() {
                    }
                });
        waitForResponse();
        return success;
    }

    /**
     * The first size bytes of buffer go to readCard24Raw; only success or failure comes back.
     */
    public boolean writeKey(int size, byte[] buffer) {
        begin();
        byte[] data = ByteUtil2.subBytes(buffer, 0, size);
        client.readCard24Raw(data,
                new CommandCallback() {
                    @Override
                    public void onFailure(Bundle data2) {
                        notifyWaiters();
                    }

                    @Override
                    public void onSuccess(Bundle data2) {
                        success = true;
                        notifyWaiters();
                    }

                    @Override
                    public void onTimeout() {
                    }
                });
        waitForResponse();
        return success;
    }

    /**
     * index and offset go to writeCard102 with the first length bytes of buffer. This is the same
     * call writeConfig makes with 0 and 10, but without the erase first.
     */
    public boolean writeBlock(int index, int offset, int length, byte[] buffer) {
        begin();
        byte[] data = ByteUtil2.subBytes(buffer, 0, length);
        client.writeCard102(index, offset, data,
                new CommandCallback() { //writeCard102
                    @Override
                    public void onFailure(Bundle data2) {
                        notifyWaiters();
                    }

                    @Override
                    public void onSuccess(Bundle data2) {
                        success = true;
                        notifyWaiters();
                    }

                    @Override
                    public void onTimeout() {
                    }
                });
        waitForResponse();
        return success;
    }
}
