/*
 * Decides on each check whether the Google review prompt or the app store prompt is due, using an
 * interaction count and a responded flag kept in the app's private SharedPreferences.
 * checkDisplayGoogleReviewsRatingsPrompt either shows the dialog through ReviewPrompt.display or
 * hands over to AppStoreReviewManager. Tapping the positive button goes to
 * ReviewPrompt.openReviewPage, which saves the responded flag before it opens the review address,
 * so later checks skip this prompt.
 */
package com.belvotra.BelvoTra.utilities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

/**
 * Drives the Google reviews prompt, at the rhythm of AppStoreReviewManager: every fourth counted
 * wash (KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT, kept by the wash-code and scan screens) until
 * the user agrees to write a review, which opens googlereviews.googleReviewsUrl. When this prompt
 * is not due, the app's own rating prompt gets its turn, so a visit shows at most one of them.
 */
public class GoogleReviewsManager {

    //////////////////////////////////////////////////////////////////////////
    // PROPERTIES ////////////////////////////////////////////////////////////
    Fragment fragment;
    /**
     * The context builds the dialog, while the fragment above starts the review page and is passed
     * on to AppStoreReviewManager.
     */
    Context context;

    //////////////////////////////////////////////////////////////////////////
    // INITIALIZER ///////////////////////////////////////////////////////////
    public GoogleReviewsManager(Fragment fragment, Context context) {
        Log.i("INFO", "Creating Google Reviews Manager...");
        this.fragment = fragment;
        this.context = context;
    }

    //////////////////////////////////////////////////////////////////////////
    // ACCESSOR METHODS //////////////////////////////////////////////////////
    public void checkDisplayGoogleReviewsRatingsPrompt() {
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // When these were never written they read as a count of 0 and a flag of false, which keeps
        // the prompt off until the first counted wash.
        int interactionCount = sharedPreferences.getInt("com.belvotra.BelvoTra.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
        boolean userResponded = sharedPreferences.getBoolean("com.belvotra.BelvoTra.KEY_GOOGLE_REVIEWS_PROMPT_USER_RESPONDED", false);
        int interactionCountThreshold = 4;

        Log.i("INFO", "Check Display Google Reviews Ratings Prompt... " +
                "Current Interaction Count [" + interactionCount + "], " +
                "Threshold [" + interactionCountThreshold + "], " +
                "User Responded [" + userResponded + "]");

        // The count must be a positive multiple of the threshold: counts 4 and 8 show the prompt
        // and 6 does not, while 0 is kept out by the first test even though 0 % 4 is 0.
        if (interactionCount > 0 && interactionCount % interactionCountThreshold == 0 && !userResponded) {
            displayGoogleReviewsRatingsPrompt();
        } else {
            // A new AppStoreReviewManager with the same fragment and context makes its own check,
            // so skipping the Google prompt does not by itself mean no prompt is shown.
            new AppStoreReviewManager(fragment, context).checkDisplayAppStoreRatingsPrompt();
        }
    }

    public void displayGoogleReviewsRatingsPrompt() {
        Log.i("INFO", "Display Google Reviews Ratings Prompt...");

        // Read once and held in a final local so the click listener below can still use it after
        // this method has returned.
        final String googleReviewsUrl = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");

        ReviewPrompt.display(context, "Google", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ReviewPrompt.openReviewPage(fragment, "com.belvotra.BelvoTra.KEY_GOOGLE_REVIEWS_PROMPT_USER_RESPONDED", googleReviewsUrl);
            }
        });
    }

    /**
     * The dialog and the review page of the Google and Yelp prompts, which differ only in the
     * site named and the address opened.
     */
    static class ReviewPrompt {

        /**
         * The caller supplies only the positive button's action, and the negative button built
         * here just dismisses, leaving the responded flag unset so the prompt comes back at the
         * next due count.
         */
        static void display(Context context, String siteName, DialogInterface.OnClickListener writeReviewListener) {
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String userFirstName = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_FIRST_NAME", "");
            String appName = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");

            AlertDialog reviewAlertDialog = new AlertDialog.Builder(context).create();
            // An empty stored first name, which is also the default, leaves the name out of the
            // title.
            reviewAlertDialog.setTitle(userFirstName.isEmpty() ? "Enjoying Your Washes?" : "Enjoying Your Washes, " + userFirstName + "?");
            reviewAlertDialog.setMessage("Would you mind taking a moment to review " + appName + " on " + siteName + "? Your feedback helps other drivers find us.");

            reviewAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_NOT_NOW"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            reviewAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Write a Review", writeReviewListener);

            reviewAlertDialog.show();
        }

        static void openReviewPage(Fragment fragment, String userRespondedKey, String reviewUrl) {
            Log.i("INFO", "Open Review Page [" + reviewUrl + "]");

            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // While the flag stays true, later checks of the prompt tied to this key will not show
            // it; commit writes synchronously, so the flag is stored before the review page is
            // started.
            editor.putBoolean(userRespondedKey, true);
            editor.commit();

            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(reviewUrl)));
        }
    }
}
