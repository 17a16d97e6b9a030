// Stand-in for the Flutter embedding's FlutterPlugin and its FlutterPluginBinding:
// getApplicationContext() = the application context, getFlutterEngine() = the engine.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    class FlutterPluginBinding {
        private final Context context;
        private final FlutterEngine engine;

        public FlutterPluginBinding(Context context, FlutterEngine engine) {
            this.context = context;
            this.engine = engine;
        }

        public Context getApplicationContext() {
            return context;
        }

        public FlutterEngine getFlutterEngine() {
            return engine;
        }
    }
}
