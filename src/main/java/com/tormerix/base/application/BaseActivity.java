/*
 * Finishes an activity after an idle period by keeping one delayed message (what = 30) queued on
 * the activity's handler. Touches, key releases, activity results and resume remove that message
 * and post it again. Pause, leaving the app, saving state and destruction remove it without
 * posting it again. When the message arrives, onTimeout runs, and subclasses can override it. The
 * idle period is read from secure storage in onCreate and can be replaced later with
 * setTimeoutSec.
 */
package com.tormerix.base.application;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.log.Logger;
import app.emv2.PosSettings;

public class BaseActivity extends Activity {
    /**
     * Idle period in seconds. A value of zero or less disables the timer, which is also the case
     * when secure storage was absent in onCreate.
     */
    private long timeoutSec = 0;
    protected PosSettings config;

    protected void onTimeout() {
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // dispatchTouchEvent sees every touch before any view consumes it, so any touch restarts
        // the countdown. onTouchEvent, by contrast, only receives touches that no view handled.
        resetTimeOut();
        return super.dispatchTouchEvent(ev);
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        resetTimeOut();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = PosSettings.getInstance();
        if (config.secureStorage != null) {
            // Long.parseLong throws NumberFormatException if the stored value is not a decimal
            // number, and that aborts onCreate.
            timeoutSec = Long.parseLong(config.secureStorage.getIdleTimeoutSec());
        }
        // 固定屏幕方向，不随传感器旋转
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    @Override
    protected void onDestroy() {
        Logger.logInfo(getClass(), "onDestroy");
        handler.removeMessages(30);
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Logger.logInfo(getClass(), "onKeyUp" + keyCode);
        resetTimeOut();
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        Logger.logInfo(BaseActivity.class, "onPause");
        handler.removeMessages(30);
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.logInfo(getClass(), "onResume");
        resetTimeOut();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.logInfo(getClass(), "onSaveInstanceState");
        handler.removeMessages(30);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger.logInfo(getClass(), "onTouchEvent");
        resetTimeOut();
        return super.onTouchEvent(event);
    }

    @Override
    protected void onUserLeaveHint() {
        Logger.logInfo(getClass(), "onUserLeaveHint");
        handler.removeMessages(30);
        super.onUserLeaveHint();
    }

    /**
     * Removing before sending keeps at most one timeout message pending, so repeated input moves
     * the deadline later instead of stacking timers. For example, a timeoutSec of 30 becomes a
     * 30000 ms delay.
     */
    public void resetTimeOut() {
        handler.removeMessages(30);
        if (timeoutSec > 0) {
            handler.sendEmptyMessageDelayed(30, timeoutSec * 1000);
        }
    }

    /**
     * Takes effect at once by restarting the running countdown with the new value. A value of 0
     * stops it.
     */
    public void setTimeoutSec(long timeoutSec) {
        this.timeoutSec = timeoutSec;
        Logger.logInfo(getClass(), "setTimeoutSec" + timeoutSec);
        resetTimeOut();
    }

    /**
     * Created without a Looper argument, so it binds to the thread that constructs the activity,
     * normally the main thread. onTimeout therefore runs on that thread.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 30) {
                onTimeout();
            }
        }
    };
}
