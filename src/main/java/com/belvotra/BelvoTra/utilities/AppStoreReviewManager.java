/*
 * Drives a staged in-app rating prompt. checkDisplayAppStoreRatingsPrompt reads an interaction
 * count and a responded flag from the app's private shared preferences, and it opens the first
 * dialog on every fourth interaction until a response is recorded. That dialog's negative button
 * leads to a feedback dialog, which opens a configured web address or an email chooser. Its
 * positive button leads to a dialog that opens the Play store listing. The responded flag is
 * written only when the email chooser is launched or a store page starts, so any other way out
 * keeps the prompt due at the next multiple of four.
 */
package com.belvotra.BelvoTra.utilities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

public class AppStoreReviewManager {

    //////////////////////////////////////////////////////////////////////////
    // PROPERTIES ////////////////////////////////////////////////////////////
    Fragment fragment;
    /**
     * Builds all three dialogs and the failure toast, and supplies the package name used in both
     * store links.
     */
    Context context;

    //////////////////////////////////////////////////////////////////////////
    // INITIALIZER ///////////////////////////////////////////////////////////
    public AppStoreReviewManager(Fragment fragment, Context context) {
        Log.i("INFO", "Creating App Store Review Manager...");
        this.fragment = fragment;
        this.context = context;
    }

    //////////////////////////////////////////////////////////////////////////
    // ACCESSOR METHODS //////////////////////////////////////////////////////
    public void checkDisplayAppStoreRatingsPrompt() {
        // Every read and write in this class uses this same preferences file name, so the count,
        // the flag and the first name must all be stored there.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        int interactionCount = sharedPreferences.getInt("com.belvotra.BelvoTra.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", 0);
        boolean userResponded = sharedPreferences.getBoolean("com.belvotra.BelvoTra.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", false);
        int interactionCountThreshold = 4;

        Log.i("INFO", "Check Display App Store Ratings Prompt... " + "" +
                "Current Interaction Count [" + interactionCount + "], " +
                "Threshold [" + interactionCountThreshold + "], " +
                "User Responded [" + userResponded + "]");

        // Shows the prompt when the count is a positive multiple of the threshold and no response
        // is recorded. Counts 4 and 8 show it and 5 does not. A count of 0, which is also the
        // default for a missing key, is excluded even though 0 % 4 is 0.
        if(interactionCount > 0 && interactionCount % interactionCountThreshold == 0 && !userResponded) {
            displayAppStoreRatingsPrompt();
        }
    }

    /**
     * Public, so callers can show the prompt without the count check. The title is personalized
     * with the stored first name when there is one.
     */
    public void displayAppStoreRatingsPrompt() {
        Log.i("INFO", "Display App Store Ratings Prompt...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String userFirstName = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_FIRST_NAME","");

        String alertMessage = "";
        // A missing name defaults to the empty string and gives the plain question ending in "?".
        // Otherwise the name follows a comma, as in "..., <name>?".
        if(userFirstName.isEmpty()) {
            alertMessage = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_RATE_APP_HOW_DO_YOU_LIKE") + "?";
        } else {
            alertMessage = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_RATE_APP_HOW_DO_YOU_LIKE") + ", " + userFirstName + "?";
        }

        AlertDialog ratingAlertDialog = new AlertDialog.Builder(context).create();
        ratingAlertDialog.setTitle(alertMessage);

        // Negative
        ratingAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_ITS_OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Neither button of this first dialog writes the responded flag; only the
                // follow-up dialogs can lead to that.
                displayNegativeRatingPrompt();
            }
        });

        // Positive
        ratingAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_ITS_GREAT"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayPositiveRatingPrompt();
            }
        });

        ratingAlertDialog.show();
    }

    /**
     * Reached from the negative answer, and offers feedback instead of a store rating; "not now"
     * records nothing.
     */
    private void displayNegativeRatingPrompt() {
        Log.i("INFO", "Display Negative Rating Prompt...");

        // Read once when the dialog is built and captured by the button listener. optString gives
        // an empty string when the key is absent, and that sends the click to email.
        final String sAppStoreReviewFeedbackUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("appStoreReviewFeedbackUrl");

        AlertDialog feedbackAlertDialog = new AlertDialog.Builder(context).create();
        feedbackAlertDialog.setTitle(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_RATE_LOVE_TO_HEAR_MORE"));
        feedbackAlertDialog.setMessage(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_NEGATIVE_RATING_PROMPT_BODY"));

        // Negative
        feedbackAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_NOT_NOW"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Positive
        feedbackAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_GIVE_FEEDBACK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Any value containing "http" anywhere is opened as a web address, so one starting
                // with https passes. An empty or non-web value falls back to the email composer.
                if(!sAppStoreReviewFeedbackUrl.isEmpty() && sAppStoreReviewFeedbackUrl.indexOf("http") >= 0) {
                    openWebAddressExternally(sAppStoreReviewFeedbackUrl);
                } else {
                    displayFeedbackEmail();
                }
            }
        });

        feedbackAlertDialog.show();
    }

    /**
     * Reached from the positive answer. Its rating button hands off to displayAppStoreReviewPage,
     * which records the response.
     */
    private void displayPositiveRatingPrompt() {
        Log.i("INFO", "Display Positive Rating Prompt...");

        AlertDialog feedbackAlertDialog = new AlertDialog.Builder(context).create();
        feedbackAlertDialog.setTitle(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_EXCELLENT") + "!");
        feedbackAlertDialog.setMessage(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_POSITIVE_RATING_PROMPT_BODY"));

        // Negative
        feedbackAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_NOT_NOW"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Positive
        feedbackAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_GIVE_RATING"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayAppStoreReviewPage();
            }
        });

        feedbackAlertDialog.show();
    }

    private void displayFeedbackEmail() {
        Log.i("INFO", "Display Feedback Email...");

        SharedPreferences sp = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The flag is committed before the chooser opens, so the prompt stops even if the user
        // then cancels without sending. commit writes synchronously.
        editor.putBoolean("com.belvotra.BelvoTra.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", true);
        editor.commit();

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/email");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { AppManager.getInstance().getSupportEmailAddress() });
        String sAppVersion = "1.5.1";
        // Leading blank lines leave room for the user's text above a footer with the manufacturer,
        // model, OS release and app version.
        emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v" + sAppVersion);
        // A chooser lets the user pick the mail app, and it is started through the fragment.
        fragment.startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }

    private void openWebAddressExternally(String sWebAddress) {
        Log.i("INFO", "Open Web Address [" + sWebAddress + "]");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(sWebAddress));
        fragment.startActivity(intent);
    }

    /**
     * Public, so it can also be called directly. It tries the Play store app first, then the web
     * listing, then shows a toast.
     */
    public void displayAppStoreReviewPage()
    {
        Log.i("INFO", "Display App Store Review Page...");

        SharedPreferences sp = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // Launch Google Play app.
        try {
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
            // The flag is set only after startActivity returns without throwing, so a launch that
            // fails leaves the prompt due again.
            editor.putBoolean("com.belvotra.BelvoTra.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", true);
            editor.commit();
        } catch(android.content.ActivityNotFoundException exception) {
            // If Google Play isn't installed for some reason, open Google Play in the default web browser...
            try {
                // Reached only when no app handles the market scheme. It opens the same package's
                // listing in a browser.
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                editor.putBoolean("com.belvotra.BelvoTra.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", true);
                editor.commit();
            } catch (android.content.ActivityNotFoundException exception2) {
                // But if that somehow fails too... tell the user what's up.
                Toast.makeText(context, "Unable to access Google Play store. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
