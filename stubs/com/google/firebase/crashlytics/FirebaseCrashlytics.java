// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics): no crash
// service here, it only logs and keeps the custom keys it is given. Written from this app's calls.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics
{
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /** Custom keys set so far, readable by tests. */
    public static final Map<String, String> customKeys = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    public static FirebaseCrashlytics getInstance()
    {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value)
    {
        customKeys.put(key, value);
        Log.i("Crashlytics", "Custom key [" + key + "] = [" + value + "]");
    }
}
