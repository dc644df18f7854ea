// Stands in for Flutter's Android embedding, which no registry here serves: only what this plugin
// and its host (the example and the tests) call.
package io.flutter.embedding.engine.plugins.activity;

/**
 * A plugin that the engine tells when an Activity is attached and detached.
 */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
