package com.belvotra.BelvoTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendStandIn;

/**
 * The Google, Yelp and app rating prompts, checked where the single wash starts (the check-in of
 * the Wash tab) after every fourth counted wash.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest extends TabsScreenTest {

    private Intent started;

    @Before
    public void setUp() throws Exception {
        // The content's branch to the check-in view, where the prompts are checked.
        AppDriver.style("enforceSingleWashLocationCheck", "Y");
    }

    /** The device after this many counted washes (the wash-code and scan screens count them). */
    private void washes(int count) {
        AppDriver.prefs().edit()
                .putInt("com.belvotra.BelvoTra.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", count)
                .putInt("com.belvotra.BelvoTra.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", count)
                .putInt("com.belvotra.BelvoTra.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", count).commit();
    }

    /** Launches the app, signed in as Dana at the Wash tab's gate, and returns the prompt shown, if any. */
    private AlertDialog openWashSignedIn() {
        openTabs();
        tapWash();
        AppDriver.signIn(tabs, "driver@example.com", "wash-me-1");
        return alert();
    }

    private AlertDialog tapWash() {
        ShadowAlertDialog.reset();
        tapTab("Wash");
        return alert();
    }

    private static String text(AlertDialog dialog) {
        return shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage();
    }

    private String tapAndFollow(AlertDialog dialog, int button) {
        while (shadowOf(tabs).getNextStartedActivity() != null) {
            // Screens started before the tap are not its answer.
        }
        tap(dialog.getButton(button));
        started = shadowOf(tabs).getNextStartedActivity();
        return started == null ? null : started.getAction() + " " + started.getDataString();
    }

    @Test
    public void googlePromptOnTheFourthWashOpensTheReviewsThenTheAppRatingTakesItsTurn() {
        washes(4);
        AlertDialog google = openWashSignedIn();
        assertEquals("Enjoying Your Washes, Dana? | Would you mind taking a moment to review Sparkle Car Wash on Google? Your feedback helps other drivers find us.", text(google));
        assertEquals("android.intent.action.VIEW https://www.backend.example/reviews/google", tapAndFollow(google, AlertDialog.BUTTON_POSITIVE));
        assertTrue(AppDriver.prefs().getBoolean("com.belvotra.BelvoTra.KEY_GOOGLE_REVIEWS_PROMPT_USER_RESPONDED", false));

        // Answered: the next visit at the same count gives the app's own rating prompt.
        AlertDialog app = tapWash();
        assertEquals("How do you like this app so far, Dana? | ", text(app));
        assertNull(tapAndFollow(app, AlertDialog.BUTTON_POSITIVE));
        AlertDialog excellent = alert();
        assertEquals("Excellent!", shadowOf(excellent).getTitle().toString());
        assertEquals("android.intent.action.VIEW market://details?id=com.belvotra.BelvoTra", tapAndFollow(excellent, AlertDialog.BUTTON_POSITIVE));
        assertTrue(AppDriver.prefs().getBoolean("com.belvotra.BelvoTra.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", false));
        assertNull(tapWash());
    }

    @Test
    public void yelpPromptWithoutAGoogleAddressFollowsTheRhythm() throws Exception {
        synchronized (BackendStandIn.lock()) {
            BackendStandIn.state().content.getJSONObject("apps").getJSONObject("YOUR_APP_ID").getJSONObject("appContent")
                    .getJSONObject("googlereviews").put("googleReviewsUrl", "");
        }
        washes(3);
        assertNull(openWashSignedIn());
        washes(4);
        AlertDialog yelp = tapWash();
        assertEquals("Enjoying Your Washes, Dana? | Would you mind taking a moment to review Sparkle Car Wash on Yelp? Your feedback helps other drivers find us.", text(yelp));
        // Not now: the prompt comes back at the same count until answered.
        assertNull(tapAndFollow(yelp, AlertDialog.BUTTON_NEGATIVE));
        yelp = tapWash();
        assertEquals("android.intent.action.VIEW https://www.backend.example/reviews/yelp", tapAndFollow(yelp, AlertDialog.BUTTON_POSITIVE));

        // The app's rating prompt, answered "It's OK": the feedback email to support.
        AlertDialog app = tapWash();
        tapAndFollow(app, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog feedback = alert();
        assertEquals("We'd love to hear more", shadowOf(feedback).getTitle().toString());
        assertEquals("android.intent.action.CHOOSER null", tapAndFollow(feedback, AlertDialog.BUTTON_POSITIVE));
        Intent email = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mainstreet@sparkle-wash.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(AppDriver.prefs().getBoolean("com.belvotra.BelvoTra.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", false));
    }
}
