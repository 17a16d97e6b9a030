/*
 * Abstract base holding the Android Context that the bridge subclasses assign and pass on.
 */
package app.pos.bridge.base;

import android.content.Context;

/**
 * Service capability module
 *
 */
public abstract class BaseJsBridge {
    protected Context context;
}
