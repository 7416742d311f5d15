package com.ixtenix.funnetworks.push;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The push state sent with the grid request.
 */
public class PushHandler {

    public static final String PREF_PUSH_TOKEN = "pushToken";

    /**
     * The push token stored for this device, or null. This build registers with no push service,
     * so a token is only there when something stored one.
     */
    public static String getFirebasePushNotificationToken(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(PREF_PUSH_TOKEN, null);
    }

    public static boolean isUserOptedInPushNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.areNotificationsEnabled();
    }
}
