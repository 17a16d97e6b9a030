// Stand-in for the Flutter embedding's PluginRegistry of the older
// embedding: its Registrar hands out the messenger through messenger().
package io.flutter.plugin.common;

public interface PluginRegistry {
    interface Registrar {
        BinaryMessenger messenger();
    }
}
