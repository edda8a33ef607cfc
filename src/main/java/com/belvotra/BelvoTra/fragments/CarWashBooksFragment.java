/*
 * Builds the wash book list from the app content held by AppManager and hands a tapped entry to
 * TabsActivity. onViewCreated first reads a stored wash code preference and, when it is set,
 * redirects at once with no parameters, leaving the list unbuilt. Otherwise it copies each program
 * name into an ArrayAdapter in array order, so a tapped list position is also the index of that
 * wash in the washes array. The click listener rebuilds a string parameter map from that same
 * array entry.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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
 * Wash books, in their plainest form: the one way into CarWashBooksWashCode and where it returns.
 * It lists the signed-in user's wash book washes of the content (carwashbooks.washes); the wash
 * tapped goes to its wash code with the keys that screen reads. While a wash code is stored, it
 * goes straight back to that wash code, which the wash code screen restores.
 */
public class CarWashBooksFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashBooksFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_books, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashBooksFragment onViewCreated...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A missing key reads as "", so only a stored non-empty wash code causes the redirect.
        if (!sharedPreferences.getString("com.belvotra.BelvoTra.KEY_WASH_CODE_WASH_BOOK", "").isEmpty()) {
            ((TabsActivity) getActivity()).displayFragment("CarWashBooksWashCode", "", false, null);
            // Returning here skips the list, its click listener and the header font.
            return;
        }

        JSONObject carWashBooks = AppManager.getInstance().appContent.optJSONObject("carwashbooks");
        // A missing "carwashbooks" object or "washes" array becomes an empty array, so the list
        // has no rows and the empty view shows.
        final JSONArray washes = (carWashBooks == null || carWashBooks.optJSONArray("washes") == null) ? new JSONArray() : carWashBooks.optJSONArray("washes");
        ArrayList<String> washNames = new ArrayList<String>();

        for (int i = 0; i < washes.length(); i++) {
            // optString gives "" when an entry has no programName, so such a wash still takes a
            // row and positions stay aligned with the array.
            washNames.add(washes.optJSONObject(i).optString("programName"));
        }

        ListView washListView = (ListView) view.findViewById(R.id.listview_car_wash_books_washes);
        // The list shows this text view instead whenever the adapter has no items.
        washListView.setEmptyView(view.findViewById(R.id.text_car_wash_books_empty));
        washListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, washNames));

        washListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // washes is final so the listener can capture it; position indexes it directly
                // because the names were added one per element in order.
                JSONObject wash = washes.optJSONObject(position);
                Log.i("INFO", "Selected Wash Book Wash [" + wash.optString("washId") + "]");

                HashMap<String, String> parametersMap = new HashMap<String, String>();
                parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_WASH_BOOK_WASH_ID", wash.optString("washId"));
                parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID", wash.optString("programId"));
                parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME", wash.optString("programName"));
                parametersMap.put("com.belvotra.BelvoTra.KEY_POS_TYPE", wash.optString("posType"));
                // Optional fields fall back to defaults: a wash with no barcodeType sends
                // "code39", and one with no barcodePercentWidth sends "0.9".
                parametersMap.put("com.belvotra.BelvoTra.KEY_BARCODE_TYPE", wash.optString("barcodeType", "code39"));
                parametersMap.put("com.belvotra.BelvoTra.KEY_BARCODE_PERCENT_WIDTH", wash.optString("barcodePercentWidth", "0.9"));

                ((TabsActivity) getActivity()).displayFragment("CarWashBooksWashCode", "", false, parametersMap);
            }
        });

        AppManager.getInstance().configureHeaderFont(getActivity(), view.findViewById(R.id.text_car_wash_books_title));
    }
}
