/*
 * Every message is kept, even after the first; Cordova's own CallbackContext drops results once
 * one has finished it.
 */
package org.apache.cordova;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Cordova's CallbackContext (Cordova, the host program, is not served): instead of
 * answering the web page, it keeps and prints what the plugin sends.
 */
public class CallbackContext {
    private final List<String> messages = new ArrayList<>();

    public void success(JSONObject message) {
        keep("success " + message);
    }

    public void error(String message) {
        keep("error " + message);
    }

    private void keep(String message) {
        messages.add(message);
        System.out.println("Cordova received: " + message);
    }

    /**
     * What the plugin sent, in order, each as "success JSON" or "error MESSAGE".
     */
    public List<String> getMessages() {
        return messages;
    }
}
