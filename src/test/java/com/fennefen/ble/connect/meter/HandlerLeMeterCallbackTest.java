package com.fennefen.ble.connect.meter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandlerLeMeterCallbackTest {
    @Test
    public void aServerRefusalCarriesTheServersMessageAndOtherErrorsTheirText() {
        FlutterEngine engine = new FlutterEngine();
        List<Object> sent = new ArrayList<>();
        engine.getDartExecutor().setDartListener((channel, message) -> sent.add(StandardMessageCodec.INSTANCE.decodeMessage(message)));
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        HandlerLeMeterCallback handler = new HandlerLeMeterCallback(activity,
                new BasicMessageChannel<>(engine.getDartExecutor(), "le_meter_recharge_result", StandardMessageCodec.INSTANCE));

        Message refusal = handler.obtainMessage(UtilsStatus.CM_OP_CREDIT_WRITE_DATA_QUERY_ERR_CLIENT);
        Bundle data = new Bundle();
        data.putString("ErrorMessage", "card blocked");
        refusal.setData(data);
        handler.sendMessage(refusal);
        handler.sendEmptyMessage(UtilsStatus.CM_OP_CREDIT_WRITE_DATA_QUERY_NETWORK_ERR);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(Map.of("code", "0", "response", "card blocked"),
                Map.of("code", "0", "response", "网络请求错误！")), sent);
    }
}
