/*
 * Asks the user whether the app may use the device location, and finishes onboarding on either
 * answer. The no button calls completeOnboarding directly. The yes button starts the platform's
 * permission request, and completeOnboarding then runs from onRequestPermissionsResult once the
 * request with REQUEST_CODE_LOCATION_PERMISSION is answered. completeOnboarding records the
 * completion flag in shared preferences, then opens TabsActivity.
 */
package com.belvotra.BelvoTra.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.belvotra.BelvoTra.utilities.Constants;

/**
 * Last onboarding screen: asks whether the app may use the location. Either answer marks
 * onboarding complete and opens the tabs; yes first asks for the location permission.
 */
public class LocationRequestActivity extends BaseActivity {

    /** Request code of the location permission request */
    static final int REQUEST_CODE_LOCATION_PERMISSION = 1;

    /** Member Variables */
    Context context;
    TextView pageTitle;
    TextView descriptionText;
    Button yesButton;
    Button noButton;

    /** Activity Overriden Methods */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_request);

        Log.i("INFO", "Inside LocationRequestActivity onCreate...");

        /** Initialize Context */
        context = this;

        /** Configure Background */
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.activity_location_request);
        relativeLayout.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

        /** Initialize Layout Elements */
        pageTitle = (TextView) findViewById(R.id.text_location_request_title);
        descriptionText = (TextView) findViewById(R.id.text_location_request_description);
        yesButton = (Button) findViewById(R.id.button_location_request_yes);
        noButton = (Button) findViewById(R.id.button_location_request_no);

        /** Populate Fields with Appropriate Content */
        pageTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_TITLE"));
        descriptionText.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_DESCRIPTION"));
        yesButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_YES"));
        noButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_NO"));

        /** Configure Button Actions */
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed YES!");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // The answer arrives in onRequestPermissionsResult, which completes onboarding.
                requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_CODE_LOCATION_PERMISSION);
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed NO!");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                completeOnboarding();
            }
        });

        /** Configure Fonts */
        AppManager.getInstance().configureHeaderFont(this, pageTitle);
        // Only the yes button gets the action button font; the no button keeps the font it already
        // has.
        AppManager.getInstance().configureActionButtonFont(this, yesButton);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Location Permission Request Answered [" + requestCode + "]");

        // The grant results are not read, so a granted, denied or dismissed request completes
        // onboarding the same way. Answers carrying any other request code are ignored.
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION) {
            completeOnboarding();
        }
    }

    /**
     * Indicates onboarding completion and opens the tabs.
     */
    private void completeOnboarding() {
        SharedPreferences settings = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The flag is written with commit, which blocks until it is stored, so it is saved before
        // TabsActivity starts.
        editor.putBoolean("com.belvotra.BelvoTra.KEY_USER_COMPLETED_ONBOARDING", true);
        editor.commit();

        Intent intent = new Intent(context, TabsActivity.class);
        startActivity(intent);
    }
}
