/*
 * Reads the locations array of the app content and, for each entry, replaces the proximity alert
 * tied to that entry's PendingIntent with one centred on its latitude and longitude, with
 * detectionRadiusMeters as the radius. The singleton and its synchronized methods keep two
 * configuration runs from interleaving their remove and add calls.
 */
package com.belvotra.BelvoTra.utilities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a geofence (a proximity alert of the framework's LocationManager) around each loaded
 * location. Callers run configureGeofence() off the main thread. After a reboot only the cached
 * JSON_APP_CONTENT is there, so it is read when no content is loaded.
 */
public class GeofenceConfigurationManager {

    private static GeofenceConfigurationManager instance;

    /**
     * Lazily creates the single instance; being synchronized on the class, concurrent first calls
     * get the same object.
     */
    public static synchronized GeofenceConfigurationManager getInstance() {
        if (instance == null) {
            instance = new GeofenceConfigurationManager();
        }
        return instance;
    }

    public synchronized void configureGeofence() {
        Context context = AppManager.getInstance().getApplicationContext();
        JSONObject appContent = AppManager.getInstance().appContent;
        try {
            if (appContent == null) {
                SharedPreferences prefs = context.getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                String appContentJson = prefs.getString("JSON_APP_CONTENT", "");
                // An empty cached string means no content was ever saved, so there are no
                // locations to watch.
                if (appContentJson.isEmpty()) {
                    Log.i("INFO", "No App Content to Configure Geofence");
                    return;
                }
                appContent = new JSONObject(appContentJson);
            }
            JSONArray locations = appContent.optJSONArray("locations");
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // A missing locations array leaves locations null, and the loop does nothing.
            for (int i = 0; (locations != null) && (i < locations.length()); i++) {
                JSONObject location = locations.getJSONObject(i);
                String locationId = location.optString("locationId");
                Intent intent = new Intent("com.belvotra.BelvoTra.GEOFENCE_TRANSITION");
                intent.setPackage(context.getPackageName());
                intent.putExtra("com.belvotra.BelvoTra.KEY_LOCATION_ID", locationId);
                // Request code i tells the PendingIntents apart, since extras do not count when
                // PendingIntents are matched; FLAG_UPDATE_CURRENT refreshes the location id of
                // entry i. The intent is mutable so that the framework can add its entering flag
                // when the alert fires.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // Removing first means that a rerun for entry i leaves one alert, not two.
                locationManager.removeProximityAlert(pendingIntent);
                // An expiration of -1 keeps the alert until it is removed. A missing coordinate or
                // radius throws JSONException, which ends the loop and leaves the later entries
                // unregistered.
                locationManager.addProximityAlert(location.getDouble("latitude"), location.getDouble("longitude"),
                        (float) location.getDouble("detectionRadiusMeters"), -1, pendingIntent);
                Log.i("INFO", "Geofence Configured for Location ID [" + locationId + "]");
            }
        } catch (JSONException | SecurityException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred Configuring Geofence... Message [" + e.getMessage() + "]");
        }
    }
}
