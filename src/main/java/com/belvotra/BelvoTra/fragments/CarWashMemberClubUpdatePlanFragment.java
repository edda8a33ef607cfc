/*
 * Shows one vehicle plan from the map the summary screen passed in. onViewCreated reads that map
 * from the arguments, fills in the plan name and the vehicle text using the summary's formatter,
 * and wires two buttons. The back button returns to the summary with no map. The cancel button
 * forwards the same map instance unchanged.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Fragment;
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

import java.util.HashMap;

/**
 * One vehicle plan of the member: its plan and vehicle, and the way to cancel it. It hands the
 * plan and vehicle keys the summary gave it on to CarWashMemberClubCancelPlan, whose back arrow
 * returns here with them.
 */
public class CarWashMemberClubUpdatePlanFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_update_plan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onViewCreated...");

        // The arguments must hold a HashMap under "BUNDLE_PARAMETERS_MAP", or this cast or the
        // reads below fail. The map is final so the cancel listener can pass the same instance on.
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        TextView planName = (TextView) view.findViewById(R.id.text_car_wash_member_club_update_plan_plan_name);
        // The summary fills every key with optString, so a plan with no name shows empty text
        // here.
        planName.setText(parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_NAME"));
        TextView vehicleDescription = (TextView) view.findViewById(R.id.text_car_wash_member_club_update_plan_vehicle_description);
        // The summary's formatter is reused so both screens describe a vehicle the same way,
        // including "My Member Vehicle" when make, model and color are all empty.
        vehicleDescription.setText(CarWashMemberClubSummaryFragment.vehicleDescription(parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_MAKE"), parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_MODEL"), parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_COLOR"), parametersMap.get("com.belvotra.BelvoTra.KEY_LICENSE_PLATE_NUMBER")));

        ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_update_plan_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The summary needs no map because it reads its plans from the app content and
                // reloads that content when it starts.
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
            }
        });

        Button cancelPlanButton = (Button) view.findViewById(R.id.button_car_wash_member_club_update_plan_cancel_plan);
        cancelPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CANCEL PLAN");
                // The map is passed on whole, so the cancel screen gets every plan, vehicle and
                // location key the summary set.
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubCancelPlan", "", false, parametersMap);
            }
        });
    }
}
