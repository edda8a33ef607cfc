/*
 * Runs the network app flow end to end and checks how it changes the app that is loaded. The flow
 * starts from the launcher, goes through the list of the network's car washes, then the chosen
 * wash's summary, then Start Washing. startWashingAt asserts each screen on the way and returns
 * the activity that Start Washing opens. The tests then read BackendStandIn's recorded requests
 * and the shared preferences to see which app and location were loaded and whether the stored
 * sign-in email survived.
 */
package com.belvotra.BelvoTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.belvotra.BelvoTra.activities.NetworkAppLocationsActivity;
import com.belvotra.BelvoTra.activities.NetworkAppSummaryActivity;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class NetworkAppTest {

    /**
     * The app's preferences, read and written directly to set up and check the sign-in state.
     */
    private final SharedPreferences prefs = AppDriver.prefs();

    @Before
    public void setUp() {
        AppDriver.startOnboardedDevice();
        // Stores a signed-in email so that each test can see whether switching apps clears it.
        prefs.edit().putString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "pat@example.com").commit();
    }

    @After
    public void tearDown() {
        AppDriver.stopApp();
    }

    /** Launches the network app from the launcher, picks the car wash of that row and starts washing. */
    private Activity startWashingAt(int row, String name) {
        // Launching the summary activity from the launcher lands, after follow, on the locations
        // list, as the next assertion requires.
        Activity locations = AppDriver.follow(AppDriver.launch(AppDriver.launcherIntent(NetworkAppSummaryActivity.class.getName())));
        assertTrue(locations instanceof NetworkAppLocationsActivity);
        ListView list = locations.findViewById(R.id.listview_network_app_locations);
        // The adapter is set only once the car washes have loaded.
        AppDriver.waitUntil("the network's car washes", () -> list.getAdapter() != null);
        assertTrue(AppDriver.screenText(list.getAdapter().getView(row, null, list)).startsWith(name));
        // Row is passed as both position and id, matching how the list's click handler is driven
        // here.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Activity summary = AppDriver.follow(locations);
        assertTrue(summary instanceof NetworkAppSummaryActivity);
        assertTrue(AppDriver.screenText(summary.getWindow().getDecorView()).contains(name));
        ImageView image = summary.findViewById(R.id.img_network_app_location_image);
        // The image loads asynchronously; waiting until it is a BitmapDrawable shows the load
        // finished before the screen is left.
        AppDriver.waitUntil("the car wash image", () -> image.getDrawable() instanceof BitmapDrawable);
        summary.findViewById(R.id.button_network_app_summary_start_washing).performClick();
        return AppDriver.follow(summary);
    }

    @Test
    public void networkAppStartsWashingAtTheChosenCarWash() {
        Activity tabs = startWashingAt(1, "Bubbles Auto Wash Lakeside");
        assertTrue(tabs instanceof TabsActivity);
        // Choosing row 1 must load the content of SECOND_APP_ID and the menu of location 2001.
        assertEquals("SECOND_APP_ID", BackendStandIn.last("getappcontent").param("appid"));
        assertEquals("2001", BackendStandIn.last("getmenuitems").param("locationid"));
        assertEquals("Bubbles Auto Wash", AppManager.getInstance().appContent.optJSONObject("app").optString("appName"));
        // Another app than the one loaded: the user is signed out.
        assertEquals("", prefs.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", null));
    }

    @Test
    public void sameAppKeepsTheUserSignedIn() {
        // Sets the stored app id to the one the chosen car wash uses, so the switch loads the same
        // app and the email is kept.
        prefs.edit().putString("com.belvotra.BelvoTra.KEY_APP_ID", "SECOND_APP_ID").commit();
        startWashingAt(1, "Bubbles Auto Wash Lakeside");
        assertEquals("pat@example.com", prefs.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", null));
    }
}
