package com.tormerix.base.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void finishesAfterTheIdleTimeoutThatATouchRestarts() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theTimeoutComesFromTheTerminalSettings() {
        RuntimeEnvironment.getApplication().getSharedPreferences("term_file", 0).edit()
                .putString("IdleTimeoutSec", "5").commit();
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }
}
