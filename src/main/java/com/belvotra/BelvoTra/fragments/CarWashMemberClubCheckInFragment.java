/*
 * Runs a member car-wash check-in screen that resumes a stored QR-code or wash-timer session, or
 * reuses a saved location, before it ever shows its own views. When none of those applies, it
 * styles the check-in controls from the shared app content and waits for the check-in button. That
 * button leads through permission and location-mode checks to a one-shot location request. The
 * listener then matches the fix against the configured locations' radii and shows a yes/no
 * confirmation, a coming-soon alert or a failure alert. The fields locationName and
 * locationImageUrl carry the matched location from that lookup (or from the saved-location
 * shortcut) into displayNextView, which forwards them to the select-service screen.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.BaseActivity;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.belvotra.BelvoTra.utilities.GoogleReviewsManager;
import com.belvotra.BelvoTra.utilities.YelpReviewManager;
import com.onesignal.OneSignal;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain platform Fragment whose state lives in package-private fields, so the early-return paths
 * in onViewCreated leave most of them unset.
 */
public class CarWashMemberClubCheckInFragment extends Fragment {

    /**
     * Both location fields are only assigned on the full check-in path of onViewCreated, so they
     * stay null when a saved session or saved location skips that path; onDestroyView relies on
     * that null check.
     */
    LocationManager locationManager;
    LocationListener locationListener;
    /**
     * Host context set in onAttach and cleared in onDetach; the alert dialogs are built from it,
     * and the location listener falls back to the activity when it is null.
     */
    Context context;
    /**
     * Filled either by the saved-location shortcut or by the in-range match inside the location
     * listener, and read only by displayNextView; it stays null if neither has run.
     */
    String locationName;
    String locationImageUrl;
    /**
     * View references bound in onViewCreated after all early returns; refreshView and the location
     * listener toggle their visibility, so neither may run before binding.
     */
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;
    /**
     * Held as a field so the Picasso callback below can reach the container when the background
     * image finishes loading.
     */
    FrameLayout frameLayout;

    /**
     * The platform re-creates fragments through a public no-argument constructor, so any inputs
     * must come through getArguments, as displayNextView does.
     */
    public CarWashMemberClubCheckInFragment() {
        // Required empty public constructor
    }

    /**
     * Depending on platform version either overload may be the one invoked; both funnel into
     * onAttachToContext so the context field is set in every case.
     */
    public void onAttach(Context context) {

        // Process onAttach Method.

        super.onAttach(context);

        // On versions where the Context overload's super call forwards to the Activity overload,
        // the field is simply assigned twice with the same host object.
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Context)...");

        this.onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {

        // Process onAttach Method.

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Activity)...");

        this.onAttachToContext(activity);
    }

    /**
     * Single place that records the host context, so both attach overloads stay in step.
     */
    private void onAttachToContext(Context context) {

        // Process onAttachToContext Method.

        this.context = context;
    }

    public void onCreate(Bundle savedInstanceState) {

        // Process onCreate Method.

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreate...");
    }

    /**
     * The layout is inflated with attachToRoot false because the framework itself adds the
     * returned view to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Process onCreateView Method.

        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreateView...");

        // Inflate the layout for this fragment.

        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_check_in, container, false);

        return view;
    }

    /**
     * Checks run in a fixed priority: a stored automatic-QR order first, then a running wash
     * timer, then a saved location when the check-in-after-menu style is on, and only then the
     * interactive check-in screen.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Process onViewCreated Method.

        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onViewCreated...");

        // The same preference file name is read again inside the location listener, so all
        // check-in keys live in one store.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Navigate the user directly to the automatic QR code screen if a discount club order reference ID is saved.

        String savedQrCodeAutomaticDiscountClubOrderReferenceId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");

        // An empty default means the key was never written, so only a stored order reference
        // resumes the automatic QR screen.
        if (savedQrCodeAutomaticDiscountClubOrderReferenceId.isEmpty() == false) {

            // Missing keys come back as empty strings and are still put into the map, so the next
            // screen receives "" rather than a missing entry.
            String savedQrCodeAutomaticDiscountClubProgramId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
            String savedQrCodeAutomaticDiscountClubProgramName = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
            String savedQrCodeAutomaticDiscountClubPlanId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
            String savedQrCodeAutomaticDiscountClubVehicleId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
            String savedQrCodeAutomaticDiscountClubPosType = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");

            // Create Parameters HashMap to Pass to the Tabs Activity.

            HashMap<String, String> parametersMap = new HashMap<String, String>();
            parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID", savedQrCodeAutomaticDiscountClubProgramId);
            parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME", savedQrCodeAutomaticDiscountClubProgramName);
            parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID", savedQrCodeAutomaticDiscountClubPlanId);
            parametersMap.put("com.belvotra.BelvoTra.KEY_VEHICLE_ID", savedQrCodeAutomaticDiscountClubVehicleId);
            // The club flag is fixed at "Y" here because this branch only runs when an order
            // reference exists.
            parametersMap.put("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "Y");
            parametersMap.put("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", savedQrCodeAutomaticDiscountClubOrderReferenceId);
            parametersMap.put("com.belvotra.BelvoTra.KEY_POS_TYPE", savedQrCodeAutomaticDiscountClubPosType);

            // Show QR Code Automatic Fragment with Selected Values from User...

            ((TabsActivity) this.getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);

            // Returning here skips view binding, listener creation and the review prompt entirely,
            // which is why the location fields can remain null.
            return;
        }

        // Verify if we are in an active wash and should navigate the user directly to the QR code timer screen.

        String savedQrCodeTimerProgramId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");

        // A non-empty program ID marks an active wash timer; the other timer values are read only
        // once this is known.
        if (savedQrCodeTimerProgramId.isEmpty() == false) {

            String savedQrCodeTimerProgramName = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
            String savedQrCodeTimerPlanId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
            String savedQrCodeTimerVehicleId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
            String savedQrCodeTimerOrderReferenceId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
            String savedQrCodeTimerTransactionId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
            // Decides which of the two timer screens to resume; the count-up screen is chosen only
            // when the stored flag is true.
            boolean savedQrCodeCountUpStarted = sharedPreferences.getBoolean("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);

            // Create Parameters HashMap to Pass to the Tabs Activity.

            HashMap<String, String> parametersMap = new HashMap<String, String>();

            String washClubValue = "N";

            // The club flag is derived from the order reference, for example an empty reference
            // keeps "N" and a value such as "R1" turns it to "Y".
            if (savedQrCodeTimerOrderReferenceId.isEmpty() == false) {

                washClubValue = "Y";
            }

            parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID", savedQrCodeTimerProgramId);
            parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME", savedQrCodeTimerProgramName);
            parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID", savedQrCodeTimerPlanId);
            parametersMap.put("com.belvotra.BelvoTra.KEY_VEHICLE_ID", savedQrCodeTimerVehicleId);
            parametersMap.put("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", washClubValue);
            parametersMap.put("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", savedQrCodeTimerOrderReferenceId);
            // Only the timer branch passes a transaction ID, and it passes it even when the stored
            // value is empty.
            parametersMap.put("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", savedQrCodeTimerTransactionId);

            // Show QR Code Timer Count Up or Timer Fragment with Selected Values from User...

            if (savedQrCodeCountUpStarted == true) {

                ((TabsActivity) this.getActivity()).displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, parametersMap);
            }
            else {

                ((TabsActivity) this.getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
            }

            return;
        }

        // Otherwise, we are not in an active wash. Verify if we have already "Checked In" and go directly to the "Select Service" Fragment instead.

        String checkInAfterMenuValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("memberWashCheckInAfterMenu");

        // The shortcut needs the "styles" object for the flag and the "locations" array for the
        // lookup; only the exact flag value "Y" enables it.
        JSONArray locationsArray = AppManager.getInstance().appContent.optJSONArray("locations");

        if (checkInAfterMenuValue.isEmpty() == false && checkInAfterMenuValue.equals("Y") == true) {

            // The saved ID is whatever the location listener last committed when the user checked
            // in somewhere new.
            String savedLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

            // If we have already "Checked In", then navigate directly to the next view and set the appropriate location name and image with matching location ID.

            for (int i = 0; i < locationsArray.length(); i++) {

                JSONObject locationObject = locationsArray.optJSONObject(i);

                String locationId = locationObject.optString("locationId");
                String locationName = locationObject.optString("locationName");
                String locationImageUrl = locationObject.optString("locationImageUrl");

                // The first location whose ID matches wins; when nothing matches, control falls
                // through to the normal check-in screen.
                if (savedLocationId.equals(locationId) == true) {

                    // We already have a location ID that matches so automatically select location.

                    this.locationName = locationName;
                    this.locationImageUrl = locationImageUrl;

                    // Fields are assigned before this call because displayNextView reads them to
                    // build the next screen's parameters.
                    this.displayNextView();

                    return;
                }
            }
        }

        // Else display the necessary view components on screen. 

        String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");

        // This ImageView is never added to the layout; it only serves as a Picasso target so its
        // drawable can be copied onto the frame background.
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_member_club_check_in_container);
        // An empty URL is turned into null because Picasso rejects an empty path string, while a
        // null path just clears the target instead of throwing.
        Picasso.with(view.getContext()).load(backgroundImageUrl.isEmpty() ? null : backgroundImageUrl).into(backgroundImage, new Callback() {

            @Override
            public void onSuccess() {

                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                // Runs on success only, so a failed load leaves the layout's own background in
                // place.
                frameLayout.setBackground(backgroundImage.getDrawable());
            }

            @Override
            public void onError() {

                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        String logoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView logoImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(this.context).load(logoImageUrl).into(logoImage);

        // These lookups must finish before refreshView at the end of this method and before any
        // location fix arrives, since both touch these views.
        this.locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_location_notice);
        this.locationImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_location);
        this.userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_user_confirmation);
        this.checkInButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in);
        this.yesButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_yes);
        this.noButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_no);
        this.infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_info_message);

        // Setup LocationManager and Location Listener.

        this.locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // Each fix runs two passes over the locations: the first uses the raw device position to
        // decide whether to send a failure report, and the second, after any configured override,
        // picks the location to check into.
        this.locationListener = new LocationListener() {

            public void onLocationChanged(Location location) {

                Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");

                // Check to see what locations are valid for user based on current location.

                boolean locationFound = false;
                // Start value for the minimum search; if no location has coordinates it is never
                // lowered, so the failure report would show Float.MAX_VALUE meters.
                float closestDistanceMeters = Float.MAX_VALUE;

                // This pass breaks at the first in-range location, but the minimum is only
                // reported when nothing was in range, in which case every location with
                // coordinates was visited, so the reported value is the true closest distance.
                for (int i = 0; i < AppManager.getInstance().appContent.optJSONArray("locations").length(); i++) {

                    JSONObject locationObject = AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(i);

                    String latitude = locationObject.optString("latitude");
                    String longitude = locationObject.optString("longitude");
                    String detectionRadiusMeters = locationObject.optString("detectionRadiusMeters");

                    // optString returns "" rather than null for a missing key, so a location
                    // without latitude or longitude is skipped. Otherwise it needs numeric
                    // latitude, longitude and detectionRadiusMeters strings, or Double.valueOf /
                    // Float.valueOf throw NumberFormatException inside the listener.
                    if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {

                        // The provider name passed here does not affect distanceTo; the object
                        // only carries the destination coordinates.
                        Location locationDestination = new Location("");
                        locationDestination.setLatitude(Double.valueOf(latitude));
                        locationDestination.setLongitude(Double.valueOf(longitude));

                        // distanceTo returns the great-circle distance in meters, which is
                        // compared directly with the configured radius.
                        float distanceMeters = location.distanceTo(locationDestination);

                        if (distanceMeters < closestDistanceMeters) {

                            closestDistanceMeters = distanceMeters;
                        }

                        // The radius bound is inclusive, for example a radius of "150" accepts a
                        // distance of 149.6 or exactly 150.0 meters but not 150.1.
                        if (distanceMeters <= Float.valueOf(detectionRadiusMeters)) {

                            locationFound = true;

                            break;
                        }
                    }
                }

                if (locationFound == false) {

                    // We are not close enough to the wash based on our GPS Location to allow user to check in.

                    // Send a debug message indicating this location GPS check in attempt has failed.

                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                    String locationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
                    String userEmailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

                    // Built as HTML with break tags between fields, and it reports the device fix
                    // taken before any override below is applied.
                    String debugMessage = "Member Check In Failed:<br /><br />App ID [" + AppManager.getInstance().getAppId() + "]<br /><br />Location ID [" + locationId + "]<br /><br />Email [" + userEmailAddress + "]<br /><br />Current Latitude [" + location.getLatitude() + "]<br /><br />Current Longitude [" + location.getLongitude() + "]<br /><br />Closest Distance to Car Wash Location [" + closestDistanceMeters + " Meters]";

                    AppManager.getInstance().sendDebugMessage(debugMessage);
                }

                // Override latitude and longitude when override values are configured.

                String latitudeOverrideMember = AppManager.getInstance().appContent.optJSONObject("styles").optString("latitudeOverrideMember");
                String longitudeOverrideMember = AppManager.getInstance().appContent.optJSONObject("styles").optString("longitudeOverrideMember");

                // Both override values must be non-empty, and because this runs after the report
                // above, the report reflects the real fix while the match below uses the
                // configured point.
                if (latitudeOverrideMember.isEmpty() == false && longitudeOverrideMember.isEmpty() == false) {

                    Log.i("INFO", "Latitude Override Member [" + latitudeOverrideMember + "], Longitude Override Member [" + longitudeOverrideMember + "]");

                    // The received Location object itself is changed, so every distance computed
                    // after this point is measured from the override coordinates.
                    location.setLatitude(Double.valueOf(latitudeOverrideMember));
                    location.setLongitude(Double.valueOf(longitudeOverrideMember));
                }

                // Check to see if we are actually near one of the car wash locations.  If we aren't then display error message or coming soon message accordingly.

                String comingSoonValue = "N";
                // Stays null unless some location is within range, and the branch at the end keys
                // off that null.
                String selectedLocationId = null;

                JSONArray locationsArray = AppManager.getInstance().appContent.optJSONArray("locations");

                // Array order decides the winner: the first location within its radius is chosen
                // even if a later one is closer.
                for (int i = 0; i < locationsArray.length(); i++) {

                    JSONObject locationObject = locationsArray.optJSONObject(i);

                    String latitude = locationObject.optString("latitude");
                    String longitude = locationObject.optString("longitude");
                    String locationImageUrl = locationObject.optString("locationImageUrl");
                    String locationId = locationObject.optString("locationId");
                    String locationName = locationObject.optString("locationName");
                    String locationComingSoon = locationObject.optString("comingSoon");
                    String detectionRadiusMeters = locationObject.optString("detectionRadiusMeters");

                    if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {

                        Location locationDestination = new Location("");
                        locationDestination.setLatitude(Double.valueOf(latitude));
                        locationDestination.setLongitude(Double.valueOf(longitude));

                        // Get distance from the current location to the destination location in meters.

                        float distanceMeters = location.distanceTo(locationDestination);

                        Log.i("INFO", "Distance from Current Location to Location [" + locationName + "] at Latitude [" + latitude + "], Longitude [" + longitude + "] is [" + distanceMeters + "] Meters, Detection Radius Meters [" + detectionRadiusMeters + "]");

                        // On a match the location's image URL and name are copied into the
                        // fragment fields so the yes button can forward them.
                        if (distanceMeters <= Float.valueOf(detectionRadiusMeters)) {

                            CarWashMemberClubCheckInFragment.this.locationImageUrl = locationImageUrl;
                            selectedLocationId = locationId;
                            comingSoonValue = locationComingSoon;
                            CarWashMemberClubCheckInFragment.this.locationName = locationName;

                            // We have found a valid wash location that user's current location is within range of...

                            Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");

                            // These visibility changes are the mirror image of refreshView: they
                            // hide the check-in button and message and reveal the confirmation
                            // prompt.
                            CarWashMemberClubCheckInFragment.this.locationNoticeText.setVisibility(View.VISIBLE);
                            CarWashMemberClubCheckInFragment.this.locationImage.setVisibility(View.VISIBLE);
                            CarWashMemberClubCheckInFragment.this.userConfirmationText.setVisibility(View.VISIBLE);
                            CarWashMemberClubCheckInFragment.this.yesButton.setVisibility(View.VISIBLE);
                            CarWashMemberClubCheckInFragment.this.noButton.setVisibility(View.VISIBLE);
                            CarWashMemberClubCheckInFragment.this.checkInButton.setVisibility(View.GONE);
                            CarWashMemberClubCheckInFragment.this.infoMessageText.setVisibility(View.GONE);

                            // Display the image depending on what location we are close to so user can verify they are in the right place.

                            Picasso.with(CarWashMemberClubCheckInFragment.this.context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(CarWashMemberClubCheckInFragment.this.locationImage);

                            break;
                        }
                    }
                }

                // When the matched location is enabled and matches the saved ID, nothing further
                // happens here and the yes/no prompt simply stays on screen.
                if (selectedLocationId != null) {

                    // A location ID has been found that is close enough to the current location so enable user to next screen.

                    if (comingSoonValue.equals("Y")) {

                        // This location is not yet enabled in the app so display an alert indicating it is “Coming Soon”...

                        Context alertContext = CarWashMemberClubCheckInFragment.this.context;

                        // The fragment may already be detached when the fix arrives, so the dialog
                        // context falls back from the stored context to the activity and then to
                        // the application instance.
                        if (alertContext == null) {

                            if (CarWashMemberClubCheckInFragment.this.getActivity() != null) {

                                alertContext = CarWashMemberClubCheckInFragment.this.getActivity();
                            }
                            else {

                                alertContext = AppManager.getInstance();
                            }
                        }

                        AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();
                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                        alertDialog.setButton(alertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        });

                        alertDialog.show();

                        // Resets the screen to the check-in state, which hides the confirmation
                        // just shown for the coming-soon location.
                        CarWashMemberClubCheckInFragment.this.refreshView();
                    }
                    else {

                        // This location is enabled in the app so save the location ID if it has changed...

                        AppManager appManager = AppManager.getInstance();
                        CarWashMemberClubCheckInFragment.this.getActivity();

                        SharedPreferences sharedPreferences = appManager.getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        String savedLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

                        // Work below only runs when the user checks in at a location other than
                        // the saved one, so repeat check-ins at the same place skip the refresh.
                        if (savedLocationId.equals(selectedLocationId) == false) {

                            // If Location ID saved in shared preferences does not equal selected ID, then save selected ID, and get updated location car wash membership data and menu items...

                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // commit writes synchronously, so the new ID is already on disk before
                            // the activity calls below read the stored location.
                            editor.putString("com.belvotra.BelvoTra.KEY_LOCATION_ID", selectedLocationId);

                            // Commit the changes.

                            editor.commit();

                            // Create a Stripe Customer ID when a Stripe publishable key is configured.

                            if (AppManager.getInstance().getStripePublishableKey().isEmpty() == false) {

                                // The customer ID is only created when a publishable key is
                                // configured; an empty key skips it.
                                AppManager.getInstance().createStripeCustomerId();
                            }

                            // Save the selected Location ID in OneSignal Tags.

                            try {

                                JSONObject locationIdTagJson = new JSONObject();
                                locationIdTagJson.put("locationId", selectedLocationId);

                                OneSignal.sendTags(locationIdTagJson);
                            } catch (JSONException e) {

                                // A failure building the tag JSON is only logged; the activity
                                // calls below still run.
                                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                            }

                            // Save the selected Location ID through the activity.

                            ((BaseActivity) CarWashMemberClubCheckInFragment.this.getActivity()).saveLocationId(selectedLocationId);

                            // Get App Content based on saved location ID.

                            ((BaseActivity) CarWashMemberClubCheckInFragment.this.getActivity()).getAppContent("com.belvotra.BelvoTra.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");

                            // Get new Menu Items for selected location id.

                            ((BaseActivity) CarWashMemberClubCheckInFragment.this.getActivity()).getMenuItems("com.belvotra.BelvoTra.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");

                            // Get the push notification history.

                            ((BaseActivity) CarWashMemberClubCheckInFragment.this.getActivity()).getPushNotificationHistory();
                        }
                    }
                }
                else {

                    // No location ID has been found that is close enough to the current location so display alert indicating they are either not close enough or that GPS is not accurate.

                    // Get custom Wash Club Check In GPS Error Message from JSON.

                    String washClubCheckInGpsErrorMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInGpsErrorMessage");

                    // If no message found, then use this default message.

                    if (washClubCheckInGpsErrorMessage.isEmpty() == true) {

                        // Fallback text used when the styles object has no custom message or an
                        // empty one.
                        washClubCheckInGpsErrorMessage = "It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.";
                    }

                    // Unlike the coming-soon branch, this fallback stops at the activity.
                    Context alertContext = CarWashMemberClubCheckInFragment.this.context;

                    if (alertContext == null) {

                        alertContext = CarWashMemberClubCheckInFragment.this.getActivity();
                    }

                    AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();
                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage(washClubCheckInGpsErrorMessage);
                    alertDialog.setButton(alertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });

                    alertDialog.show();

                    CarWashMemberClubCheckInFragment.this.refreshView();
                }

                // Both providers were registered with this same listener, so removing it after the
                // first fix from either one ends all updates and makes each check-in a one-shot
                // request.
                CarWashMemberClubCheckInFragment.this.locationManager.removeUpdates(CarWashMemberClubCheckInFragment.this.locationListener);
            }

            // The provider status callbacks are intentionally empty; only a delivered fix moves
            // the flow forward.
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            public void onProviderEnabled(String provider) {}

            public void onProviderDisabled(String provider) {}
        };

        // Set Up Actions.

        this.checkInButton.setOnClickListener(new View.OnClickListener() {

            // Each press restarts the whole permission, settings and location sequence in
            // requestCurrentLocation.
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed CHECK IN...");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                CarWashMemberClubCheckInFragment.this.requestCurrentLocation();
            }
        });

        this.yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed YES...");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Relies on the fields set by the listener's match, so the yes button is only made
                // visible after a match.
                CarWashMemberClubCheckInFragment.this.displayNextView();
            }
        });

        this.noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed NO...");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Uses the stored context directly, then resets to the check-in state so the user
                // can try again.
                AlertDialog alertDialog = new AlertDialog.Builder(CarWashMemberClubCheckInFragment.this.context).create();
                alertDialog.setTitle("Sorry!");
                alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                alertDialog.setButton(alertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

                alertDialog.show();

                CarWashMemberClubCheckInFragment.this.refreshView();
            }
        });

        // Puts the screen into its initial check-in state after all listeners are attached.
        this.refreshView();

        // Display Google Reviews Rating Prompt or Yelp Reviews Prompt Depending on Content Settings.

        String googleReviewsUrlString = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");

        // A configured reviews URL selects the first review-prompt manager; otherwise the second
        // manager decides whether to prompt.
        if (googleReviewsUrlString.isEmpty() == false) {

            GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(this, this.context);
            googleReviewsManager.checkDisplayGoogleReviewsRatingsPrompt();
        }
        else {

            YelpReviewManager yelpReviewManager = new YelpReviewManager(this, this.context);
            yelpReviewManager.checkDisplayYelpRatingsPrompt();
        }
    }

    /**
     * The null check covers the early-return paths in onViewCreated, where neither location field
     * was ever created.
     */
    @Override
    public void onDestroyView() {

        // Process onDestroyView Method.

        super.onDestroyView();

        // Stop any pending location request so the listener no longer reaches this screen's views.
        if (this.locationManager != null && this.locationListener != null) {

            this.locationManager.removeUpdates(this.locationListener);
        }
    }

    /**
     * Clearing context after super.onDetach means later dialog code must cope with a null context,
     * as the listener's fallback does.
     */
    @Override
    public void onDetach () {

        // Process onDetach Method.

        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onDetach...");

        super.onDetach();

        this.context = null;
    }

    /**
     * Resets the visibility of every check-in view and re-reads all styling from the app content
     * on each call, so it is used both for the first display and after each failed or cancelled
     * check-in.
     */
    private void refreshView() {

        // Process refreshView Method.

        Log.i("INFO", "Refresh View...");

        // Setup “check in” button and location notice message...

        this.locationNoticeText.setVisibility(View.GONE);
        this.locationImage.setVisibility(View.GONE);
        this.userConfirmationText.setVisibility(View.GONE);
        this.yesButton.setVisibility(View.GONE);
        this.noButton.setVisibility(View.GONE);
        this.checkInButton.setVisibility(View.VISIBLE);
        this.infoMessageText.setVisibility(View.VISIBLE);

        // Set the Wash Club Check In Button Title.

        String checkInButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInButtonTitle");

        // If empty setting found in JSON, then use this default value.

        if (checkInButtonTitle.isEmpty() == true) {

            checkInButtonTitle = "Check In";
        }

        // Re-enables the button that requestCurrentLocation disabled while waiting for a fix.
        this.checkInButton.setEnabled(true);
        this.checkInButton.setText(checkInButtonTitle);

        // Set the Wash Club Check In Message.

        String washClubCheckInMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessage");

        // If empty setting found in JSON, then use this default message.

        if (washClubCheckInMessage.isEmpty() == true) {

            // The line breaks split the default prompt over three lines inside the message box.
            washClubCheckInMessage = "Tap below when\nyou are ready\nto start your wash!";
        }

        this.infoMessageText.setText(washClubCheckInMessage);

        // If we have a custom car wash membership text color specified, then apply now to selected text components.

        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

        if (carWashMembershipTextColor.isEmpty() == false) {

            // Colors are applied only when the text contains "rgb", for example "rgb(0,128,255)"
            // is parsed by getColorWithRGB while "#0080FF" is silently ignored.
            if (carWashMembershipTextColor.indexOf("rgb") >= 0) {

                int carWashMembershipTextColorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);

                this.locationNoticeText.setTextColor(carWashMembershipTextColorValue);
                this.userConfirmationText.setTextColor(carWashMembershipTextColorValue);
            }
        }

        // Get background color from JSON.

        String washClubCheckInMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessageBackgroundColor");

        if (washClubCheckInMessageBackgroundColor.isEmpty() == false) {

            if (washClubCheckInMessageBackgroundColor.indexOf("rgb") >= 0) {

                // Update WashClubCheckIn Message Background Color with rounded corners.

                int washClubCheckInMessageBackgroundColorValue = AppManager.getInstance().getColorWithRGB(washClubCheckInMessageBackgroundColor);

                GradientDrawable gradientDrawable = new GradientDrawable();
                // The 8 dp corner radius is converted to pixels so the rounding looks the same on
                // every screen density.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(washClubCheckInMessageBackgroundColorValue);

                this.infoMessageText.setBackground(gradientDrawable);
            }
        }

        // Get colors for initial "Check In" button from JSON.

        String buttonEnabledBackgroundTopLeftHex = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundBottomRightHex = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor"); // Solid color used when no gradient values are set.
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor"); // Solid color used when no gradient values are set.

        // A JSON null value comes back from optString as the text "null", which is why that
        // literal is rejected alongside empty and non-rgb values.
        Boolean isElementTopLeft = true;
        if (buttonEnabledBackgroundTopLeftHex == null || "null".equals(buttonEnabledBackgroundTopLeftHex) || buttonEnabledBackgroundTopLeftHex.isEmpty() || buttonEnabledBackgroundTopLeftHex.indexOf("rgb") < 0) {

            isElementTopLeft = false;
        }

        Boolean isElementBottomRight = true;
        if (buttonEnabledBackgroundBottomRightHex == null || "null".equals(buttonEnabledBackgroundBottomRightHex) || buttonEnabledBackgroundBottomRightHex.isEmpty() || buttonEnabledBackgroundBottomRightHex.indexOf("rgb") < 0) {

            isElementBottomRight = false;
        }

        // Update Gradient Button Background Color for "Check In" and "Yes" buttons only.

        if (isElementTopLeft == true && isElementBottomRight == true) {

            // Create background color gradient with JSON values from top to bottom.

            int gradientStartValue = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundTopLeftHex);
            int gradientEndValue = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundBottomRightHex);

            // Create Gradient Drawable.

            int colors[] = new int[2];
            colors[0] = gradientStartValue;
            colors[1] = gradientEndValue;
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            this.checkInButton.setBackground(gradientDrawable);
            this.yesButton.setBackground(gradientDrawable);
        }
        else {

            // We only have a single solid color for buttons so use that.

            if (carWashMembershipActionButtonColor.isEmpty() == false && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {

                int carWashMembershipActionButtonBackgroundColorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);

                GradientDrawable buttonDrawable = new GradientDrawable();
                buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                buttonDrawable.setShape(GradientDrawable.RECTANGLE);
                buttonDrawable.setColor(carWashMembershipActionButtonBackgroundColorValue);

                this.checkInButton.setBackground(buttonDrawable);
                this.yesButton.setBackground(buttonDrawable);
            }
            else if (carWashMembershipButtonColor.isEmpty() == false && carWashMembershipButtonColor.indexOf("rgb") >= 0) {

                int carWashMembershipActionButtonBackgroundColorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                GradientDrawable buttonDrawable = new GradientDrawable();
                buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                buttonDrawable.setShape(GradientDrawable.RECTANGLE);
                buttonDrawable.setColor(carWashMembershipActionButtonBackgroundColorValue);

                this.checkInButton.setBackground(buttonDrawable);
                this.yesButton.setBackground(buttonDrawable);
            }
        }
    }

    /**
     * Checks run in order: fine-location permission, then location services on, then high-accuracy
     * mode, and only when all three pass is a location requested; each failure shows its own
     * prompt instead.
     */
    private void requestCurrentLocation() {

        // Process requestCurrentLocation.

        Log.i("INFO", "Request Current Location...");

        boolean locationAccessPermissionGranted = false;

        // The permission is checked against the application instance, which reports the same
        // app-wide grant as the host activity.
        if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            locationAccessPermissionGranted = true;
        }

        boolean locationServicesAvailable = this.isLocationServicesAvailable();
        boolean locationModeHighAccuracyEnabled = this.isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + locationAccessPermissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + locationModeHighAccuracyEnabled + "]");

        if(locationAccessPermissionGranted == true) {

            // Permission has already been granted.

            if(locationServicesAvailable == true) {

                // Location Services are ON and accessible by this app.

                if(locationModeHighAccuracyEnabled == true) {

                    // Location Mode is set to High Accuracy.

                    // We now are ready to request current location.

                    this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, this.locationListener);

                    this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this.locationListener);

                    // Show we are checking the current location...

                    this.infoMessageText.setText("Requesting Location...");

                    // Disabled to block repeated requests while waiting, until refreshView
                    // re-enables it.
                    this.checkInButton.setEnabled(false);
                }
                else {

                    // Location Mode must be set to High Accuracy.

                    this.displayLocationModeHighAccuracyAlert();
                }
            }
            else {

                // Location Services are OFF and not accessible by this app.

                this.displayLocationServicesAvailableAlert();
            }
        }
        else {

            // Access Fine Location has NOT been granted, request it from this app.

            String permissions[] = {Manifest.permission.ACCESS_FINE_LOCATION};

            // The request code 10000 must match the check in onRequestPermissionsResult for the
            // grant to resume this method.
            this.requestPermissions(permissions, 10000);
        }
    }

    /**
     * When the setting cannot be read, locationMode keeps its initial 0, which equals
     * LOCATION_MODE_OFF, so the method reports services as unavailable.
     */
    private boolean isLocationServicesAvailable() {

        // Process isLocationServicesAvailable Method.

        boolean locationServicesAvailable = false;
        int locationMode = 0;

        try {

            locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

            Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
        } catch (Settings.SettingNotFoundException e) {

            Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
        }

        if(locationMode != Settings.Secure.LOCATION_MODE_OFF) {

            // Location services are available for use.

            locationServicesAvailable = true;
        }

        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");

        return locationServicesAvailable;
    }

    /**
     * Only LOCATION_MODE_HIGH_ACCURACY counts, so battery-saving or device-only modes return
     * false; a read failure leaves 0 and also returns false.
     */
    private boolean isHighAccuracyLocationModeEnabled() {

        // Process isHighAccuracyLocationModeEnabled Method.

        boolean highAccuracyLocationModeEnabled = false;
        int locationMode = 0;

        try {

            locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

            Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
        } catch (Settings.SettingNotFoundException e) {

            Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
        }

        if(locationMode != Settings.Secure.LOCATION_MODE_OFF) {

            if(locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {

                // High Accuracy Location Mode is enabled.

                highAccuracyLocationModeEnabled = true;
            }
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

        return highAccuracyLocationModeEnabled;
    }

    /**
     * Pressing OK both closes the dialog and opens the system location settings screen.
     */
    private void displayLocationServicesAvailableAlert() {

        // Process displayLocationServicesAvailableAlert Method.

        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");

        alertDialog.setButton(alertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                CarWashMemberClubCheckInFragment.this.startActivity(i);
            }
        });

        alertDialog.show();
    }

    private void displayLocationModeHighAccuracyAlert() {

        // Process displayLocationModeHighAccuracyAlert Method.

        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        // Same settings shortcut as the services alert, but shown when location is on and merely
        // not in high-accuracy mode.
        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");

        alertDialog.setButton(alertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                CarWashMemberClubCheckInFragment.this.startActivity(i);
            }
        });

        alertDialog.show();
    }

    /**
     * Requires the fragment arguments to hold a map under "BUNDLE_PARAMETERS_MAP"; the location
     * name and image URL are put into that map and may be null if no location was chosen.
     */
    private void displayNextView() {

        // Process displayNextView Method.

        Log.i("INFO", "Display Next View...");

        // Save parameters into HashMap and set onto bundle passed into this fragment.

        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.belvotra.BelvoTra.KEY_LOCATION_NAME", this.locationName);
        parametersMap.put("com.belvotra.BelvoTra.KEY_LOCATION_IMAGE_URL", this.locationImageUrl);

        // Display the Select Service view.

        ((TabsActivity) this.getActivity()).displayFragment("CarWashMemberClubSelectService", "", false, parametersMap);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Process onRequestPermissionsResult Method.

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        // Only the code used in requestCurrentLocation is handled; other request codes are ignored
        // here.
        if(requestCode == 10000) {

            // An empty results array, as when the request is interrupted, is treated the same as a
            // denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");

                // Re-entering requestCurrentLocation re-runs the services and accuracy checks, so
                // a grant alone does not guarantee a location request.
                this.requestCurrentLocation();
            }
            else {

                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                // Show error message instructing user to turn on Location Services for this app...

                AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
                alertDialog.setTitle("Cannot Access Your Location");
                alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");

                alertDialog.setButton(alertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        CarWashMemberClubCheckInFragment.this.startActivity(i);
                    }
                });

                alertDialog.show();
            }
        }
    }
}
