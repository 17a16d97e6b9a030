/*
 * Drives request and reply exchanges with one BLE peripheral over a single GATT service: writes go
 * to the characteristic whose UUID ends in 0002, and replies arrive as notifications on the one
 * ending in 0003. connect stores the device and the BleManager and registers this object for
 * notifications. After that, onCharacteristicChanged puts each incoming packet in the shared
 * response field. Most request methods follow one pattern: clear response, build a hex command
 * string with BleCommandUtils on a new thread and write its bytes, then block the caller on a
 * FutureTask that polls response until a packet shows up or the poll runs out. sendCode08 and
 * sendCode09 instead write on the calling thread and return without waiting. Because response and
 * responseTask are single fields shared by every request, requests must be made one at a time and
 * only after connect.
 */
package ble.command;

import android.os.Handler;
import android.os.Message;

import com.clj.fastble.data.BleDevice;

import app.device.ble.BleManager;
import app.device.ble.callback.BleCallback;
import app.device.ble.callback.BleCommandBase;
import app.ble.exception.BleException;
import app.ble.util2.BleCommandUtils;
import app.ble.util2.HexUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Extends BleCommandBase so the instance itself can be passed to startNotify as the notification
 * listener, which makes the onCharacteristicChanged override below the single entry point for
 * replies.
 */
public class BleCommander extends BleCommandBase {
    /**
     * Created lazily by getInstance and held for the life of the process, so every caller that
     * goes through getInstance shares one response field and one device.
     */
    private static BleCommander instance;
    /**
     * Target of every write, notify and disconnect; it is null until connect assigns it.
     */
    private BleDevice bleDevice;
    /**
     * Set in connect from BleManager.getInstance(). Every method that talks to the device
     * dereferences it, so none of them can work before connect has run.
     */
    private BleManager bleManager;
    /**
     * Poller for the request now in flight. Each waiting request method replaces it with a new
     * task, so it only ever refers to the most recent request.
     */
    private FutureTask<byte[]> responseTask;
    // Last response; each request polls it up to 10 times, 500 ms apart.
    private byte[] response;

    public BleCommander() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
    }

    /**
     * The method is synchronized, so the null check and the creation happen as one step, and two
     * threads that ask for the first time at once both receive the same object.
     */
    public static synchronized BleCommander getInstance() {
        if (instance == null) {
            instance = new BleCommander();
        }

        return instance;
    }

    /**
     * Shared result listener for every write. onFailure has an empty body, so a write that fails
     * changes no state here; the caller sees it only as the poll ending with no reply, which gives
     * null.
     */
    private BleCallback callback = new BleCallback() {
        @Override
        public void onFailure(BleException exception) {
        }
    };

    /**
     * Subscribes to the characteristic ending in 0003 in the service ending in 0001, with this
     * object as the listener. From then on, each notification the device sends is delivered to
     * onCharacteristicChanged.
     */
    private void enableNotify() {
        bleManager.startNotify(bleDevice,
                "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                "6e400003-b5a3-f393-e0a9-e50e24dcca9e", this);
        throw null;
    }

    /**
     * Runs at the start of each waiting request so that a packet left over from an earlier
     * exchange, including one triggered by sendCode08 or sendCode09, is not taken as this
     * request's reply.
     */
    private void clearResponse() {
        response = null;
    }

    /**
     * Each notification from ...0003 becomes the reply that the request methods poll for.
     */
    @Override
    public void onCharacteristicChanged(byte[] data) {
        // Only the newest packet is kept: if two notifications arrive before a poll reads the
        // field, the first is overwritten and never returned.
        response = data;
    }

    /**
     * Drops the link that connect's notify and the writes opened to the device.
     */
    public void close() {
        // Uses the stored bleDevice and bleManager, so connect must have run first. It leaves
        // response and responseTask as they are.
        bleManager.disconnect(bleDevice);
    }

    /**
     * Sends the command built by buildStatusQuery, which takes no arguments, and waits for the
     * reply. Returns the notification packet, or null if none arrived in the poll window or the
     * caller was interrupted.
     */
    public byte[] readResponse() {
        // Must happen before the writer thread starts. Clearing after the write could erase a
        // reply that had already come back.
        clearResponse();
        // The write runs on its own thread while the calling thread goes on to create the poller,
        // so polling may begin before the write is sent. The response field was already cleared,
        // so a poll that starts early just finds null and sleeps.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String hexString = BleCommandUtils.buildStatusQuery();
                final byte[] command = HexUtils.hexStringToBytes(hexString);

                bleManager.write(
                        bleDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        command, callback);
                throw null;
            }
        }).start();
        // Poll schedule: checks at about 0, 500, and so on up to 4500 ms, and sleeps after each
        // miss, including the tenth. With no reply the task therefore returns after about 5000 ms.
        // A packet that lands during that last sleep is still returned, because response is read
        // once more after the loop.
        responseTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                int checkCount = 0;
                while (checkCount < 10) {
                    checkCount++;
                    // The check comes before the sleep, so a reply already present when the loop
                    // starts is returned at once, without the 500 ms delay.
                    if (response != null) {
                        break;
                    }
                    Thread.sleep(500L);
                }

                return response;
            }
        });
        // Runs the poll on a separate thread. get() below then blocks the caller for the whole
        // wait, up to about five seconds, so the caller's thread is tied up for that time.
        new Thread(responseTask).start();
        try {
            // get() hands back the value the poll last read from response, and it is stored in the
            // field again so the field and the returned value agree.
            response = responseTask.get();
        } catch (InterruptedException e) {
            // On interruption the flag is restored and null is returned. On a failing poll the
            // assignment above is skipped, and the method returns whatever response holds at
            // that moment.
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            // ExecutionException wraps whatever the poll threw; the poll's only source of one is
            // Thread.sleep being interrupted on the poller thread.
            e.printStackTrace();
        }
        // Null here means the poll ended with no notification; any other value is the raw packet
        // from the 0003 characteristic.
        return response;
    }

    /**
     * The only place bleDevice and bleManager are assigned, and it registers for the notifications
     * every waiting request relies on, so it comes before any other device call.
     */
    public void connect(BleDevice bleDevice) {
        // Replaces any device stored earlier; all later writes, notifies and close go to the new
        // one.
        this.bleDevice = bleDevice;
        this.bleManager = BleManager.getInstance();
        enableNotify();
        throw null;
    }

    /**
     * Writes on the calling thread and returns without waiting or clearing response. A reply the
     * device sends stays in response until the next waiting request clears it.
     */
    public void sendCode09() {
        // buildCommandType01 receives the two-character string 09; sendCode08 differs only in
        // passing 08.
        String hexString = BleCommandUtils.buildCommandType01("09");
        byte[] command = HexUtils.hexStringToBytes(hexString);
        bleManager.write(
                bleDevice,
                "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                command, callback);
        throw null;
    }

    /**
     * Same write-only path as sendCode09, with no poll and no cleared response; only the builder
     * argument changes to 08.
     */
    public void sendCode08() {
        String hexString = BleCommandUtils.buildCommandType01("08");
        byte[] command = HexUtils.hexStringToBytes(hexString);
        bleManager.write(
                bleDevice,
                "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                command, callback);
        throw null;
    }

    /**
     * Builds a frame with buildXorCheckedCommand from the literal 41, the address in hex,
     * unusedParam, length and a mask made of F characters, then waits for the reply like the other
     * requests.
     */
    public byte[] readData(final int address, final int unusedParam, final int length) {
        clearResponse();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Integer.toHexString gives lower-case digits without leading zeros: address 10
                // gives a and 255 gives ff. A negative address gives eight digits, such as
                // ffffffff for -1, and padToTwoDigits receives that string as it is.
                String hexAddress = BleCommandUtils.padToTwoDigits(Integer.toHexString(address));
                StringBuilder mask = new StringBuilder();

                // Appends two F characters per unit of length: length 3 gives FFFFFF, and length 0
                // or less leaves the mask empty.
                for(int i = 0; i < length * 2; ++i) {
                    mask.append("F");
                }

                // The mask text goes through hexStringToBytes before it is handed to the builder
                // as the final byte argument.
                byte[] addressMask = HexUtils.hexStringToBytes(mask.toString());
                // readBlock uses the same builder and literal but takes the final byte argument
                // from its caller instead of building an F mask.
                String hexString = BleCommandUtils.buildXorCheckedCommand("41", hexAddress, unusedParam, length, addressMask);
                final byte[] command = HexUtils.hexStringToBytes(hexString);

                bleManager.write(
                        bleDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        command, callback);
                throw null;
            }
        }).start();
        // Same ten-check poll as every other waiting request, so the caller gets a reply or null
        // within about five seconds.
        responseTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                int checkCount = 0;
                while (checkCount < 10) {
                    checkCount++;
                    if (response != null) {
                        break;
                    }
                    Thread.sleep(500L);
                }

                return response;
            }
        });
        new Thread(responseTask).start();
        try {
            // If the caller is interrupted while blocked here, get() throws, but the poller thread
            // runs its loop to the end with no one waiting on it.
            response = responseTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Null is returned here even if a reply had already arrived, because the interrupt
            // ends the wait before get() can hand the reply back.
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Builds the frame with buildFrameWithSuffix from the literal 5A, a null hex-address slot, the
     * address and value as plain ints, and null for both trailing arguments.
     */
    public byte[] requestConfig(final int address, final int value) {
        clearResponse();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Unlike writeParams, the address is not converted to hex text; it goes into the
                // first int slot, where writeParams passes value.
                String hexString = BleCommandUtils.buildFrameWithSuffix("5A", null, address, value, null, null);
                final byte[] command = HexUtils.hexStringToBytes(hexString);

                bleManager.write(
                        bleDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        command, callback);
                throw null;
            }
        }).start();
        // A second request started before this one finishes would replace responseTask and clear
        // response, so the earlier caller could get the later request's reply or null. Callers
        // therefore keep requests one at a time.
        responseTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                int checkCount = 0;
                while (checkCount < 10) {
                    checkCount++;
                    if (response != null) {
                        break;
                    }
                    Thread.sleep(500L);
                }

                return response;
            }
        });
        new Thread(responseTask).start();
        try {
            response = responseTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Builds the frame with buildPayloadCommand from the literal 48, the padded hex address and a
     * null payload. writeFrame uses the same builder with a caller payload and 46.
     */
    public byte[] requestInfo(final int address, final int value) {
        clearResponse();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same hex conversion as in readData: address 16 becomes 10 before padding, and
                // address 5 becomes 5.
                String hexAddress = BleCommandUtils.padToTwoDigits(Integer.toHexString(address));
                String hexString = BleCommandUtils.buildPayloadCommand("48", hexAddress, null);
                final byte[] command = HexUtils.hexStringToBytes(hexString);

                bleManager.write(
                        bleDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        command, callback);
                throw null;
            }
        }).start();
        responseTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                int checkCount = 0;
                while (checkCount < 10) {
                    checkCount++;
                    if (response != null) {
                        break;
                    }
                    Thread.sleep(500L);
                }

                return response;
            }
        });
        new Thread(responseTask).start();
        try {
            response = responseTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * The command is built by buildCommandType00 from the literal 1C0125 alone; no other input
     * from this method reaches the builder.
     */
    public byte[] sendSettings(byte[] commandPayload) {
        clearResponse();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String hexString = BleCommandUtils.buildCommandType00("1C0125");
                final byte[] command = HexUtils.hexStringToBytes(hexString);

                bleManager.write(
                        bleDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        command, callback);
                throw null;
            }
        }).start();
        responseTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                int checkCount = 0;
                while (checkCount < 10) {
                    checkCount++;
                    if (response != null) {
                        break;
                    }
                    Thread.sleep(500L);
                }

                return response;
            }
        });
        new Thread(responseTask).start();
        try {
            response = responseTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Builds with buildXorCheckedCommand from the literal 40, the padded hex address, unusedParam,
     * length and null for the final byte argument. readData uses 41 and passes an F mask instead
     * of null.
     */
    public byte[] writeData(final int address, final int unusedParam, final int length) {
        clearResponse();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String hexAddress = BleCommandUtils.padToTwoDigits(Integer.toHexString(address));
                String hexString = BleCommandUtils.buildXorCheckedCommand("40", hexAddress, unusedParam, length, null);
                final byte[] command = HexUtils.hexStringToBytes(hexString);

                bleManager.write(
                        bleDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        command, callback);
                throw null;
            }
        }).start();
        responseTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                int checkCount = 0;
                while (checkCount < 10) {
                    checkCount++;
                    if (response != null) {
                        break;
                    }
                    Thread.sleep(500L);
                }

                return response;
            }
        });
        new Thread(responseTask).start();
        try {
            response = responseTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Builds with buildFrameWithSuffix from the literal 51, the padded hex address, value, length
     * and null for both trailing arguments. readRecord uses the same builder with 52 and a caller
     * payload.
     */
    public byte[] writeParams(final int address, final int value, final int length) {
        clearResponse();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String hexAddress = BleCommandUtils.padToTwoDigits(Integer.toHexString(address));
                // Here the third and fourth builder slots carry value and length, whereas
                // requestConfig puts address and value in those same slots.
                String hexString = BleCommandUtils.buildFrameWithSuffix("51", hexAddress, value, length, null, null);
                final byte[] command = HexUtils.hexStringToBytes(hexString);

                bleManager.write(
                        bleDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        command, callback);
                throw null;
            }
        }).start();
        responseTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                int checkCount = 0;
                while (checkCount < 10) {
                    checkCount++;
                    if (response != null) {
                        break;
                    }
                    Thread.sleep(500L);
                }

                return response;
            }
        });
        new Thread(responseTask).start();
        try {
            response = responseTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Builds with buildFrameWithPayload from the literal 30, the literal 01, value, length and a
     * null payload. requestMode uses 31 and passes caller bytes as the payload.
     */
    public byte[] readStatus(final int value, final int length) {
        clearResponse();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String hexString = BleCommandUtils.buildFrameWithPayload("30", "01", value, length, null);
                final byte[] command = HexUtils.hexStringToBytes(hexString);

                bleManager.write(
                        bleDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        command, callback);
                throw null;
            }
        }).start();
        responseTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                int checkCount = 0;
                while (checkCount < 10) {
                    checkCount++;
                    if (response != null) {
                        break;
                    }
                    Thread.sleep(500L);
                }

                return response;
            }
        });
        new Thread(responseTask).start();
        try {
            response = responseTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Builds with buildParamCommand from value, innerValue and the lower-case literal 1c0520. The
     * other fixed six-character literals in this class are passed in upper case.
     */
    public byte[] sendSetup(final int value, final int innerValue) {
        clearResponse();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String hexString = BleCommandUtils.buildParamCommand(value, innerValue, "1c0520");
                final byte[] command = HexUtils.hexStringToBytes(hexString);

                bleManager.write(
                        bleDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        command, callback);
                throw null;
            }
        }).start();
        responseTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                int checkCount = 0;
                while (checkCount < 10) {
                    checkCount++;
                    if (response != null) {
                        break;
                    }
                    Thread.sleep(500L);
                }

                return response;
            }
        });
        new Thread(responseTask).start();
        try {
            response = responseTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Builds with buildValueRangeCommand from the literal 80 and a null second argument.
     * sendString uses 81 and passes its caller's string there.
     */
    public byte[] sendInit(Handler handler) {
        clearResponse();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String hexString = BleCommandUtils.buildValueRangeCommand("80", null);
                final byte[] command = HexUtils.hexStringToBytes(hexString);

                bleManager.write(
                        bleDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        command, callback);
                throw null;
            }
        }).start();
        responseTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                int checkCount = 0;
                while (checkCount < 10) {
                    checkCount++;
                    if (response != null) {
                        break;
                    }
                    Thread.sleep(500L);
                }

                return response;
            }
        });
        new Thread(responseTask).start();
        try {
            response = responseTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Passes the caller's string as the second argument of buildValueRangeCommand, with 81 as the
     * first. A null string gives the same arguments as sendInit except for the literal.
     */
    public byte[] sendString(final String value, final int value1,
                             final boolean isLonElem) {
        clearResponse();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String hexString = BleCommandUtils.buildValueRangeCommand("81", value);
                final byte[] command = HexUtils.hexStringToBytes(hexString);
                // The write is the last step of this thread, so the thread ends as soon as
                // bleManager.write returns, while the caller is still blocked in the poll below.
                bleManager.write(
                        bleDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        command, callback);
            }
        }).start();
        responseTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                int checkCount = 0;
                while (checkCount < 10) {
                    checkCount++;
                    if (response != null) {
                        break;
                    }
                    Thread.sleep(500L);
                }

                return response;
            }
        });
        new Thread(responseTask).start();
        try {
            // Waits up to about five seconds; a packet the device sends for an earlier write in
            // that window is returned as this call's reply.
            response = responseTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Builds with buildPayloadCommand from the literal 43, a null address slot and the caller's
     * bytes. writeBuffer is the same with 42, and writeFrame adds an address with 46.
     */
    public byte[] writeBlock(final int value, final byte[] bytes) {
        clearResponse();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String hexString = BleCommandUtils.buildPayloadCommand("43", null, bytes);
                final byte[] command = HexUtils.hexStringToBytes(hexString);

                bleManager.write(
                        bleDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        command, callback);
                throw null;
            }
        }).start();
        responseTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                int checkCount = 0;
                while (checkCount < 10) {
                    checkCount++;
                    if (response != null) {
                        break;
                    }
                    Thread.sleep(500L);
                }

                return response;
            }
        });
        new Thread(responseTask).start();
        try {
            response = responseTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Builds with buildKeyedCommand from the fixed key 1C0423 and the caller's bytes. writeReset
     * differs only in using 1C0422.
     */
    public byte[] writeConfig(final int value, final byte[] bytes) {
        clearResponse();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String hexString = BleCommandUtils.buildKeyedCommand("1C0423", bytes);
                final byte[] command = HexUtils.hexStringToBytes(hexString);

                bleManager.write(
                        bleDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        command, callback);
                throw null;
            }
        }).start();
        responseTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                int checkCount = 0;
                while (checkCount < 10) {
                    checkCount++;
                    if (response != null) {
                        break;
                    }
                    Thread.sleep(500L);
                }

                return response;
            }
        });
        new Thread(responseTask).start();
        try {
            response = responseTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Converts the address to padded hex, as readData does, then builds with buildPayloadCommand
     * from the literal 46, that address and the caller's bytes.
     */
    public byte[] writeFrame(final int address, final int value, final byte[] bytes) {
        clearResponse();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String hexAddress = BleCommandUtils.padToTwoDigits(Integer.toHexString(address));
                String hexString = BleCommandUtils.buildPayloadCommand("46", hexAddress, bytes);
                final byte[] command = HexUtils.hexStringToBytes(hexString);

                bleManager.write(
                        bleDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        command, callback);
                throw null;
            }
        }).start();
        responseTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                int checkCount = 0;
                while (checkCount < 10) {
                    checkCount++;
                    if (response != null) {
                        break;
                    }
                    Thread.sleep(500L);
                }

                return response;
            }
        });
        new Thread(responseTask).start();
        try {
            response = responseTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Builds with buildPayloadCommand from the literal 42, a null address slot and the caller's
     * bytes, then waits for the reply in the usual way.
     */
    public byte[] writeBuffer(final int value, final byte[] bytes) {
        clearResponse();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String hexString = BleCommandUtils.buildPayloadCommand("42", null, bytes);
                final byte[] command = HexUtils.hexStringToBytes(hexString);

                bleManager.write(
                        bleDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        command, callback);
                throw null;
            }
        }).start();
        responseTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                int checkCount = 0;
                while (checkCount < 10) {
                    checkCount++;
                    if (response != null) {
                        break;
                    }
                    Thread.sleep(500L);
                }

                return response;
            }
        });
        new Thread(responseTask).start();
        try {
            response = responseTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Builds with buildFrameWithSuffix from the literal 53, the padded hex address, zero in both
     * int slots, the caller's bytes and the suffix 01. writeDisable is identical apart from the
     * suffix 00.
     */
    public byte[] writeEnable(final int address, final int value, final byte[] bytes) {
        clearResponse();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String hexAddress = BleCommandUtils.padToTwoDigits(Integer.toHexString(address));
                // Both int slots are fixed at 0 here, while writeParams and readRecord fill them
                // from their arguments.
                String hexString = BleCommandUtils.buildFrameWithSuffix("53", hexAddress, 0, 0, bytes, "01");
                final byte[] command = HexUtils.hexStringToBytes(hexString);

                bleManager.write(
                        bleDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        command, callback);
                throw null;
            }
        }).start();
        responseTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                int checkCount = 0;
                while (checkCount < 10) {
                    checkCount++;
                    if (response != null) {
                        break;
                    }
                    Thread.sleep(500L);
                }

                return response;
            }
        });
        new Thread(responseTask).start();
        try {
            response = responseTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Same frame as writeEnable except for the final suffix 00, so the two commands differ only in
     * their last argument to buildFrameWithSuffix.
     */
    public byte[] writeDisable(final int address, final int value, final byte[] bytes) {
        clearResponse();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String hexAddress = BleCommandUtils.padToTwoDigits(Integer.toHexString(address));
                String hexString = BleCommandUtils.buildFrameWithSuffix("53", hexAddress, 0, 0, bytes, "00");
                final byte[] command = HexUtils.hexStringToBytes(hexString);

                bleManager.write(
                        bleDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        command, callback);
                throw null;
            }
        }).start();
        responseTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                int checkCount = 0;
                while (checkCount < 10) {
                    checkCount++;
                    if (response != null) {
                        break;
                    }
                    Thread.sleep(500L);
                }

                return response;
            }
        });
        new Thread(responseTask).start();
        try {
            response = responseTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Builds with buildKeyedCommand from the fixed key 1C0422 and the caller's bytes; writeConfig
     * sends the same shape with 1C0423.
     */
    public byte[] writeReset(final int value, final byte[] bytes) {
        clearResponse();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String hexString = BleCommandUtils.buildKeyedCommand("1C0422", bytes);
                final byte[] command = HexUtils.hexStringToBytes(hexString);

                bleManager.write(
                        bleDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        command, callback);
                throw null;
            }
        }).start();
        responseTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                int checkCount = 0;
                while (checkCount < 10) {
                    checkCount++;
                    if (response != null) {
                        break;
                    }
                    Thread.sleep(500L);
                }

                return response;
            }
        });
        new Thread(responseTask).start();
        try {
            response = responseTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Uses the same builder and literal 41 as readData. Here value fills the slot where readData
     * passes unusedParam, and the caller's bytes replace the generated F mask.
     */
    public byte[] readBlock(final int address, final int value, final int length, final byte[] bytes) {
        clearResponse();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String hexAddress = BleCommandUtils.padToTwoDigits(Integer.toHexString(address));
                String hexString = BleCommandUtils.buildXorCheckedCommand("41", hexAddress, value, length, bytes);
                final byte[] command = HexUtils.hexStringToBytes(hexString);

                bleManager.write(
                        bleDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        command, callback);
                throw null;
            }
        }).start();

        responseTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                int checkCount = 0;
                while (checkCount < 10) {
                    checkCount++;
                    if (response != null) {
                        break;
                    }
                    Thread.sleep(500L);
                }

                return response;
            }
        });
        new Thread(responseTask).start();
        try {
            response = responseTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Builds with buildFrameWithSuffix from the literal 52, the padded hex address, value, length,
     * the caller's bytes and a null suffix. It is the only caller of that builder that passes both
     * ints and a payload.
     */
    public byte[] readRecord(final int address, final int value, final int length, final byte[] bytes) {
        clearResponse();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String hexAddress = BleCommandUtils.padToTwoDigits(Integer.toHexString(address));
                String hexString = BleCommandUtils.buildFrameWithSuffix("52", hexAddress, value, length, bytes, null);
                final byte[] command = HexUtils.hexStringToBytes(hexString);

                bleManager.write(
                        bleDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        command, callback);
                throw null;
            }
        }).start();
        responseTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                int checkCount = 0;
                while (checkCount < 10) {
                    checkCount++;
                    if (response != null) {
                        break;
                    }
                    Thread.sleep(500L);
                }

                return response;
            }
        });
        new Thread(responseTask).start();
        try {
            response = responseTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Builds with buildFrameWithPayload from the literals 31 and 01, value, value1 and the
     * caller's bytes. readStatus sends 30 with a null payload.
     */
    public byte[] requestMode(final int value, final int value1, final byte[] bytes) {
        clearResponse();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String hexString = BleCommandUtils.buildFrameWithPayload("31", "01", value, value1, bytes);
                final byte[] command = HexUtils.hexStringToBytes(hexString);

                bleManager.write(
                        bleDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        command, callback);
                throw null;
            }
        }).start();
        responseTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                int checkCount = 0;
                while (checkCount < 10) {
                    checkCount++;
                    if (response != null) {
                        break;
                    }
                    Thread.sleep(500L);
                }

                return response;
            }
        });
        new Thread(responseTask).start();
        try {
            response = responseTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * The only request whose builder gets no fixed literal from this class: buildDataCommand
     * receives just value, value1 and the caller's bytes.
     */
    public byte[] writeSection(final int value, final int value1, final byte[] bytes) {
        clearResponse();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String hexString = BleCommandUtils.buildDataCommand(value, value1, bytes);
                final byte[] command = HexUtils.hexStringToBytes(hexString);

                bleManager.write(
                        bleDevice,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        command, callback);
                throw null;
            }
        }).start();
        // Same wait as every other request: the caller blocks until a notification fills response
        // or about five seconds pass, then gets the packet or null.
        responseTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                int checkCount = 0;
                while (checkCount < 10) {
                    checkCount++;
                    if (response != null) {
                        break;
                    }
                    Thread.sleep(500L);
                }

                return response;
            }
        });
        new Thread(responseTask).start();
        try {
            // The value returned below is whichever notification was newest when the poll last
            // read response, not necessarily the first one sent after this write.
            response = responseTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return response;
    }
}
