/*
 * Runs a location-checked step for a wash-club member. On view creation it either forwards at once
 * to a QR screen recorded in shared preferences, or sets up a check-in button. Tapping the button
 * checks permission and location settings, then registers one listener with both the network and
 * GPS providers. The first fix is matched against the configured locations' detection radii, and
 * on a match the member confirms with yes or no. When the matched location differs from the saved
 * one, the listener saves it and reloads content, and a later yes first posts the chosen program
 * and extras to a web service whose reply can adjust the extras. displayNextView then picks the
 * next screen from the parameter map in the arguments.
 */
package com.belvotra.BelvoTra.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.BaseActivity;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.belvotra.BelvoTra.utilities.CarWashExtraItem;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the check-in path of onViewCreated binds the view fields, so refreshView, the button
 * handlers and the location listener all depend on that path having run.
 */
public class CarWashMemberClubPostCheckInFragment extends Fragment {

    FrameLayout frameLayout;
    /**
     * Image URL and name of the location matched by the latest fix. Only the location listener
     * writes them, and only when it finds a match; the image URL is then read to load the
     * confirmation picture.
     */
    String locationImageUrl;
    String locationName;
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button yesButton;
    Button noButton;
    Button checkInButton;
    TextView infoMessageText;
    /**
     * Location service handle and the single listener registered with both providers.
     * onLocationChanged and onDetach each unregister the listener.
     */
    LocationManager locationManager;
    LocationListener locationListener;
    /**
     * The status dialog and its widgets are created by displayLocationChangeStatusDialog before
     * the web request is queued, so the response callbacks can update them.
     */
    AlertDialog locationChangeStatusDialog;
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;
    /**
     * Host context, kept from onAttach and cleared in onDetach. Dialogs and image loads are built
     * on it.
     */
    Context context;
    /**
     * The location listener sets this to true when the matched location ID differs from the saved
     * one. That assignment and this initial value are the only writes here, so once true it stays
     * true, and the yes button then runs the server menu check instead of going straight to the
     * next view.
     */
    boolean locationChanged = false;
    /**
     * These two flags are copied from the menu-check reply's error and canProceed values, and the
     * close button of the status dialog reads them to decide where to go. A network or parse
     * failure leaves them at their previous values, so with no earlier reply both stay false and
     * closing leads to the services screen.
     */
    boolean menuCheckError = false;
    boolean menuCheckCanProceed = false;

    /**
     * Both attach overloads store the host through onAttachToContext, so context is set whichever
     * of them the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_post_check_in, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        // Written here are the actions that should be performed when the view that this fragment corresponds with is first created.
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onViewCreated...");
        // A non-empty automatic-QR order reference in shared preferences takes precedence over
        // everything else. The check-in screen is skipped, and the stored values are forwarded as
        // the parameter map with the discount club flag fixed at Y. Neither this branch nor the
        // timer branch binds any views, so refreshView and the button handlers are not set up on
        // them.
        if (!AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "").isEmpty()) {
            String selectedProgramId = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
            String selectedProgramName = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
            String selectedPlanId = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
            String selectedVehicleId = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
            String posType = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");
            String discountClubOrderReferenceId = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
            HashMap<String, String> parametersMap = new HashMap<String, String>();
            parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID", selectedProgramId);
            parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME", selectedProgramName);
            parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID", selectedPlanId);
            parametersMap.put("com.belvotra.BelvoTra.KEY_VEHICLE_ID", selectedVehicleId);
            parametersMap.put("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "Y");
            parametersMap.put("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", discountClubOrderReferenceId);
            parametersMap.put("com.belvotra.BelvoTra.KEY_POS_TYPE", posType);
            ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
        }
        else if (!AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "").isEmpty()) {
            // This branch is reached only when no automatic-QR reference is stored. A stored timer
            // program ID forwards to the timer screen, or to its count-up variant when the stored
            // count-up flag is true.
            String selectedProgramId = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");
            String selectedProgramName = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
            String selectedPlanId = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
            String selectedVehicleId = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
            String discountClubOrderReferenceId = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
            String transactionId = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
            boolean carWashMemberQrCodeTimerCountupStarted = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);
            HashMap<String, String> parametersMap = new HashMap<String, String>();
            // Unlike the automatic-QR branch, the discount club flag is derived here: an empty
            // stored order reference gives N, and any other value gives Y.
            String discountClubValue = discountClubOrderReferenceId.isEmpty() ? "N" : "Y";
            parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID", selectedProgramId);
            parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME", selectedProgramName);
            parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID", selectedPlanId);
            parametersMap.put("com.belvotra.BelvoTra.KEY_VEHICLE_ID", selectedVehicleId);
            parametersMap.put("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", discountClubValue);
            parametersMap.put("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", discountClubOrderReferenceId);
            parametersMap.put("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", transactionId);
            if (carWashMemberQrCodeTimerCountupStarted) {
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, parametersMap);
            }
            else {
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
            }
        }
        else {
            // This is the check-in path. It binds the views, builds the location listener and
            // button handlers, then calls refreshView to show the initial state.
            String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
            ImageView appLogoImage = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);
            Picasso.with(context).load(carWashLogoImageUrl).into(appLogoImage);
            locationNoticeText = (TextView)view.findViewById(R.id.text_car_wash_member_club_check_in_location_notice);
            locationImage = (ImageView)view.findViewById(R.id.img_car_wash_member_club_location);
            userConfirmationText = (TextView)view.findViewById(R.id.text_car_wash_member_club_check_in_user_confirmation);
            checkInButton = (Button)view.findViewById(R.id.button_car_wash_member_club_check_in);
            yesButton = (Button)view.findViewById(R.id.button_car_wash_member_club_check_in_yes);
            noButton = (Button)view.findViewById(R.id.button_car_wash_member_club_check_in_no);
            infoMessageText = (TextView)view.findViewById(R.id.text_car_wash_member_club_check_in_info_message);
            // The location service is taken from AppManager rather than from the fragment's
            // context.
            locationManager = (LocationManager)AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
            // The listener evaluates only the first fix it receives, because it unregisters itself
            // at the end of onLocationChanged. A new tap on check-in registers it again.
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location currentLocation) {
                    Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + currentLocation.getLatitude() + "], Current Longitude [" + currentLocation.getLongitude() + "]");
                    // The first pass works on the raw device coordinates. It finds the nearest
                    // location distance and whether any location is within its radius, only to
                    // build the debug report below. minDistance starts at Float.MAX_VALUE, so the
                    // first measured distance always replaces it. The loop stops at the first
                    // location in range, so when nothing is in range (the only case that sends the
                    // report) every usable record has been measured.
                    float minDistance = Float.MAX_VALUE;
                    boolean found = false;
                    for (int i = 0; i < AppManager.getInstance().appContent.optJSONArray("locations").length(); i++) {
                        JSONObject locationRecord = AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(i);
                        String latitude = locationRecord.optString("latitude");
                        String longitude = locationRecord.optString("longitude");
                        String detectionRadiusMeters = locationRecord.optString("detectionRadiusMeters");
                        // Records that lack either coordinate are skipped, both in this pass and
                        // in the matching pass below.
                        if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                            Location fixedLocation = new Location("");
                            fixedLocation.setLatitude(Double.valueOf(latitude));
                            fixedLocation.setLongitude(Double.valueOf(longitude));
                            float distanceFromCurrentLocationToFixedLocation = currentLocation.distanceTo(fixedLocation);
                            if (distanceFromCurrentLocationToFixedLocation < minDistance) {
                                minDistance = distanceFromCurrentLocationToFixedLocation;
                            }
                            // For example, a fix 35 m from a record with detectionRadiusMeters
                            // "50" passes, since 35 <= 50. At 60 m it fails and the loop moves on
                            // to the next record.
                            if (distanceFromCurrentLocationToFixedLocation <= Float.valueOf(detectionRadiusMeters)) {
                                found = true;
                                break;
                            }
                        }
                    }
                    // When nothing is in range, a report is sent through sendDebugMessage with the
                    // app ID, saved location ID, email, coordinates and nearest distance,
                    // separated by HTML line breaks. This runs before the override below, so a
                    // report can be sent even when the overridden coordinates later match.
                    if (!found) {
                        String locationId = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
                        String emailAddress = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
                        String message = "Member Check In Failed:<br /><br />App ID [" + AppManager.getInstance().getAppId() + "]" + "<br /><br />Location ID [" + locationId + "]" + "<br /><br />Email [" + emailAddress + "]" + "<br /><br />Current Latitude [" + currentLocation.getLatitude() + "]" + "<br /><br />Current Longitude [" + currentLocation.getLongitude() + "]" + "<br /><br />Closest Distance to Car Wash Location [" + minDistance + " Meters]";
                        AppManager.getInstance().sendDebugMessage(message);
                    }
                    // When the styles object supplies both override coordinates, the fix itself is
                    // moved to that point. The matching pass and every later distance then use the
                    // configured position instead of the device's.
                    String latitudeOverrideMember = AppManager.getInstance().appContent.optJSONObject("styles").optString("latitudeOverrideMember");
                    String longitudeOverrideMember = AppManager.getInstance().appContent.optJSONObject("styles").optString("longitudeOverrideMember");
                    if (!latitudeOverrideMember.isEmpty() && !longitudeOverrideMember.isEmpty()) {
                        Log.i("INFO", "Latitude Override Member [" + latitudeOverrideMember + "], Longitude Override Member [" + longitudeOverrideMember + "]");
                        currentLocation.setLatitude(Double.valueOf(latitudeOverrideMember));
                        currentLocation.setLongitude(Double.valueOf(longitudeOverrideMember));
                    }
                    // In the second pass, the first location whose detection radius contains the
                    // fix is the match, and its name and image URL are copied into the fragment
                    // fields.
                    boolean matchFound = false;
                    String matchedLocationId = null;
                    String comingSoon = "N";
                    JSONArray locationsJSONArray = AppManager.getInstance().appContent.optJSONArray("locations");
                    for (int i = 0; i < locationsJSONArray.length(); i++) {
                        JSONObject locationObject = locationsJSONArray.optJSONObject(i);
                        String latitude = locationObject.optString("latitude");
                        String longitude = locationObject.optString("longitude");
                        String locationImageUrl = locationObject.optString("locationImageUrl");
                        // matchedLocationId and comingSoon are overwritten on every iteration, so
                        // after a loop with no match they hold the last record's values.
                        matchedLocationId = locationObject.optString("locationId");
                        String locationName = locationObject.optString("locationName");
                        comingSoon = locationObject.optString("comingSoon");
                        String detectionRadiusMeters = locationObject.optString("detectionRadiusMeters");
                        if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                            Location fixedLocation = new Location("");
                            fixedLocation.setLatitude(Double.valueOf(latitude));
                            fixedLocation.setLongitude(Double.valueOf(longitude));
                            float distanceFromCurrentLocationToFixedLocation = currentLocation.distanceTo(fixedLocation);
                            Log.i("INFO", "Distance from Current Location to Location [" + locationName + "] at Latitude [" + latitude + "], Longitude [" + longitude + "] is [" + distanceFromCurrentLocationToFixedLocation + "] Meters, Detection Radius Meters [" + detectionRadiusMeters + "]");
                            if (distanceFromCurrentLocationToFixedLocation <= Float.valueOf(detectionRadiusMeters)) {
                                matchFound = true;
                                CarWashMemberClubPostCheckInFragment.this.locationName = locationName;
                                CarWashMemberClubPostCheckInFragment.this.locationImageUrl = locationImageUrl;
                                break;
                            }
                        }
                    }
                    // No location within its detection radius.
                    if (!matchFound) {
                        // Resetting here stops the last record's ID and flag from being treated as
                        // a match; without it the code below would save an unrelated location.
                        matchedLocationId = null;
                        comingSoon = "N";
                    }
                    // We either found a matching location or not.
                    if (matchFound) {
                        // Set the message to ask the user if it is the correct location?
                        Log.i("INFO", "Success! We Are Close to Location [" + CarWashMemberClubPostCheckInFragment.this.locationName + "]...");
                        // This switches from the check-in state to the confirmation state: the
                        // notice, image, question and yes/no buttons are shown, and the check-in
                        // button and info text are hidden.
                        locationNoticeText.setVisibility(View.VISIBLE);
                        locationImage.setVisibility(View.VISIBLE);
                        userConfirmationText.setVisibility(View.VISIBLE);
                        yesButton.setVisibility(View.VISIBLE);
                        noButton.setVisibility(View.VISIBLE);
                        checkInButton.setVisibility(View.GONE);
                        infoMessageText.setVisibility(View.GONE);
                        // locationImageUrl here is the fragment field set at the match, because
                        // the loop's local of the same name is out of scope. A placeholder
                        // drawable shows until the image arrives.
                        Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
                    }
                    // matchedLocationId is non-null exactly when matchFound is true. A coming-soon
                    // location shows an alert and returns to the check-in state, so the
                    // confirmation views just shown are hidden again and nothing is saved.
                    if (matchedLocationId != null) {
                        if (comingSoon.equals("Y")) {
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle("Sorry!");
                            alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                            refreshView();
                        }
                        else {
                            // Nothing happens here when the matched ID equals the saved one. The
                            // member can still answer yes or no, and locationChanged keeps
                            // whatever value it had.
                            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                            String savedLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
                            // For a new location the steps run in this order: commit the ID,
                            // create a Stripe customer if a publishable key is configured, and tag
                            // the device. Then the host activity, cast to BaseActivity, saves the
                            // ID and fetches content, menu items and notification history, with
                            // the first two tagged by the same source constant.
                            if (!savedLocationId.equals(matchedLocationId)) {
                                locationChanged = true;
                                // Save the newly detected location.
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("com.belvotra.BelvoTra.KEY_LOCATION_ID", matchedLocationId);
                                // commit writes synchronously, so the new ID is already stored
                                // when the yes button later sends it to the menu-check service.
                                editor.commit();
                                if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                    AppManager.getInstance().createStripeCustomerId();
                                }
                                // A tag-building failure is only logged, and the activity calls
                                // below still run.
                                try {
                                    // Tag this device with the location ID in OneSignal.
                                    JSONObject tags = new JSONObject();
                                    tags.put("locationId", matchedLocationId);
                                    OneSignal.sendTags(tags);
                                }
                                catch (JSONException e) {
                                    Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                                }
                                ((BaseActivity)getActivity()).saveLocationId(matchedLocationId);
                                // Load the content and menu for the new location.
                                ((BaseActivity)getActivity()).getAppContent("com.belvotra.BelvoTra.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                                ((BaseActivity)getActivity()).getMenuItems("com.belvotra.BelvoTra.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                                // Refresh the push notification history.
                                ((BaseActivity)getActivity()).getPushNotificationHistory();
                            }
                        }
                    }
                    else {
                        // Fall back to the activity when the fragment context has been cleared.
                        Context currentContext = null;
                        if (context != null) {
                            currentContext = context;
                        }
                        else {
                            currentContext = getActivity();
                        }
                        // This is the same message as the no button shows. After the alert,
                        // refreshView re-enables check-in so the member can try again.
                        AlertDialog alertDialog = new AlertDialog.Builder(currentContext).create();
                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                        refreshView();
                    }
                    // The listener is removed after handling this single fix. When the
                    // confirmation views are left showing, the check-in button stays hidden; on
                    // the alert paths refreshView has already re-enabled it.
                    locationManager.removeUpdates(locationListener);
                }

                // The remaining callbacks only satisfy the interface and do nothing.
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // Check-in starts the chain of permission, settings and location request in
            // requestCurrentLocation.
            checkInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed CHECK IN...");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    requestCurrentLocation();
                }
            });
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed YES...");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    // After a location change, yes first runs the server menu check, whose dialog
                    // decides what follows. Otherwise yes goes straight to displayNextView.
                    if (locationChanged) {
                        processCarWashMenuLocationChangeExtras();
                    }
                    else {
                        displayNextView();
                    }
                }
            });
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed NO...");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    // No is treated as being out of range: the same alert is shown and the screen
                    // returns to the check-in state.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    refreshView();
                }
            });
            // This sets the initial check-in state and styling, with the yes/no views hidden.
            refreshView();
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onDetach...");
        // Updates are removed before context is cleared, so no fix is handled after detach. The
        // null checks cover the automatic-QR and timer branches, which never create the manager or
        // the listener.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDetach();
        this.context = null;
    }

    /**
     * Puts the screen in the check-in state and re-applies styling from the styles object. It
     * serves both for the first display and to reset after a failed or declined check-in, and it
     * re-enables the check-in button that requestCurrentLocation disabled.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");
        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);
        String washClubCheckInButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInButtonTitle");
        // An empty style value falls back to built-in text, both for the button title and for the
        // info message.
        String checkInButtonText = washClubCheckInButtonTitle.isEmpty() ? "Check In" : washClubCheckInButtonTitle;
        checkInButton.setEnabled(true);
        checkInButton.setText(checkInButtonText);
        String washClubCheckInMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessage");
        String infoMessage = washClubCheckInMessage.isEmpty() ? "Tap below when\nyou are ready\nto start your wash!" : washClubCheckInMessage;
        infoMessageText.setText(infoMessage);
        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // A color is applied only when its string contains rgb, the form passed to
        // getColorWithRGB. Any other value leaves the layout's color in place.
        if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
            int carWashMembershipTextColorInt = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
            locationNoticeText.setTextColor(carWashMembershipTextColorInt);
            userConfirmationText.setTextColor(carWashMembershipTextColorInt);
        }
        String messageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessageBackgroundColor");
        if (!messageBackgroundColor.isEmpty() && messageBackgroundColor.indexOf("rgb") >= 0) {
            int messageBackgroundColorInt = AppManager.getInstance().getColorWithRGB(messageBackgroundColor);
            GradientDrawable gradientDrawable = new GradientDrawable();
            // Corners are 8 dp, converted to pixels for the device density. The same radius is
            // used for every background built here.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(messageBackgroundColorInt);
            infoMessageText.setBackground(gradientDrawable);
        }
        // Button backgrounds follow a priority order. First a two-color gradient when both enabled
        // colors are usable, else the single action button color, else the general button color,
        // else the layout's own background. Only the check-in and yes buttons are restyled.
        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String buttonColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String actionButtonColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        boolean hasTopLeft = false;
        boolean hasBottomRight = false;
        // A value counts as usable only when it is non-null, not the literal text null, non-empty
        // and contains rgb.
        if (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0) {
            hasTopLeft = true;
        }
        if (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0) {
            hasBottomRight = true;
        }
        if (hasTopLeft && hasBottomRight) {
            int[] colors = {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};
            // TOP_BOTTOM orientation puts the first color at the top and the second at the bottom.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            checkInButton.setBackground(gradientDrawable);
            // The same drawable instance is set on both buttons.
            yesButton.setBackground(gradientDrawable);
        }
        else if (!actionButtonColorString.isEmpty() && actionButtonColorString.indexOf("rgb") >= 0) {
            int actionButtonColor = AppManager.getInstance().getColorWithRGB(actionButtonColorString);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(actionButtonColor);
            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        }
        else if (!buttonColorString.isEmpty() && buttonColorString.indexOf("rgb") >= 0) {
            int buttonColor = AppManager.getInstance().getColorWithRGB(buttonColorString);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(buttonColor);
            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        }
    }

    /**
     * The checks run in a fixed order: fine-location permission, then location services on, then
     * high-accuracy mode. Each failure shows its own prompt and stops there, and updates are
     * requested only when all three pass.
     */
    private void requestCurrentLocation() {
        Log.i("INFO", "Request Current Location...");
        boolean accessLocationPermissionGranted = ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean locationServicesAvailable = isLocationServicesAvailable();
        boolean highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();
        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + accessLocationPermissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");
        // Without the permission, the request uses code 10000, which onRequestPermissionsResult
        // matches to rerun this method when the permission is granted.
        if (accessLocationPermissionGranted) {
            if (locationServicesAvailable) {
                if (highAccuracyLocationModeEnabled) {
                    // Both providers report to the same listener with zero minimum time and
                    // distance, so the first fix from either one decides the check-in. The button
                    // stays disabled until refreshView re-enables it, so a second tap can't
                    // register the listener again while waiting.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    infoMessageText.setText("Requesting Location...");
                    checkInButton.setEnabled(false);
                }
                else {
                    displayLocationModeHighAccuracyAlert();
                }
            }
            else {
                displayLocationServicesAvailableAlert();
            }
        }
        else {
            // Will prompt the user for permission.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    /**
     * Reads the secure LOCATION_MODE setting. If the setting can't be read, locationMode stays 0,
     * which is LOCATION_MODE_OFF, so services are reported unavailable.
     */
    private boolean isLocationServicesAvailable() {
        boolean locationServicesAvailable = false;
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
            Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
        }
        catch (Settings.SettingNotFoundException e) {
            Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
        }
        if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
            locationServicesAvailable = true;
        }
        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");
        return locationServicesAvailable;
    }

    /**
     * Returns true only when the mode is exactly LOCATION_MODE_HIGH_ACCURACY. Battery-saving mode,
     * device-only mode and an unreadable setting all return false.
     */
    private boolean isHighAccuracyLocationModeEnabled() {
        boolean isHighAccuracyLocationModeEnabled = false;
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
            Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
        }
        catch (Settings.SettingNotFoundException e) {
            Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
        }
        if (locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
            isHighAccuracyLocationModeEnabled = true;
        }
        Log.i("INFO", "High Accuracy Location Mode Enabled [" + isHighAccuracyLocationModeEnabled + "]");
        return isHighAccuracyLocationModeEnabled;
    }

    /**
     * Explains that location services are off and opens the system location settings when OK is
     * tapped. The member must tap check-in again after returning.
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Turn on Location Services");
        String message = "In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.";
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.show();
    }

    /**
     * Same flow as the services alert, shown when services are on but not in high-accuracy mode.
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        String message = "In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.";
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.show();
    }

    /**
     * Shows a status dialog with a spinner and a hidden close button. The menu-check callbacks
     * fill in the message and reveal the button, which is the only way out apart from the
     * automatic dismissal when no price adjustment is needed.
     */
    private void displayLocationChangeStatusDialog() {
        Log.i("INFO", "Display Location Change Status Dialog");
        View view = getView();
        view.playSoundEffect(SoundEffectConstants.CLICK);
        locationChangeStatusDialog = new AlertDialog.Builder(context).create();
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_location_change_status, null);
        locationChangeStatusDialog.setView(dialogLayout);
        // Neither back nor a touch outside can close the dialog.
        locationChangeStatusDialog.setCancelable(false);
        locationChangeStatusDialog.setCanceledOnTouchOutside(false);
        responseMessage = (TextView)dialogLayout.findViewById(R.id.location_change_status_description);
        progressBar = (ProgressBar)dialogLayout.findViewById(R.id.progress_spinner_location_change_status);
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = (Button)dialogLayout.findViewById(R.id.button_location_change_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                locationChangeStatusDialog.dismiss();
                // After an error the member stays on this screen once the dialog closes. Otherwise
                // canProceed chooses between the next view and the services screen.
                if (!menuCheckError) {
                    if (menuCheckCanProceed) {
                        displayNextView();
                    }
                    else {
                        ((TabsActivity)getActivity()).displayFragment("CarWashServices", "", false, null);
                    }
                }
            }
        });
        locationChangeStatusDialog.show();
    }

    /**
     * Routes to the next screen using the parameter map from the fragment arguments, stored under
     * BUNDLE_PARAMETERS_MAP. Whoever displayed this fragment must have set those arguments.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View");
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String extras = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_EXTRAS");
        boolean programExtrasAvailable = false;
        // Extras count only when the serialized string is present and deserializes to at least one
        // item. In that case the extras payment screen takes over, and the map is passed on
        // unchanged.
        if (extras != null && !AppManager.getInstance().deserializeCarWashExtras(extras).isEmpty()) {
            programExtrasAvailable = true;
        }
        if (programExtrasAvailable) {
            ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubExtrasStripe", "", false, parametersMap);
        }
        else {
            // Without extras, the extras order reference is blanked and the activation method
            // picks the screen. qrcodeautomatic, qrcodetimer and attendant each map to their own
            // screen, and any other value goes to the wash code screen.
            parametersMap.put("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");
            String activationMethod = parametersMap.get("com.belvotra.BelvoTra.KEY_ACTIVATION_METHOD");
            if (activationMethod.equals("qrcodeautomatic")) {
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
            }
            else if (activationMethod.equals("qrcodetimer")) {
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
            }
            else if (activationMethod.equals("attendant")) {
                ((TabsActivity)getActivity()).displayFragment("CarWashScanQrCode", "", false, parametersMap);
            }
            else {
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, parametersMap);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");
        // Only the request code used by requestCurrentLocation is handled.
        if (requestCode == 10000) {
            // An empty result array, which the platform returns when the request is interrupted,
            // is treated the same as a denial.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
                // When permission is granted the whole check runs again, so the settings checks
                // still apply before any location is requested.
                requestCurrentLocation();
            }
            else {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");
                // A denial shows an alert whose OK button opens the location settings.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Cannot Access Your Location");
                alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
                alertDialog.show();
            }
        }
    }

    /**
     * Runs after yes when the location changed. The status dialog is shown first so its views
     * exist for the callbacks. Then the program, its extras, activation method and POS type are
     * posted with the saved location ID, and the reply decides what happens next.
     */
    private void processCarWashMenuLocationChangeExtras() {
        Log.i("INFO", "Process Car Wash Menu Location Change Extras");
        displayLocationChangeStatusDialog();
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedProgramId = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID");
        String serializedProgramExtrasObjects = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_EXTRAS");
        String activationMethod = parametersMap.get("com.belvotra.BelvoTra.KEY_ACTIVATION_METHOD");
        String posType = parametersMap.get("com.belvotra.BelvoTra.KEY_POS_TYPE");
        // This is the ID the location listener committed just before, so the service checks the
        // menu of the newly detected location.
        String locationId = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        // Each extra becomes id|price|tax, and the entries are joined by commas. For example,
        // items 12 at 5.00 with 0.40 tax and 15 at 3.00 with 0.24 tax give
        // 12|5.00|0.40,15|3.00|0.24. With no extras string the field is sent empty.
        String selectedProgramExtrasIds = "";
        if (serializedProgramExtrasObjects != null) {
            ArrayList<CarWashExtraItem> programExtraObjects = AppManager.getInstance().deserializeCarWashExtras(serializedProgramExtrasObjects);
            ArrayList<String> selectedProgramExtrasIdPrice = new ArrayList<>();
            for (CarWashExtraItem item : programExtraObjects) {
                selectedProgramExtrasIdPrice.add(item.getExtraId() + "|" + item.getPrice() + "|" + item.getSalesTaxAmount());
            }
            selectedProgramExtrasIds = TextUtils.join(",", selectedProgramExtrasIdPrice);
        }
        Map<String, String > jsonFields = new HashMap<String, String>();
        jsonFields.put("appid", AppManager.getInstance().getAppId());
        jsonFields.put("locationid", locationId);
        jsonFields.put("programid", selectedProgramId);
        jsonFields.put("extras", selectedProgramExtrasIds);
        jsonFields.put("method", activationMethod);
        jsonFields.put("postype", posType);
        // All seven reply fields are read with the throwing getters before anything is stored. A
        // missing field therefore goes to the catch with the flags left unchanged.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Car Wash Menu Location Change) = [" + response.toString() + "]");
                try {
                    boolean error = response.getBoolean("error");
                    boolean canProceed = response.getBoolean("canProceed");
                    boolean priceAdjustment = response.getBoolean("priceAdjustment");
                    String extras = response.getString("extras");
                    String responseMessageValue = response.getString("responseMessage");
                    String newActivationMethod = response.getString("activationMethod");
                    String newPosType = response.getString("posType");
                    // The flags are stored before the UI changes, so the close button later acts
                    // on this reply.
                    menuCheckError = error;
                    menuCheckCanProceed = canProceed;
                    responseMessage.setText(responseMessageValue);
                    // There are three outcomes. An error, or no canProceed, shows the message with
                    // a close button. canProceed with a price adjustment updates the map and also
                    // waits for close. canProceed without an adjustment dismisses the dialog and
                    // moves on at once.
                    if (error) {
                        // Show the close button.
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        if (canProceed) {
                            // The reply's activation method and POS type overwrite the ones in the
                            // parameter map, which displayNextView later routes on.
                            parametersMap.put("com.belvotra.BelvoTra.KEY_ACTIVATION_METHOD", newActivationMethod);
                            parametersMap.put("com.belvotra.BelvoTra.KEY_POS_TYPE", newPosType);
                            // A price adjustment keeps the dialog open with the reply's message,
                            // so the member sees it before closing. Closing then continues through
                            // displayNextView.
                            if (priceAdjustment) {
                                if (!extras.isEmpty()) {
                                    ArrayList<CarWashExtraItem> adjustedCarWashExtraItems = new ArrayList<CarWashExtraItem>();
                                    // The reply's extras use the same id|price|tax format as the
                                    // request, with tax optional and defaulting to 0.00. For
                                    // example, 12|4.50 becomes price 4.50 and tax 0.00.
                                    String[] adjustedExtras = extras.split(",");
                                    for (String adjustedExtra : adjustedExtras) {
                                        String[] adjustedExtraItems = adjustedExtra.split("\\|");
                                        String extraId = adjustedExtraItems[0];
                                        String extraPrice = adjustedExtraItems[1];
                                        String salesTaxAmount = adjustedExtraItems.length > 2 ? adjustedExtraItems[2] : "0.00";
                                        // The stored extras are read again for each entry, but the
                                        // map is written only after the loop, so every entry is
                                        // matched against the original list.
                                        String serializedObjects = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_EXTRAS");
                                        if (serializedObjects != null) {
                                            ArrayList<CarWashExtraItem> allCarWashExtraItems = AppManager.getInstance().deserializeCarWashExtras(serializedObjects);
                                            for (int i = 0; i < allCarWashExtraItems.size(); i++) {
                                                CarWashExtraItem item = allCarWashExtraItems.get(i);
                                                if (item.getExtraId().equals(extraId)) {
                                                    // Build a copy of the matching item with the adjusted price and sales tax.
                                                    CarWashExtraItem updatedItem = new CarWashExtraItem(extraId, item.getExtraName(), item.getExtraDescription(), extraPrice, item.getTextColor(), item.getGradientTopColor(), item.getGradientBottomColor(), item.getDowngrade(), item.getTagIds(), item.getApplySalesTax(), salesTaxAmount);
                                                    adjustedCarWashExtraItems.add(updatedItem);
                                                }
                                            }
                                        }
                                    }
                                    // Only the items named in the reply survive. If the stored
                                    // extras were 12 and 15 and the reply lists only 12, the map
                                    // keeps 12 alone at its new price. When no items match, the
                                    // original extras stay.
                                    if (!adjustedCarWashExtraItems.isEmpty()) {
                                        // Replace the stored extras with the adjusted ones.
                                        String serializedExtras = AppManager.getInstance().serializeCarWashExtras(adjustedCarWashExtraItems);
                                        parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_EXTRAS", serializedExtras);
                                    }
                                }
                                // Show the close button.
                                progressBar.setVisibility(View.GONE);
                                closeDialogButton.setVisibility(View.VISIBLE);
                            }
                            else {
                                // With no adjustment there is nothing to show, so the dialog
                                // closes and the next view follows immediately.
                                locationChangeStatusDialog.dismiss();
                                displayNextView();
                            }
                        }
                        else {
                            // Show the close button.
                            progressBar.setVisibility(View.GONE);
                            closeDialogButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
                catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Car Wash Menu Location Change Extras)... Message [" + e.getMessage() + "]");
                    // Parse failures and network errors show the same generic message. The close
                    // button then acts on the flags from any earlier reply.
                    responseMessage.setText("An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.");
                    // Show the close button.
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Car Wash Menu Location Change Extras)... Error Message [" + error.getMessage() + "]");
                responseMessage.setText("An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.");
                // Show the close button.
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };
        String webServiceUrl = "https://ws.vendor.example/ws/mobile/processcarwashmenulocationchangeextras.php";
        // With a non-null JSON body, this Volley constructor sends a POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(jsonFields), listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        // A zero initial timeout and a negative retry count leave DefaultRetryPolicy with no retry
        // attempts. Caching is turned off, so every check reaches the server.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request runs on the shared queue, and its callbacks update the dialog fields set up
        // at the start of this method.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + jsonFields.toString() + "]");
    }

}
