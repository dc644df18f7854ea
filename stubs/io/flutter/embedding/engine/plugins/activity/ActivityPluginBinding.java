// Stands in for Flutter's Android embedding, which no registry here serves: only what this plugin
// and its host (the example and the tests) call.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * What the engine hands an ActivityAware plugin: the Activity it is attached to.
 */
public interface ActivityPluginBinding {
    Activity getActivity();
}
