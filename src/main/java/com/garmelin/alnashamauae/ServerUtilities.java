/*
 * Sends the device's details and its GCM id to the shop's server as a URL-encoded form, and
 * records a success with GCMRegistrar. register fills a LinkedHashMap, so the fields go out in the
 * order name, model, version, udid, regId. post encodes them and turns any status other than 200
 * into an IOException. register catches that exception and reports it through displayMessage, so a
 * failure never reaches the caller.
 */
package com.garmelin.alnashamauae;

import static com.garmelin.alnashamauae.CommonUtilities.SERVER_URL;
import static com.garmelin.alnashamauae.CommonUtilities.displayMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

public final class ServerUtilities {

    /**
     * Registers the device with the shop's server; a success is remembered with
     * GCMRegistrar.setRegisteredOnServer.
     */
    static void register(final Context context, String name, String model, String version, String udid, final String regId) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("name", name);
        params.put("model", model);
        params.put("version", version);
        params.put("udid", udid);
        params.put("regId", regId);
        try {
            post(SERVER_URL, params);
            // This line is reached only when post returned without an exception, so a failed post
            // leaves the flag unchanged.
            GCMRegistrar.setRegisteredOnServer(context, true);
            displayMessage(context, context.getString(R.string.server_registered));
        } catch (IOException e) {
            // For example, an answer of 400 gives the message "Post failed with error code 400"
            // inside server_register_error.
            displayMessage(context, context.getString(R.string.server_register_error, e.getMessage()));
        }
    }

    /**
     * POSTs the params as a form; anything but status 200 is an IOException.
     */
    private static void post(String endpoint, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            // Only the value is encoded, so "Sample Shop" goes out as name=Sample+Shop. The keys
            // are fixed ASCII names.
            body.append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        // The length must be counted in bytes, not characters, because setFixedLengthStreamingMode
        // requires exactly this many bytes to be written.
        byte[] bytes = body.toString().getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            int status = conn.getResponseCode();
            if (status != 200) {
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            // Disconnecting in finally releases the connection even when the status check or the
            // write throws.
            conn.disconnect();
        }
    }
}
