// Stand-in for the Flutter engine (a host program, not rebuilt; never named by the plug-in):
// it owns the DartExecutor that getDartExecutor() hands out.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
