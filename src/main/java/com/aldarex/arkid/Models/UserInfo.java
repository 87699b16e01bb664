/*
 * Builds the success answer for the page from DG11's full name, the chip photo and the transaction
 * id, and turns it into JSON.
 */
package com.aldarex.arkid.Models;

import com.aldarex.liveauth.tckk.nfc.internal.structs.DataGroup;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user data that a successful check returns to the calling page.
 */
public class UserInfo {
    private final String fullName;
    private final String photoBase64;
    private final String transactionUUID;

    public UserInfo(DataGroup.Dg11 dg11, String photoBase64, String transactionUUID) {
        // The name is formatted once, here; dg11 must not be null, and a chip without the name
        // field yields "".
        this.fullName = dg11.getFullName();
        this.photoBase64 = photoBase64;
        this.transactionUUID = transactionUUID;
    }

    /**
     * The JSON sent to the page: fullName, photo (the chip's face image, Base64) and transactionUUID.
     */
    public JSONObject toJson() {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("fullName", fullName);
        fields.put("photo", photoBase64);
        fields.put("transactionUUID", transactionUUID);
        return new JSONObject(fields);
    }
}
