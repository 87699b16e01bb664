/*
 * Each request is recorded before connecting, so an unreachable URL still leaves its entry. An
 * error status of 400 or more makes the constructor throw.
 */
package com.skala.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Skala SDK (outside code, not served), written from its one caller: creating it
 * sends the pinpoint id to the URL with the config's updateMethod (GET without one), on the calling
 * thread. Each request is also kept in {@link #requests} as "METHOD URL pinpointID=ID".
 */
public class SkalaSdk {
    public static final List<String> requests = new ArrayList<>();

    public SkalaSdk(Context context, String pinpointID, String url, JSONObject config) throws Exception {
        String method = config.optString("updateMethod", "GET");
        String body = "pinpointID=" + URLEncoder.encode(pinpointID, "UTF-8");
        synchronized (requests) {
            requests.add(method + " " + url + " " + body);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("GET".equals(method) ? url + "?" + body : url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (!"GET".equals(method)) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        connection.disconnect();
        if (status >= 400) {
            throw new Exception("Skala answered " + status);
        }
    }
}
