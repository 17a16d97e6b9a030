// Stand-in for the Flutter embedding's FlutterPlugin (obfuscated io.flutter.embedding.engine.g.a)
// and its binding b: a() = the application context, d() = the engine.
package io.flutter.embedding.engine.g;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;

public interface a {
    void onAttachedToEngine(b binding);

    void onDetachedFromEngine(b binding);

    class b {
        private final Context context;
        private final FlutterEngine engine;

        public b(Context context, FlutterEngine engine) {
            this.context = context;
            this.engine = engine;
        }

        public Context a() {
            return context;
        }

        public FlutterEngine d() {
            return engine;
        }
    }
}
