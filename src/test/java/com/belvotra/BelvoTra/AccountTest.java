/*
 * Robolectric tests that drive the tab screen through the inherited helpers. They check both the
 * screens and what was sent and stored: preferences through AppDriver.prefs(), and requests and
 * user records through BackendStandIn. Steps that wait on the backend are awaited with
 * AppDriver.waitUntil, while refusals that come before any request are asserted at once.
 */
package com.belvotra.BelvoTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStandIn;

/** Sign-up and sign-in at the gates, Settings (push switch, sign out) and the referral code. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends TabsScreenTest {

    @Before
    public void setUp() {
        // Every test starts from the tab screen opened here.
        openTabs();
    }

    /**
     * Sets the text straight on the view of the current screen, without key events; the id must
     * name a TextView or a subclass of it, or the cast fails.
     */
    private void type(int id, String text) {
        ((TextView) screen().findViewById(id)).setText(text);
    }

    /**
     * Signs up from the Refer gate. The backend assigns the user id, so the test reads it back
     * from BackendStandIn and derives the expected values from it: for a userId of 42, the stored
     * token must be token-42 and the referral code R42.
     */
    @Test
    public void signingUpAtAGateReturnsToItSignedIn() {
        tapTab("Refer");
        waitFor("AccountOverview");
        assertEquals("Your Bonus Awaits", text(R.id.text_account_overview_title));
        tap(R.id.button_account_overview_sign_up);
        assertEquals("Member Sign Up", text(R.id.top_toolbar_account_overview_title));
        type(R.id.edit_account_sign_up_first_name, "Riley");
        type(R.id.edit_account_sign_up_email, "riley@example.com");
        type(R.id.edit_account_sign_up_password, "secret-9");
        tap(R.id.button_account_sign_up);
        waitFor("ReferralCode");

        assertTrue(AppDriver.prefs().getBoolean("com.belvotra.BelvoTra.KEY_USER_LOGGED_IN", false));
        assertEquals("riley@example.com", AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", ""));
        assertEquals("Riley", AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_USER_FIRST_NAME", ""));
        String userId = BackendStandIn.state().user("YOUR_APP_ID", "riley@example.com").optString("userId");
        assertEquals("token-" + userId, AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_ACCESS_TOKEN", ""));
        // The content was reloaded for the new user before the gate came back: its own code shows.
        assertEquals("riley@example.com", BackendStandIn.last("getappcontent").param("email"));
        assertEquals("Refer", text(R.id.top_toolbar_referral_code_title));
        assertEquals("R" + userId, text(R.id.text_referral_code));
    }

    /**
     * Walks through the refusals in order. An empty first name and a malformed email are caught
     * before any request, which the zero createuseraccount count proves for the first. A taken
     * email and a wrong password come back from the backend, so those two are awaited.
     */
    @Test
    public void emptyFieldsTakenEmailAndWrongPasswordAreRefused() {
        tapTab("Refer");
        waitFor("AccountOverview");
        tap(R.id.button_account_overview_sign_up);
        type(R.id.edit_account_sign_up_email, "riley@example.com");
        type(R.id.edit_account_sign_up_password, "secret-9");
        tap(R.id.button_account_sign_up);
        assertTrue(alertText().startsWith("Oops! Please enter your first name"));
        assertEquals(0, BackendStandIn.count("createuseraccount"));

        type(R.id.edit_account_sign_up_first_name, "Dana");
        type(R.id.edit_account_sign_up_email, "driver@example.com");
        tap(R.id.button_account_sign_up);
        AppDriver.waitUntil("the refusal", () -> alertText().contains("already exists"));

        // The back arrow leaves the sign-up form for the overview, where the sign-in button is.
        tap(R.id.img_account_overview_back_button);
        tap(R.id.button_account_overview_sign_in);
        type(R.id.edit_account_sign_in_email, "driver@example");
        tap(R.id.button_account_sign_in);
        assertTrue(alertText().startsWith("Oops! Please enter a valid email address"));
        type(R.id.edit_account_sign_in_email, "driver@example.com");
        type(R.id.edit_account_sign_in_password, "wrong");
        tap(R.id.button_account_sign_in);
        AppDriver.waitUntil("the refusal", () -> alertText().contains("password you entered is incorrect"));
        assertTrue(alertText().startsWith("Oops!"));
        // After the last refusal the user is still on the gate and not logged in.
        assertEquals("AccountOverviewFragment", AppDriver.screen(tabs).getClass().getSimpleName());
        assertFalse(AppDriver.prefs().getBoolean("com.belvotra.BelvoTra.KEY_USER_LOGGED_IN", false));
    }

    /**
     * The Fleet gate opens directly on the sign-in form with the overview hidden, and a successful
     * sign-in moves on to a fleet screen.
     */
    @Test
    public void fleetGateOpensOnTheSignInForm() {
        tapTab("More");
        ListView list = screen().findViewById(R.id.list_more);
        int fleet = 0;
        // Finds the Fleet row by its adapter item, so the row must exist. getChildAt then uses the
        // same position as a child index, which matches only while the list shows its first rows.
        while (!"Fleet".equals(list.getAdapter().getItem(fleet))) {
            fleet++;
        }
        list.performItemClick(list.getChildAt(fleet), fleet, 0);
        waitFor("AccountOverview");
        assertEquals(View.VISIBLE, screen().findViewById(R.id.account_sign_in_container).getVisibility());
        assertEquals(View.GONE, screen().findViewById(R.id.account_overview_container).getVisibility());
        assertEquals("Sign In", text(R.id.top_toolbar_account_overview_title));
        type(R.id.edit_account_sign_in_email, "member@example.com");
        type(R.id.edit_account_sign_in_password, "wash-me-2");
        tap(R.id.button_account_sign_in);
        AppDriver.waitUntil("the fleet screen", () -> AppDriver.screen(tabs).getClass().getSimpleName().startsWith("CarWashFleet"));
        // This is the token of the member account; the other account used in these tests gets
        // token-5001.
        assertEquals("token-5002", AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_ACCESS_TOKEN", ""));
    }

    @Test
    public void settingsSignsInSwitchesPushAndSignsOut() {
        openMore("Settings", "Settings");
        // The account header stays hidden until someone signs in.
        assertEquals(View.GONE, screen().findViewById(R.id.settings_account_header_container).getVisibility());
        assertTrue(text(R.id.text_settings_version).startsWith("Version 1.5.1"));
        tap(R.id.settings_row_account_sign_up_sign_in);
        AppDriver.signIn(tabs, "driver@example.com", "wash-me-1");
        assertEquals("SettingsFragment", AppDriver.screen(tabs).getClass().getSimpleName());
        assertEquals("Dana", text(R.id.text_settings_account_header_firstname));
        assertEquals("driver@example.com", text(R.id.text_settings_account_header_email));

        Switch push = screen().findViewById(R.id.switch_settings_row_push_notifications);
        assertTrue(push.isChecked());
        // The load count is taken before the click, so the wait looks for exactly one more load:
        // the one that follows the setting update.
        int contentLoads = BackendStandIn.count("getappcontent");
        push.performClick();
        AppDriver.waitUntil("the content reloaded", () -> BackendStandIn.count("getappcontent") == contentLoads + 1);
        BackendStandIn.Request update = BackendStandIn.last("updatepushnotificationsetting");
        // Turning the switch off sends enabled N, with the signed-in user's token and this
        // device's id.
        assertEquals("N", update.param("enabled"));
        assertEquals("token-5001", update.accessToken);
        assertEquals(AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_DEVICE_ID", ""), update.param("deviceid"));
        AppDriver.waitUntil("the setting in the content", () -> "N".equals(
                com.belvotra.BelvoTra.utilities.AppManager.getInstance().appContent.optJSONObject("settings").optString("enablePushNotifications")));

        tap(R.id.settings_row_contact_support);
        // Contact support starts a chooser; the email intent it wraps sits in EXTRA_INTENT.
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mainstreet@sparkle-wash.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        tap(R.id.button_settings_sign_out);
        // Signing out asks for confirmation, which the positive button gives.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A reload with an empty email shows that the content was fetched for a signed-out user.
        AppDriver.waitUntil("the content reloaded", () -> BackendStandIn.last("getappcontent").param("email").isEmpty());
        // The defaults true and "-" differ from the expected values, so these asserts pass only if
        // signing out stored false and empty strings, not if the keys were removed.
        assertFalse(AppDriver.prefs().getBoolean("com.belvotra.BelvoTra.KEY_USER_LOGGED_IN", true));
        assertEquals("", AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "-"));
        assertEquals("", AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_ACCESS_TOKEN", "-"));
        assertEquals(View.GONE, screen().findViewById(R.id.settings_account_header_container).getVisibility());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.settings_row_account_sign_up_sign_in).getVisibility());
        assertEquals(View.GONE, screen().findViewById(R.id.button_settings_sign_out).getVisibility());
    }

    /**
     * Signs in at the Refer gate, then checks the code, the copy to the clipboard and the four
     * invite intents.
     */
    @Test
    public void referralCodeShowsCopiesAndShares() {
        tapTab("Refer");
        AppDriver.signIn(tabs, "driver@example.com", "wash-me-1");
        assertEquals("Give $5, Get $5", text(R.id.text_referral_code_title));
        assertEquals("DANA5001", text(R.id.text_referral_code));

        tap(R.id.text_referral_code);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("DANA5001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // getNextStartedActivity hands back started intents one at a time, so each one is read
        // right after the tap that started it.
        tap(R.id.button_referral_email_invite);
        Intent email = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Here's a free credit on Sparkle Car Wash!", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Dana just gave you a FREE $5.00 credit on Sparkle Car Wash! To claim your free gift, just download the app (see links below) and be sure to enter the referral code 'DANA5001'"));
        tap(R.id.button_referral_facebook_invite);
        // The shared location link is percent-encoded in the u parameter: a colon becomes %3A and
        // a slash becomes %2F.
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fwww.backend.example%2Flocations%2F1001", shadowOf(tabs).getNextStartedActivity().getDataString());
        tap(R.id.button_referral_twitter_invite);
        // The tweet text is form-encoded: spaces become +, $ becomes %24, ! becomes %21 and '
        // becomes %27.
        assertTrue(shadowOf(tabs).getNextStartedActivity().getDataString().startsWith("https://twitter.com/intent/tweet?text=Here+is+a+FREE+%245.00+credit+on+Sparkle+Car+Wash%21+Just+enter+%27DANA5001%27"));
        tap(R.id.button_referral_whatsapp_invite);
        assertTrue(shadowOf(tabs).getNextStartedActivity().getDataString().startsWith("https://wa.me/?text=Here+is+a+FREE+%245.00+credit"));
    }
}
