// Stand-in for the Flutter engine's DartExecutor (the host engine is not rebuilt): the messenger
// between the plug-in and the Dart side. Messages the platform sends go to the Dart listener;
// dispatch() delivers a message from Dart to the handler set for its channel.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    /** The Dart side's view of messages sent to it. */
    public interface DartListener {
        void onMessage(String channel, ByteBuffer message);
    }

    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartListener dart;

    public void setDartListener(DartListener listener) {
        dart = listener;
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        DartListener listener = dart;
        if (listener != null) {
            listener.onMessage(channel, message);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** From Dart: with no handler on the channel the reply is null, as for a missing plug-in. */
    public void dispatch(String channel, ByteBuffer message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
