/*
 * Base activity that, when it returns from the stopped state, checks connectivity and then
 * refreshes app data from a loyalty web service with Volley requests added to the shared queue in
 * AppManager. Each request method builds its URL or JSON body from AppManager values and
 * SharedPreferences entries such as the user email and the selected location id. Its success
 * listener stores the parsed JSON on an AppManager field, in SharedPreferences, or both, and then
 * sends a broadcast intent so other screens can react. getAppContent, getMenuItems and
 * getPushNotificationHistory all read the stored location id, so that id has to be saved before
 * they run again, as getAppContent does when it picks the only available location. Network and
 * parsing errors in the asynchronous requests are logged and then dropped.
 */
package com.belvotra.BelvoTra.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.belvotra.BelvoTra.utilities.GeofenceConfigurationManager;
import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity subclass whose lifecycle callbacks only log, apart from onRestart. The refresh and
 * web-service helpers are public, so subclass screens can call them directly, for example after a
 * login or a purchase.
 */
public class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BaseActivity onCreate... savedInstanceState is null [" + (savedInstanceState == null) + "]");
    }
    @Override
    protected void onStart() {
        super.onStart();
        Log.i("INFO", "Inside BaseActivity onStart...");
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.i("INFO", "Inside BaseActivity onPause...");
    }
    /**
     * onRestart runs only when the activity comes back after onStop, not on first creation, so a
     * fresh launch does not start a refresh from here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i("INFO", "Inside BaseActivity onRestart...");
        // This source string reaches the content and menu broadcasts as the SOURCE extra, so
        // receivers can tell a restart refresh from other refreshes.
        String action = "com.belvotra.BelvoTra.SOURCE_RESTART";
        applicationDidBecomeActive(action);
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("INFO", "Inside BaseActivity onResume...");
    }
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.i("INFO", "Inside BaseActivity onSaveInstanceState...");
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i("INFO", "Inside BaseActivity onRestoreInstanceState...");
    }
    @Override
    protected void onStop() {
        super.onStop();
        Log.i("INFO", "Inside BaseActivity onStop...");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("INFO", "Inside BaseActivity onDestroy...");
    }
    /**
     * Gate for a full refresh. When online and an app id is set, it queues the content, menu and
     * push-history requests, then either registers the device or logs the access. Each request
     * finishes on its own schedule and sends its own broadcast, so listeners must not assume any
     * order between them.
     */
    public void applicationDidBecomeActive(String action) {
        Log.i("INFO", "Application Did Become Active... Source [" + action + "]");
        // Offline path: only the dialog is shown. No request is queued and no
        // APPLICATION_DID_BECOME_ACTIVE broadcast is sent.
        if (isInternetActive()) {
            // With an empty app id the URLs would carry no app, so every request is skipped. The
            // broadcast below is still sent.
            if (!(AppManager.getInstance().getAppId().isEmpty())) {
                getAppContent(action);
                getMenuItems(action);
                getPushNotificationHistory();
                String theDeviceId = AppManager.getInstance().getAppDeviceId();
                // Registration and access logging exclude each other within one call. A device
                // that has just been registered is only logged on a later activation, once a
                // device id is available.
                if (theDeviceId.isEmpty()) {
                    createAppUserDevice();
				} else {
                    Log.i("INFO", "Loaded Device ID [" + theDeviceId + "]");
                    logAccess();
                }
            }
            // Broadcast an intent to alert others that the application has become active
            Intent sendIntent = new Intent();
            // Sent whenever the connectivity check passes, even when the app id was empty and
            // nothing was fetched. Receivers cannot assume fresh data exists yet.
            sendIntent.setAction("com.belvotra.BelvoTra.APPLICATION_DID_BECOME_ACTIVE");
            sendBroadcast(sendIntent);
        } else {
            // No Internet Connection...
            AlertDialog d = new AlertDialog.Builder(this).create();
            // The single neutral button only dismisses the dialog. Nothing retries by itself, and
            // the next onRestart runs the check again.
            d.setTitle("No Internet Connection");
            d.setMessage("This app requires an active Internet connection to function. Please try again once your connection is restored.");
            d.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            d.show();
        }
    }
    /**
     * On Samsung devices the check is skipped and true is returned, so a later request may still
     * fail and only log its error. Otherwise the result is false when there is no active network,
     * which makes getNetworkCapabilities return null, or when that network lacks
     * NET_CAPABILITY_INTERNET. That capability means the network is meant to reach the Internet,
     * not that it has been validated. getActiveNetwork needs API level 23 or higher.
     */
    public boolean isInternetActive() {
        boolean isSamsung = (Build.MANUFACTURER.toLowerCase().equals("samsung"));
        boolean isOk = true;
        if (!isSamsung) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (capabilities == null) {
                isOk = false;
            } else {
                if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    isOk = false;
                }
            }
        }
        Log.i("INFO", "Internet Active [" + isOk + "], Manufacturer [" + Build.MANUFACTURER + "], Model [" + Build.MODEL + "]");
        return isOk;
    }
    public boolean isValidEmail(String email) {
        Log.i("INFO", "Checking for Email Validity [" + email + "]");
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    /**
     * Computes HMAC-SHA256 over the UTF-8 bytes of the blueprint, keyed with the UTF-8 bytes of
     * the key. The 32-byte digest is then Base64-encoded with NO_WRAP, giving one 44-character
     * line with no trailing newline. On any exception the result stays "", and callers send that
     * value without checking it.
     */
    private String generateHashHMAC(String blueprint, String key) {
        Log.i("INFO", "Generate Hash HMAC... Blueprint [" + blueprint + "]");
        String hash = "";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), mac.getAlgorithm());
            mac.init(keySpec);
            hash = Base64.encodeToString(mac.doFinal(blueprint.getBytes("UTF-8")), Base64.NO_WRAP);
            Log.i("INFO", "Generated Hash HMAC [" + hash + "]");
        } catch (Exception e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
        return hash;
    }
    /**
     * Registers this install with the server. Because the JSON body is non-null, Volley sends it
     * as a POST. On success the returned deviceId is stored locally and pushed to the push and
     * crash-reporting services as a tag or key.
     */
    public void createAppUserDevice() {
        Log.i("INFO", "Create App User Device...");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("ostype", "android");
        parameters.put("osversion", Build.VERSION.RELEASE);
        // This hard-coded app version also appears in logAccess and inside the
        // updateAccountBalance blueprint, so all three need to change together.
        parameters.put("appversion", "1.5.1");
        parameters.put("devicemodel", Build.MANUFACTURER + " " + Build.MODEL);
        // Send Parameters to Create the Device...
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Create App User Device) = [" + response.toString() + "]");
                try {
                    // getBoolean throws a JSONException when "error" is missing or not
                    // boolean-like. That jumps to the catch below, so nothing is saved or tagged.
                    boolean error = response.getBoolean("error");
                    if (error == true) {
                        Log.i("INFO", "Error Creating App User Device...");
                    } else {
                        String deviceId = response.getString("deviceId");
                        Log.i("INFO", "Got Device ID [" + deviceId + "]");
                        // Save the deviceId...
                        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putString("com.belvotra.BelvoTra.KEY_DEVICE_ID", deviceId);
                        // commit writes synchronously, so the device id is on disk before the
                        // token lookups and the sync call that follow.
                        editor.commit();
                        // Sync the deviceId tag to OneSignal...
                        JSONObject tags = new JSONObject();
                        tags.put("deviceId", deviceId);
                        OneSignal.sendTags(tags);
                        // Sync the deviceId tag to Firebase Crashlytics...
                        FirebaseCrashlytics.getInstance().setCustomKey("deviceId", deviceId);
                        String savedDeviceToken = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", "");
                        String savedPlayerId = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_ONESIGNAL_PLAYER_ID", "");
                        // The token and player id are sent to the server only when both are
                        // already stored. If either one is still empty, this path sends nothing
                        // and the pairing has to happen elsewhere.
                        if (!(savedDeviceToken.equals("")) && !(savedPlayerId.equals(""))) {
                            // Persist Firebase Messaging Device Token and OneSignal Player Id to the Server
                            AppManager.getInstance().saveDeviceTokenPlayerId(savedDeviceToken, savedPlayerId);
                        }
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Create App User Device)... Message [" + e.getMessage() + "]");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Create App User Device)... Error Message [" + error.getMessage() + "]");
            }
        };
        String url = "https://api.loyalty-service.example/ws/mobile/createappuserdevice.php";
        // Create the request...
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(parameters), successListener, errorListener);
        // No retry policy is set here, unlike most requests in this class, so Volley's default
        // timeout and retry count apply.
        request.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + parameters.toString() + "]");
    }
    /**
     * Synchronous reachability probe. It blocks the calling thread for up to 10 seconds and
     * returns true only when a JSON object arrives in that time. Volley delivers responses on the
     * main thread by default, so calling this on the main thread would wait out the full timeout.
     */
    private boolean testInternetConnection() {
        Log.i("INFO", "Test Internet Connection");
        boolean isOk = false;
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        String url = "https://api.loyalty-service.example/ws/mobile/testinternetconnection.php";
        // A null body makes this a GET. The future acts as both listeners, so success and failure
        // both complete future.get.
        JsonObjectRequest request = new JsonObjectRequest(url, null, future, future);
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Added URL Request to Queue for URL [" + url + "]");
        try {
            // A Volley error comes back as an ExecutionException that wraps the VolleyError.
            // Either way isOk stays false.
            JSONObject response = future.get(10000, TimeUnit.MILLISECONDS);
            Log.i("INFO", "Web Service Response (Test Internet Connection) [Length " + response.length() + "]:");
            AppManager.getInstance().printFormattedJsonObject(response);
            isOk = true;
        } catch (InterruptedException e) {
            Log.i("INFO", "InterruptedException [" + e.getMessage() + "]");
        } catch (ExecutionException e) {
            Log.i("INFO", "ExecutionException [" + e.getMessage() + "]");
        } catch (TimeoutException e) {
            Log.i("INFO", "TimeoutException [" + e.getMessage() + "]");
        }
        return isOk;
    }
    /**
     * Fetches content that is shared across the network of apps with a GET, keeps it only in
     * memory on AppManager, and broadcasts with the caller's action as the SOURCE extra.
     */
    public void getNetworkAppContent(String action) {
        Log.i("INFO", "Get Network App Content... Source [" + action + "]");
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Network App Content) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);
                // Save the response in the AppManager
                AppManager.getInstance().networkAppContent = response;
                // Broadcast the Network App Content information to the listener activity
                Intent sendIntent = new Intent();
                sendIntent.setAction("com.belvotra.BelvoTra.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED");
                // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach receivers in
                // packages that are in the stopped state.
                sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendIntent.putExtra("com.belvotra.BelvoTra.SOURCE", action);
                sendBroadcast(sendIntent);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Network App Content)... Error Message [" + error.getMessage() + "]");
            }
        };
        String url = "https://api.loyalty-service.example/ws/mobile/getnetworkappcontent.php";
        url = url + "?networkappid=xxxxxxxxxx";
        // Create the request...
        JsonObjectRequest request = new JsonObjectRequest(url, null, successListener, errorListener);
        request.setShouldCache(false);
        // A max retry count of -1 means the first failure goes straight to the error listener with
        // no retry. Most requests in this class use this same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
    /**
     * Loads the main app content for the stored email, device and location. The result is cached
     * in memory and under JSON_APP_CONTENT. Then either a single available location is picked and
     * every location-dependent request is reissued, or the post-load steps run: tags, a broadcast
     * and geofence setup.
     */
    public void getAppContent(String action) {
        Log.i("INFO", "Get App Content... Source [" + action + "]");
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String deviceId = AppManager.getInstance().getAppDeviceId();
        // This is read once, before the request, and captured by the listener. The branch below is
        // decided by the location stored at request time, not by any value stored while the
        // request was in flight.
        String locationId = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String url = "https://api.loyalty-service.example/ws/mobile/getappcontent.php";
        url += "?appid=" + AppManager.getInstance().getAppId();
        url += "&email=" + Uri.encode(email);
        url += "&deviceid=" + deviceId;
        url += "&locationid=" + locationId;
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get App Content) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);
                Context context = getApplicationContext();
                SharedPreferences sharedPrefs = context.getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // Save the response in a global variable for later use
                AppManager.getInstance().appContent = response;
                // Save the response in SharedPreferences
                editor.putString("JSON_APP_CONTENT", AppManager.getInstance().appContent.toString());
                // The raw JSON is cached in SharedPreferences as well as in memory, so it can be
                // read back without a network call.
                editor.commit();
                try {
                    // The auto-select path is taken only when exactly one location exists and none
                    // is stored. With a length of 1 and a stored "" it auto-selects. With a length
                    // of 2, or a stored id, it takes the else branch. A missing "locations" array
                    // throws and skips both branches, so no broadcast is sent.
                    if (AppManager.getInstance().appContent.getJSONArray("locations").length() == 1 && locationId.equals("")) {
                        // Only one location and no location selected yet...
                        JSONArray locations = AppManager.getInstance().appContent.getJSONArray("locations");
                        // The loop stops at the first entry that has a non-empty locationId. If
                        // the only entry has none, nothing is saved or reloaded and this response
                        // sends no broadcast.
                        for (int i = 0; i < locations.length(); i++) {
                            JSONObject obj = locations.getJSONObject(i);
                            String theLocationId = obj.optString("locationId");
                            if (!(theLocationId.isEmpty())) {
                                // Write the updated locationId to SharedPreferences
                                editor.putString("com.belvotra.BelvoTra.KEY_LOCATION_ID", theLocationId);
                                // This commit must come before the reload calls below, because
                                // they read KEY_LOCATION_ID from SharedPreferences to build their
                                // URLs. The nested getAppContent then sees a non-empty id and
                                // takes the else branch, which keeps the recursion to one level.
                                editor.commit();
                                // A Stripe customer is created only when the app has a non-empty
                                // publishable key.
                                if (!(AppManager.getInstance().getStripePublishableKey().isEmpty())) {
                                    // Stripe has been configured for this app... create / sync the Customer Id
                                    AppManager.getInstance().createStripeCustomerId();
                                }
                                // Sync the locationId tag to OneSignal...
                                try {
                                    JSONObject tags = new JSONObject();
                                    tags.put("locationId", theLocationId);
                                    OneSignal.sendTags(tags);
                                } catch (JSONException e) {
                                    Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                                }
                                // Update the locationId on the server...
                                saveLocationId(theLocationId);
                                // Need to reload the app content to load the content for this location ID
                                String actionUpdateLocation = "com.belvotra.BelvoTra.SOURCE_UPDATED_LOCATION_REFRESH";
                                // This response sends no broadcast of its own. Listeners receive
                                // the reload's broadcast instead, with this refresh source rather
                                // than the caller's original action.
                                getAppContent(actionUpdateLocation);
                                // Need to reload the menu items to load the menu items for this location ID
                                getMenuItems(actionUpdateLocation);
                                // Need to reload the push notification history for this location ID
                                getPushNotificationHistory();
                                // One location is enough, so the loop stops here instead of
                                // reissuing the requests again.
                                break;
                            }
                        }
                    } else {
                        // Location already selected, or several locations to choose from...
                        AppManager.getInstance().preloadImages();
                        // Sync the activeSubscription tag to OneSignal, if the value has changed...
                        String currentAppContentValueActiveSubscription = AppManager.getInstance().appContent.getJSONObject("settings").getString("activeSubscription");
                        String existingValue = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "");
                        // The tag is sent only on a first sync or a change. Stored "" with current
                        // "1" sends it, stored "1" with current "1" skips it, and stored "0" with
                        // current "1" sends it and stores "1".
                        if ((existingValue.equals("")) || !(currentAppContentValueActiveSubscription.equals(existingValue))) {
                            try {
                                JSONObject tags = new JSONObject();
                                tags.put("activeSubscription", currentAppContentValueActiveSubscription);
                                OneSignal.sendTags(tags);
                            } catch (JSONException e) {
                                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                            }
                            // Save persistence value for the subscription status to compare / update next time
                            editor.putString("com.belvotra.BelvoTra.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", currentAppContentValueActiveSubscription);
                            editor.commit();
                        }
                        // Broadcast an intent to alert others that the app content has been loaded
                        Intent sendIntent = new Intent();
                        // This is sent only after the content is saved and the subscription tag is
                        // synced, so receivers can read AppManager.appContent right away.
                        sendIntent.setAction("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED");
                        sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        sendIntent.putExtra("com.belvotra.BelvoTra.SOURCE", action);
                        sendBroadcast(sendIntent);
                        // AsyncTask.execute runs the geofence setup on AsyncTask's shared serial
                        // background executor, off the main thread where this listener runs.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Configure the Geofence
                                GeofenceConfigurationManager.getInstance().configureGeofence();
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get App Content)... Error Message [" + error.getMessage() + "]");
            }
        };
        // Create the request...
        JsonObjectRequest request = new JsonObjectRequest(url, null, successListener, errorListener);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
    /**
     * Fetches the menu for the stored app, location and email. It caches the array in memory and
     * under JSON_MENU_ITEMS, then broadcasts with the caller's source.
     */
    public void getMenuItems(String action) {
        Log.i("INFO", "Get Menu Items... Source [" + action + "]");
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String email = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String url = "https://api.loyalty-service.example/ws/mobile/getmenuitems.php";
        url += "?appid=" + AppManager.getInstance().getAppId();
        // This is empty until a location is stored. getAppContent calls this method again after it
        // picks a location, so the menu for that location is loaded.
        url += "&locationid=" + locationId;
        url += "&email=" + Uri.encode(email);
        Response.Listener<JSONArray> successListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Menu Items) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonArray(response);
                // Save the response in a global variable for later use
                AppManager.getInstance().menuItems = response;
                // Save the response in SharedPreferences
                SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("JSON_MENU_ITEMS", response.toString());
                editor.commit();
                // Broadcast the menu items information to the listener activity
                Intent sendIntent = new Intent();
                sendIntent.setAction("com.belvotra.BelvoTra.WEB_SERVICE_MENU_ITEMS_RECEIVED");
                sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendIntent.putExtra("com.belvotra.BelvoTra.SOURCE", action);
                sendBroadcast(sendIntent);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Menu Items)... Error Message [" + error.getMessage() + "]");
            }
        };
        // Create the request...
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, successListener, errorListener);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
    /**
     * Fetches the push notification history for this device, user and location. Unlike content and
     * menu, the result is kept only in memory. The broadcast carries no SOURCE extra, so receivers
     * cannot tell which refresh triggered it.
     */
    public void getPushNotificationHistory() {
        Log.i("INFO", "Get Push Notification History...");
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getAppDeviceId();
        String email = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String encodedUrl = "https://api.loyalty-service.example/ws/mobile/getpushnotificationhistory.php";
        encodedUrl += "?appid=" + AppManager.getInstance().getAppId();
        encodedUrl += "&deviceid=" + deviceId;
        encodedUrl += "&email=" + Uri.encode(email);
        encodedUrl += "&locationid=" + locationId;
        Response.Listener<JSONArray> successListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Push Notification History) = [" + response.toString() + "]");
                // Save the response in a global variable for later use
                AppManager.getInstance().pushNotificationHistory = response;
                // Broadcast the Push Notification History information to the listener activity
                Intent sendIntent = new Intent();
                sendIntent.setAction("com.belvotra.BelvoTra.WEB_SERVICE_PUSH_NOTIFICATION_HISTORY_RECEIVED");
                sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(sendIntent);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Push Notification History)... Error Message [" + error.getMessage() + "]");
            }
        };
        // Create the request...
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, encodedUrl, null, successListener, errorListener);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + encodedUrl + "]");
    }
    /**
     * Posts an access record with the app id, device id, app version and OS version. The response
     * is only logged, and nothing in the app depends on it.
     */
    public void logAccess() {
        Log.i("INFO", "Log Access...");
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getAppDeviceId();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("deviceid", deviceId);
        parameters.put("appversion", "1.5.1");
        parameters.put("osversion", Build.VERSION.RELEASE);
        // Log the Access...
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Log Access) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Log Access)... Error Message [" + error.getMessage() + "]");
            }
        };
        String url = "https://api.loyalty-service.example/ws/mobile/logaccess.php";
        // Create the Request...
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(parameters), successListener, errorListener);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + parameters.toString() + "]");
    }
    /**
     * Posts a user action with app, location, device and email context. Unlike the other posts
     * here, it authenticates with an access-token header.
     */
    public void recordUserActionId(String actionId) {
        Log.i("INFO", "Record User Action ID [" + actionId + "]");
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getAppDeviceId();
        String email = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("locationid", locationId);
        parameters.put("deviceid", deviceId);
        parameters.put("email", email);
        parameters.put("actionid", actionId);
        // Record the user action...
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Record User Action) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Record User Action)... Error Message [" + error.getMessage() + "]");
            }
        };
        String url = "https://api.loyalty-service.example/ws/mobile/recorduseraction.php";
        // Create the Request...
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(parameters), successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + parameters.toString() + "]");
    }
    /**
     * Sends the chosen location to the server for this device and email. The request carries no
     * app id and does not write SharedPreferences, so callers such as getAppContent store the id
     * locally themselves.
     */
    public void saveLocationId(String locationId) {
        Log.i("INFO", "Save Location ID [" + locationId + "]");
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getAppDeviceId();
        String email = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("locationid", locationId);
        parameters.put("deviceid", deviceId);
        parameters.put("email", email);
        // Update the locationId on the server...
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Location ID) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Location ID)... Error Message [" + error.getMessage() + "]");
            }
        };
        String url = "https://api.loyalty-service.example/ws/mobile/savelocationid.php";
        // Create the Request...
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(parameters), successListener, errorListener);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + parameters.toString() + "]");
    }
    /**
     * Convenience overload that uses the stored location id. It passes "" when no location has
     * been chosen yet.
     */
    public void stripeGetCustomer() {
        Log.i("INFO", "Stripe Get Customer...");
        Context context = getApplicationContext();
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        stripeGetCustomer(locationId);
    }
    /**
     * GETs the Stripe customer record for the stored email at the given location, keeps it in
     * memory, and broadcasts without a SOURCE extra.
     */
    public void stripeGetCustomer(String locationId) {
        Log.i("INFO", "Stripe Get Customer... Location ID [" + locationId + "]");
        Context context = getApplicationContext();
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        // Fetch the Stripe Customer details for this user...
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Stripe Get Customer) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);
                // Save the response in a global variable for later use
                AppManager.getInstance().stripeCustomer = response;
                // Broadcast the Stripe information to the listener activity
                Intent sendIntent = new Intent();
                sendIntent.setAction("com.belvotra.BelvoTra.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
                sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(sendIntent);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Stripe Get Customer)... Error Message [" + error.getMessage() + "]");
            }
        };
        String url = "https://api.loyalty-service.example/ws/mobile/stripegetcustomer.php";
        url += "?appid=" + AppManager.getInstance().getAppId();
        url += "&email=" + Uri.encode(email);
        url += "&locationid=" + locationId;
        // Create the Request...
        JsonObjectRequest request = new JsonObjectRequest(url, null, successListener, errorListener);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
    /**
     * Convenience overload that uses the stored location id, or "" when none is stored.
     */
    public void openEdgeGetCustomer() {
        Log.i("INFO", "OpenEdge Get Customer...");
        Context context = getApplicationContext();
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        openEdgeGetCustomer(locationId);
    }
    /**
     * Same request-store-broadcast pattern as the Stripe lookup, using a different endpoint,
     * AppManager field and broadcast action.
     */
    public void openEdgeGetCustomer(String locationId) {
        Log.i("INFO", "OpenEdge Get Customer... Location ID [" + locationId + "]");
        Context context = getApplicationContext();
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        // Fetch the OpenEdge Customer details for this user...
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (OpenEdge Get Customer) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);
                // Save the response in a global variable for later use
                AppManager.getInstance().openEdgeCustomer = response;
                // Broadcast the OpenEdge information to the listener activity
                Intent sendIntent = new Intent();
                sendIntent.setAction("com.belvotra.BelvoTra.WEB_SERVICE_OPENEDGE_CUSTOMER_RECEIVED");
                sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(sendIntent);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (OpenEdge Get Customer)... Error Message [" + error.getMessage() + "]");
            }
        };
        String url = "https://api.loyalty-service.example/ws/mobile/openedgegetcustomer.php";
        url += "?appid=" + AppManager.getInstance().getAppId();
        url += "&email=" + Uri.encode(email);
        url += "&locationid=" + locationId;
        // Create the Request...
        JsonObjectRequest request = new JsonObjectRequest(url, null, successListener, errorListener);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
    /**
     * Unlike the Stripe and OpenEdge lookups, this has no location overload and always uses the
     * stored location id.
     */
    public void monerisGetCustomer() {
        Log.i("INFO", "Moneris Get Customer...");
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        // Fetch the Moneris Customer details for this user...
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Moneris Get Customer) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);
                // Save the response in a global variable for later use
                AppManager.getInstance().monerisCustomer = response;
                // Broadcast the Moneris information to the listener activity
                Intent sendIntent = new Intent();
                sendIntent.setAction("com.belvotra.BelvoTra.WEB_SERVICE_MONERIS_CUSTOMER_RECEIVED");
                sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(sendIntent);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Moneris Get Customer)... Error Message [" + error.getMessage() + "]");
            }
        };
        String url = "https://api.loyalty-service.example/ws/mobile/monerisgetcustomer.php";
        url += "?appid=" + AppManager.getInstance().getAppId();
        url += "&email=" + Uri.encode(email);
        url += "&locationid=" + locationId;
        // Create the Request...
        JsonObjectRequest request = new JsonObjectRequest(url, null, successListener, errorListener);
        // No retry policy is set, so Volley's default timeout and retry count apply, unlike the
        // neighbouring customer lookups.
        request.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
    /**
     * Posts a balance change signed with an HMAC, and reloads the app content once the server
     * accepts it. The amount string goes into both the blueprint and the body exactly as passed,
     * so its formatting, for example "5.00" versus "5", changes the hash.
     */
    public void updateAccountBalance(String amount) {
        Log.i("INFO", "Update Account Balance [" + amount + "]");
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getAppDeviceId();
        String email = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        Map<String, String> parameters = new HashMap<>();
        String blueprint = deviceId + "." + AppManager.getInstance().getAppId() + "." + email + ".1.5.1." + amount;
        // The app id is both part of the signed text and the HMAC key. If hashing fails, an empty
        // hash is still sent.
        String hash = generateHashHMAC(blueprint, AppManager.getInstance().getAppId());
        parameters.put("deviceid", deviceId);
        parameters.put("amount", amount);
        parameters.put("hash", hash);
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("email", email);
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Update Account Balance) = [" + response.toString() + "]");
                try {
                    boolean error = response.getBoolean("error");
                    // Only an explicit error=false triggers the reload. The new balance reaches
                    // screens through that reload's broadcast, whose source is the account-balance
                    // refresh action.
                    if (error == false) {
                        // Reload the app content to get latest balance and application status
                        String actionUpdateAccountBalance = "com.belvotra.BelvoTra.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH";
                        getAppContent(actionUpdateAccountBalance);
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Update Account Balance)... Message [" + e.getMessage() + "]");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Account Balance)... Error Message [" + error.getMessage() + "]");
            }
        };
        String url = "https://api.loyalty-service.example/ws/mobile/updatebalance.php";
        // Create the Request...
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(parameters), successListener, errorListener);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + parameters.toString() + "]");
    }
}
