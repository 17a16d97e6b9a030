package vendor.pos.device.util;

import android.content.Context;

/**
 * Stand-in for the POS vendor SDK's entry point: it keeps the application context it is given.
 */
public class PosSdk {

    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
