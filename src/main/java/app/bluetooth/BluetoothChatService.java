/*
 * Runs one Bluetooth RFCOMM link with three worker threads. AcceptThread waits for incoming
 * connections, ConnectThread dials a chosen device, and ConnectedThread owns the live socket,
 * reassembling framed replies and sending wrapped commands. The public methods are synchronized on
 * the service and replace these threads by closing their sockets; an accepted socket and a dialled
 * socket both end in connected(). Results reach the caller only as Handler messages: what 1
 * carries the new state in arg1, 2 a verified payload as hex, 3 the bytes sent, 4 the device name
 * and address, and 5 and 6 failure toasts. After a failure or a loss, listening restarts when the
 * adapter is enabled.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.apdu.SecureChannel;
import app.util.crypto.ByteUtil2;
import app.util.crypto.FileLogger;
import app.util.crypto.HexUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothChatService{
    private static final String TAG = "BluetoothChatService";
    private static final UUID secureUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID insecureUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler;
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    // 1: idle/listening, 2: connecting, 4: connected
    private int state = 1;

    public BluetoothChatService(Handler handler) {
        this.handler = handler;
    }


    /**
     * Called from ConnectThread.run without the service lock. It posts what 5 with a toast text;
     * then start2, which is synchronized, returns to listening and also cancels and clears the
     * failed ConnectThread reference.
     */
    private void connectionFailed() {
        Message msg = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast","Unable to connect device");
        msg.setData(bundle);
        handler.sendMessage(msg);

        if(adapter.isEnabled()){
            start2();
        }

    }

    /**
     * Posts what 6 and restarts listening. Its only caller, ConnectedThread.run, holds the lock
     * and calls start2 again afterwards, so that second start2 finds an accept thread already set
     * and only posts state 1 once more.
     */
    private void connectionLost(){
        Message msg = handler.obtainMessage(6);
        Bundle bundle = new Bundle();
        bundle.putString("toast","Device connection was lost");
        msg.setData(bundle);
        handler.sendMessage(msg);

        if(adapter.isEnabled()){
            start2();
        }

    }




    /**
     * A pending dial is cancelled only while state is 2. The accept thread keeps running, so an
     * incoming connection can still arrive while this one dials. State becomes 2 only after the
     * thread starts, but the lock is held throughout, so the new thread cannot reach connected()
     * or connectionFailed's start2 before then.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure){
        if(state == 2 && connectThread!=null) {
            connectThread.cancel();
            connectThread = null;
        }
        //Cancel any thread currently running a connection
        if(connectedThread != null){
            connectedThread.cancel();
            connectedThread = null;
        }
        connectThread = new ConnectThread(device, secure);
        connectThread.start();
        setState(2);
    }

    /**
     * Reached from ConnectThread.run, which clears connectThread first so that its fresh socket is
     * not closed here, or from AcceptThread.run while it holds the lock. Cancelling the old
     * ConnectedThread closes its socket. Its read loop then finds that connectedThread no longer
     * points at it and ends without reporting a loss.
     */
    public synchronized void connected(BluetoothSocket socket,BluetoothDevice remoteDevice,final String socketType) {

        if(connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        //Cancel any thread currently running a connection
        if(connectedThread != null){
            connectedThread.cancel();
            connectedThread = null;
        }

        //Cancel the accept thread because we only want to connect to one device
        if(acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }

        //Start the thread to manage the connection and perform transmission
        connectedThread = new ConnectedThread(socket, socketType);
        connectedThread.start();

        // what 4 carries the remote name and address, and is sent before the state changes.
        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", remoteDevice.getName());
        bundle.putString("device_address", remoteDevice.getAddress());
        msg.setData(bundle);
        handler.sendMessage(msg);

        // Two state messages are posted, 3 and then 4. State 4 also ends AcceptThread's loop
        // condition and lets write() send.
        setState(3);
        setState(4);

    }



    public synchronized int getState() {
        return state;
    }

    /**
     * Callable from any thread. The Handler receives what 1 with the state in arg1 and -1 in arg2.
     */
    public synchronized void setState(int state) {
        this.state = state;
        FileLogger.log(TAG,"setState **** " + state);

        // Give the new state to the Handler
        handler.obtainMessage(1, state, -1).sendToTarget();
    }




    /**
     * Returns to listening. It drops any dial attempt and any live link, and reports state 1. An
     * insecure AcceptThread is created only when none exists, so repeated calls leave a single
     * listener.
     */
    public synchronized void start2() {


        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        setState(1);

        if (acceptThread == null) {
            acceptThread = new AcceptThread(false);
            acceptThread.start();
        }

    }


    /**
     * Like start2, but it also closes the listening socket and starts nothing, so no link is made
     * until start2 or connect is called.
     */
    public synchronized void stop() {


        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }

        setState(1);

    }


    /**
     * The thread reference is read under the lock, but the blocking send runs outside it, so a
     * slow write does not hold up connect or stop. Data is dropped without any error when state is
     * not 4.
     */
    public void write(byte[] data) {
        ConnectedThread r;

        synchronized (this) {
            if (state != 4) return;
            r = connectedThread;
        }

        r.write(data);
    }



    /**
     * Owns one connected socket. run() reads and reassembles frames until an IOException occurs,
     * and write() sends wrapped commands on the caller's thread.
     */
    private class ConnectedThread extends Thread {

        private final BluetoothSocket socket;
        private final InputStream inputStream ;
        private final OutputStream outputStream;

        /**
         * If getting a stream fails, that field stays null and the printed stack trace is the only
         * sign.
         */
        public ConnectedThread(BluetoothSocket socket, String socketType) {
            this.socket = socket;
            InputStream tempIn = null;
            OutputStream tempOut = null;

            try {
                tempIn = socket.getInputStream();
                tempOut = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            inputStream = tempIn;
            new BufferedReader(new InputStreamReader(inputStream));
            outputStream = tempOut;

        }


        /**
         * Closing the socket makes a blocked read in run() throw, which is how the other methods
         * stop this thread.
         */
        public void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void run() {
            // Reassembly state kept across reads: staticLen is the body length announced by the
            // header, with 0 meaning no frame is in progress; dynamicLen counts the body bytes
            // seen so far; and originMassage holds the hex of every chunk of the frame, header
            // included.
            int bytes;
            byte[] buffer;
            String message = "";
            String originMassage = "";

            short staticLen = 0;
            int dynamicLen = 0;

            String newLine;

            while (true) {
                try {

                    // Each read returns whatever bytes have arrived, up to 2048, so a frame may
                    // span several reads. A return of -1 is turned into an IOException so that it
                    // ends the loop like a socket error.
                    buffer = new byte[2048];
                    bytes = inputStream.read(buffer);
                    if (bytes < 0) {
                        throw new IOException("End of stream");
                    }
                    newLine = HexUtil.toHex(buffer,bytes);

                    FileLogger.log(TAG,"每一行：" + newLine);

                    // currentLineByte holds exactly the bytes read, without the unused tail of the
                    // 2048-byte buffer.
                    byte[] currentLineByte = HexUtil.fromHex(newLine);

                    //第一条数据

                    if( staticLen == 0 && newLine.startsWith("5b") && currentLineByte.length >= 4){

                        // A new frame starts only when no frame is in progress, the first byte is
                        // 0x5b and at least the 4 header bytes arrived. A 0x5b chunk that arrives
                        // during reassembly is counted as continuation data. Bytes 2 and 3 carry
                        // the length.
                        byte[] lengthBytes = ByteUtil2.subBytes(currentLineByte,2,2);

                        //数据是 currentLineByte，取出传入的长度
                        String realLength = HexUtil.toHex(lengthBytes);
                        // The length is built from byte 2 plus the last hex digit of byte 3, which
                        // must be 0 to 9 or the chunk is dropped. Example: bytes 0x01 0x23 give
                        // realLength "0123", middleLen '3' and staticLenByte {3, 0x01} for
                        // ByteUtil2.toShort.
                        char middleLen = realLength.charAt(3);
                        if (middleLen < '0' || middleLen > '9') {
                            FileLogger.log(TAG,"throw : " + newLine);
                            continue;
                        }
                        byte[] staticLenByte = {Byte.parseByte(String.valueOf(middleLen)),lengthBytes[0]};

                        staticLen = ByteUtil2.toShort(staticLenByte);

                        //实际的收到的总的长度
                        byte[] resultBytes = ByteUtil2.subBytes(currentLineByte,4,currentLineByte.length -4);

                        //本次收到的长度与实际的长度相等
                        if(staticLen == resultBytes.length){
                            // When the body after the 4-byte header equals staticLen, the whole
                            // frame came in one read. Frames under 6 bytes (12 hex chars) are
                            // dropped and the state reset, which keeps the substring(8, length -
                            // 4) below within range.
                            if (newLine.length() < 12) {
                                FileLogger.log(TAG,"throw : " + newLine);
                                staticLen = 0;
                                message = "";
                                originMassage = "";
                                dynamicLen = 0;
                                continue;
                            }
                            byte[] b = HexUtil.fromHex(newLine);
                            b = SecureChannel.verifyMac(b);

                            // A failed MAC check is handled like a socket failure, so the
                            // connection is dropped and listening restarts.
                            if (b == null){
                                throw new IOException("MAC check failed");
                            }
                            // The whole frame, header included, goes to SecureChannel.verifyMac.
                            // The payload posted as what 2 is the received hex without the 4
                            // header bytes and the last 2 bytes, and arg1 gives its length in hex
                            // characters.
                            message = newLine.substring(8, newLine.length() - 4);


                            Message msg = handler.obtainMessage(2, message.length(), -1, message);
                            msg.sendToTarget();
                            //接收完毕，重新恢复状态
                            staticLen = 0;
                            message = "";
                            originMassage = "";
                            dynamicLen = 0;
                        }else{
                            // For a partial frame, the hex is kept and the body bytes are counted.
                            // Example: staticLen 300 with a first read of 204 bytes leaves
                            // dynamicLen at 200.
                            originMassage = originMassage + newLine;
                            dynamicLen = resultBytes.length;
                        }
                    }else{

                        // Continuation chunks count in full, since only the first chunk carries
                        // the header. With staticLen 300 and dynamicLen 200, a 100-byte chunk
                        // completes the frame, a 60-byte chunk raises dynamicLen to 260, and a
                        // 150-byte chunk overshoots, which discards the partial frame.
                        if(staticLen != 0 ){

                            originMassage = originMassage + newLine;
                            //此条指令全部收完
                            if(staticLen == dynamicLen + currentLineByte.length){
                                // The same minimum-length guard and MAC check as in the
                                // single-read case, applied to the joined hex of all chunks.
                                if (originMassage.length() < 12) {
                                    FileLogger.log(TAG,"throw : " + originMassage);
                                    staticLen = 0;
                                    message = "";
                                    originMassage = "";
                                    dynamicLen = 0;
                                    continue;
                                }
                                byte[] b = HexUtil.fromHex(originMassage);
                                b = SecureChannel.verifyMac(b);

                                if (b == null){
                                    throw new IOException("MAC check failed");
                                }
                                message = originMassage.substring(8, originMassage.length() - 4);


                                Message msg = handler.obtainMessage(2, message.length(), -1, message);
                                msg.sendToTarget();
                                //接收完毕，重新恢复状态
                                staticLen = 0;
                                message = "";
                                originMassage = "";
                                dynamicLen = 0;
                            }else if (staticLen > dynamicLen + currentLineByte.length){
                                dynamicLen = dynamicLen + currentLineByte.length;
                            } else {
                                FileLogger.log(TAG,"reSet receive message status throw next package");
                                //接收完毕，重新恢复状态
                                staticLen = 0;
                                message = "";
                                originMassage = "";
                                dynamicLen = 0;
                           }
                        }else{
                            // Data that arrives outside any frame is logged and ignored.
                            FileLogger.log(TAG,"throw : " + newLine);
                        }
                    }


                } catch (IOException e) {
                    e.printStackTrace();
                    synchronized (BluetoothChatService.this) {
                        // Only the current reader reports the loss. A reader whose socket was
                        // closed by stop(), connect() or connected() ends quietly.
                        if (connectedThread == this) {
                            connectionLost();
                            // Start the service over to restart listening mode
                            if (adapter.isEnabled()) {
                                BluetoothChatService.this.start2();
                            }
                        }
                    }
                    // break ends this thread; a new ConnectedThread appears only on the next
                    // connected() call.
                    break;
                }
            }
        }

        // you need to use the unencrypted form
        public void write(byte[] buffer) {
            try {

                // The plain bytes go as hex to SecureChannel.buildSecureCommand, and its wrapped
                // result is what gets sent and reported.
                String finalCommand = HexUtil.toHex(buffer);
                FileLogger.log(TAG,"send final data :" + finalCommand);
                buffer =  SecureChannel.buildSecureCommand(finalCommand);
                FileLogger.log(TAG,"数据长度：" + buffer.length);
                // Buffers over 1024 bytes are written in two calls, the first 1024 bytes and then
                // all the rest; for example, 1500 bytes go out as 1024 and 476.
                if(buffer.length > 1024){
                    outputStream.write(buffer,0,1024);
                    outputStream.write(buffer,1024,buffer.length-1024);
                }else {
                    outputStream.write(buffer);
                }
                // what 3 carries the wrapped bytes, not the caller's plain buffer. A write error
                // is only printed: nothing is posted and the state stays unchanged.
                handler.obtainMessage(3, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Dials one device on its own thread, so the blocking connect stays off the caller's thread.
     */
    private class ConnectThread extends Thread{

        private final BluetoothSocket socket;
        private final BluetoothDevice device;
        private String socketType;


        public ConnectThread(BluetoothDevice device, boolean secure){
            this.device = device;
            BluetoothSocket tmp = null;
            socketType = secure ? "Secure" : "Insecure";
            try {
                if(secure) {
                    tmp = device.createRfcommSocketToServiceRecord(secureUuid);
                }else {
                    tmp = device.createInsecureRfcommSocketToServiceRecord(insecureUuid);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = tmp;
        }

        public void cancel()
        {
            try
            {
                socket.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void run()
        {
            setName("ConnectThread" + socketType);
            // Discovery is stopped first because an active scan slows down an RFCOMM connect on
            // Android.
            adapter.cancelDiscovery();
            try
            {
                socket.connect();//This is a blocking call and will only return on a successful connection or an exception
            } catch (IOException e)
            {

                try
                {
                    socket.close();
                } catch (IOException e2)
                {
                    e.printStackTrace();
                }
                e.printStackTrace();
                // After a failed connect the socket is closed, and connectionFailed reports the
                // failure and returns to listening.
                connectionFailed();
                return;
            }
            synchronized (BluetoothChatService.this)
            {
                // Clearing the reference before connected() stops that method from cancelling this
                // thread, which would close the socket it is handing over.
                connectThread = null;
            }
            connected(socket, device,socketType);
        }


    }


    /**
     * Listens on a server socket until a link is up. start2 only ever creates it with secure set
     * to false.
     */
    private class AcceptThread extends Thread{

        private final BluetoothServerSocket serverSocket;
        private String socketType;

        public AcceptThread(boolean secure) {
            BluetoothServerSocket tmp = null;
            socketType = secure ? "Secure":"Insecure";
            try {
                if(secure) {
                    tmp = BluetoothChatService.this.adapter.listenUsingRfcommWithServiceRecord("BluetoothChatSecure", secureUuid);
                } else {
                    tmp = BluetoothChatService.this.adapter.listenUsingInsecureRfcommWithServiceRecord("BluetoothChatInsecure", insecureUuid);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = tmp;

        }

        public void cancel() {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run(){
            setName("AcceptThread" + socketType);

            BluetoothSocket socket;

            // state is read here without the lock; once connected() sets 4, the loop stops at its
            // next check.
            while (BluetoothChatService.this.state != 4) {
                try{
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    // accept throws when cancel closes the server socket. The reference is cleared
                    // only if it still points here, so a newer AcceptThread is not lost, and
                    // start2 can later create a fresh one.
                    synchronized (BluetoothChatService.this) {
                        if (acceptThread == this) {
                            acceptThread = null;
                        }
                    }
                    break;
                }

                if(socket != null) {
                    synchronized (BluetoothChatService.this) {
                        // In states 1 and 2 the accepted socket becomes the link, and connected()
                        // also cancels this thread's server socket and any pending dial. In states
                        // 0 and 3 the new socket is closed.
                        switch (BluetoothChatService.this.state) {
                            case 1:
                            case 2:
                                connected(socket,socket.getRemoteDevice(),socketType);
                                break;
                            case 0:

                            case 3:

                                try {
                                    socket.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }





}
