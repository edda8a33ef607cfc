/*
 * Shows the fleet account and the device's chosen location, then sends Check In to the
 * restrictions screen. Whichever onAttach overload runs stores the host in the context field, and
 * onDetach clears it. onViewCreated uses that field for Picasso and the button font, so it needs
 * the fragment to be attached. The location name is found by scanning the content's locations
 * array for the stored location id.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Fleet check-in, in its plainest form: where an active fleet member is sent and where the fleet
 * wash code returns. It shows the fleet account and the chosen location, and Check In opens the
 * vehicle restrictions question with a new parameters map.
 */
public class CarWashFleetCheckInFragment extends Fragment {

    /**
     * Non-null only between attach and detach.
     */
    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetCheckInFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * On older platform levels only this overload is called. On newer ones onAttach(Context) also
     * calls it through super, so both store the same object.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetCheckInFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetCheckInFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_fleet_check_in, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetCheckInFragment onViewCreated...");

        // Car Wash Fleet logo and account
        JSONObject carWashFleet = AppManager.getInstance().appContent.optJSONObject("carwashfleet");
        ImageView logoImage = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);
        // Picasso loads the logo asynchronously into the image view, using the attached context.
        Picasso.with(context).load(carWashFleet.optString("carWashLogoImageUrl")).into(logoImage);

        String companyName = carWashFleet.optString("companyName");
        TextView companyNameText = (TextView) view.findViewById(R.id.text_car_wash_fleet_company_name);
        // An empty or missing companyName shows "Fleet Account". A name "Depot" shows "Fleet
        // Account (Depot)".
        companyNameText.setText(companyName.isEmpty() ? "Fleet Account" : "Fleet Account (" + companyName + ")");

        // The location chosen on this device
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Reads as "" when no location has been chosen, which matches no entry and leaves the name
        // blank.
        String locationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String locationName = "";
        JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");

        // The null check in the loop condition handles a missing locations array. There is no
        // break, so when ids repeat the last match wins.
        for (int i = 0; locations != null && i < locations.length(); i++) {
            if (locations.optJSONObject(i).optString("locationId").equals(locationId)) {
                locationName = locations.optJSONObject(i).optString("locationName");
            }
        }

        TextView locationText = (TextView) view.findViewById(R.id.text_car_wash_fleet_check_in_location);
        locationText.setText(locationName);

        Button checkInButton = (Button) view.findViewById(R.id.button_car_wash_fleet_check_in);
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CHECK IN...");
                // The click sound is played explicitly for the button.
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The restrictions screen adds its answer to this map and hands it on
                HashMap<String, String> parametersMap = new HashMap<String, String>();
                ((TabsActivity) getActivity()).displayFragment("CarWashFleetRestrictions", "", false, parametersMap);
            }
        });

        // The font is applied through the context stored at attach time.
        AppManager.getInstance().configureActionButtonFont(context, checkInButton);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetCheckInFragment onDetach...");
        super.onDetach();
        // Cleared after detaching so the fragment stops holding the host activity.
        context = null;
    }
}
