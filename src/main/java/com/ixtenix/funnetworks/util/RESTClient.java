package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.net.Uri;

import com.ixtenix.funnetworks.FunNetworks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain HTTP requests to the backend with JSON replies.
 */
public class RESTClient {

    private static final String TAG = "RESTClient";
    private static final int TIMEOUT_MILLIS = 15000;

    public enum RequestType { GET, POST }

    /**
     * Headers not given; an HTTP error throws.
     */
    public static JSONObject getJSONObject(String url, String body, RequestType type, String userAgent, StringBuilder errorText, boolean useCaches) throws IOException, JSONException {
        return getJSONObject(url, body, type, userAgent, errorText, useCaches, null, true);
    }

    /**
     * An HTTP error is answered too: its body (or an empty object) comes back with the code.
     */
    public static JSONObject getJSONObject(String url, String body, RequestType type, String userAgent, StringBuilder errorText, boolean useCaches, Map<String, String> headers) throws IOException, JSONException {
        return getJSONObject(url, body, type, userAgent, errorText, useCaches, headers, false);
    }

    /**
     * With failOnError an HTTP error code throws an IOException. Without it the reply holds the
     * HTTP status under "responseCode" unless the server gave one.
     */
    public static JSONObject getJSONObject(String url, String body, RequestType type, String userAgent, StringBuilder errorText, boolean useCaches, Map<String, String> headers, boolean failOnError) throws IOException, JSONException {
        int[] code = new int[1];
        String text = request(url, body, type, userAgent, errorText, useCaches, headers, failOnError, code);
        if (failOnError) {
            return new JSONObject(text);
        }
        JSONObject reply = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
        if (!reply.has("responseCode")) {
            reply.put("responseCode", code[0]);
        }
        return reply;
    }

    /**
     * Returns the reply body; an HTTP error adds its code and text to errorText, then throws with
     * failOnError or returns null.
     */
    public static String getString(String url, String body, RequestType type, String userAgent, StringBuilder errorText, boolean useCaches, Map<String, String> headers, boolean failOnError) throws IOException {
        int[] code = new int[1];
        String text = request(url, body, type, userAgent, errorText, useCaches, headers, failOnError, code);
        return code[0] < 300 ? text : null;
    }

    private static String request(String url, String body, RequestType type, String userAgent, StringBuilder errorText, boolean useCaches, Map<String, String> headers, boolean failOnError, int[] code) throws IOException {
        Logger.debug(TAG, "%s %s", type, url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setUseCaches(useCaches);
            connection.setRequestMethod(type.name());
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (type == RequestType.POST) {
                connection.setDoOutput(true);
                byte[] data = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
                OutputStream out = connection.getOutputStream();
                out.write(data);
                out.close();
            }
            code[0] = connection.getResponseCode();
            InputStream in = code[0] < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : new String(Util.readAll(in), StandardCharsets.UTF_8);
            if (code[0] >= 300) {
                String error = "HTTP " + code[0] + " " + connection.getResponseMessage() + (text.length() > 0 ? ": " + text : "");
                if (errorText != null) {
                    errorText.append(error);
                }
                if (failOnError) {
                    throw new IOException(error);
                }
            }
            return text;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The value under key as an array; a single value becomes a one-element array.
     */
    public static JSONArray JSONArrayOrJSONObjectToJSONArray(JSONObject json, String key) throws JSONException {
        Object value = json.get(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        return new JSONArray().put(value);
    }

    /**
     * The first object in the array whose idKey value equals id, or null.
     */
    public static JSONObject findJSONObjectWithId(JSONArray array, String idKey, String id) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null && id.equals(obj.optString(idKey, null))) {
                return obj;
            }
        }
        return null;
    }

    /**
     * The query string every backend request carries: app, user and device ids, version, language
     * and country; joinUaStr (a joined user-agent string) when given.
     */
    public static String getCommonQueryParams(Context context, String joinUaStr, String appId) {
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("appId", appId)
                .appendQueryParameter("uid", FunNetworks.getUID())
                .appendQueryParameter("udid", Util.getUDID(context, false))
                .appendQueryParameter("vc", String.valueOf(Util.getVersionCode(context)))
                .appendQueryParameter("lC", Locale.getDefault().getLanguage())
                .appendQueryParameter("cC", Locale.getDefault().getCountry());
        if (joinUaStr != null) {
            builder.appendQueryParameter("jUa", joinUaStr);
        }
        return builder.build().toString();
    }
}
