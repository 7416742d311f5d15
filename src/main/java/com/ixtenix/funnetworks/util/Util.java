/*
 * Gathers device facts and keeps named text files in a "funnetworks" folder under the app's files
 * directory. Each file is written to a temporary sibling and then renamed into place. JSONToObj
 * reads one back and fills a new object's public fields by reflection, recursing into nested
 * objects and lists. Downloaded images are cached in the cache directory under the SHA1 of their
 * URL: downloadToFile writes them and loadImage decodes them. readAll drains and closes the stream
 * on both the file and the network paths.
 */
package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device facts and the named data files the grid keeps in the app's files folder.
 */
public class Util {

    private static final String TAG = "Util";
    private static final String PREFS = "prefs";
    private static final String DATA_FOLDER = "funnetworks";
    private static final String IMAGE_FOLDER = "funnetworks-images";

    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            // Any lookup failure gives 0, which getCommonQueryParams then sends as the "vc"
            // parameter.
            return 0;
        }
    }

    /**
     * The device id: ANDROID_ID, or a random id kept in the preferences where there is none.
     * hashed gives its SHA1 instead.
     */
    public static String getUDID(Context context, boolean hashed) {
        // A missing or empty ANDROID_ID falls back to a random UUID kept under "udid" in the
        // "prefs" preferences, so later calls return the same id.
        String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (udid == null || udid.length() == 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            udid = prefs.getString("udid", null);
            if (udid == null) {
                udid = UUID.randomUUID().toString();
                // apply() writes to disk in the background, but the in-memory preferences already
                // hold the id for the next call.
                prefs.edit().putString("udid", udid).apply();
            }
        }
        return hashed ? SHA1(udid) : udid;
    }

    public static String SHA1(String text) {
        try {
            // The hex digest has two lowercase digits per byte, so it is always 40 characters
            // long; a byte of -1 becomes "ff" because b & 0xff turns it into 255 before
            // formatting.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no connectivity service or no active network; both callers read
        // either case as not connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * The user-installed apps (package names) sent with the grid request.
     */
    public static JSONArray getIasJSONArray(Context context) {
        JSONArray apps = new JSONArray();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            // Leaves out system apps and this app's own package.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !info.packageName.equals(context.getPackageName())) {
                apps.put(info.packageName);
            }
        }
        return apps;
    }

    /**
     * The store that installed the app, or null.
     */
    public static String getReferrer(Context context) {
        try {
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            return null;
        }
    }

    private static File dataFile(Context context, String name) {
        File dir = new File(context.getFilesDir(), DATA_FOLDER);
        // Creates the folder on every call so the first store succeeds; the result is ignored
        // because an existing folder also returns false.
        dir.mkdirs();
        return new File(dir, name);
    }

    public static void storeData(Context context, String name, String data) throws IOException {
        File file = dataFile(context, name);
        // Writing to a ".tmp" sibling and then renaming it means a reader of the name sees the
        // previous file or the complete new one.
        File tmp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        // A failed rename leaves the ".tmp" file behind and the earlier data unchanged.
        if (!tmp.renameTo(file)) {
            throw new IOException("Cannot store " + name);
        }
    }

    /**
     * The stored text, or null when nothing is stored under that name.
     */
    public static String retrieveData(Context context, String name) throws IOException {
        File file = dataFile(context, name);
        if (!file.exists()) {
            return null;
        }
        // readAll closes the file stream once it has read it.
        return new String(readAll(new FileInputStream(file)), StandardCharsets.UTF_8);
    }

    /**
     * When the named data was last stored, in ms; 0 when it never was.
     */
    public static long lastModifiedData(Context context, String name) {
        // File.lastModified gives 0 for a missing file, which callers can use to mean never
        // stored.
        return dataFile(context, name).lastModified();
    }

    public static void saveCustomPostJSON(Context context, String json) {
        // Kept in the "prefs" preferences under "customPostJSON", not in the data folder.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("customPostJSON", json).apply();
    }

    /**
     * Maps the stored JSON onto a new T by public field names; fields the JSON lacks keep their
     * defaults. Throws when nothing is stored.
     */
    public static <T> T JSONToObj(Context context, String name, Class<T> type) throws Exception {
        String data = retrieveData(context, name);
        if (data == null) {
            throw new IOException(name + " not stored");
        }
        return toObj(new JSONObject(data), type);
    }

    private static <T> T toObj(JSONObject json, Class<T> type) throws Exception {
        // T needs a no-argument constructor that can be called here. getFields visits only public
        // fields, inherited ones included.
        T obj = type.getDeclaredConstructor().newInstance();
        for (Field field : type.getFields()) {
            // Static fields are skipped, and so are keys that are missing or hold JSON null; each
            // of these keeps the value the constructor gave it.
            if (Modifier.isStatic(field.getModifiers()) || !json.has(field.getName()) || json.isNull(field.getName())) {
                continue;
            }
            Object value = json.get(field.getName());
            Class<?> ft = field.getType();
            if (ft == float.class) {
                field.setFloat(obj, (float) json.getDouble(field.getName()));
            } else if (ft == double.class) {
                field.setDouble(obj, json.getDouble(field.getName()));
            } else if (ft == int.class) {
                // The JSON getters coerce numbers, so 3.7 in the JSON fills an int field with 3.
                field.setInt(obj, json.getInt(field.getName()));
            } else if (ft == long.class) {
                field.setLong(obj, json.getLong(field.getName()));
            } else if (ft == boolean.class) {
                field.setBoolean(obj, json.getBoolean(field.getName()));
            } else if (ft == String.class) {
                // Any JSON value is stored as its text, so 5 becomes "5".
                field.set(obj, String.valueOf(value));
            } else if (List.class.isAssignableFrom(ft)) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) field.get(obj);
                list.clear();
                JSONArray array = RESTClient.JSONArrayOrJSONObjectToJSONArray(json, field.getName());
                // The item type comes from the field's generic declaration, so List<Foo> gives
                // Foo. String items are read as strings and all other item types as nested
                // objects.
                Class<?> item = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                for (int i = 0; i < array.length(); i++) {
                    list.add(item == String.class ? array.getString(i) : toObj(array.getJSONObject(i), item));
                }
            } else if (value instanceof JSONObject) {
                // Any other field type is filled only from a JSON object, through a recursive
                // call; other values leave the field at its default.
                field.set(obj, toObj((JSONObject) value, ft));
            }
        }
        return obj;
    }

    private static File imageFile(Context context, URL url) {
        File dir = new File(context.getCacheDir(), IMAGE_FOLDER);
        dir.mkdirs();
        // Naming the file by the hex SHA1 of the full URL maps the same URL to the same file and
        // keeps the name free of path characters.
        return new File(dir, SHA1(url.toString()));
    }

    /**
     * The image downloaded earlier from url, or null.
     */
    public static Bitmap loadImage(Context context, URL url) {
        File file = imageFile(context, url);
        // decodeFile returns null when the file is not a readable image.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * Downloads url into the image cache; null when that fails.
     */
    public static File downloadToFile(Context context, URL url) {
        File file = imageFile(context, url);
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                // Any status other than 200 returns null without touching the cache, so an earlier
                // download stays in place.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // The whole body is read into memory before the file is opened, so a failed read
                // leaves no partial file.
                byte[] data = readAll(connection.getInputStream());
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                return file;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // IOExceptions from connecting, reading or writing are logged, and the caller gets
            // null.
            Logger.debug(TAG, "download failed: %s", url, e);
            return null;
        }
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed even when a read throws, so callers hand ownership of it to
            // this method.
            in.close();
        }
    }

    public static void postOnMainThread(Runnable runnable) {
        // post always queues the runnable, so it runs later on the main thread, even when called
        // from that thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
