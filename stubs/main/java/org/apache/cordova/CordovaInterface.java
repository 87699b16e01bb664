/*
 * Only getActivity is declared; Cordova's interface also declares startActivityForResult,
 * getThreadPool and permission requests.
 */
package org.apache.cordova;

import android.app.Activity;

/**
 * Stand-in for Cordova's CordovaInterface (Cordova, the host program, is not served): what Cordova
 * hands a plugin to reach the hosting activity.
 */
public interface CordovaInterface {
    Activity getActivity();
}
