// Stand-in for the Flutter embedding's plug-in registry (obfuscated io.flutter.b.a.m_2) of the
// older embedding: its registrar c hands out the messenger through h().
package io.flutter.plugin.common;

public interface m_2 {
    interface c {
        BinaryMessenger h();
    }
}
