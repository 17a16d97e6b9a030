/*
 * Shows a bottom-anchored PIN-entry dialog on top of a hardware pinpad and passes the pinpad's
 * progress to an OnPasswordInputFinish callback. The constructor builds the view, which also
 * fetches a key layout from the pinpad, and then starts pinpad input and a background thread that
 * polls input status every 20 ms. The thread posts numbered messages to mHandler, which updates
 * the masked-digit grid and fires callbacks. Confirm, exit, error, timeout and focus loss all
 * reach cancel(), which stops the poller and asks the pinpad to end input. If setup fails the
 * dialog is never shown, and the failure is reported through initError instead.
 */
package cn.com.lornelix;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class PasswordView extends Dialog {
    PosManager posManager = PosManager.create();
    /**
     * Pinpad handle obtained at construction; every input call in this class goes through it.
     */
    private Pinpad mPinpad = posManager.pinpad(null);
    private int whatBank = 0;
    /**
     * Last pinpad return code; throughout this class 1 means success.
     */
    public int ret = -1;
    public boolean btnOKIsPress = false;
    public boolean btnExitIsPress = false;
    /**
     * Set to 3 when fetching the key layout fails and to 6 when startInput fails, then passed to
     * initError.
     */
    private int showErrorCode = 0;
    /**
     * Cleared by either setup failure; the constructor checks it to choose between show() and
     * initError.
     */
    public boolean isNoError = true;
    private Context context;
    private TextView tvPwd;
    /**
     * Number of masked slots shown; it also selects which startInput command is sent (at most 6 or
     * more).
     */
    private int pwd_max;
    //密码输入结果回调
    private OnPasswordInputFinish pass;
    private GridView gridView;
    private PasswordAdapter passwordAdapter;
    /**
     * Key values from the pinpad, one int per byte of arryResponse, which feed the keypad grid.
     */
    private ArrayList<Integer> numberPwd = new ArrayList<Integer>();
    private EditText editText;
    /**
     * Count of digits the handler has shown; it moves by at most one per message.
     */
    private int currectPassword = 0;
    //源
    private String[] testOfKeys;
    private GridView gv_pwd_show;
    private ImageView ivCancel;
    /**
     * Polling thread; it stays null until startInput succeeds, so cancel() checks for null.
     */
    private getInputStatus mThread;
    private boolean isPOSControl = false;
    /**
     * Consecutive polls that did not return 1; a successful poll resets it to 0.
     */
    private int noRetOfgetInputStatus = 0;
    private String pwdTitle;
    private byte[] arryResponse;
    private TextView tv_pwd_title;
    private KeyShowAdapter keyShowAdapter;
    private PinInputListetn ICBCinputListetn;
    public PasswordView(Context context, int pwd_max, OnPasswordInputFinish pass, String pwdTitle) {
        super(context);
        this.context = context;
        this.pwd_max = pwd_max;
        this.pass = pass;
        this.pwdTitle = pwdTitle;

        // Must exist before initView, because requestData writes the key layout into it.
        arryResponse = new byte[10];
        // initView runs requestData, which can clear isNoError, so the check below also covers a
        // failed layout fetch.
        initView(context);
        if (isNoError) {
            // Sends one of two fixed command byte sequences, converted by hexStringToByte,
            // depending on whether pwd_max is at most 6.
            if (pwd_max <= 6) {
                ret = mPinpad.startInput(1, hexStringToByte("990200050000d00202023c0051007103"));
            } else {
                ret = mPinpad.startInput(1, hexStringToByte("390200050000d00202023c0051007703"));
            }
            if (ret != 1) {
                showErrorCode = 6;
                isNoError = false;
                Log.d("pinpadStartInput_ret:", ret + "");
            } else {
                // Polling starts only after the pinpad has accepted startInput.
                mThread = new getInputStatus();
                mThread.start();
            }
        }
        if (isNoError) {
            show();
            // Both timeouts take the same path: suspend the poller so it posts no more messages,
            // cancel the dialog, then report timeout().
            posManager.pinpadTimeoutCallback = new PosManager.PinpadTimeoutCallback() {
                @Override
                public void allTimeout() {
                    mThread.setSuspend(true);
                    cancel();
                    pass.timeout();
                }

                @Override
                public void spaceTimeout() {
                    allTimeout();
                }
            };
            // Keeps the screen on while the dialog is showing.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // cancel() still makes its endInput attempts here; mThread is null on this path, so
            // there is no thread to stop.
            this.cancel();
            pass.initError(showErrorCode, ret);
        }
    }

    /**
     * Returns the character's index among the hex digits, so '0' gives 0 and 'A' gives 10; the
     * caller upper-cases first, so lower-case input also works.
     */
    private int toByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Packs each pair of characters into one byte, high nibble first: "3C" gives 3<<4 | 12 = 60.
     * Because len is length/2, a trailing odd character is ignored.
     */
    private byte[] hexStringToByte(String hex) {
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        char[] achar = hex.toUpperCase().toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
        }
        return result;
    }

    /**
     * Sets the encryption flag to 1 only around getNumberResource and resets it to 0 afterwards.
     * On success each response byte becomes one keypad entry and the grid adapter is built; on
     * failure the error code is set to 3.
     */
    private void requestData() {
        //获取随机密码方式
        PosManager.create().setEncrypt(1);
        ret = mPinpad.getNumberResource(arryResponse);
        PosManager.create().setEncrypt(0);
        if (ret != 1) {
            Log.d("pinpadInit_ret:", ret + "");
            showErrorCode = 3;
            isNoError = false;
        } else {
            for (byte a : arryResponse) {
                Log.d("arryResponse:", a + "");
                numberPwd.add((int) a);
            }
            adapterData();
        }
    }

    /**
     * Fetches the keys first, then styles the window: full width, content height, anchored to the
     * bottom, with padding removed. The animation and background come from resource ids looked up
     * by name.
     */
    private void setView() {
        requestData();

        Window window = this.getWindow(); // 得到对话框
        int themeId = MResource.getIdByName(context, "style", "dialogWindowAnim");
        window.setWindowAnimations(themeId); // 设置窗口弹出动画
        window.setBackgroundDrawableResource(MResource.getIdByName(context, "color", "vifrification"));//设置对话框背景为透明
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams wl = window.getAttributes();
        // 设置显示位置
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wl.gravity = Gravity.BOTTOM;
        window.setAttributes(wl);
    }

    /**
     * Runs only after a successful fetch, so the keypad grid has no adapter when the fetch failed.
     */
    private void adapterData() {
        passwordAdapter = new PasswordAdapter(context, numberPwd);
        gridView.setAdapter(passwordAdapter);
    }

    private void addText(int buPub, boolean b) {
        if (editText.getText().length() >= 0 && editText.getText().length() < pwd_max) {
            editText.getText().append(b ? "*" : "");
            editText.setSelection(editText.getText().length());
        }
    }

    private void deleteText() {
        if (editText.getText().length() != 0) {
            editText.getText().delete(editText.getText().length() - 1, editText.getText().length());
        }
    }

    /**
     * The title replaces the layout default only when it is non-empty. testOfKeys gets one slot
     * per allowed digit, and setView runs before setContentView.
     */
    private void initView(Context context) {
        View view = View.inflate(context, MResource.getIdByName(context, "layout", "layout_popup_bottom"), null);
        tv_pwd_title = (TextView) view.findViewById(MResource.getIdByName(context, "id", "tv_pwd_title"));
        if (pwdTitle != null && !pwdTitle.isEmpty() && !pwdTitle.equals("")) {
            tv_pwd_title.setText(pwdTitle);
        }
        gv_pwd_show = (GridView) view.findViewById(MResource.getIdByName(context, "id", "gv_pwd_show"));
        testOfKeys = new String[pwd_max];

        keyShowAdapter = new KeyShowAdapter(context, testOfKeys);
        gv_pwd_show.setAdapter(keyShowAdapter);

        gridView = (GridView) view.findViewById(MResource.getIdByName(context, "id", "gv_keybord"));
        setView();
        this.setCanceledOnTouchOutside(false);
        this.setContentView(view);
    }

    /**
     * Message codes: 1 digit count rose, 2 digit count fell, 3 confirm, 4 exit, 5 repeated poll
     * failures, 6 endInput failed. arg1 carries the count reported by the pinpad.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Example: with currectPassword 2 and arg1 3, slot 2 becomes "*", keys(3)
                    // fires and the counter becomes 3. If arg1 jumps to 4, later polls that still
                    // report 4 advance it the rest of the way.
                    if(msg.arg1 > currectPassword) {
                        Log.d("currectPassword:",currectPassword+"");
                        if(currectPassword<pwd_max) {
                            testOfKeys[currectPassword] = "*";
                            pass.keys(currectPassword+1);
                        }
                        currectPassword++;
                    }
                    break;
                case 2:
                    // Example: with currectPassword 3 and arg1 2, the counter drops to 2, slot 2
                    // is cleared and cancel(2) fires.
                    if(currectPassword > msg.arg1) {
                        currectPassword--;
                        if(currectPassword<pwd_max) {
                            testOfKeys[currectPassword] = "";
                        }
                        pass.cancel(currectPassword);
                    }
                    break;
                case 3:
                    // Clears every slot before closing, so no masked digits remain on screen.
                    currectPassword = 0;
                    for(int i=0;i<testOfKeys.length;i++){
                        testOfKeys[i] = "";
                    }
                    cancel();
                    pass.confirm();
                    break;
                case 4:
                    cancel();
                    pass.exit();
                    break;
                case 5:
                    pass.seError();
                    Toast.makeText(context, "密码键盘出现异常,2秒后退出", Toast.LENGTH_SHORT).show();
                    // Closes after 2 seconds on a separate thread, leaving the toast visible
                    // first.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                cancel();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    break;
                case 6:
                    Toast.makeText(context, "屏幕退出接管失败，请等待超时", Toast.LENGTH_LONG).show();
                    pass.endInputFail();
                    break;
            }
            // Runs after every message, because the adapter reads testOfKeys directly and needs a
            // refresh to show changes.
            keyShowAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Set by cancel(), so a focus loss after cancelling neither cancels again nor reports
     * loseFouce.
     */
    private boolean isDoCancelBefore = false;
    @Override
    public void cancel() {
        super.cancel();
        isDoCancelBefore = true;
        if (mThread != null)
            mThread.stopThread(true);
        // 最多尝试三次结束密码输入
        int trycount = 0;
        // Tries endInput up to three times; trycount reaches 3 only when all three fail, which
        // posts message 6.
        while(trycount<3){
            if(mPinpad.endInput() == 1){
                break;
            }
            trycount++;
        }
        if (trycount == 3){
            Message msg = Message.obtain();
            msg.what = 6;
            mHandler.sendMessage(msg);
        }
        Log.d("PasswordView", "cancel");
        System.gc();
        System.runFinalization();

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning false leaves every key event unconsumed, so the dialog's default key handling
        // still applies.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Treats the first loss of window focus, when no cancel has happened yet, as the end of
        // entry.
        if(!hasFocus && !isDoCancelBefore){
            isDoCancelBefore = true;
            this.cancel();
            pass.loseFouce();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Callbacks the dialog fires: keys/cancel with the new digit count, confirm, exit, timeout,
     * loseFouce on focus loss, seError on poll failure, endInputFail when endInput keeps failing,
     * and initError with the code and return value when setup fails.
     */
    public interface OnPasswordInputFinish {
        void loseFouce();
        void endInputFail();
        void confirm();

        void cancel(int currectPassword);

        void keys(int currectPassword);

        void timeout();

        void interceptEvent();
        void initError(int showErrorCode, int ret);

        void exit();
        void seError();
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Shows one grid cell per slot. It holds the same array the handler writes into, so
     * notifyDataSetChanged shows the updates, and it recycles cell views through a ViewHolder
     * stored in the tag.
     */
    private class KeyShowAdapter extends BaseAdapter {
        private Context context;
        private String[] testOfKeys;


        public KeyShowAdapter(Context context, String[] testOfKeys) {
            this.context = context;
            this.testOfKeys = testOfKeys;

        }

        @Override
        public int getCount() {
            return testOfKeys.length;
        }

        @Override
        public Object getItem(int position) {
            return testOfKeys[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(context, MResource.getIdByName(context, "layout", "item_keyshow"), null);
                holder = new ViewHolder();
                holder.tv_keys = (TextView) convertView.findViewById(MResource.getIdByName(context, "id", "tv_item_keys"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tv_keys.setText( testOfKeys[position]);

            return convertView;
        }

        public class ViewHolder {
            public TextView tv_keys;
        }

    }

    // 轮询密码键盘输入状态，连续多次无返回则报异常
    private class getInputStatus extends Thread {
        /**
         * When true, the loop waits on control at the top of its next pass until setSuspend(false)
         * or stopThread wakes it.
         */
        private volatile boolean suspend = false;
        private volatile boolean _run = true;
        /**
         * Lock and wait object shared by run, stopThread and setSuspend.
         */
        private String control = "";

        public boolean isSuspend() {
            return this.suspend;
        }

        /**
         * Updates _run under the lock and wakes a waiting loop, so a suspended thread also exits.
         */
        public void stopThread(boolean stop) {
            synchronized (control) {
                _run = !stop;
                control.notifyAll();
            }
        }

        public void run() {
            Log.d("thread","thread start");
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
            while (_run) {
                synchronized (control) {
                    //同步方法---开始
                    if (suspend && _run) {
                        try {
                            control.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!_run) {
                        break;
                    }
                }
                // As the checks below read it, byte 6 holds the count of digits entered and bytes
                // 7 and 8 hold the key code.
                byte[] bKey = new byte[9];
                int inputStatus = mPinpad.getInputStatus(bKey);
                Log.d("receive_ret", inputStatus + "");
                if (inputStatus == 1) {

                    Log.d("receive_data", bKey[8] + "");
                    // A key code of 8 in byte 8 posts message 4 (exit); 13 in byte 8 or byte 7
                    // posts 3 (confirm); 27 posts 2; any other value posts 1 with the count.
                    if (bKey[8] == 8 || bKey[8] == 13 || bKey[7] == 13) {

                        //退出键/确认键
                        if (bKey[8] == 8) {
                            // mThread is this thread; it suspends before posting, so no further
                            // polls run before cancel stops it.
                            mThread.setSuspend(true);
                            Message msg = Message.obtain();
                            msg.what = 4;
                            mHandler.sendMessage(msg);
                        } else {
                            mThread.setSuspend(true);
                            Message msg = Message.obtain();
                            msg.what = 3;
                            mHandler.sendMessage(msg);
                        }

                    } else if (bKey[8] == 27) {//取消
                        Message msg = Message.obtain();
                        msg.what = 2;
                        msg.arg1 = bKey[6];
                        mHandler.sendMessage(msg);
                    } else {//输入
                        Log.d("thread--->", "length = " + bKey[6]);
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = bKey[6];
                        mHandler.sendMessage(msg);

                    }
                    noRetOfgetInputStatus = 0;
                } else {
                    // The first ten failures only increment the counter; the eleventh finds it at
                    // 10, suspends polling and posts message 5.
                    if (noRetOfgetInputStatus == 10) {
                        mThread.setSuspend(true);
                        Message msg = Message.obtain();
                        msg.what = 5;
                        mHandler.sendMessage(msg);
                    } else {
                        noRetOfgetInputStatus++;
                    }
                }

                try {
                    // 20 ms pause between polls.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * When resuming, waiting threads are notified before the flag is cleared; when suspending,
         * only the flag is set and takes effect on the next loop pass.
         */
        public void setSuspend(boolean b) {
            if (!b) {
                synchronized (control) {
                    control.notifyAll();
                }
            }
            this.suspend = b;

        }
    }
}
