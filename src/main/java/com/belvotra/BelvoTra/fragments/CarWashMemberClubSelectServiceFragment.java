/*
 * Shows the checked-in location and a list of member programs, then records the tapped program's
 * settings in the parameters map passed in through the arguments. It then picks the next screen: a
 * styles flag can force the post-menu check-in, otherwise the program's activation method decides.
 * The map is final and shared with the click listener, so the keys set here are added on top of
 * whatever the map already holds.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Program choice of a member wash: the checked-in location's name and image, and its member
 * programs from content (carwashmembership.memberPrograms). A tap adds the program's keys to the
 * plan and vehicle keys the check-in handed on, then goes to the post-menu check-in when
 * styles.memberWashCheckInAfterMenu is "Y", else to the screen of the program's activation method.
 */
public class CarWashMemberClubSelectServiceFragment extends Fragment {

    /**
     * Kept as a field so the click listener can map a row position back to its program.
     */
    JSONArray memberPrograms;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_select_service, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onViewCreated...");

        // Read once and reused on every tap, so a second tap overwrites the program keys of the
        // first.
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        TextView locationName = (TextView) view.findViewById(R.id.text_car_wash_member_club_select_service_location_name);
        locationName.setText(parametersMap.get("com.belvotra.BelvoTra.KEY_LOCATION_NAME"));
        String locationImageUrl = parametersMap.get("com.belvotra.BelvoTra.KEY_LOCATION_IMAGE_URL");
        // The image is loaded only for a non-empty URL; otherwise the image view keeps whatever
        // the layout gives it.
        if (locationImageUrl != null && !locationImageUrl.isEmpty()) {
            ImageView locationImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_select_service_location);
            Picasso.with(view.getContext()).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
        }

        // A missing memberPrograms array becomes an empty one, leaving the list with no rows.
        memberPrograms = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optJSONArray("memberPrograms");
        if (memberPrograms == null) {
            memberPrograms = new JSONArray();
        }
        // One row a program: its name over its description.
        ArrayList<String> rows = new ArrayList<String>();
        for (int i = 0; i < memberPrograms.length(); i++) {
            JSONObject program = memberPrograms.optJSONObject(i);
            rows.add(program.optString("programName") + "\n" + program.optString("description"));
        }
        ListView programList = (ListView) view.findViewById(R.id.list_car_wash_member_club_programs);
        // Reuses the plan row layout, which fits the two-line name and description text.
        programList.setAdapter(new ArrayAdapter<String>(view.getContext(), R.layout.list_row_car_wash_member_club_plan, rows));
        programList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                Log.i("INFO", "Selected Member Program [" + position + "]");
                row.playSoundEffect(SoundEffectConstants.CLICK);
                // The position is the array index because rows were built one per program in array
                // order.
                selectProgram(parametersMap, memberPrograms.optJSONObject(position));
            }
        });
    }

    /**
     * Writes the program's keys into the shared map, then opens the chosen screen through
     * TabsActivity.
     */
    private void selectProgram(HashMap<String, String> parametersMap, JSONObject program) {
        String activationMethod = program.optString("activationMethod");
        parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID", program.optString("programId"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME", program.optString("programName"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_ACTIVATION_METHOD", activationMethod);
        parametersMap.put("com.belvotra.BelvoTra.KEY_POS_TYPE", program.optString("posType"));
        // Barcode type, width, time charge and discount club fall back to code39, 0.9, N and N
        // when the program lacks the key.
        parametersMap.put("com.belvotra.BelvoTra.KEY_BARCODE_TYPE", program.optString("barcodeType", "code39"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_BARCODE_PERCENT_WIDTH", program.optString("barcodePercentWidth", "0.9"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_TIME_CHARGE", program.optString("timeCharge", "N"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", program.optString("memberDiscountClub", "N"));
        // The machine id is set only for nayax programs; for others any value already in the map
        // is left as it is.
        if (activationMethod.equals("nayax")) {
            parametersMap.put("com.belvotra.BelvoTra.KEY_NAYAX_MACHINE_ID", program.optString("nayaxMachineId"));
        }

        // The same next steps as CarWashMemberClubPostCheckIn's, plus the Nayax machine screen.
        String nextFragmentId = "CarWashMemberClubWashCode";
        // The styles flag is checked first, so it overrides every activation method; a qrcodetimer
        // program with the flag at "Y" still goes to the post-menu check-in.
        if (AppManager.getInstance().appContent.optJSONObject("styles").optString("memberWashCheckInAfterMenu").equals("Y")) {
            nextFragmentId = "CarWashMemberClubPostCheckIn";
        } else if (activationMethod.equals("qrcodeautomatic")) {
            nextFragmentId = "CarWashMemberClubQrCodeAutomatic";
        } else if (activationMethod.equals("qrcodetimer")) {
            nextFragmentId = "CarWashMemberClubQrCodeTimer";
        } else if (activationMethod.equals("attendant")) {
            // Attendant activation goes to the shared QR scan screen, not to a member club screen.
            nextFragmentId = "CarWashScanQrCode";
        } else if (activationMethod.equals("nayax")) {
            nextFragmentId = "CarWashMemberClubNayax";
        }
        ((TabsActivity) getActivity()).displayFragment(nextFragmentId, "", false, parametersMap);
    }
}
