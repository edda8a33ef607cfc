/*
 * Lists the pet wash plans from the shared app content, each with its name and monthly price, and
 * passes the tapped plan on. onViewCreated formats one string row per plan for a simple list
 * adapter. The JSON array is kept final so the click listener can read the plan at the same
 * position. The listener copies the plan's name, monthly amount, id and discountedPlans flag into
 * a string map for TabsActivity.displayFragment.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pet wash plans from the app content (petwashmemberclub.plans). A tap hands the chosen plan to
 * PetWashMemberClubAddBillingStripe, whose back button returns here.
 */
public class PetWashMemberClubSelectPlanFragment extends Fragment {

    /**
     * Set on attach and cleared on detach. The adapter uses it.
     */
    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_pet_wash_member_club_select_plan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onViewCreated...");

        TextView title = (TextView) view.findViewById(R.id.text_pet_wash_member_club_select_plan_title);
        // The title is fixed text, not a localized string.
        title.setText("Select Your Plan");

        // A missing plans array gives null. The loop then adds no rows, so no click can reach the
        // listener.
        final JSONArray plans = AppManager.getInstance().appContent.optJSONObject("petwashmemberclub").optJSONArray("plans");
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        ArrayList<String> planRows = new ArrayList<String>();
        for (int i = 0; plans != null && i < plans.length(); i++) {
            JSONObject plan = plans.optJSONObject(i);
            // Only the substring ".00" is removed: "10.00" shows as "Basic - $10 Per Month", but
            // "10.50" stays as is.
            planRows.add(plan.optString("planName") + " - " + currencySymbol + plan.optString("monthlyAmountUSD").replace(".00", "") + " Per Month");
        }

        ListView planList = (ListView) view.findViewById(R.id.list_pet_wash_member_club_plans);
        planList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, planRows));
        planList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View rowView, int position, long id) {
                rowView.playSoundEffect(SoundEffectConstants.CLICK);
                // Rows were added in array order, so the list position is the array index.
                JSONObject plan = plans.optJSONObject(position);
                Log.i("INFO", "Selected Pet Wash Plan [" + plan.optString("planId") + "]");

                HashMap<String, String> fragmentParameters = new HashMap<String, String>();
                fragmentParameters.put("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_NAME", plan.optString("planName"));
                // Passes the raw amount, not the trimmed text shown in the row.
                fragmentParameters.put("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_MONTHLY_PRICE", plan.optString("monthlyAmountUSD"));
                fragmentParameters.put("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID", plan.optString("planId"));
                // Defaults to "N" when the plan has no discountedPlans field, while the other keys
                // default to empty strings.
                fragmentParameters.put("com.belvotra.BelvoTra.KEY_DISCOUNTED_PLANS", plan.optString("discountedPlans", "N"));
                ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubAddBillingStripe", "", false, fragmentParameters);
            }
        });
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onDetach...");
        super.onDetach();
        // Drops the stored host after detach.
        context = null;
    }
}
