/*
 * Shows the member's pet plan name and the pet wash programs from the shared app content, and
 * draws both again whenever new app content arrives. onViewCreated sets up the list's click
 * handler and draws once from the content already held. onStart registers a receiver for the app
 * content broadcast and asks BaseActivity for the content again; onStop unregisters it. Each
 * refresh rebuilds the plan text and the program rows. A tap reads the programs array again at the
 * position clicked and sends the program, the club's machine id and the first pet's plan and pet
 * ids to TabsActivity.displayFragment.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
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
 * Where joining the pet wash club ends and the Nayax machine screen returns: the member's pet plan
 * from the app content (petwashmemberclub.pets) and the pet wash programs, a tap on one of which
 * starts PetWashMemberClubNayax on the content's machine for that pet and plan.
 */
public class PetWashMemberClubSummaryFragment extends Fragment {

    Context context;
    /**
     * A new instance is created in each onStart and unregistered in onStop.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Set in onViewCreated before the first refreshView, which writes to it and to programList.
     */
    TextView planName;
    ListView programList;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_pet_wash_member_club_summary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onViewCreated...");

        planName = (TextView) view.findViewById(R.id.text_pet_wash_member_club_summary_plan);
        programList = (ListView) view.findViewById(R.id.list_pet_wash_member_club_programs);
        programList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View rowView, int position, long id) {
                rowView.playSoundEffect(SoundEffectConstants.CLICK);
                JSONObject club = AppManager.getInstance().appContent.optJSONObject("petwashmemberclub");
                // Reads the array at tap time. The receiver rebuilds the rows on each content
                // broadcast, so positions match the content that was last drawn.
                JSONObject program = club.optJSONArray("programs").optJSONObject(position);
                JSONObject pet = pet();
                Log.i("INFO", "Selected Pet Wash Program [" + program.optString("programId") + "]");

                HashMap<String, String> fragmentParameters = new HashMap<String, String>();
                fragmentParameters.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME", program.optString("programName"));
                fragmentParameters.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_PRICE", program.optString("programPrice"));
                fragmentParameters.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID", program.optString("programId"));
                fragmentParameters.put("com.belvotra.BelvoTra.KEY_NAYAX_MACHINE_ID", club.optString("nayaxMachineId"));
                // Without a pet, the plan and pet ids are sent as empty strings rather than left
                // out.
                fragmentParameters.put("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID", (pet != null) ? pet.optString("planId") : "");
                fragmentParameters.put("com.belvotra.BelvoTra.KEY_PET_ID", (pet != null) ? pet.optString("petId") : "");
                ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubNayax", "", false, fragmentParameters);
            }
        });

        // Draws from the content already held; the fetch in onStart later replaces it through the
        // receiver.
        refreshView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onStart...");

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new PetWashMemberClubSummaryFragmentReceiver(this);
        // Android 13 (API 33) added the exported flag. RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(broadcastReceiver, filter);
        }

        // The pet of a plan that was just joined arrives with the next app content
        ((BaseActivity) getActivity()).getAppContent("com.belvotra.BelvoTra.SOURCE_PET_WASH_MEMBERSHIP_REFRESH");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onStop...");
        // Matches the registration in onStart. Unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /** The member's first pet on a plan, or null. */
    private JSONObject pet() {
        // Any further pets are ignored, and an empty or missing array gives null. The
        // petwashmemberclub object itself must be present.
        JSONArray pets = AppManager.getInstance().appContent.optJSONObject("petwashmemberclub").optJSONArray("pets");
        return (pets != null && pets.length() > 0) ? pets.optJSONObject(0) : null;
    }

    private void refreshView() {
        Log.i("INFO", "Refresh View...");
        JSONObject pet = pet();
        // Without a pet, the fixed text takes the place of the plan name.
        planName.setText((pet != null) ? pet.optString("planName") : "No pet wash plan yet");

        JSONArray programs = AppManager.getInstance().appContent.optJSONObject("petwashmemberclub").optJSONArray("programs");
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        ArrayList<String> programRows = new ArrayList<String>();
        for (int i = 0; programs != null && i < programs.length(); i++) {
            JSONObject program = programs.optJSONObject(i);
            // Only ".00" is removed: "12.00" shows as "Basic - $12", while "12.50" is left
            // unchanged.
            programRows.add(program.optString("programName") + " - " + currencySymbol + program.optString("programPrice").replace(".00", ""));
        }
        // Uses the list's own context rather than the stored field, and replaces the adapter on
        // every refresh.
        programList.setAdapter(new ArrayAdapter<String>(programList.getContext(), android.R.layout.simple_list_item_1, programRows));
    }

    /**
     * Calls refreshView only for the app content action, which is the only action the filter in
     * onStart admits.
     */
    public class PetWashMemberClubSummaryFragmentReceiver extends BroadcastReceiver {
        private PetWashMemberClubSummaryFragment fragment;
        public PetWashMemberClubSummaryFragmentReceiver(PetWashMemberClubSummaryFragment fragment) {
            this.fragment = fragment;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "PetWashMemberClubSummaryFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            if (intent.getAction().equals("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                fragment.refreshView();
            }
        }
    }
}
