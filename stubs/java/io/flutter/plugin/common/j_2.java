// Stand-in for the Flutter embedding's method call (obfuscated io.flutter.b.a.j_2):
// a = the method name, b = the arguments as decoded from Dart.
package io.flutter.plugin.common;

public final class j_2 {
    public final String a;
    public final Object b;

    public j_2(String method, Object arguments) {
        this.a = method;
        this.b = arguments;
    }
}
