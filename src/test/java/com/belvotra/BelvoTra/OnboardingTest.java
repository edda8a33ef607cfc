/*
 * Walks a fresh device through first-launch onboarding and checks where it ends up.
 * throughDisclaimer covers Welcome and the Disclaimer and returns the next screen; which screen
 * that is depends on the style flags and on the backend content set before the launch. The tests
 * then finish that screen and use assertOnboardedInTabs to check that the tabs opened and the
 * onboarding-complete flag was saved. The backend content is edited only while holding
 * BackendStandIn.lock().
 */
package com.belvotra.BelvoTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.belvotra.BelvoTra.activities.FavoriteLocationActivity;
import com.belvotra.BelvoTra.activities.LoadingActivity;
import com.belvotra.BelvoTra.activities.LocationRequestActivity;
import com.belvotra.BelvoTra.activities.PhoneNumberEntryActivity;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * The backend's appContent object for the app; edits to it change what the app loads on its
     * next request.
     */
    private JSONObject content;

    @Before
    public void setUp() throws Exception {
        AppDriver.startDevice();
        content = AppDriver.backendApp().getJSONObject("appContent");
    }

    @After
    public void tearDown() {
        AppDriver.stopApp();
    }

    /** First launch: Welcome, then the Disclaimer, acknowledged and continued. */
    private Activity throughDisclaimer() {
        Activity welcome = AppDriver.follow(AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class)));
        // Checks the whole Welcome text, line by line, including the button label.
        assertEquals("Welcome\nReady to experience the\nfuture of car washing?\nGet Started\n", AppDriver.screenText(welcome.findViewById(R.id.activity_welcome)));
        welcome.findViewById(R.id.button_welcome_get_started).performClick();
        Activity disclaimer = AppDriver.follow(welcome);
        Button continueButton = disclaimer.findViewById(R.id.button_disclaimer_continue);
        // Continue stays disabled until the acknowledge switch is turned on.
        assertFalse(continueButton.isEnabled());
        ((Switch) disclaimer.findViewById(R.id.switch_acknowledge)).performClick();
        assertTrue(continueButton.isEnabled());
        continueButton.performClick();
        // By default the next screen is the location request; includeSmsVerification with
        // skipLocationPermissionView leads to phone entry; several locations lead to the
        // favorite-location list.
        return AppDriver.follow(disclaimer);
    }

    private void assertOnboardedInTabs(Activity tabs) {
        assertTrue(tabs instanceof TabsActivity);
        assertTrue(AppDriver.prefs().getBoolean("com.belvotra.BelvoTra.KEY_USER_COMPLETED_ONBOARDING", false));
    }

    @Test
    public void firstLaunchOnboardsThroughTheLocationRequest() {
        Activity request = throughDisclaimer();
        assertTrue(request instanceof LocationRequestActivity);
        // The onboarding flag is not set while the location request is still open.
        assertFalse(AppDriver.prefs().getBoolean("com.belvotra.BelvoTra.KEY_USER_COMPLETED_ONBOARDING", false));
        request.findViewById(R.id.button_location_request_yes).performClick();
        // The permission dialog is not shown in Robolectric, so the test reads the recorded
        // request and answers it itself.
        ShadowActivity.PermissionsRequest asked = shadowOf(request).getLastRequestedPermission();
        assertEquals("android.permission.ACCESS_FINE_LOCATION", asked.requestedPermissions[0]);
        // The system answers the permission dialog.
        request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertOnboardedInTabs(AppDriver.follow(request));
    }

    @Test
    public void declinedLocationRequestStillOnboards() {
        Activity request = throughDisclaimer();
        // Declining location must still finish onboarding.
        request.findViewById(R.id.button_location_request_no).performClick();
        assertOnboardedInTabs(AppDriver.follow(request));
    }

    @Test
    public void smsVerificationSavesThePhoneNumber() throws Exception {
        AppDriver.style("includeSmsVerification", "Y");
        AppDriver.style("skipLocationPermissionView", "Y");
        Activity entry = throughDisclaimer();
        assertTrue(entry instanceof PhoneNumberEntryActivity);
        ((EditText) entry.findViewById(R.id.edit_phone_number)).setText("5550123");
        entry.findViewById(R.id.button_phone_number_continue).performClick();
        assertOnboardedInTabs(AppDriver.follow(entry));
        // The phone number reaches the loaded settings only after a later content load, so the
        // test waits for it.
        AppDriver.waitUntil("content with the phone number",
                () -> "5550123".equals(AppManager.getInstance().appContent.optJSONObject("settings").optString("phoneNumber")));
    }

    @Test
    public void severalLocationsAskForTheFavoriteOne() throws Exception {
        AppDriver.style("skipLocationPermissionView", "Y");
        // Edits the backend's JSON while holding its lock, so the change does not interleave with
        // the backend reading the same object.
        synchronized (BackendStandIn.lock()) {
            // Copies location 0 through a toString round trip so the copy shares no objects with
            // it, gives it id 1002 and a new name, and appends it at index 1.
            content.getJSONArray("locations").put(new JSONObject(content.getJSONArray("locations").getJSONObject(0).toString())
                    .put("locationId", "1002").put("locationName", "Sparkle Car Wash Oak Avenue"));
        }
        Activity favorite = throughDisclaimer();
        assertTrue(favorite instanceof FavoriteLocationActivity);
        ListView list = favorite.findViewById(R.id.listview_favorite_locations);
        assertEquals("Sparkle Car Wash Oak Avenue", list.getAdapter().getItem(1));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertOnboardedInTabs(AppDriver.follow(favorite));
        // The chosen location is stored locally, sent through savelocationid, and then used for
        // both the content and the menu requests.
        assertEquals("1002", AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", ""));
        AppDriver.waitUntil("the location saved", () -> BackendStandIn.count("savelocationid") > 0);
        assertEquals("1002", BackendStandIn.last("savelocationid").param("locationid"));
        assertEquals("1002", BackendStandIn.last("getappcontent").param("locationid"));
        assertEquals("1002", BackendStandIn.last("getmenuitems").param("locationid"));
    }

    @Test
    public void favoriteLocationPickedAgainOpensTheNextScreenOnce() throws Exception {
        synchronized (BackendStandIn.lock()) {
            content.getJSONArray("locations").put(new JSONObject(content.getJSONArray("locations").getJSONObject(0).toString())
                    .put("locationId", "1002").put("locationName", "Sparkle Car Wash Oak Avenue"));
        }
        Activity favorite = throughDisclaimer();
        ListView list = favorite.findViewById(R.id.listview_favorite_locations);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // getNextStartedActivity removes the intent it returns, so each wait consumes the one
        // screen started by a pick.
        AppDriver.waitUntil("the location request", () -> shadowOf(favorite).getNextStartedActivity() != null);
        // The user comes back from the location request and picks the other location.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppDriver.waitUntil("the location request again", () -> shadowOf(favorite).getNextStartedActivity() != null);
        AppDriver.settle();
        // After things settle no extra start is queued, so each pick opened its screen exactly
        // once.
        assertNull(shadowOf(favorite).getNextStartedActivity());
    }
}
