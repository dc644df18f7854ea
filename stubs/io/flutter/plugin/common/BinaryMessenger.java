// Stands in for Flutter's Android embedding, which no registry here serves: only what this plugin
// and its host (the example and the tests) call.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * The link between Dart and the platform side. Here the host plays Dart: it hands calls to the
 * handler that a channel set with call(), and receives every call that a channel sends to Dart,
 * with the channel's name, through the listener it gave.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final BiConsumer<String, MethodCall> dart;

    public BinaryMessenger(BiConsumer<String, MethodCall> dart) {
        this.dart = dart;
    }

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void send(String channel, MethodCall call) {
        dart.accept(channel, call);
    }

    /**
     * Hands a call from Dart to the channel's handler, which replies through result.
     *
     * @return false when the channel has no handler, so the call reached nothing
     */
    public boolean call(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onMethodCall(call, result);
        return true;
    }
}
