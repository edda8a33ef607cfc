/*
 * Lets the user pick one of the app content's locations as the favorite. onCreate fills the list
 * from AppManager's appContent "locations" array. A tap stores the chosen locationId and asks
 * BaseActivity for both the app content and the menu items, each tagged with
 * SOURCE_FAVORITE_LOCATION. The receiver, registered from onStart to onStop, records each matching
 * broadcast in one of two flags, and once both flags are set, displayNextView picks the next
 * screen. List rows and array elements share indexes, which is how a tapped position maps back to
 * its location.
 */
package com.belvotra.BelvoTra.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.belvotra.BelvoTra.utilities.Constants;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Onboarding screen shown when the app has more than one location: the location tapped becomes
 * the favorite location, the content and menu items are reloaded for it, then the location
 * request (or the tabs) follows.
 */
public class FavoriteLocationActivity extends BaseActivity {

    /** Source of the reloads that follow the choice */
    static final String SOURCE_FAVORITE_LOCATION = "com.belvotra.BelvoTra.SOURCE_FAVORITE_LOCATION_SELECTED";

    /** Member Variables */
    Context context;
    TextView pageTitle;
    ListView locationListView;
    /**
     * Kept so the click listener can map a row position back to its location object, because row i
     * was built from element i.
     */
    JSONArray locations;
    /**
     * Both flags start false and are reset on every tap. displayNextView runs only after both are
     * true, whichever broadcast arrives first.
     */
    boolean appContentReloaded = false;
    boolean menuItemsReloaded = false;
    BroadcastReceiver broadcastReceiver;

    /** Activity Overriden Methods */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_location);

        Log.i("INFO", "Inside FavoriteLocationActivity onCreate...");

        /** Initialize Context */
        context = this;

        /** Configure Background */
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.activity_favorite_location);
        relativeLayout.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

        /** Initialize Layout Elements */
        pageTitle = (TextView) findViewById(R.id.text_favorite_location_title);
        locationListView = (ListView) findViewById(R.id.listview_favorite_locations);

        /** Populate the List with the Locations of the Content */
        locations = AppManager.getInstance().appContent.optJSONArray("locations");
        ArrayList<String> locationNames = new ArrayList<String>();
        // Needs appContent to hold a "locations" array. An entry without "locationName" gives an
        // empty row, since optString returns "" for a missing key.
        for (int i = 0; i < locations.length(); i++) {
            locationNames.add(locations.optJSONObject(i).optString("locationName"));
        }
        locationListView.setAdapter(new ArrayAdapter<String>(this, R.layout.list_row_location, locationNames));

        /** Configure Location Selection */
        locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: with three locations and the second row tapped, position 1 reads
                // element 1's "locationId". A missing id is stored as an empty string.
                String locationId = locations.optJSONObject(position).optString("locationId");
                Log.i("INFO", "Selected Favorite Location [" + locationId + "]");

                /** Store the favorite location */
                SharedPreferences settings = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                // commit writes synchronously, so the id is stored before the reloads are
                // requested.
                settings.edit().putString("com.belvotra.BelvoTra.KEY_LOCATION_ID", locationId).commit();
                saveLocationId(locationId);

                /** Reload the content and menu items for this location; the receiver goes on */
                appContentReloaded = false;
                menuItemsReloaded = false;
                getAppContent(SOURCE_FAVORITE_LOCATION);
                getMenuItems(SOURCE_FAVORITE_LOCATION);
            }
        });

        /** Configure Fonts */
        AppManager.getInstance().configureHeaderFont(this, pageTitle);
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED");
        intentFilter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_MENU_ITEMS_RECEIVED");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts with any other source extra, or none, return here, so reloads started
                // elsewhere never advance this screen.
                if (!SOURCE_FAVORITE_LOCATION.equals(intent.getStringExtra("com.belvotra.BelvoTra.SOURCE"))) {
                    return;
                }
                if (intent.getAction().equals("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                    appContentReloaded = true;
                }
                if (intent.getAction().equals("com.belvotra.BelvoTra.WEB_SERVICE_MENU_ITEMS_RECEIVED")) {
                    menuItemsReloaded = true;
                }
                // Both action checks run on every matching broadcast. The screen advances on the
                // second one, and again on any later matching broadcast while both flags stay
                // true.
                if (appContentReloaded && menuItemsReloaded) {
                    displayNextView();
                }
            }
        };
        // From Android 13 the not-exported flag can be passed, which keeps broadcasts from other
        // apps out of this receiver. Older versions take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart. Broadcasts that come while the activity is
        // stopped are missed, and the flags stay as they were.
        unregisterReceiver(broadcastReceiver);
        super.onStop();
    }

    /**
     * Shows the location permission request, or ends onboarding and opens the tabs when
     * "skipLocationPermissionView" is "Y".
     */
    private void displayNextView() {
        String skipLocationRequestPermissionView = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipLocationPermissionView");

        // Only the exact string "Y" skips. A missing "skipLocationPermissionView" gives "", which
        // shows the location request.
        if ("Y".equals(skipLocationRequestPermissionView)) {
            SharedPreferences settings = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            settings.edit().putBoolean("com.belvotra.BelvoTra.KEY_USER_COMPLETED_ONBOARDING", true).commit();
            startActivity(new Intent(context, TabsActivity.class));
        }
        else {
            startActivity(new Intent(context, LocationRequestActivity.class));
        }
    }
}
