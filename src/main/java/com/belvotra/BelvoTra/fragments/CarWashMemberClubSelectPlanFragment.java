/*
 * Lists the member club plans from the content's subscriptions array, one row per plan with its
 * name, currency symbol, amount, billing frequency and description. A tap puts that plan's id,
 * name, price, frequency and tax flag into the parameters map, together with fixed discount and
 * RFID values and the payment processor. It then opens the billing screen chosen from the
 * processor value. Rows are built from subscriptions in array order, and the listener indexes back
 * into the same array.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plan choice of the member club: lists the plans of the app content ("subscriptions"), and a tap
 * puts the plan keys the billing screens read and opens the billing screen of the content's
 * payment processor (OpenEdge for "openedge", else Stripe, which also handles CardConnect).
 */
public class CarWashMemberClubSelectPlanFragment extends Fragment {

    /**
     * Kept as a field so the click listener can find the tapped plan by row position.
     */
    JSONArray subscriptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_select_plan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onViewCreated...");

        subscriptions = AppManager.getInstance().appContent.optJSONArray("subscriptions");
        // A missing subscriptions array becomes an empty one, so the list shows no rows instead of
        // failing.
        if (subscriptions == null) {
            subscriptions = new JSONArray();
        }
        // One row a plan: "Basic Unlimited - $19.99 monthly" and its description.
        ArrayList<String> rows = new ArrayList<String>();
        for (int i = 0; i < subscriptions.length(); i++) {
            JSONObject plan = subscriptions.optJSONObject(i);
            // The amount is appended as the content's raw string with no formatting, so 19.9 in
            // the content shows as 19.9 after the symbol.
            rows.add(plan.optString("planName") + " - " + AppManager.getInstance().getCurrencySymbol() + plan.optString("monthlyAmountUSD") + " " + plan.optString("billingFrequency") + "\n" + plan.optString("description"));
        }

        ListView planList = (ListView) view.findViewById(R.id.list_car_wash_member_club_plans);
        // Uses a custom row layout so the two-line text, with the description on its own line, can
        // be shown.
        planList.setAdapter(new ArrayAdapter<String>(view.getContext(), R.layout.list_row_car_wash_member_club_plan, rows));
        planList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                Log.i("INFO", "Selected Plan [" + position + "]");
                row.playSoundEffect(SoundEffectConstants.CLICK);
                // The position is used as the array index because rows were added one per plan in
                // array order.
                selectPlan(subscriptions.optJSONObject(position));
            }
        });
    }

    /**
     * Fills the parameters map with the tapped plan and hands it to the billing screen through
     * TabsActivity.
     */
    private void selectPlan(JSONObject plan) {
        // The billing screens hand their map back here; the choices it holds (a vehicle) stay.
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // With no map in the arguments, a fresh one is used, so the billing screen gets only the
        // plan keys set below.
        if (parametersMap == null) {
            parametersMap = new HashMap<String, String>();
        }
        String paymentProcessor = AppManager.getInstance().appContent.optJSONObject("payments").optString("paymentProcessor");
        parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID", plan.optString("planId"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_NAME", plan.optString("planName"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_MONTHLY_PRICE", plan.optString("monthlyAmountUSD"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_BILLING_FREQUENCY", plan.optString("billingFrequency"));
        // applySalesTax falls back to N when the plan lacks it.
        parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_APPLY_SALES_TAX", plan.optString("applySalesTax", "N"));
        // These two are fixed on every plan choice, replacing whatever an earlier screen had put
        // under the same keys.
        parametersMap.put("com.belvotra.BelvoTra.KEY_DISCOUNTED_PLANS", "N");
        parametersMap.put("com.belvotra.BelvoTra.KEY_RFID_TAG_NUMBER", "");
        parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PAYMENT_PROCESSOR", paymentProcessor);

        // Only an exact "openedge" picks OpenEdge; any other value, even an empty one, opens the
        // Stripe screen.
        String billingFragmentId = paymentProcessor.equals("openedge") ? "CarWashMemberClubAddBillingOpenEdge" : "CarWashMemberClubAddBillingStripe";
        ((TabsActivity) getActivity()).displayFragment(billingFragmentId, "", false, parametersMap);
    }
}
