/*
 * Shows a location passed in through the arguments and a list of wash programs read from the
 * shared app content, then sends a tapped program on to the next screen. onViewCreated reads the
 * location name and image URL from the BUNDLE_PARAMETERS_MAP argument. It then copies each JSON
 * program into the programs list and binds that list to an ArrayAdapter whose rows show a name and
 * a price. A tap uses its position to look up the same list and passes the program to
 * programSelected. programSelected copies the program's fields into a string map for
 * TabsActivity.displayFragment. The context stored on attach feeds the image loader and the
 * adapter, and it is cleared on detach.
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
 * Lists the programs offered at the checked-in location (app content carwashservices.programs)
 * and hands the one tapped to the next screen: the light shows for a program with light shows,
 * else the check-in when singleWashCheckInAfterMenu is "Y", else the payment.
 */
public class CarWashServicesSelectServiceFragment extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach, so it holds the host only while the
     * fragment is attached.
     */
    Context context;

    /**
     * The adapter and the click listener share this list, so a row position maps straight to the
     * program at that index.
     */
    ArrayList<JSONObject> programs = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * On newer platforms the Context overload's super call also invokes this one, so the same host
     * may be stored twice; older platforms call only this overload.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_services_select_service, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onViewCreated...");

        // The caller must supply a serializable map under BUNDLE_PARAMETERS_MAP. Both values below
        // are cast to String, so those keys must hold strings or be absent.
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String locationName = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_LOCATION_NAME");
        String locationImageUrl = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_LOCATION_IMAGE_URL");

        TextView locationNameText = (TextView) view.findViewById(R.id.text_car_wash_services_location_name);
        locationNameText.setText(locationName);

        ImageView locationImage = (ImageView) view.findViewById(R.id.img_car_wash_services_location);
        // A null or empty URL skips Picasso and leaves the layout's own image. Otherwise the
        // loading placeholder shows until the download fills the view.
        if (locationImageUrl != null && !locationImageUrl.isEmpty()) {
            Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
        }

        // A missing programs array gives null, and the loop guard below treats that as an empty
        // list.
        JSONArray programsArray = AppManager.getInstance().appContent.optJSONObject("carwashservices").optJSONArray("programs");
        for (int i = 0; programsArray != null && i < programsArray.length(); i++) {
            programs.add(programsArray.optJSONObject(i));
        }

        // Read once and captured by the adapter, so every row drawn afterwards uses this symbol.
        final String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        ListView listView = (ListView) view.findViewById(R.id.listview_car_wash_services);
        listView.setAdapter(new ArrayAdapter<JSONObject>(context, R.layout.list_row_car_wash_service, programs) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused as they are. Every field is set again below, so no text
                // from an earlier program stays behind.
                View rowView = (convertView != null) ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.list_row_car_wash_service, parent, false);
                JSONObject program = getItem(position);

                ((TextView) rowView.findViewById(R.id.text_car_wash_service_name)).setText(program.optString("programName"));

                TextView price = (TextView) rowView.findViewById(R.id.text_car_wash_service_price);
                // The stored price is shown unchanged after the symbol. For example, programPrice
                // "5.00" with symbol "$" shows "$5.00", and a missing price shows only the symbol.
                price.setText(currencySymbol + program.optString("programPrice"));
                // Only the exact string "Y" hides the price; a missing or any other value shows
                // it. Both branches are needed because a recycled row may have been hidden before.
                price.setVisibility(program.optString("hidePrice").equals("Y") ? View.GONE : View.VISIBLE);
                return rowView;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View rowView, int position, long id) {
                // Plays the standard click sound before handing the program on.
                rowView.playSoundEffect(SoundEffectConstants.CLICK);
                programSelected(programs.get(position));
            }
        });
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onDetach...");
        super.onDetach();
        // Drops the stored host so it is not held after detach. Any use of context after this
        // point sees null.
        context = null;
    }

    /**
     * optString turns any missing field into an empty string, so the map always carries all
     * nineteen keys, whatever the program holds.
     */
    private void programSelected(JSONObject program) {
        Log.i("INFO", "Selected Program [" + program.optString("programId") + "]");

        HashMap<String, String> parametersMap = new HashMap<String, String>();
        parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_SERVICE_ID", program.optString("serviceId"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID", program.optString("programId"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME", program.optString("programName"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_PRICE", program.optString("programPrice"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_ACTIVATION_METHOD", program.optString("activationMethod"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_POS_TYPE", program.optString("posType"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_TIME_CHARGE", program.optString("timeCharge"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_HIDE_PRICE", program.optString("hidePrice"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_VEHICLE_REQUIRED", program.optString("vehicleRequired"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_CHECK_OUT_OF_SERVICE", program.optString("checkOutOfService"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_PRE_AUTHORIZATION_AMOUNT", program.optString("preAuthorizationAmount"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_APPLY_DISCOUNT", program.optString("applyDiscount"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_DISCOUNT_PRICE", program.optString("discountPrice"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_PER_MINUTE", program.optString("perMinute"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_APPLY_SALES_TAX", program.optString("applySalesTax"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_SALES_TAX_AMOUNT", program.optString("salesTaxAmount"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_RAIN_CHECK_ENABLED", program.optString("rainCheckEnabled"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_BARCODE_TYPE", program.optString("barcodeType"));
        parametersMap.put("com.belvotra.BelvoTra.KEY_BARCODE_PERCENT_WIDTH", program.optString("barcodePercentWidth"));

        // A missing singleWashCheckInAfterMenu reads as an empty string and so counts as not "Y".
        // The styles object itself must be present.
        String singleWashCheckInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInAfterMenu");

        // The light shows check comes first, so a program with lightShowsEnabled "Y" goes there
        // even when the check-in flag is also "Y". All three targets receive the same map.
        if (program.optString("lightShowsEnabled").equals("Y")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashServicesLightShows", "", false, parametersMap);
        } else if (singleWashCheckInAfterMenu.equals("Y")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashServicesCheckIn", "", false, parametersMap);
        } else {
            ((TabsActivity) getActivity()).displayFragment("CarWashServicesPaymentStripe", "", false, parametersMap);
        }
    }
}
