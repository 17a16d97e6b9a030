// Stand-in for the Flutter embedding's ActivityPluginBinding (obfuscated
// io.flutter.embedding.engine.g.c.c): the host activity the plug-in is attached to.
package io.flutter.embedding.engine.g.c;

import android.app.Activity;

public interface c {
    Activity getActivity();
}
