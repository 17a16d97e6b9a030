// Stand-in for the Flutter engine's binary messenger (host side, never named by the plug-in):
// carries encoded messages between the platform side and the Dart side by channel name.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    /** Receives a message for one channel; reply may be called once with the answer (null: none). */
    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    /** Sends a message from the platform side to the Dart side. */
    void send(String channel, ByteBuffer message);

    /** Sets (or with null removes) the platform-side handler for messages from Dart. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
