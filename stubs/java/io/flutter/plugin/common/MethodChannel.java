// Stand-in for the Flutter embedding's MethodChannel.
// A call from Dart arrives as the list [method, arguments] encoded with StandardMessageCodec;
// setMethodCallHandler(handler) hands it to the handler as a MethodCall. The reply goes back as
// [result] on success, [code, message, details] on error (also when the handler throws, as the
// engine does), and null for notImplemented.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MethodChannel {
    /** The handler of calls from Dart. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The reply to one call; the plug-in calls success or notImplemented. */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(final MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            List<?> call = (List<?>) StandardMessageCodec.INSTANCE.decodeMessage(message);
            Result result = new Result() {
                @Override
                public void success(Object value) {
                    reply.reply(StandardMessageCodec.INSTANCE.encodeMessage(Collections.singletonList(value)));
                }

                @Override
                public void notImplemented() {
                    reply.reply(null);
                }
            };
            try {
                handler.onMethodCall(new MethodCall((String) call.get(0), call.get(1)), result);
            } catch (RuntimeException e) {
                reply.reply(StandardMessageCodec.INSTANCE.encodeMessage(Arrays.asList("error", String.valueOf(e), null)));
            }
        });
    }
}
