package com.belvotra.BelvoTra.utilities;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Drives the Yelp review prompt, at the rhythm of AppStoreReviewManager: every fourth counted wash
 * (KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT, kept by the wash-code and scan screens) until the user
 * agrees to write a review, which opens yelpreviews.yelpReviewsUrl. There is no prompt without a
 * Yelp address; when this prompt is not shown, the app's own rating prompt gets its turn.
 */
public class YelpReviewManager {

    //////////////////////////////////////////////////////////////////////////
    // PROPERTIES ////////////////////////////////////////////////////////////
    Fragment fragment;
    Context context;

    //////////////////////////////////////////////////////////////////////////
    // INITIALIZER ///////////////////////////////////////////////////////////
    public YelpReviewManager(Fragment fragment, Context context) {
        Log.i("INFO", "Creating Yelp Review Manager...");
        this.fragment = fragment;
        this.context = context;
    }

    //////////////////////////////////////////////////////////////////////////
    // ACCESSOR METHODS //////////////////////////////////////////////////////
    public void checkDisplayYelpRatingsPrompt() {
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        int interactionCount = sharedPreferences.getInt("com.belvotra.BelvoTra.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
        boolean userResponded = sharedPreferences.getBoolean("com.belvotra.BelvoTra.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", false);
        int interactionCountThreshold = 4;
        final String yelpReviewsUrl = getYelpReviewsUrl();

        Log.i("INFO", "Check Display Yelp Ratings Prompt... " +
                "Current Interaction Count [" + interactionCount + "], " +
                "Threshold [" + interactionCountThreshold + "], " +
                "User Responded [" + userResponded + "], " +
                "URL [" + yelpReviewsUrl + "]");

        if (interactionCount > 0 && interactionCount % interactionCountThreshold == 0 && !userResponded && yelpReviewsUrl.indexOf("http") >= 0) {
            GoogleReviewsManager.ReviewPrompt.display(context, "Yelp", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    GoogleReviewsManager.ReviewPrompt.openReviewPage(fragment, "com.belvotra.BelvoTra.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", yelpReviewsUrl);
                }
            });
        } else {
            new AppStoreReviewManager(fragment, context).checkDisplayAppStoreRatingsPrompt();
        }
    }

    private String getYelpReviewsUrl() {
        // The section is optional in the content; without it there is no Yelp address.
        if (AppManager.getInstance().appContent.optJSONObject("yelpreviews") == null) {
            return "";
        }
        return AppManager.getInstance().appContent.optJSONObject("yelpreviews").optString("yelpReviewsUrl");
    }
}
