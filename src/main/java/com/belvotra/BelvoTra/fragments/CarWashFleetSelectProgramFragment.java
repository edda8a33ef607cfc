/*
 * Builds a tappable list of fleet programs from the app content, filtered by the vehicle
 * restriction flag in the incoming parameters map. A tap records that program's ids, POS, barcode
 * and charge settings in the same map and asks TabsActivity to show the next screen with it. Rows
 * and the programs field are filled together in one pass, so a row position indexes the matching
 * JSON object. The arguments must hold the map under BUNDLE_PARAMETERS_MAP, since it is used
 * without a null check.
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

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fleet program choice, in its plainest form. It lists the fleet programs of the content
 * (carwashfleet.programs); a vehicle with restrictions (KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS "Y")
 * sees only the programs that take such vehicles. The program tapped is added to the parameters
 * map, which goes on to the fleet wash code, or to the fleet QR code timer for a QR timer program.
 */
public class CarWashFleetSelectProgramFragment extends Fragment {

    /**
     * Programs shown in the list, in row order; the click listener looks up the tapped program
     * here by its position.
     */
    ArrayList<JSONObject> programs = new ArrayList<JSONObject>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_fleet_select_program, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onViewCreated...");

        @SuppressWarnings("unchecked")
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Only the exact string "Y" turns filtering on; a missing key, "N" or a lowercase "y"
        // shows every program.
        boolean hasRestrictions = "Y".equals(parametersMap.get("com.belvotra.BelvoTra.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS"));

        // The fleet programs, less those that do not take a vehicle with restrictions
        JSONArray fleetPrograms = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optJSONArray("programs");
        ArrayList<String> programNames = new ArrayList<String>();

        // When the content has no programs array, the loop never runs, both lists stay empty and
        // the list shows no rows.
        for (int i = 0; fleetPrograms != null && i < fleetPrograms.length(); i++) {
            JSONObject program = fleetPrograms.optJSONObject(i);

            // With restrictions, a program is kept only if its allowsVehicleRestrictions is "Y";
            // three programs marked Y, N and absent leave just the first.
            if (!hasRestrictions || "Y".equals(program.optString("allowsVehicleRestrictions"))) {
                programs.add(program);
                programNames.add(program.optString("programName"));
            }
        }

        Log.i("INFO", "Fleet Programs [" + programNames + "], Has Restrictions [" + hasRestrictions + "]");

        ListView programListView = (ListView) view.findViewById(R.id.listview_car_wash_fleet_programs);
        // Each row shows only programName, so a program without a name gives an empty row that can
        // still be tapped.
        programListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, programNames));

        programListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Position maps straight into programs because both lists were appended in the
                // same order in the loop above.
                JSONObject program = programs.get(position);
                Log.i("INFO", "Selected Fleet Program [" + program.optString("programId") + "]");

                // optString gives an empty string for a missing key, so each of these keys is
                // written on every tap, replacing any value from an earlier tap.
                parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_SERVICE_ID", program.optString("serviceId"));
                parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID", program.optString("programId"));
                parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME", program.optString("programName"));
                parametersMap.put("com.belvotra.BelvoTra.KEY_POS_TYPE", program.optString("posType"));
                // When the program lacks these keys, they fall back to code39, 0.9 and N.
                parametersMap.put("com.belvotra.BelvoTra.KEY_BARCODE_TYPE", program.optString("barcodeType", "code39"));
                parametersMap.put("com.belvotra.BelvoTra.KEY_BARCODE_PERCENT_WIDTH", program.optString("barcodePercentWidth", "0.9"));
                parametersMap.put("com.belvotra.BelvoTra.KEY_TIME_CHARGE", program.optString("timeCharge", "N"));
                parametersMap.put("com.belvotra.BelvoTra.KEY_PRE_AUTHORIZATION_AMOUNT", program.optString("preAuthorizationAmount"));

                // Any other activation method, including none, leads to the fleet wash code
                // screen.
                if ("qrcodetimer".equals(program.optString("activationMethod"))) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetQrCodeTimer", "", false, parametersMap);
                } else {
                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetWashCode", "", false, parametersMap);
                }
            }
        });

        // Runs after the list is set up, so the title font is applied whether or not there are
        // programs.
        AppManager.getInstance().configureHeaderFont(getActivity(), view.findViewById(R.id.text_car_wash_fleet_select_program_title));
    }
}
