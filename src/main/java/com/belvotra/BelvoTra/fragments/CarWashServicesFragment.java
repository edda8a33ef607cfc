/*
 * Runs the single-wash check-in screen, which confirms the user is at a wash location before
 * showing wash options. onViewCreated first sends the user to another screen when they are logged
 * out, have a pending wash-code purchase, have a running QR timer, or when configured shortcuts
 * can pick a location without GPS. Otherwise it builds the check-in view. A check-in tap runs
 * requestCurrentLocation, which registers the location listener. The first fix is matched against
 * the configured locations, and a match shows a Yes/No confirmation. refreshView resets the screen
 * to its check-in state, and the fields locationName and locationImageUrl carry the chosen
 * location to the service-selection screen.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

public class CarWashServicesFragment extends Fragment
{
    /**
     * Set on attach and cleared in onDetach. It is used to build dialogs and to style buttons, so
     * those paths need the fragment to be attached.
     */
    Context context;
    FrameLayout frameLayout;

    /**
     * The view fields below are bound in onViewCreated. refreshView and displayLocationDetails
     * switch them between the check-in panel (checkInButton, infoMessageText) and the confirmation
     * panel (notice, image, confirmation text, Yes and No).
     */
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;

    /**
     * Obtained from the application context. The listener is registered only in
     * requestCurrentLocation and removed after one fix or when the view is destroyed.
     */
    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * Filled either by a shortcut in onViewCreated or by the listener's matched location, then
     * passed on by displayCarWashServicesView.
     */
    String locationName;
    String locationImageUrl;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesFragment onAttach(Context)...");
        // Both onAttach overloads store the context through one helper, so the field is set
        // whether the platform calls the Context form or only the older Activity form.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_services, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesFragment onViewCreated...");
        try {
            // One shared-preferences file holds login state, pending purchases, QR timer data and
            // the saved location ID used throughout this method and the listener.
            SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean userLoggedIn = preferences.getBoolean("com.belvotra.BelvoTra.KEY_USER_LOGGED_IN", false);
            // The fragment must be created with arguments. getArguments() returning null would
            // throw here, and only JSONException is caught below.
            String fragmentId = this.getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = this.getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = this.getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // The routing checks run in a fixed order, and each one returns once it picks a
            // screen: logged out, then pending wash code, then running QR timer, then the location
            // shortcuts.
            if (!userLoggedIn) {
                // Configure AccountOverview Fragment Parameters
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                hashMap.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                hashMap.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                // The back-button flag is passed as the text "Y" or "N" rather than as a boolean,
                // so the receiving screen must compare strings.
                hashMap.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (!includeBackButton ? "N" : "Y"));

                hashMap.put("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_START_WASHING_NOW"));
                hashMap.put("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH"));
                hashMap.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SIGN_UP_NOW"));
                hashMap.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB"));
                hashMap.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SINGLE_WASH"));
                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, hashMap);
                return;
            }
            // A non-empty stored wash-code purchase value means a purchase is still in progress,
            // so the wash-code screen is resumed instead of asking for a check-in.
            String washCodePurchaseCodeValue = preferences.getString("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE", "");
            if (!washCodePurchaseCodeValue.isEmpty()) {
                ((TabsActivity) getActivity()).displayFragment("CarWashServicesWashCode", "", false, null);
                return;
            }
            String qrCodeTimerProgramId = preferences.getString("com.belvotra.BelvoTra.KEY_QR_CODE_TIMER_PROGRAM_ID", "");
            // A stored timer program ID means a QR-code wash timer is active. Its order,
            // transaction, program and POS data are forwarded so the timer screen can resume it.
            if (!qrCodeTimerProgramId.isEmpty()) {
                String qrCodeTimerProgramName = preferences.getString("com.belvotra.BelvoTra.KEY_QR_CODE_TIMER_PROGRAM_NAME", "");
                String qrCodeTimerOrderId = preferences.getString("com.belvotra.BelvoTra.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", "");
                String qrCodeTimerTransactionId = preferences.getString("com.belvotra.BelvoTra.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", "");
                boolean qrCodeTimerStartedCountUp = preferences.getBoolean("com.belvotra.BelvoTra.KEY_QR_CODE_TIMER_COUNT_UP_STARTED", false);
                String qrCodeTimerPosType = preferences.getString("com.belvotra.BelvoTra.KEY_QR_CODE_TIMER_POS_TYPE", "");

                HashMap<String,Object> hashMap = new HashMap<String,Object>();
                hashMap.put("com.belvotra.BelvoTra.KEY_ORDER_REFERENCE_ID", qrCodeTimerOrderId);
                hashMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID", qrCodeTimerProgramId);
                hashMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME", qrCodeTimerProgramName);
                hashMap.put("com.belvotra.BelvoTra.KEY_TRANSACTION_ID", qrCodeTimerTransactionId);
                hashMap.put("com.belvotra.BelvoTra.KEY_POS_TYPE", qrCodeTimerPosType);

                // The count-up flag picks which timer screen resumes: the count-up variant once
                // counting up has started, otherwise the initial timer.
                if (qrCodeTimerStartedCountUp) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimerCountUp", "", false, hashMap);
                } else {
                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, hashMap);
                }
                return;
            }
            String enforceSingleWashLocationCheck = AppManager.getInstance().appContent.optJSONObject("styles").optString("enforceSingleWashLocationCheck");
            // Any value other than "Y", including a missing key, allows the shortcuts below to
            // skip GPS. Only "Y" forces every user through the check-in flow.
            if (enforceSingleWashLocationCheck.isEmpty() || !enforceSingleWashLocationCheck.equals("Y")) {
                String automaticPurchaseOrderId = preferences.getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
                JSONArray locationsJsonArray = AppManager.getInstance().appContent.optJSONArray("locations");
                // With exactly one configured location and no pending automatic QR order, that
                // location is used directly. For example, a one-entry locations array jumps
                // straight to service selection, while two entries fall through to the saved-ID
                // checks.
                if (locationsJsonArray.length() == 1 && automaticPurchaseOrderId.isEmpty()) {
                    JSONObject locationJsonObject = locationsJsonArray.optJSONObject(0);
                    String locationName = locationJsonObject.optString("locationName");
                    String locationImageUrl = locationJsonObject.optString("locationImageUrl");
                    this.locationName = locationName;
                    this.locationImageUrl = locationImageUrl;

                    displayCarWashServicesView();
                    return;
                }
                String skipSingleWashLocationCheck = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipSingleWashLocationCheck");
                // When skipping is enabled, the location ID saved by an earlier successful
                // check-in is looked up in the locations array. If none matches, control falls
                // through to the next check and then to the normal check-in screen.
                if (!skipSingleWashLocationCheck.isEmpty() && skipSingleWashLocationCheck.equals("Y")) {
                    String locationIdSavedFromPreviousLocationCheck = preferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
                    for (int i = 0; i < locationsJsonArray.length(); i++) {
                        JSONObject locationsJsonObject = locationsJsonArray.optJSONObject(i);
                        String locationId = locationsJsonObject.optString("locationId");
                        String locationName = locationsJsonObject.optString("locationName");
                        String locationImageUrl = locationsJsonObject.optString("locationImageUrl");
                        if (locationIdSavedFromPreviousLocationCheck.equals(locationId)) {
                            this.locationName = locationName;
                            this.locationImageUrl = locationImageUrl;

                            displayCarWashServicesView();
                            return;
                        }
                    }
                }
                String singleWashCheckInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInAfterMenu");
                // The lookup is the same as the one above, so either flag set to "Y" lets a
                // previously saved location bypass GPS.
                if (!singleWashCheckInAfterMenu.isEmpty() && singleWashCheckInAfterMenu.equals("Y")) {
                    String locationIdSavedFromPreviousLocationCheck = preferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
                    for (int i = 0; i < locationsJsonArray.length(); i++) {
                        JSONObject locationsJsonObject = locationsJsonArray.optJSONObject(i);
                        String locationId = locationsJsonObject.optString("locationId");
                        String locationName = locationsJsonObject.optString("locationName");
                        String locationImageUrl = locationsJsonObject.optString("locationImageUrl");
                        if (locationIdSavedFromPreviousLocationCheck.equals(locationId)) {
                            this.locationName = locationName;
                            this.locationImageUrl = locationImageUrl;

                            displayCarWashServicesView();
                            return;
                        }
                    }
                }
            }

            // From here the check-in view is built. getJSONObject and getString throw
            // JSONException when the key is missing, and the catch at the end then skips the rest
            // of setup, leaving the buttons without listeners.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout. It only serves as Picasso's target so
            // the loaded drawable can be copied onto the container's background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_services_container);
            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage,
                            new Callback() {
                                @Override
                                public void onSuccess()
                                {
                                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                                    // Blurring is on by default: an empty or "Y" value blurs, and
                                    // any other value uses the image as loaded.
                                    if (viewBackgroundImageBlur.isEmpty() || viewBackgroundImageBlur.equals("Y")) {
                                        try {
                                            // This cast assumes Picasso placed a BitmapDrawable in
                                            // the target ImageView.
                                            Bitmap imageSourceBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                                            // The image is blurred at quarter size and scaled back
                                            // up by 4. This keeps the blur cheap and also widens
                                            // its apparent radius. For example, 1080x1920 becomes
                                            // 270x480, is blurred, and returns to 1080x1920. An
                                            // odd width such as 1081 truncates to 270 and comes
                                            // back as 1080.
                                            final double scaleFactorBeforeBlur = 0.25;
                                            imageSourceBitmap = Bitmap.createScaledBitmap(imageSourceBitmap, (int) (imageSourceBitmap.getWidth() * scaleFactorBeforeBlur), (int) (imageSourceBitmap.getHeight() * scaleFactorBeforeBlur), false);
                                            imageSourceBitmap = AppManager.getInstance().blurImage(imageSourceBitmap);

                                            final double scaleFactorAfterBlur = 4.0;
                                            imageSourceBitmap = Bitmap.createScaledBitmap(imageSourceBitmap, (int) (imageSourceBitmap.getWidth() * scaleFactorAfterBlur), (int) (imageSourceBitmap.getHeight() * scaleFactorAfterBlur), false);
                                            backgroundImage.setImageBitmap(imageSourceBitmap);
                                            frameLayout.setBackground(backgroundImage.getDrawable());
                                        } catch (OutOfMemoryError out) {
                                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + out.getMessage() + "]");
                                            frameLayout.setBackground(backgroundImage.getDrawable());
                                        }
                                    } else {
                                        frameLayout.setBackground(backgroundImage.getDrawable());
                                    }
                                }
                                @Override
                                public void onError()
                                {
                                    // On failure no background is set, so the container keeps its
                                    // layout background.
                                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                                }
                            });

            // The "carwashservices" section and its logo URL are required. If either is missing,
            // the same JSONException path skips the rest of setup.
            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");
            ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
            Picasso.with(context).load(carWashLogoImageUrl).into(appLogoImage);

            locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_location_notice);
            locationImage = (ImageView) view.findViewById(R.id.img_car_wash_services_location);
            userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_user_confirmation);
            checkInButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in);
            yesButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in_yes);
            noButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in_no);
            infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_info_message);

            // Taken from the application object, so the manager does not depend on this fragment's
            // context.
            locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
            // Handles one location fix per check-in. It tests the fix against each configured
            // location, then either confirms a match or shows a not-close-enough dialog, and in
            // every case unregisters itself at the end.
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location updatedLocation) {
                    Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + updatedLocation.getLatitude() + "], Current Longitude [" + updatedLocation.getLongitude() + "]");

                    JSONArray locationJsonArray = AppManager.getInstance().appContent.optJSONArray("locations");
                    String locationIdMatch = null;
                    String comingSoon = "N";
                    // Locations are tested in array order, and the first one within its radius
                    // wins. For example, a fix 120 m from a location with detectionRadiusMeters
                    // "150" matches, while one 200 m away does not.
                    for (int i = 0; i < locationJsonArray.length(); i++) {
                        JSONObject locationJsonObject = locationJsonArray.optJSONObject(i);
                        String latitudeStr = locationJsonObject.optString("latitude");
                        String longitudeStr = locationJsonObject.optString("longitude");
                        String locationId = locationJsonObject.optString("locationId");
                        final String locationName = locationJsonObject.optString("locationName");
                        // Overwritten on each pass. Because the loop breaks on a match, after a
                        // match this holds the matched location's flag.
                        comingSoon = locationJsonObject.optString("comingSoon");
                        // A location without latitude or longitude is skipped. Otherwise it must
                        // carry numeric latitude, longitude and detectionRadiusMeters.
                        // Double.valueOf and Float.valueOf throw NumberFormatException on other
                        // text, and only JSONException is caught around this listener's setup.
                        String detectionRadiusMetersStr = locationJsonObject.optString("detectionRadiusMeters");
                        final String locationImageUrl = locationJsonObject.optString("locationImageUrl");
                        if (!TextUtils.isEmpty(latitudeStr) && !TextUtils.isEmpty(longitudeStr)) {
                            // A bare Location with an empty provider name, used only as the target
                            // point for distanceTo.
                            Location locationPoint = new Location("");
                            locationPoint.setLatitude(Double.valueOf(latitudeStr));
                            locationPoint.setLongitude(Double.valueOf(longitudeStr));

                            // distanceTo returns the distance in meters, which is the same unit as
                            // the configured radius.
                            float distanceFromLocation = updatedLocation.distanceTo(locationPoint);
                            Log.i("INFO", "Distance from Current Location to Location [" + locationName + "] at Latitude [" + latitudeStr + "], Longitude [" + longitudeStr + "] is [" + distanceFromLocation + "] Meters, Detection Radius Meters [" + detectionRadiusMetersStr + "]");
                            // The comparison is inclusive, so a fix exactly on the radius edge
                            // counts as a match.
                            if (distanceFromLocation <= Float.valueOf(detectionRadiusMetersStr)) {
                                locationIdMatch = locationId;
                                CarWashServicesFragment.this.locationName = locationName;
                                CarWashServicesFragment.this.locationImageUrl = locationImageUrl;
                                Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");

                                // The view update is posted to the UI thread when an activity is
                                // available. Without one, displayLocationDetails is called on the
                                // current thread.
                                if (CarWashServicesFragment.this.getActivity() != null) {
                                    CarWashServicesFragment.this.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            Log.i("INFO", "Inside Run Method...");
                                            displayLocationDetails(locationImageUrl);
                                        }
                                    });
                                } else {
                                    displayLocationDetails(locationImageUrl);
                                }
                                // Stopping at the first match keeps the location fields and
                                // comingSoon tied to that location.
                                break;
                            }
                        }
                    }
                    if (locationIdMatch != null) {
                        // A location marked as coming soon is found but cannot be used.
                        // refreshView returns the screen to its check-in state instead of leaving
                        // the confirmation panel up.
                        if (comingSoon.equals("Y")) {
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle("Sorry!");
                            alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                            refreshView();
                        } else {
                            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                            String locationIdFromSharedPreferences = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
                            // Saving, payment setup, push tags and content reloads happen only
                            // when the matched location differs from the stored one. Checking in
                            // again at the same location skips them and just shows the Yes/No
                            // panel.
                            if (!locationIdFromSharedPreferences.equals(locationIdMatch)) {
                                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                                sharedPreferencesEditor.putString("com.belvotra.BelvoTra.KEY_LOCATION_ID", locationIdMatch);
                                // commit writes synchronously, so the new location ID is already
                                // stored when the activity calls below read preferences.
                                sharedPreferencesEditor.commit();
                                // A Stripe customer is created only when a publishable key is
                                // configured.
                                if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                    AppManager.getInstance().createStripeCustomerId();
                                }
                                try {
                                    JSONObject tags = new JSONObject();
                                    tags.put("locationId", locationIdMatch);
                                    // OneSignal sendTags attaches the location ID to this device's
                                    // push record, so it matches the newly selected location.
                                    OneSignal.sendTags(tags);
                                } catch (JSONException exception) {
                                    Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
                                }
                                // The host activity saves the ID and reloads app content, menu
                                // items and push history for the new location. This requires the
                                // host to be a BaseActivity.
                                if (getActivity() != null) {
                                    ((BaseActivity) getActivity()).saveLocationId(locationIdMatch);
                                    ((BaseActivity) getActivity()).getAppContent("com.belvotra.BelvoTra.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                                    ((BaseActivity) getActivity()).getMenuItems("com.belvotra.BelvoTra.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                                    ((BaseActivity) getActivity()).getPushNotificationHistory();
                                }
                            }
                        }
                    } else {
                        // The context field is cleared in onDetach. This dialog falls back to the
                        // activity, and is skipped when there is no activity.
                        Context displayContext = context;
                        if (displayContext == null) {
                            displayContext = getActivity();
                        }
                        if (displayContext != null) {
                            AlertDialog alertDialog = new AlertDialog.Builder(displayContext).create();
                            alertDialog.setTitle("Sorry!");
                            alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                        }
                        // Re-enables the check-in button that requestCurrentLocation disabled, so
                        // the user can try again.
                        refreshView();
                    }
                    // Both the network and GPS providers were registered with this one listener,
                    // so one removal stops both. A tap therefore normally leads to a single
                    // evaluation.
                    locationManager.removeUpdates(locationListener);
                }
                public void onStatusChanged(String provider, int status, Bundle extras) { }
                public void onProviderEnabled(String provider) { }
                public void onProviderDisabled(String provider) { }
            };
            checkInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Pressed CHECK IN...");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    // All permission and settings checks live in requestCurrentLocation. This
                    // button only starts that chain.
                    requestCurrentLocation();
                }
            });
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Pressed YES...");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    // A stored automatic QR order reference means the user bought a wash before
                    // checking in. Confirming the location then continues that order instead of
                    // opening service selection.
                    String orderReferenceId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
                    if (!orderReferenceId.isEmpty()) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Stores the confirmation time in epoch milliseconds next to the
                        // automatic-purchase data for the next screen to read.
                        editor.putLong("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis());
                        editor.commit();
                        String programId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
                        String programName = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
                        String posType = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "");
                        HashMap<String,Object> hashMap = new HashMap<String,Object>();
                        hashMap.put("com.belvotra.BelvoTra.KEY_ORDER_REFERENCE_ID", orderReferenceId);
                        hashMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID", programId);
                        hashMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME", programName);
                        hashMap.put("com.belvotra.BelvoTra.KEY_POS_TYPE", posType);
                        ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, hashMap);
                    } else {
                        // With no pending automatic order, service selection opens with the
                        // location name and image captured by the listener's match.
                        displayCarWashServicesView();
                    }
                }
            });
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Pressed NO...");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    // Declining the detected location is treated like being out of range: the same
                    // dialog appears and the screen resets for another check-in.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                    refreshView();
                }
            });
            // Only the three action buttons get the configured font. Text views keep the layout's
            // styling.
            AppManager.getInstance().configureActionButtonFont(context, checkInButton);
            AppManager.getInstance().configureActionButtonFont(context, yesButton);
            AppManager.getInstance().configureActionButtonFont(context, noButton);
            // Puts the screen in its starting check-in state after all views and listeners are
            // bound, because refreshView touches every view field.
            refreshView();
            // A configured Google reviews URL selects the Google rating prompt. Otherwise the Yelp
            // prompt check runs.
            String googleReviewsUrl = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");
            if (!googleReviewsUrl.isEmpty()) {
                GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(this, context);
                googleReviewsManager.checkDisplayGoogleReviewsRatingsPrompt();
            } else {
                YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);
                yelpReviewManager.checkDisplayYelpRatingsPrompt();
            }
        } catch (JSONException exception) {
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onDestroyView()
    {
        // Removing the listener here stops a late fix from calling refreshView or
        // displayLocationDetails on views that no longer exist. The null checks cover setup that
        // exited early and never created them.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashServicesFragment onDetach...");
        super.onDetach();
        // Cleared after detaching. The no-match dialog in the listener falls back to the activity
        // for this reason.
        context = null;
    }

    public void onBackPressed()
    {
        Log.i("INFO", "On Back Pressed... [" + this.toString() + "]");
        // getView() must be non-null here, so this is meant to run only while the view exists.
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        ((TabsActivity) getActivity()).displayFragment("HomeDashboard", "", false, null);
    }

    /**
     * Resets the screen to the check-in panel and reapplies configurable text and colors. It is
     * run at setup, after a failed or declined check-in, and for a coming-soon location.
     */
    private void refreshView()
    {
        Log.i("INFO", "Refresh View...");
        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);

        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        // The "styles" object supplies optional overrides. An empty value keeps the built-in
        // button title or message.
        String checkInButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInButtonTitle");
        if (checkInButtonTitle.isEmpty()) {
            checkInButtonTitle = "Check In";
        }
        // Re-enabling is required because requestCurrentLocation disables the button while it
        // waits for a fix.
        checkInButton.setEnabled(true);
        checkInButton.setText(checkInButtonTitle);

        String defaultInfoMessage = "Tap below when\nyou are ready\nto start your wash!";
        String infoMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessage");
        if (infoMessage.isEmpty()) {
            infoMessage = defaultInfoMessage;
        }
        infoMessageText.setText(infoMessage);

        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // Colors are applied only when the configured text contains "rgb", which is the form
        // getColorWithRGB parses. Any other format keeps the layout colors.
        if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
            int primaryTextColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
            locationNoticeText.setTextColor(primaryTextColor);
            userConfirmationText.setTextColor(primaryTextColor);
        }

        String singleWashCheckInMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessageBackgroundColor");
        if (!singleWashCheckInMessageBackgroundColor.isEmpty() && singleWashCheckInMessageBackgroundColor.indexOf("rgb") >= 0) {
            int singleWashCheckInMessageBackgroundColorColor = AppManager.getInstance().getColorWithRGB(singleWashCheckInMessageBackgroundColor);
            final GradientDrawable drawable = new GradientDrawable();
            // 8 dp is converted to pixels, so the rounded corners look the same across screen
            // densities.
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(singleWashCheckInMessageBackgroundColorColor);
            infoMessageText.setBackground(drawable);
        }

        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        // A gradient side counts as set only when its value is present, is not the literal text
        // "null", and contains "rgb".
        boolean colorTopLeftSet = (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0);
        boolean colorBottomRightSet = (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0);
        // Button backgrounds use the first rule that applies: a two-color gradient when both ends
        // are set, then the action button color, then the membership button color. For example,
        // setting only the top-left color skips the gradient and falls back to a single color. The
        // No button is never restyled.
        if (colorTopLeftSet && colorBottomRightSet) {
            int[] gradientColors = { AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight) };
            // The first color is drawn at the top and the second at the bottom.
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            checkInButton.setBackground(drawable);
            yesButton.setBackground(drawable);
        } else if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
            int actionButtonBackgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(actionButtonBackgroundColor);
            checkInButton.setBackground(drawable);
            yesButton.setBackground(drawable);
        } else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
            int editTextBackgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(editTextBackgroundColor);
            checkInButton.setBackground(drawable);
            yesButton.setBackground(drawable);
        }
    }

    /**
     * Opens service selection with whatever location name and image URL are currently stored in
     * the fields. Callers set them beforehand, either from a shortcut or from the listener's
     * match.
     */
    private void displayCarWashServicesView()
    {
        Log.i("INFO", "Display Car Wash Services View...");

        HashMap<String,Object> hashMap = new HashMap<String,Object>();
        hashMap.put("com.belvotra.BelvoTra.KEY_LOCATION_NAME", locationName);
        hashMap.put("com.belvotra.BelvoTra.KEY_LOCATION_IMAGE_URL", locationImageUrl);
        ((TabsActivity) getActivity()).displayFragment("CarWashServicesSelectService", "", false, hashMap);
    }

    /**
     * Switches from the check-in panel to the confirmation panel and loads the matched location's
     * image, showing a placeholder until it arrives.
     */
    private void displayLocationDetails(String locationImageUrl)
    {
        Log.i("INFO", "Display Location Details...");
        locationNoticeText.setVisibility(View.VISIBLE);
        locationImage.setVisibility(View.VISIBLE);
        userConfirmationText.setVisibility(View.VISIBLE);
        yesButton.setVisibility(View.VISIBLE);
        noButton.setVisibility(View.VISIBLE);

        checkInButton.setVisibility(View.GONE);
        infoMessageText.setVisibility(View.GONE);

        Picasso.with(locationImage.getContext()).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
    }

    /**
     * Each condition must pass before tracking starts: location permission, then location services
     * switched on, then high-accuracy mode. Each failure shows its own prompt instead of
     * requesting a fix.
     */
    private void requestCurrentLocation()
    {
        Log.i("INFO", "Request Current Location...");

        boolean accessFineLocationPermissionGranted = ((ContextCompat.checkSelfPermission(AppManager.getInstance(), android.Manifest.permission.ACCESS_FINE_LOCATION)) == PackageManager.PERMISSION_GRANTED);
        boolean locationServicesAvailable = isLocationServicesAvailable();
        boolean highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();
        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + accessFineLocationPermissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

        if (accessFineLocationPermissionGranted) {
            if (locationServicesAvailable) {
                if (highAccuracyLocationModeEnabled) {
                    // Both providers are registered with zero minimum time and distance so the
                    // first available fix arrives as soon as possible. The listener removes both
                    // after handling it.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    infoMessageText.setText("Requesting Location...");
                    // Disabled until the listener finishes, so repeated taps cannot register the
                    // listener again while a fix is pending. refreshView re-enables it.
                    checkInButton.setEnabled(false);
                } else {
                    displayLocationModeHighAccuracyAlert();
                }
            } else {
                displayLocationServicesAvailableAlert();
            }
        } else {
            // Request code 10000 must match the check in onRequestPermissionsResult, which retries
            // this method once permission is granted.
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    private boolean isLocationServicesAvailable()
    {
        // Defaults to off when the setting cannot be read, so a missing setting is treated as
        // location being unavailable.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
            Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
        } catch (Settings.SettingNotFoundException e) {
            Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
        }
        boolean locationServicesAvailable = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");
        return locationServicesAvailable;
    }

    private boolean isHighAccuracyLocationModeEnabled()
    {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
            Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
        } catch (Settings.SettingNotFoundException e) {
            Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
        }
        // Only high-accuracy mode passes. Battery-saving and device-only modes return false and
        // lead to the high-accuracy prompt.
        boolean highAccuracyLocationModeEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");
        return highAccuracyLocationModeEnabled;
    }

    /**
     * Used when location is switched off entirely. Pressing OK opens the system location settings
     * so the user can turn it on, then return and tap check-in again.
     */
    private void displayLocationServicesAvailableAlert()
    {
        Log.i("INFO", "Display Location Services Available Alert...");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
        alertDialog.show();
    }

    /**
     * Used when location is on but not in high-accuracy mode. Pressing OK opens the same system
     * settings screen.
     */
    private void displayLocationModeHighAccuracyAlert()
    {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");
        // An empty results array, as when the permission request is cancelled, is handled the same
        // as a denial.
        if (requestCode == 10000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
                // Retrying after a grant still runs the location services and high-accuracy checks
                // before any tracking starts.
                requestCurrentLocation();
            } else {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Cannot Access Your Location");
                alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        });
                alertDialog.show();
            }
        }
    }
}
