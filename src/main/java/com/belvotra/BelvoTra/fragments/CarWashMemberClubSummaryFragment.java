/*
 * Lists the member's vehicle plans and sends the chosen plan to the check-in screen or the update
 * screen as a map of string keys. onViewCreated binds the views and fills the list once from
 * AppManager's current app content. onStart then registers for the content broadcast and asks the
 * activity for fresh content, and each broadcast rebuilds the list through refreshView. The row
 * click handler, refreshView and both buttons share selectedPlanIndex, and the buttons read
 * vehiclePlans as it was last loaded.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.BaseActivity;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The member's club page, where joining ends and the member wash and cancel screens return: the
 * member's vehicle plans from the app content (carwashmembership.vehiclePlans), reloaded on every
 * visit, and for the plan tapped (the first by default) check in to wash or update the plan.
 */
public class CarWashMemberClubSummaryFragment extends Fragment {

    /**
     * A new receiver is created in each onStart and unregistered in onStop, so it is live only
     * while the fragment is started.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Starts empty and is replaced, never edited, by each refreshView. Missing content leaves an
     * empty array rather than null.
     */
    JSONArray vehiclePlans = new JSONArray();
    /**
     * The position of the chosen row. refreshView pulls it back to 0 when the list shrinks below
     * it, so the buttons always name an existing entry.
     */
    int selectedPlanIndex = 0;

    ListView planList;
    TextView noPlansText;
    Button checkInButton;
    Button updatePlanButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_summary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onViewCreated...");

        planList = (ListView) view.findViewById(R.id.list_car_wash_member_club_vehicle_plans);
        planList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                Log.i("INFO", "Selected Vehicle Plan [" + position + "]");
                // Only the index is stored. The plan itself is read when a button is pressed, so a
                // refresh between the tap and the press uses the reloaded array.
                selectedPlanIndex = position;
                planList.setItemChecked(position, true);
            }
        });
        noPlansText = (TextView) view.findViewById(R.id.text_car_wash_member_club_no_plans);

        checkInButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_to_wash);
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CHECK IN TO WASH");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // refreshView shows this button only when there is at least one plan and keeps the
                // index in range, so the lookup names an existing entry. optString below gives ""
                // for any missing key.
                JSONObject vehiclePlan = vehiclePlans.optJSONObject(selectedPlanIndex);
                HashMap<String, String> parametersMap = new HashMap<String, String>();
                parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID", vehiclePlan.optString("planId"));
                parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_NAME", vehiclePlan.optString("planName"));
                parametersMap.put("com.belvotra.BelvoTra.KEY_VEHICLE_ID", vehiclePlan.optString("vehicleId"));
                parametersMap.put("com.belvotra.BelvoTra.KEY_VEHICLE_PLAN_ID", vehiclePlan.optString("vehiclePlanId"));
                parametersMap.put("com.belvotra.BelvoTra.KEY_VEHICLE_PLAN_EMAIL_ADDRESS", vehiclePlan.optString("email"));
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubCheckIn", "", false, parametersMap);
            }
        });

        updatePlanButton = (Button) view.findViewById(R.id.button_car_wash_member_club_update_plan);
        updatePlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed UPDATE PLAN");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // The vehicle fields are sent as well, because the update screen builds the
                // vehicle description from them and hands the whole map on to the cancel screen.
                JSONObject vehiclePlan = vehiclePlans.optJSONObject(selectedPlanIndex);
                HashMap<String, String> parametersMap = new HashMap<String, String>();
                parametersMap.put("com.belvotra.BelvoTra.KEY_VEHICLE_MAKE", vehiclePlan.optString("make"));
                parametersMap.put("com.belvotra.BelvoTra.KEY_VEHICLE_MODEL", vehiclePlan.optString("model"));
                parametersMap.put("com.belvotra.BelvoTra.KEY_VEHICLE_COLOR", vehiclePlan.optString("color"));
                parametersMap.put("com.belvotra.BelvoTra.KEY_LICENSE_PLATE_NUMBER", vehiclePlan.optString("licensePlateNumber"));
                parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_NAME", vehiclePlan.optString("planName"));
                parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID", vehiclePlan.optString("planId"));
                parametersMap.put("com.belvotra.BelvoTra.KEY_VEHICLE_ID", vehiclePlan.optString("vehicleId"));
                parametersMap.put("com.belvotra.BelvoTra.KEY_VEHICLE_PLAN_ID", vehiclePlan.optString("vehiclePlanId"));
                parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_LOCATION_ID", vehiclePlan.optString("locationId"));
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubUpdatePlan", "", false, parametersMap);
            }
        });

        // This must run after all four views are bound, since refreshView writes to each of them.
        // It shows whatever content is already loaded before onStart asks for more.
        refreshView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onStart...");

        // The plans change on the server (a purchase, a cancellation), so the content is reloaded
        // on every visit and the list follows it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("", "CarWashMemberClubSummaryFragment Got Intent Action [" + intent.getAction() + "]");
                // A receiver registered without a handler runs on the main thread, so it can touch
                // the views directly.
                refreshView();
            }
        };
        // API 33 is TIRAMISU. From that level on the receiver is registered as not exported, so
        // broadcasts sent by other apps do not reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // The receiver is registered before getAppContent is called, so a broadcast sent as
            // soon as the content arrives is not missed.
            getActivity().registerReceiver(broadcastReceiver, filter);
        }
        ((BaseActivity) getActivity()).getAppContent("com.belvotra.BelvoTra.SOURCE_CAR_WASH_MEMBER_CLUB_SUMMARY");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onStop...");
        // This unregisters on the same activity that registered in onStart. Without it, a later
        // broadcast would call refreshView on a stopped fragment, and each visit would add another
        // receiver.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    private void refreshView() {
        JSONObject carWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
        // A missing "carwashmembership" object or a missing "vehiclePlans" array both give an
        // empty list, which shows the no-plans text.
        vehiclePlans = (carWashMembership == null || carWashMembership.optJSONArray("vehiclePlans") == null) ? new JSONArray() : carWashMembership.optJSONArray("vehiclePlans");
        Log.i("INFO", "Refresh View... Vehicle Plans [" + vehiclePlans.length() + "]");

        // One row a plan: "Basic Unlimited" over its vehicle.
        ArrayList<String> rows = new ArrayList<String>();
        for (int i = 0; i < vehiclePlans.length(); i++) {
            JSONObject vehiclePlan = vehiclePlans.optJSONObject(i);
            // Take planName "Premium", make "Honda", model "Civic", an empty color and plate
            // "XYZ9". The row is "Premium", a line break, then "Honda Civic (XYZ9)".
            rows.add(vehiclePlan.optString("planName") + "\n" + vehicleDescription(vehiclePlan.optString("make"), vehiclePlan.optString("model"), vehiclePlan.optString("color"), vehiclePlan.optString("licensePlateNumber")));
        }
        // A new adapter replaces the old one on every refresh, so the checked row is set again
        // just below.
        planList.setAdapter(new ArrayAdapter<String>(planList.getContext(), R.layout.list_row_car_wash_member_club_plan, rows));
        // For example, if the third plan (index 2) was selected and a reload returns two plans,
        // the selection falls back to the first plan.
        if (selectedPlanIndex >= rows.size()) {
            selectedPlanIndex = 0;
        }
        // With no rows there is nothing to check, and index 0 would not exist.
        if (!rows.isEmpty()) {
            planList.setItemChecked(selectedPlanIndex, true);
        }

        // An empty list hides both buttons, so their click handlers never run against an empty
        // array.
        boolean hasPlans = !rows.isEmpty();
        noPlansText.setVisibility(hasPlans ? View.GONE : View.VISIBLE);
        checkInButton.setVisibility(hasPlans ? View.VISIBLE : View.GONE);
        updatePlanButton.setVisibility(hasPlans ? View.VISIBLE : View.GONE);
    }

    /**
     * "Toyota Camry Blue (ABC123)"; a plan joined without vehicle details reads "My Member
     * Vehicle", as on the billing screens.
     */
    static String vehicleDescription(String make, String model, String color, String licensePlateNumber) {
        // This method is static so the update screen formats its map the same way. The parts are
        // joined with single spaces and only the ends are trimmed: make "", model "Civic" and
        // color "Red" give "Civic Red", while an empty model in the middle leaves a double space,
        // as in "Honda  Red".
        String description = (make + " " + model + " " + color).trim();
        if (description.isEmpty()) {
            return "My Member Vehicle";
        }
        // A null or empty plate adds no parentheses.
        if (licensePlateNumber != null && !licensePlateNumber.isEmpty()) {
            description = description + " (" + licensePlateNumber + ")";
        }
        return description;
    }
}
