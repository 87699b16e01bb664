/*
 * Abstract here, unlike Cordova's concrete CordovaPlugin, whose execute returns false unless
 * overridden.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in for Cordova's CordovaPlugin (Cordova, the host program, is not served): Cordova sets
 * {@link #cordova} and calls execute for each call from the web page.
 */
public abstract class CordovaPlugin {
    public CordovaInterface cordova;

    public abstract boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException;
}
