/*
 * Shows the car wash the user picked within a network app and lets them start using it. onCreate
 * sends the user to NetworkAppLocationsActivity when no app or location id is stored. Otherwise
 * refreshView matches the stored ids against the "locations" array in AppManager's
 * networkAppContent. Start Washing makes the selected ids the active ones, disables both buttons
 * and starts the loads. A receiver registered in onStart and removed in onStop passes the load
 * broadcasts to checkLoadingCompletion, which opens TabsActivity once both results are on
 * AppManager. networkAppContent goes through saved instance state so the screen can be rebuilt.
 */
package com.belvotra.BelvoTra.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.belvotra.BelvoTra.utilities.ExpandableHeightListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkAppSummaryActivity extends BaseActivity
{
    /**
     * Set to this activity in onCreate and used as the launch context in displayLocationsView.
     */
    Context context;

    TextView infoMessage;

    /**
     * Assigned only on the branch of onCreate where a selection exists, like the other views and
     * buttons below, so it is null when the screen went straight to the locations list.
     */
    ExpandableHeightListView listView;

    Button selectCarWashButton;

    Button startWashingButton;

    /**
     * A new receiver is created in each onStart and unregistered in the matching onStop.
     */
    BroadcastReceiver broadcastReceiver;


    /**
     * Rebuilt from scratch by every refreshView and handed to the adapter as its backing list.
     * With the matching rule used there it holds zero rows or the matching locations.
     */
    ArrayList<NetworkAppLocation> selectedCarWashes = new ArrayList<>();


    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_network_app_summary);

        Log.i("", "Inside NetworkAppSummaryActivity onCreate...");


        this.context = this;


        // The same preferences file is read again in refreshView and in the Start Washing handler,
        // so all three see the same selected ids.
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);


        if (savedInstanceState != null)
        {
            try
            {
                Log.i("INFO", "AppManager.networkAppContent null [" + (AppManager.getInstance().networkAppContent == null) + "], JSON_NETWORK_APP_CONTENT null [" + (savedInstanceState.getString("JSON_NETWORK_APP_CONTENT") == null) + "]");


                // Restores the content only when the singleton lost it and the bundle holds the
                // string saved by onSaveInstanceState. Content already in memory is never
                // overwritten by the older saved copy.
                if (AppManager.getInstance().networkAppContent == null && savedInstanceState.getString("JSON_NETWORK_APP_CONTENT") != null)
                {
                    AppManager.getInstance().networkAppContent = new JSONObject(savedInstanceState.getString("JSON_NETWORK_APP_CONTENT"));
                }

            }
            catch(JSONException ex)
            {
                // A malformed saved string is only logged, which leaves networkAppContent as it
                // was.
                Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
            }
        }


        String appIdSelected = prefs.getString("com.belvotra.BelvoTra.KEY_APP_ID_SELECTED", "");
        String locationIdSelected = prefs.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID_SELECTED", "");


        // The locations screen opens only when both ids are empty. If either one is stored, the
        // summary is built below.
        if (appIdSelected.isEmpty() && locationIdSelected.isEmpty())
        {
            displayLocationsView();
        }
        else
        {
            // Relies on networkAppContent having been loaded earlier or restored from the bundle
            // above.
            JSONObject networkAppJson = AppManager.getInstance().networkAppContent.optJSONObject("networkapp");
            String networkAppName = networkAppJson.optString("networkAppName");
            TextView titleTextView = (TextView) findViewById(R.id.top_toolbar_network_app_summary_title);

            titleTextView.setText(networkAppName);


            String userFirstName = prefs.getString("com.belvotra.BelvoTra.KEY_USER_FIRST_NAME", "");
            // An empty stored name gives "Welcome!". A stored name gives "Welcome, " followed by
            // the name and "!".
            String welcomeMessage = userFirstName.isEmpty() ? "Welcome!" : "Welcome, " + userFirstName + "!";

            TextView welcomeTextView = (TextView) findViewById(R.id.text_network_app_summary_welcome);

            welcomeTextView.setText(welcomeMessage);


            listView = (ExpandableHeightListView) findViewById(R.id.listview_selected_car_washes);
            infoMessage = (TextView) findViewById(R.id.text_network_app_summary_info_message);


            selectCarWashButton = (Button) findViewById(R.id.button_network_app_summary_select_car_wash);

            selectCarWashButton.setOnClickListener( new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Log.i("INFO", "Pressed SELECT CAR WASH");


                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Go to Select Car Wash View
                    displayLocationsView();
                }
            });


            startWashingButton = (Button) findViewById(R.id.button_network_app_summary_start_washing);

            startWashingButton.setOnClickListener( new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Log.i("INFO", "Pressed START WASHING");


                    v.playSoundEffect(SoundEffectConstants.CLICK);


                    SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    String appIdLoaded = AppManager.getInstance().getAppId();
                    String appIdSelected = prefs.getString("com.belvotra.BelvoTra.KEY_APP_ID_SELECTED", "");
                    String locationIdSelected = prefs.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID_SELECTED", "");


                    // Compares the app currently loaded in AppManager with the one picked. If they
                    // differ, the login flags, email and first name are cleared and written at
                    // once, before the new ids are stored.
                    if (!appIdLoaded.equals(appIdSelected))
                    {
                        // Only log out, if a different Network App is selected
                        editor.putBoolean("com.belvotra.BelvoTra.KEY_USER_LOGGED_IN", false);
                        editor.putBoolean("com.belvotra.BelvoTra.KEY_DEVICE_MANAGER_LOGGED_IN", false);
                        editor.putString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
                        editor.putString("com.belvotra.BelvoTra.KEY_USER_FIRST_NAME", "");

                        editor.commit();
                    }


                    // Promotes the selected ids to the active app and location keys. commit writes
                    // synchronously, so they are stored before the loads below start.
                    editor.putString("com.belvotra.BelvoTra.KEY_APP_ID", appIdSelected);
                    editor.putString("com.belvotra.BelvoTra.KEY_LOCATION_ID", locationIdSelected);

                    editor.commit();


                    // Both buttons stay disabled so a second tap cannot start another load.
                    // refreshView re-enables them when the screen resumes.
                    selectCarWashButton.setEnabled(false);
                    startWashingButton.setEnabled(false);


                    // Start Loading
                    getAppContent("com.belvotra.BelvoTra.SOURCE_LOAD_NETWORK_APP");
                    // The source tag passed here is the one the receiver checks. Only broadcasts
                    // carrying it advance checkLoadingCompletion.
                    getMenuItems("com.belvotra.BelvoTra.SOURCE_LOAD_NETWORK_APP");
                    getPushNotificationHistory();


                    // With no stored device id a device record is created. Otherwise only the
                    // access is logged.
                    if (AppManager.getInstance().getAppDeviceId().isEmpty())
                    {
                        // Log Device to web service
                        createAppUserDevice();
                    }
                    else
                    {
                        Log.i("INFO", "Loaded Device ID [" + AppManager.getInstance().getAppDeviceId() + "]");

                        logAccess();
                    }
                }
            });


            refreshView();

        }


    }


    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);


        Log.i("INFO", "Inside NetworkAppSummaryActivity onSaveInstanceState...");


        if (AppManager.getInstance().networkAppContent != null)
        {
            // Stored as JSON text because a Bundle cannot hold a JSONObject. onCreate parses it
            // back under the same key.
            savedInstanceState.putString("JSON_NETWORK_APP_CONTENT", AppManager.getInstance().networkAppContent.toString());
        }

    }


    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);


        Log.i("INFO", "Inside NetworkAppSummaryActivity onRestoreInstanceState...");

    }


    protected void onStart()
    {
        super.onStart();


        Log.i("INFO", "Inside NetworkAppSummaryActivity onStart...");


        IntentFilter intentFilter = new IntentFilter();

        // The two actions match the two loads started by Start Washing, content and menu items.
        intentFilter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED");
        intentFilter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_MENU_ITEMS_RECEIVED");


        broadcastReceiver = new NetworkAppSummaryActivityReceiver(NetworkAppSummaryActivity.this);


        // The RECEIVER_NOT_EXPORTED flag exists from API 33. With it, broadcasts sent by other
        // apps do not reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(broadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(broadcastReceiver, intentFilter);
        }

    }


    protected void onResume()
    {
        super.onResume();


        Log.i("INFO", "Inside NetworkAppSummaryActivity onResume...");


        // Buttons disabled by Start Washing are set again each time the screen returns.
        if (selectCarWashButton != null)
        {
            // Skipped when onCreate sent the user straight to the locations screen. In that case
            // infoMessage, listView and the buttons were never looked up, and refreshView uses all
            // of them.
            refreshView();
        }

    }


    protected void onStop()
    {
        Log.i("INFO", "Inside NetworkAppSummaryActivity onStop...");


        // Pairs with the registration in onStart. Broadcasts that arrive while the screen is
        // stopped are missed and do not lead to TabsActivity.
        unregisterReceiver(broadcastReceiver);


        super.onStop();
    }




    /**
     * Turns either completion broadcast into a call to checkLoadingCompletion on the activity it
     * was built with.
     */
    public class NetworkAppSummaryActivityReceiver extends BroadcastReceiver
    {
        private NetworkAppSummaryActivity activity;


        public NetworkAppSummaryActivityReceiver(NetworkAppSummaryActivity activity)
        {
            this.activity = activity;
        }


        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("", "NetworkAppSummaryActivityReceiver Got Intent Action [" + intent.getAction() + "]");


            if (intent.getAction().equals("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED"))
            {
                // The source extra filters out content loads started elsewhere for other purposes.
                // A broadcast without this extra would fail on the null string or bundle.
                if (intent.getExtras().getString("com.belvotra.BelvoTra.SOURCE").equals("com.belvotra.BelvoTra.SOURCE_LOAD_NETWORK_APP"))
                {
                   activity.checkLoadingCompletion();
                }
            }

            // This is a separate if, not else-if, but the two actions cannot both match one
            // intent, so each broadcast triggers at most one check.
            if (intent.getAction().equals("com.belvotra.BelvoTra.WEB_SERVICE_MENU_ITEMS_RECEIVED"))
            {
                if (intent.getExtras().getString("com.belvotra.BelvoTra.SOURCE").equals("com.belvotra.BelvoTra.SOURCE_LOAD_NETWORK_APP"))
                {
                    activity.checkLoadingCompletion();
                }
            }

        }

    }




    private void refreshView()
    {
        Log.i("INFO", "Refresh View");


        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String appIdSelected = prefs.getString("com.belvotra.BelvoTra.KEY_APP_ID_SELECTED", "");
        String locationIdSelected = prefs.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID_SELECTED", "");


        String appId;
        String locationId;
        String locationImageUrl;
        String locationName;
        String address;
        String city;
        String state;


        // Hidden first and shown again below only when there is no selection.
        infoMessage.setVisibility(View.GONE);


        selectedCarWashes.clear();

        // The list is rebuilt from the in-memory network app content on each call, not from any
        // cached rows.
        JSONArray locationsJsonArray = AppManager.getInstance().networkAppContent.optJSONArray("locations");


        for (int i = 0; i < locationsJsonArray.length(); i++)
        {
            JSONObject locationJson = locationsJsonArray.optJSONObject(i);

            appId = locationJson.optString("appId");
            locationId = locationJson.optString("locationId");
            locationImageUrl = locationJson.optString("imageUrl");
            locationName = locationJson.optString("locationName");
            address = locationJson.optString("address");
            city = locationJson.optString("city");
            state = locationJson.optString("state");


            // A location is shown only when both its appId and its locationId equal the stored
            // selection. If several entries match, each one becomes a row.
            if (appIdSelected.equals(appId) && locationIdSelected.equals(locationId))
            {
                // Distance is unknown here, so a placeholder distance hides it in the row
                selectedCarWashes.add(new NetworkAppLocation(appId, locationId, locationImageUrl, locationName, address, city, state, 1E07));
            }

        }


        // Save scroll position of the List
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        // Offset of the first visible row below the list's top padding. For example, a row
        // scrolled 20 px above the padding gives -20, so setSelectionFromTop can put it back at
        // the same place.
        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());


        NetworkAppLocationArrayAdapter networkAppLocationArrayAdapter = new NetworkAppLocationArrayAdapter(this, R.layout.list_row_network_app_location, selectedCarWashes);

        // A new adapter is built on every refresh. Setting it resets the scroll, which is why the
        // position is saved before and restored after.
        listView.setAdapter(networkAppLocationArrayAdapter);

        // Place Data in List
        networkAppLocationArrayAdapter.notifyDataSetChanged();

        // Make List View Expand to Height of the Data
        listView.setExpanded(true);

        // Restore scroll position of the List
        listView.setSelectionFromTop(index, top);




        boolean colorCodesValid = false;


        // Both gradient colours come from the "styles" object of the network app content.
        String buttonBackgroundColor1 = AppManager.getInstance().networkAppContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonBackgroundColor2 = AppManager.getInstance().networkAppContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");


        // optString returns "" for a missing key and the text "null" for a JSON null, so both are
        // rejected. A value must also contain "rgb", as in "rgb(0,120,255)"; a hex value such as
        // "#0078FF" fails and the drawable resource is used instead.
        if (buttonBackgroundColor1 != null && !buttonBackgroundColor1.equals("null") && !buttonBackgroundColor1.isEmpty() && buttonBackgroundColor1.indexOf("rgb") >= 0 &&
                buttonBackgroundColor2 != null && !buttonBackgroundColor2.equals("null") && !buttonBackgroundColor2.isEmpty() && buttonBackgroundColor2.indexOf("rgb") >= 0)
        {
            colorCodesValid = true;
        }


        if (selectedCarWashes.isEmpty())
        {
            listView.setVisibility(View.GONE);


            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Car Wash\nSelected Yet.\n\nPlease Tap Below to\nSelect Your Car Wash.");




            // The drawable resource is the fallback, used when the style colours did not pass the
            // check above.
            Drawable backgroundEnabled = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);


            if (colorCodesValid)
            {
                // Create Background Gradient
                int[] colors = new int[]{AppManager.getInstance().getColorWithRGB(buttonBackgroundColor1), AppManager.getInstance().getColorWithRGB(buttonBackgroundColor2)};

                // The two parsed colours run top to bottom. The 8 dp corner radius is converted to
                // pixels for the current screen density.
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

                gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradient.setShape(GradientDrawable.RECTANGLE);


                backgroundEnabled = gradient;
            }


            // With nothing selected, this button is the only way forward. Start Washing is
            // disabled below so no load can start without a location.
            selectCarWashButton.setText("Select Your Car Wash");
            selectCarWashButton.setEnabled(true);
            selectCarWashButton.setBackground(backgroundEnabled);




            Drawable backgroundDisabled = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);


            startWashingButton.setEnabled(false);
            startWashingButton.setBackground(backgroundDisabled);
        }
        else
        {
            listView.setVisibility(View.VISIBLE);


            infoMessage.setVisibility(View.GONE);


            // Once a car wash is chosen, the select button gets a fixed drawable. Only Start
            // Washing takes the styled gradient.
            Drawable backgroundEnabled = AppManager.getInstance().getResources().getDrawable(R.drawable.button_change_car_wash, null);

            selectCarWashButton.setText("Change Your Car Wash");
            selectCarWashButton.setEnabled(true);
            selectCarWashButton.setBackground(backgroundEnabled);




            Drawable backgroundTwo = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);


            if (colorCodesValid)
            {
                // Create Background Gradient
                int[] colors = new int[]{AppManager.getInstance().getColorWithRGB(buttonBackgroundColor1), AppManager.getInstance().getColorWithRGB(buttonBackgroundColor2)};

                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

                gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradient.setShape(GradientDrawable.RECTANGLE);


                backgroundTwo = gradient;
            }


            startWashingButton.setEnabled(true);
            startWashingButton.setBackground(backgroundTwo);

        }

    }


    /**
     * Draws each NetworkAppLocation row: image, name, address, and city and state with an optional
     * distance.
     */
    public class NetworkAppLocationArrayAdapter extends ArrayAdapter<NetworkAppLocation>
    {
        private final Context context;
        private final int resourceId;
        private final List<NetworkAppLocation> values;


        public NetworkAppLocationArrayAdapter(Context context, int resourceId, List<NetworkAppLocation> values)
        {
            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Get LayoutInflater object.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate the XML for each row in the ListView
            View rowView = inflater.inflate(resourceId, parent, false);


            // Use values from ArrayList item for each row
            NetworkAppLocation row = values.get(position);

            String locationImageUrl = row.getLocationImageUrl();
            String locationName = row.getLocationName();
            String address = row.getAddress();
            String city = row.getCity();
            String state = row.getState();
            double distanceMeters = row.getDistanceMeters();


            // Set Values for Each Row in the ListView

            ImageView imageView = (ImageView) rowView.findViewById(R.id.img_network_app_location_image);

            // Picasso shows the loading placeholder until the image at the URL arrives.
            Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.networkapp_location_loading).into(imageView);


            TextView locationNameTextView = (TextView) rowView.findViewById(R.id.text_network_app_location_name);

            locationNameTextView.setText(locationName);


            TextView addressTextView = (TextView) rowView.findViewById(R.id.text_network_app_location_address);

            addressTextView.setText(address);


            // The unit is read from the network app content for each row. "km" selects kilometres
            // and any other value, empty included, selects miles.
            String distanceUnit = AppManager.getInstance().networkAppContent.optJSONObject("networkapp").optString("distanceUnit");


            // Locale.US keeps a dot as the decimal separator. For example, 1609 m gives
            // 0.000621371 × 1609 ≈ 0.9998, shown as "1.0 Miles", and 1.609, shown as "1.6
            // Kilometers".
            String distanceMilesString = String.format(Locale.US, "%.1f", (0.000621371 * distanceMeters)) + " Miles";
            String distanceKilometersString = String.format(Locale.US, "%.1f", (0.001 * distanceMeters)) + " Kilometers";


            String distanceString = "";


            if (distanceUnit.equals("km"))
            {
                // Kilometers
                distanceString = distanceKilometersString;
            }
            else
            {
                // Miles
                distanceString = distanceMilesString;
            }


            // A distance of exactly 1E07 is the placeholder set in refreshView. It leaves only
            // "city, state". Any other value adds a bullet and the formatted distance.
            String cityStateDistanceString = (distanceMeters != 1E07) ? (city + ", " + state + " \u2022 " + distanceString) : (city + ", " + state);


            TextView cityStateTextView = (TextView) rowView.findViewById(R.id.text_network_app_location_city_state);

            cityStateTextView.setText(cityStateDistanceString);


            return rowView;
        }

    }


    /**
     * Value holder for one location row, filled once through the constructor and read through its
     * getters. distanceMeters is in metres, and 1E07 marks an unknown distance.
     */
    public class NetworkAppLocation
    {
        private String appId, locationId, locationImageUrl, locationName, address, city, state;
        private double distanceMeters;


        public NetworkAppLocation(String appId, String locationId, String locationImageUrl, String locationName, String address, String city, String state, double distanceMeters)
        {
            this.appId = appId;
            this.locationId = locationId;
            this.locationImageUrl = locationImageUrl;
            this.locationName = locationName;
            this.address = address;
            this.city = city;
            this.state = state;
            this.distanceMeters = distanceMeters;
        }


        public String getAppId()
        {
            return appId;
        }

        public String getLocationId()
        {
            return locationId;
        }

        public String getLocationImageUrl()
        {
            return locationImageUrl;
        }

        public String getLocationName()
        {
            return locationName;
        }

        public String getAddress()
        {
            return address;
        }

        public String getCity()
        {
            return city;
        }

        public String getState()
        {
            return state;
        }

        public double getDistanceMeters()
        {
            return distanceMeters;
        }

    }




    private void displayLocationsView()
    {
        Log.i("INFO", "Display Locations View...");


        // The locations screen is started on top of this one. This activity is not finished, so
        // returning to it runs onResume again.
        Intent intent = new Intent(context, NetworkAppLocationsActivity.class);

        startActivity(intent);
    }




    /**
     * Runs on each matching broadcast. TabsActivity opens only when both appContent and menuItems
     * are non-null on AppManager at the time of the call. Otherwise nothing happens and the
     * buttons stay disabled.
     */
    private void checkLoadingCompletion()
    {
        Log.i("INFO", "Check Loading Completion for NetworkAppSummaryFragment...");


        boolean getAppContentSuccess = (AppManager.getInstance().appContent != null);
        boolean getMenuItemsSuccess = (AppManager.getInstance().menuItems != null);


        if (getAppContentSuccess && getMenuItemsSuccess)
        {
            // Network App Loaded Successfully

            startActivity(new Intent(this, TabsActivity.class));
        }

    }

}
