/*
 * Empty Binder interface type with no methods of its own.
 */
package app.memcard;

import android.os.IInterface;

public interface MemCardMarkerE extends IInterface {
}
