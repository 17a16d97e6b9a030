// Stand-in for the Flutter embedding's basic message channel (obfuscated io.flutter.b.a.b):
// c(message) encodes the message with the channel's codec and sends it to the Dart side.
package io.flutter.plugin.common;

public class b<T> {
    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;

    public b(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void c(T message) {
        messenger.send(name, codec.encodeMessage(message));
    }
}
