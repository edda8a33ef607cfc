/*
 * Shows an onboarding disclaimer screen whose background, disclaimer text and button colors come
 * from the "styles" object in the AppManager singleton's appContent, then sends the user to the
 * next onboarding screen once they acknowledge it. When the activity is recreated, onCreate first
 * reloads appContent and menuItems from SharedPreferences, which matters because every later style
 * lookup uses appContent without a null check. The acknowledge switch calls refreshView, which
 * ties the continue button's enabled state and background to the switch. The continue handler
 * picks the next screen from the includeSmsVerification flag, the number of locations and the
 * skipLocationPermissionView flag.
 */
package com.belvotra.BelvoTra.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.belvotra.BelvoTra.utilities.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisclaimerActivity extends BaseActivity {

    /** Member Variables */
    Context context;
    TextView pageTitle;
    TextView disclaimerText;
    Switch switchAcknowledge;
    Button continueButton;

    /** Activity Overriden Methods */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);

        /** Restore cached app content and menu items when the activity is recreated */
        Log.i("", "Inside DisclaimerActivity onCreate...savedInstanceState is null [" + (savedInstanceState == null) + "]");
        // Restoring runs only when savedInstanceState is non-null; on a fresh start the code
        // relies on appContent already being set in AppManager.
        if (savedInstanceState != null) {
            try {
                SharedPreferences settings = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                String jsonAppContent = settings.getString("JSON_APP_CONTENT", "");
                String jsonMenuItems = settings.getString("JSON_MENU_ITEMS", "");

                // Only fields that are still null are filled, so content already in memory wins
                // over the cached copy. An empty stored string, which is also the default for a
                // missing key, is skipped.
                if (AppManager.getInstance().appContent == null && !jsonAppContent.isEmpty()) {
                    AppManager.getInstance().appContent = new JSONObject(jsonAppContent);
                }
                if (AppManager.getInstance().menuItems == null && !jsonMenuItems.isEmpty()) {
                    AppManager.getInstance().menuItems = new JSONArray(jsonMenuItems);
                }
            }
            catch (JSONException e) {
                // Both parses share one try block, so if the appContent JSON is malformed,
                // menuItems is not parsed either and both stay as they were.
                Log.e("ERROR","Exception Occurred... Message [" + e.getMessage() + "]");
            }
        }

        /** Initialize Context */
        context = this;

        /** Configure Custom Background */
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.activity_disclaimer);
        // optJSONObject returns null when "styles" is absent, so this chain requires that key.
        // optString gives "" for a missing key and the text "null" for a JSON null, which is why
        // the checks below reject both.
        String startColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("onboardingViewBackgroundColorTop");
        String endColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("onboardingViewBackgroundColorBottom");

        boolean hasStartColor = false;
        boolean hasEndColor = false;

        // A value counts as a color only if it contains "rgb". For example "rgb(10,20,30)" passes,
        // while "#0A141E" or an explicit null falls back to the constant.
        if (startColor != null && !"null".equals(startColor) && !startColor.isEmpty() && startColor.indexOf("rgb") >= 0) {
            hasStartColor = true;
        }
        if (endColor != null && !"null".equals(endColor) && !endColor.isEmpty() && endColor.indexOf("rgb") >= 0) {
            hasEndColor = true;
        }

        // Both ends must be valid; if only one is, the screen uses the single default color rather
        // than a half-configured gradient.
        if (hasStartColor && hasEndColor) {

            int colorArray[] = new int[2];
            colorArray[0] = AppManager.getInstance().getColorWithRGB(startColor);
            colorArray[1] = AppManager.getInstance().getColorWithRGB(endColor);

            GradientDrawable gradient = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, colorArray);

            gradient.setShape(GradientDrawable.RECTANGLE);
            relativeLayout.setBackground(gradient);
        }
        else {
            relativeLayout.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
        }

        /** Initialize Layout Elements */
        pageTitle = (TextView) findViewById(R.id.text_disclaimer_title);
        disclaimerText = (TextView) findViewById(R.id.text_disclaimer_description);
        switchAcknowledge = (Switch) findViewById(R.id.switch_acknowledge);
        continueButton = (Button) findViewById(R.id.button_disclaimer_continue);

        /** Populate Fields with Appropriate Content */
        String disclaimerTextValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("onboardingDisclaimerText");
        // When the key is missing or empty, the text set by the layout stays in place.
        if (!disclaimerTextValue.isEmpty()) {
            disclaimerText.setText(disclaimerTextValue);
        }

        /** Configure Switch and Continue Button Action */
        switchAcknowledge.setChecked(false);
        // Each toggle recomputes the button state, so unchecking the switch disables continue
        // again.
        switchAcknowledge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i("INFO", "Switch Enabled [" + isChecked + "]");
                refreshView();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CONTINUE!");

                /** Play click sound effect */
                view.playSoundEffect(SoundEffectConstants.CLICK);

                /** Choose the next onboarding screen */
                String smsVerificationStyle = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeSmsVerification");

                // Only the exact value "Y" sends the user to phone number entry; any other value,
                // such as "y", goes to the location logic.
                if(!smsVerificationStyle.isEmpty() && smsVerificationStyle.equals("Y")) {
                    Intent intent = new Intent(context, PhoneNumberEntryActivity.class);
                    startActivity(intent);
                }
                else {
                    // Requires a "locations" array in appContent, because optJSONArray returns
                    // null when the key is absent and length() is then called on it.
                    JSONArray locationList = AppManager.getInstance().appContent.optJSONArray("locations");
                    int locationCount = locationList.length();
                    Log.i("INFO", "Location Count [" + locationCount + "]");

                    // For example, three locations lead to choosing a favorite location, while one
                    // location skips that step and goes to the permission screen or straight to
                    // the tabs.
                    if (locationCount > 1) {
                        Intent intent = new Intent(context, FavoriteLocationActivity.class);
                        startActivity(intent);
                    }
                    else {
                        String skipLocationRequestPermissionView = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipLocationPermissionView");
                        // The strict "Y" comparison is null-safe, and any other value shows the
                        // location permission request.
                        if("Y".equals(skipLocationRequestPermissionView)){

                            /** Indicate onboarding completion */
                            SharedPreferences settings = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("com.belvotra.BelvoTra.KEY_USER_COMPLETED_ONBOARDING", true);
                            editor.commit();
                            Intent intent = new Intent(context, TabsActivity.class);
                            startActivity(intent);
                        }
                        else{
                            Intent intent = new Intent(context, LocationRequestActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        /** Configure Fonts */
        AppManager.getInstance().configureHeaderFont(this, pageTitle);
        AppManager.getInstance().configureActionButtonFont(this, continueButton);

        /** Refresh View */
        refreshView();
    }

    /**
     * Nothing is put into the bundle; recreation depends on the SharedPreferences cache read in
     * onCreate instead.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("INFO", "Inside DisclaimerActivity onSaveInstanceState...");

    }

    /**
     * Only logs; the content restore already happened in onCreate, which runs before this
     * callback.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i("INFO", "Inside DisclaimerActivity onRestoreInstanceState...");
    }

    /**
     * Derives the continue button's enabled flag and background entirely from the switch. It can
     * be called repeatedly, because it builds a new drawable each time.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View");

        GradientDrawable gradientDrawable;

        boolean canEnable = switchAcknowledge.isChecked();

        /** Configure process button state */
        Drawable disabledProcessButton = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        Drawable enableProcessButton = disabledProcessButton;

        if (canEnable) {

            boolean hasStartColor = false;
            boolean hasEndColor = false;

            String startColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String endColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            // The same "rgb" rule as the page background decides whether the configured button
            // colors are used.
            if (startColor != null && !"null".equals(startColor) && !startColor.isEmpty() && startColor.indexOf("rgb") >= 0) {
                hasStartColor = true;
            }
            if (endColor != null && !"null".equals(endColor) && !endColor.isEmpty() && endColor.indexOf("rgb") >= 0) {
                hasEndColor = true;
            }

            // The configured gradient runs top to bottom, while the default one runs from
            // bottom-left to top-right. Both get 8 dp corners converted to pixels through
            // AppManager.
            if (hasStartColor && hasEndColor) {

                int colorArray[] = new int[2];
                colorArray[0] = AppManager.getInstance().getColorWithRGB(startColor);
                colorArray[1] = AppManager.getInstance().getColorWithRGB(endColor);

                gradientDrawable = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM, colorArray);

                enableProcessButton = gradientDrawable;

                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            } else {
                int colorArray[] = new int[2];
                colorArray[0] = Constants.COLOR_DEFAULT_BUTTON_GRADIENT_DARK;
                colorArray[1] = Constants.COLOR_DEFAULT_BUTTON_GRADIENT_LIGHT;

                gradientDrawable = new GradientDrawable(
                        GradientDrawable.Orientation.BL_TR, colorArray);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                enableProcessButton = gradientDrawable;
            }
        }

        // The enabled state and the background are set together, so the button's look always
        // matches whether it accepts clicks.
        continueButton.setEnabled(canEnable);
        continueButton.setBackground(enableProcessButton);
    }
}
