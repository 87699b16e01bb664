/*
 * Keeps, in one shared instance, the CallbackContext of the latest plugin call, and sends the
 * check's success or error through it.
 */
package com.aldarex.arkid.Utils;

import com.aldarex.arkid.Models.UserInfo;
import com.aldarex.arkid.Structs.ValidationResultEnum;

import org.apache.cordova.CallbackContext;

/**
 * Answers the calling page through the CallbackContext of the plugin call that started the check.
 */
public class CordovaContextUtil {
    private static final CordovaContextUtil instance = new CordovaContextUtil();
    /**
     * Replaced by every execute call; answering before any call finds it null and throws
     * NullPointerException.
     */
    private CallbackContext callbackContext;

    public static CordovaContextUtil getInstance() {
        return instance;
    }

    public void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    public void ReturnSuccess(UserInfo userInfo) {
        callbackContext.success(userInfo.toJson());
    }

    public void ReturnError(ValidationResultEnum validationResult) {
        callbackContext.error(validationResult.name());
    }
}
