package org.apache.cordova;

import android.app.Activity;

/**
 * Stand-in for Cordova's CordovaActivity (Cordova, the host program, is not served): the activity that
 * hosts the web page. The app's classes call none of its members.
 */
public class CordovaActivity extends Activity {
}
