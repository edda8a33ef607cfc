/*
 * Collects a phone number during onboarding and posts it to the save phone number web service,
 * together with the app id, the device id and the stored email address. A successful response asks
 * BaseActivity for an app content reload tagged SOURCE_UPDATED_PHONE_NUMBER_REFRESH, then chooses
 * the next screen straight away from AppManager's appContent. A failed request shows a toast and
 * leaves the user on this screen to try again. No broadcast receiver is registered here, so
 * nothing waits for the reload.
 */
package com.belvotra.BelvoTra.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.belvotra.BelvoTra.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Onboarding screen shown when SMS verification is included: takes the phone number, saves it
 * on the server and goes on to the favorite location, the location request or the tabs.
 */
public class PhoneNumberEntryActivity extends BaseActivity {

    /** Member Variables */
    Context context;
    TextView pageTitle;
    EditText phoneNumberInput;
    Button continueButton;

    /** Activity Overriden Methods */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number_entry);

        Log.i("INFO", "Inside PhoneNumberEntryActivity onCreate...");

        /** Initialize Context */
        context = this;

        /** Configure Background */
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.activity_phone_number_entry);
        relativeLayout.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

        /** Initialize Layout Elements */
        pageTitle = (TextView) findViewById(R.id.text_phone_number_entry_title);
        phoneNumberInput = (EditText) findViewById(R.id.edit_phone_number);
        continueButton = (Button) findViewById(R.id.button_phone_number_continue);

        /** Configure Continue Button Action */
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CONTINUE!");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // The number is trimmed of surrounding spaces but not otherwise checked, so an
                // empty field is posted as an empty string.
                savePhoneNumber(phoneNumberInput.getText().toString().trim());
            }
        });

        /** Configure Fonts */
        AppManager.getInstance().configureHeaderFont(this, pageTitle);
        AppManager.getInstance().configureActionButtonFont(this, continueButton);
    }

    /**
     * Saves the phone number on the server, then reloads the app content that carries it.
     */
    private void savePhoneNumber(String phoneNumber) {
        Log.i("INFO", "Save Phone Number [" + phoneNumber + "]");
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("deviceid", AppManager.getInstance().getAppDeviceId());
        // An email that was never stored in preferences is sent as an empty string.
        parameters.put("email", sharedPrefs.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", ""));
        parameters.put("phonenumber", phoneNumber);
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The response body is only logged, so any reply that Volley parses as a JSON
                // object counts as saved.
                Log.i("INFO", "Web Service Response (Save Phone Number) = [" + response.toString() + "]");
                getAppContent("com.belvotra.BelvoTra.SOURCE_UPDATED_PHONE_NUMBER_REFRESH");
                // Called without waiting for any broadcast, so displayNextView reads whatever
                // appContent AppManager holds when it runs.
                displayNextView();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Phone Number)... Error Message [" + error.getMessage() + "]");
                // The screen stays as it is with the entered number, so pressing continue again
                // resends it.
                Toast.makeText(context, "Could not save the phone number. Please try again.", Toast.LENGTH_LONG).show();
            }
        };
        String url = "https://api.loyalty-service.example/ws/mobile/savephonenumber.php";
        // With a non-null body this Volley constructor sends a POST whose JSON body holds the four
        // parameters.
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(parameters), successListener, errorListener);
        // Caching is turned off so that each tap reaches the server.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + parameters.toString() + "]");
    }

    /**
     * Same choice as the disclaimer's: more than one location leads to the favorite location
     * picker; otherwise "skipLocationPermissionView" set to "Y" ends onboarding and opens the
     * tabs, and anything else shows the location permission request.
     */
    private void displayNextView() {
        // Needs appContent to hold a "locations" array and a "styles" object. Example: three
        // locations open the favorite picker whatever the skip flag says. One location with "Y"
        // marks onboarding complete and opens the tabs. One location with no flag shows the
        // location request.
        int locationCount = AppManager.getInstance().appContent.optJSONArray("locations").length();
        String skipLocationRequestPermissionView = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipLocationPermissionView");

        if (locationCount > 1) {
            startActivity(new Intent(context, FavoriteLocationActivity.class));
        }
        else if ("Y".equals(skipLocationRequestPermissionView)) {
            SharedPreferences settings = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            settings.edit().putBoolean("com.belvotra.BelvoTra.KEY_USER_COMPLETED_ONBOARDING", true).commit();
            startActivity(new Intent(context, TabsActivity.class));
        }
        else {
            startActivity(new Intent(context, LocationRequestActivity.class));
        }
    }
}
