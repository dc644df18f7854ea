/*
 * Callback through which session objects pass named events back to the plugin.
 */
package com.rensalio.cscope_bluetooth;

import java.util.Map;

public  interface MyListener {
    void bluetoothEventHappened(String stream, Map<String, Object> resultMap);
}
