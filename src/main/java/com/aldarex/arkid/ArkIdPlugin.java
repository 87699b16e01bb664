/*
 * Starts the check from a Cordova call: it stores the call's CallbackContext and transaction id in
 * shared state, then opens MainActivity with the MRZ key as an intent extra.
 */
package com.aldarex.arkid;

import android.app.Activity;
import android.content.Intent;

import com.aldarex.arkid.Utils.CordovaContextUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The Cordova plugin that starts the identity check. The page calls it with [MRZ key, transaction id];
 * the check answers through the call's CallbackContext.
 */
public class ArkIdPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stored first, since every later answer to the page goes through this context; execute
        // returns true whatever the action name.
        CordovaContextUtil.getInstance().setCallbackContext(callbackContext);
        MyApplication.transactionUUID = args.getString(1);
        Activity activity = cordova.getActivity();
        activity.startActivity(new Intent(activity, MainActivity.class).putExtra(MainActivity.EXTRA_MRZ_KEY, args.getString(0)));
        return true;
    }
}
