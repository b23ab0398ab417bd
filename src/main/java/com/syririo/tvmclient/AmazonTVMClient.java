/*
 * Registers the device with the token vending machine and then fetches temporary credentials, each
 * request being a plain HTTP GET of the endpoint plus a path and query. getToken relies on the uid
 * and key that anonymousRegister stores in the shared preferences, and it signs the current time
 * with that key. Every request goes through send, which turns each outcome, I/O failure included,
 * into a Response rather than throwing. Callers therefore only check requestWasSuccessful.
 */
package com.syririo.tvmclient;

import android.content.SharedPreferences;

import com.syririo.karaokegallery.network.EndPointInformation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the token vending machine: registers this device once with a new uid and key, then
 * gets temporary AWS credentials for a timestamp signed with that key, and stores them.
 */
public class AmazonTVMClient {
    private final SharedPreferences sharedPreferences;
    private final String endpoint;

    public AmazonTVMClient(SharedPreferences sharedPreferences, String tvmUrl, boolean useSSL) {
        this.sharedPreferences = sharedPreferences;
        this.endpoint = (useSSL ? "https://" : "http://") + tvmUrl;
    }

    public Response anonymousRegister() {
        // A stored uid means an earlier registration succeeded, so no request is sent and the
        // shared SUCCESSFUL response comes back.
        if (AmazonSharedPreferencesWrapper.getUidForDevice(sharedPreferences) != null) {
            return Response.SUCCESSFUL;
        }
        String uid = UUID.randomUUID().toString();
        // The key is a second random UUID with its dashes removed, 32 hex characters, and it later
        // serves as the HMAC secret.
        String key = UUID.randomUUID().toString().replace("-", "");
        Response response = send("/registerdevice?uid=" + uid + "&key=" + key);
        // The pair is saved only when the server returned 200; after a failure nothing is stored,
        // and the next call tries a fresh uid and key.
        if (response.requestWasSuccessful()) {
            AmazonSharedPreferencesWrapper.registerDeviceId(sharedPreferences, uid, key);
        }
        return response;
    }

    public Response getToken() {
        // The same millisecond string is both sent and signed, so the two always match.
        String timestamp = String.valueOf(System.currentTimeMillis());
        Response response;
        try {
            response = send("/gettoken?uid=" + AmazonSharedPreferencesWrapper.getUidForDevice(sharedPreferences)
                    + "&timestamp=" + timestamp + "&signature="
                    + sign(timestamp, AmazonSharedPreferencesWrapper.getKeyForDevice(sharedPreferences)));
            if (response.requestWasSuccessful()) {
                // All four fields are read as call arguments before the store runs, so a missing
                // field throws JSONException and nothing is stored.
                JSONObject json = new JSONObject(response.getResponseMessage());
                AmazonSharedPreferencesWrapper.storeCredentialsInSharedPreferences(sharedPreferences,
                        json.getString("accessKey"), json.getString("secretKey"), json.getString("securityToken"),
                        json.getLong("expirationDate"));
            }
        } catch (GeneralSecurityException | JSONException e) {
            // Signing or parsing failures become a 500, so a 200 with an unreadable body still
            // reaches the caller as a failure.
            response = new Response(500, e.getMessage());
        }
        return response;
    }

    /** Hex HMAC-SHA256 of the data under the device key. */
    static String sign(String data, String key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes())) {
            // %02x turns each byte, negative ones included, into two lowercase hex digits, so the
            // 32-byte MAC becomes 64 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private Response send(String path) {
        HttpURLConnection conn = null;
        try {
            // The URL string is first passed to EndPointInformation.server, and the connection
            // opens on whatever that returns.
            conn = (HttpURLConnection) new URL(EndPointInformation.server(endpoint + path)).openConnection();
            int code = conn.getResponseCode();
            // getInputStream throws on error statuses, so other codes read the error stream
            // instead. That stream can be null, which leaves the body empty.
            InputStream in = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return new Response(code, body.toString("UTF-8"));
        } catch (IOException e) {
            // Code 0 marks a transport failure that has no HTTP status, and it never counts as
            // success.
            return new Response(0, e.getMessage());
        } finally {
            // The finally block runs on both return paths, so the connection is always released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
