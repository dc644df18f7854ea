// Stands in for Flutter's Android embedding, which no registry here serves: only what this plugin
// and its host (the example and the tests) call.
package io.flutter.plugin.common;

import java.util.Map;

/**
 * A call of a named method with its arguments, made from either side of a channel.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The argument of that name when the arguments are a map, otherwise null.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        return null;
    }
}
