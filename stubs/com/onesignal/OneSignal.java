// Stand-in for OneSignal's 4.x Android push API (com.onesignal.OneSignal): set-up, device state,
// tags and the two notification handlers. Written from this app's calls. There is no push
// service here: a test or the start hands a notification "arriving" or "opened" through
// deliverNotification / openNotification, as a device would.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class OneSignal
{
    private static final String TAG = "OneSignal";
    private static final String PREFS = "onesignal_stand_in";

    public enum LOG_LEVEL { NONE, VERBOSE }

    // Called by the SDK when a push notification arrives while the app runs.
    public interface OSRemoteNotificationReceivedHandler
    {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent);
    }

    // Called by the SDK when the user taps a notification.
    public interface OSNotificationOpenedHandler
    {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    /** Every tag sent with sendTags, by key (values as strings). Readable and clearable by tests. */
    public static final Map<String, String> tags = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private static LOG_LEVEL logLevel = LOG_LEVEL.NONE;
    private static Context appContext;
    private static String appId;
    private static OSNotificationOpenedHandler openedHandler;
    private static OSRemoteNotificationReceivedHandler receivedHandler;

    public static void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel)
    {
        logLevel = logCatLevel;
    }

    public static void initWithContext(Context context)
    {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        log("initWithContext");
    }

    public static void setAppId(String newAppId)
    {
        appId = newAppId;
        log("setAppId [" + newAppId + "]");
    }

    /**
     * The player id and push token of this install: made once and kept in the app's own
     * preferences, so they last as long as the install. Null ids before initWithContext and
     * setAppId, as on a device where the SDK is not set up yet.
     */
    public static OSDeviceState getDeviceState()
    {
        if (appContext == null || appId == null)
            return new OSDeviceState(null, null);
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String userId = prefs.getString("player_id", null);
        String pushToken = prefs.getString("push_token", null);
        if (userId == null || pushToken == null)
        {
            userId = UUID.randomUUID().toString();
            pushToken = "push-" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("player_id", userId).putString("push_token", pushToken).commit();
        }
        return new OSDeviceState(userId, pushToken);
    }

    public static void sendTags(JSONObject keyValues)
    {
        if (keyValues == null)
            return;
        Iterator<String> keys = keyValues.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            tags.put(key, keyValues.optString(key));
        }
        log("sendTags " + keyValues);
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler)
    {
        openedHandler = handler;
    }

    public static void setRemoteNotificationReceivedHandler(OSRemoteNotificationReceivedHandler handler)
    {
        receivedHandler = handler;
    }

    // ---- Hooks for tests and the start: what the push service and the user would do ----

    /**
     * A notification arrives: the received handler gets it, then the event is completed (if the
     * handler did not complete it). Returns the notification to display, or null when the
     * handler completed with null (not displayed).
     */
    public static OSNotification deliverNotification(String title, String body, JSONObject additionalData)
    {
        OSNotification notification = new OSNotification(UUID.randomUUID().toString(), title, body, additionalData);
        OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(notification);
        log("notification received [" + body + "]");
        if (receivedHandler != null)
            receivedHandler.remoteNotificationReceived(appContext, event);
        if (!event.isCompleted())
            event.complete(notification);
        return event.getCompletedNotification();
    }

    /** The user taps a notification: the opened handler gets it. */
    public static void openNotification(OSNotification notification)
    {
        log("notification opened [" + notification.getBody() + "]");
        if (openedHandler != null)
            openedHandler.notificationOpened(new OSNotificationOpenedResult(notification));
    }

    /** Forgets handlers, tags and set-up (static state outlives one Robolectric test). */
    public static void reset()
    {
        tags.clear();
        openedHandler = null;
        receivedHandler = null;
        appContext = null;
        appId = null;
        logLevel = LOG_LEVEL.NONE;
    }

    private static void log(String message)
    {
        if (logLevel == LOG_LEVEL.VERBOSE)
            Log.v(TAG, message);
    }
}
