// Stand-in for the Flutter embedding's ActivityAware (obfuscated io.flutter.embedding.engine.g.c.a).
package io.flutter.embedding.engine.g.c;

public interface a {
    void onAttachedToActivity(c binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(c binding);

    void onDetachedFromActivity();
}
