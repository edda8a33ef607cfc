package com.belvotra.BelvoTra.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Network app car wash picker: loads the network app content, lists the network's car washes,
 * and the one tapped becomes the selection of a fresh network app summary.
 */
public class NetworkAppLocationsActivity extends BaseActivity {

    /** Source of the network app content load of this screen */
    static final String SOURCE_NETWORK_APP_LOCATIONS = "com.belvotra.BelvoTra.SOURCE_NETWORK_APP_LOCATIONS";

    /** Member Variables */
    Context context;
    ListView locationListView;
    JSONArray locations = new JSONArray();
    BroadcastReceiver broadcastReceiver;

    /** Activity Overriden Methods */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_app_locations);

        Log.i("INFO", "Inside NetworkAppLocationsActivity onCreate...");

        /** Initialize Context */
        context = this;

        /** Initialize Layout Elements */
        locationListView = (ListView) findViewById(R.id.listview_network_app_locations);

        /** Configure Car Wash Selection */
        locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject location = locations.optJSONObject(position);
                Log.i("INFO", "Selected Car Wash [" + location.optString("appId") + "/" + location.optString("locationId") + "]");

                SharedPreferences settings = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("com.belvotra.BelvoTra.KEY_APP_ID_SELECTED", location.optString("appId"));
                editor.putString("com.belvotra.BelvoTra.KEY_LOCATION_ID_SELECTED", location.optString("locationId"));
                editor.commit();

                /** Back to a fresh summary of the selection */
                Intent intent = new Intent(context, NetworkAppSummaryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        /** Load the Network App Content; the receiver lists its car washes */
        getNetworkAppContent(SOURCE_NETWORK_APP_LOCATIONS);
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshView();
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    @Override
    protected void onStop() {
        unregisterReceiver(broadcastReceiver);
        super.onStop();
    }

    /**
     * Lists the car washes of the loaded network app content: name and address.
     */
    private void refreshView() {
        locations = AppManager.getInstance().networkAppContent.optJSONArray("locations");
        ArrayList<String> rows = new ArrayList<String>();
        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = locations.optJSONObject(i);
            rows.add(location.optString("locationName") + "\n" + location.optString("address") + ", " + location.optString("city"));
        }
        locationListView.setAdapter(new ArrayAdapter<String>(this, R.layout.list_row_location, rows));
    }
}
