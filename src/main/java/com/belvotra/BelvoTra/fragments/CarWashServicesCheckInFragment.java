/*
 * Lets a user confirm that they are at a car wash before moving on to payment or to a stored
 * automatic QR code redemption. A check-in tap checks location permission and the device location
 * mode, then listens on both the network and GPS providers. The first fix is matched against the
 * locations array in the shared app content, and a match within its detection radius shows that
 * location for a yes or no answer. A location id different from the saved one refreshes account
 * and content data, and a later yes asks a web service whether the chosen order can proceed there.
 * Fields written by these callbacks are read later by the button handlers.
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

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.BaseActivity;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.belvotra.BelvoTra.utilities.CarWashExtraItem;
import com.belvotra.BelvoTra.utilities.Constants;
import com.belvotra.BelvoTra.utilities.GoogleReviewsManager;
import com.belvotra.BelvoTra.utilities.YelpReviewManager;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen switches between two layouts. refreshView shows the check-in button and info message,
 * and displayLocationDetails shows the wash picture with yes and no buttons. A real match that the
 * user has not yet answered keeps the second layout, and the other paths shown here go back to the
 * first.
 */
public class CarWashServicesCheckInFragment extends Fragment
{
    FrameLayout frameLayout;

    /**
     * Views from both layouts; refreshView and displayLocationDetails switch their visibility as
     * one set, each showing exactly what the other hides.
     */
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;
    /**
     * Written by the location listener from the matched entry, through the outer-class reference
     * because loop locals shadow these names.
     */
    String locationName;
    String locationImageUrl;

    LocationManager locationManager;
    LocationListener locationListener;
    /**
     * Set to true by the listener when the matched id differs from the saved one, and read by the
     * yes handler to choose the menu check over going straight to payment. Nothing here sets it
     * back to false, so it stays true for the rest of this fragment instance.
     */
    boolean locationChanged = false;

    /**
     * Created for each menu check by displayLocationChangeStatusDialog. The message, spinner and
     * close button fields point into its layout and are changed by the web service callbacks, so
     * they hold usable views only after that method has run.
     */
    AlertDialog locationChangeStatusDialog;
    TextView responseMessage;
    ProgressBar progressBar;

    Button closeDialogButton;
    /**
     * Written by the menu check response or error handler and read by the dialog's close button.
     * An error keeps the user on this screen; otherwise canProceed chooses between payment and the
     * services menu.
     */
    boolean menuCheckError = false;
    boolean menuCheckCanProceed = false;
    Timer timer;

    /**
     * Host context, captured on attach and set to null on detach; every dialog builder and Picasso
     * call in this class reads it.
     */
    Context context;

    /**
     * Both attach overloads go through onAttachToContext, so the context field is set whichever
     * overload the platform calls on a given device.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onAttach(Activity)...");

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
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onCreateView...");

        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_car_wash_services_check_in, container,false);

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onViewCreated...");

        // Get the Car Wash Logo from App Content and assign to image view in the XML Layout
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");
        // appContent must already hold a carwashservices object, since optJSONObject returns null
        // for a missing key. Picasso downloads the logo in the background and sets it on the view
        // when it arrives.
        ImageView carWashAppLogo = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(carWashAppLogo);

        locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_location_notice);
        locationImage = (ImageView) view.findViewById(R.id.img_car_wash_services_location);
        userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_user_confirmation);
        checkInButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in);
        yesButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in_yes);
        noButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in_no);
        infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_info_message);
        // The location service is taken from the application object rather than the fragment's
        // context, so this manager does not depend on the attached activity.
        locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // Handles the first fix from either provider: it finds the matching wash, updates the
        // layout and any changed-location state, then calls removeUpdates at the end. That call
        // removes this listener from both providers, so one check-in tap does not keep producing
        // evaluations.
        locationListener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");

                // Every value of each location entry is read as a string: coordinates, id, name,
                // comingSoon flag, detection radius in meters and image URL.
                JSONArray locationsArray = AppManager.getInstance().appContent.optJSONArray("locations");
                // locationId stays null unless some entry is in range. comingSoon defaults to N,
                // so only an explicit Y from the matched entry leads to the not-yet-available
                // branch.
                String locationId = null;
                String comingSoon = "N";

                for (int i = 0; i < locationsArray.length(); i++)
                {
                    JSONObject locationObject = locationsArray.optJSONObject(i);
                    String locationLatitude = locationObject.optString("latitude");
                    String locationLongitude = locationObject.optString("longitude");
                    String candidateLocationId = locationObject.optString("locationId");
                    final String locationName = locationObject.optString("locationName");
                    String candidateComingSoon = locationObject.optString("comingSoon");
                    String locationDetectionRadiusMeters = locationObject.optString("detectionRadiusMeters");
                    final String locationImageUrl = locationObject.optString("locationImageUrl");

                    // Entries with a blank latitude or longitude are skipped instead of being
                    // parsed.
                    if (!TextUtils.isEmpty(locationLatitude) && !TextUtils.isEmpty(locationLongitude))
                    {
                        // An empty provider name is enough here because this Location only serves
                        // as a distanceTo target.
                        Location wash = new Location("");

                        wash.setLatitude(Double.valueOf(locationLatitude));
                        wash.setLongitude(Double.valueOf(locationLongitude));
                        // distanceTo returns meters, the same unit as detectionRadiusMeters. For
                        // example, a fix 120 m from a wash with radius "150" matches, and one 180
                        // m away does not.
                        float distance = location.distanceTo(wash);

                        Log.i("INFO", "Distance from Current Location to Location [" + locationName + "] at Latitude [" + locationLatitude + "], Longitude [" + locationLongitude + "] is [" + distance + "] Meters, Detection Radius Meters [" + locationDetectionRadiusMeters +"]");

                        // The comparison is inclusive, so a fix exactly on the radius counts as at
                        // the wash.
                        if (distance <= Float.valueOf(locationDetectionRadiusMeters))
                        {
                            // Only a location within its detection radius counts as found
                            locationId = candidateLocationId;
                            comingSoon = candidateComingSoon;

                            // CarWashServicesCheckInFragment.this is required because the final
                            // loop locals of the same names shadow the fields.
                            CarWashServicesCheckInFragment.this.locationName = locationName;
                            CarWashServicesCheckInFragment.this.locationImageUrl = locationImageUrl;
                            Log.i("INFO", "Success! We Are Close to Location [" + locationName +"]...");

                            // With an activity attached, the layout change goes through
                            // runOnUiThread, which runs at once when the caller is already on the
                            // main thread. Without an activity it is called directly.
                            if (getActivity() != null)
                            {
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Log.i("INFO", "Inside Run Method...");
                                        displayLocationDetails(locationImageUrl);
                                    }

                                });
                            }
                            else
                            {
                                displayLocationDetails(locationImageUrl);
                            }

                            // The loop stops at the first in-range entry in array order. With
                            // overlapping radii the earlier entry wins even if a later one is
                            // nearer.
                            break;
                        }
                    }
                }

                // Three outcomes follow: a coming-soon match, a real match, or no entry in range.
                if (locationId != null)
                {
                    // For a coming-soon match the details were already shown above, so refreshView
                    // puts the check-in layout back behind the alert and no location id is saved.
                    if (comingSoon.equals("Y"))
                    {
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();

                        refreshView();
                    }
                    else
                    {
                        // Determine whether user is at a different location than before
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        // The empty default means that the first check-in on a device always
                        // counts as a location change.
                        String previousLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

                        // A different id marks locationChanged, saves the id, sets up the payment
                        // customer when configured, retags push notifications, and then asks the
                        // host, which is cast to BaseActivity, to save the id and reload app
                        // content, menu items and push history. When the id equals the saved one,
                        // none of this runs and the shown details wait for the user's answer.
                        if (!previousLocationId.equals(locationId))
                        {
                            // Location Changed
                            locationChanged = true;

                            // Save new location id to shared preferences
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("com.belvotra.BelvoTra.KEY_LOCATION_ID", locationId);
                            // commit writes synchronously, so the new id is stored before any of
                            // the calls that follow.
                            editor.commit();

                            // Enable Stripe customer logic (if relevant)
                            if (!AppManager.getInstance().getStripePublishableKey().isEmpty())
                            {
                                AppManager.getInstance().createStripeCustomerId();
                            }

                            // Update OneSignal Tags for new location id
                            try
                            {
                                // The try block exists because JSONObject.put is declared to throw
                                // JSONException; the tag carries the new location id.
                                JSONObject tagsObject = new JSONObject();
                                tagsObject.put("locationId", locationId);
                                OneSignal.sendTags(tagsObject);
                            }
                            catch (JSONException exception)
                            {
                                Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
                            }

                            ((BaseActivity)getActivity()).saveLocationId(locationId);
                            ((BaseActivity)getActivity()).getAppContent("com.belvotra.BelvoTra.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                            ((BaseActivity)getActivity()).getMenuItems("com.belvotra.BelvoTra.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                            ((BaseActivity)getActivity()).getPushNotificationHistory();
                        }
                    }
                }
                else
                {
                    // No entry was in range. The alert explains this, and refreshView restores an
                    // enabled check-in button so the user can try again.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();

                    refreshView();
                }

                // Cancel Location Listener
                locationManager.removeUpdates(locationListener);
            }


            // The remaining interface callbacks are left empty; only onLocationChanged affects
            // this screen.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {

            }

            @Override
            public void onProviderEnabled(String provider)
            {

            }

            @Override
            public void onProviderDisabled(String provider)
            {

            }

        };

        // The tap only starts the location request; the result arrives later through
        // locationListener.
        checkInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed CHECK IN...");

                view.playSoundEffect(SoundEffectConstants.CLICK);
                requestCurrentLocation();
            }
        });

        // Yes chooses one of three paths in priority order: a pending automatic QR redemption
        // stored in shared preferences, the server menu check after a location change, or straight
        // to the payment view.
        yesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed YES...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                // Determine whether we have an automatic redemption to process
                String orderReferenceId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");

                // A non-empty stored order reference means a purchase is waiting to be redeemed.
                // The check-in time is saved in epoch milliseconds first, and the program id, name
                // and POS type from the same preferences are passed to the QR fragment.
                if (!orderReferenceId.isEmpty())
                {
                    // Update check in timestamp in shared preferences
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis());
                    editor.commit();

                    // Get other parameters
                    String programId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
                    String programName = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
                    String posType = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "");

                    // Display auto QR Code redemption
                    HashMap<String, String> parametersMap = new HashMap<String, String>();
                    parametersMap.put("com.belvotra.BelvoTra.KEY_ORDER_REFERENCE_ID", orderReferenceId);
                    parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID", programId);
                    parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME", programName);
                    parametersMap.put("com.belvotra.BelvoTra.KEY_POS_TYPE", posType);

                    ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);
                }
                else
                {
                    // locationChanged was set by the listener for the fix that brought up these
                    // details. The menu check sends the chosen program to the server for the new
                    // location before any payment.
                    if (locationChanged)
                    {
                        // Check if new location has the same menu items
                        processCarWashMenuLocationChange();
                    }
                    else
                    {
                        displayCarWashServicesPaymentView();
                    }
                }
            }
        });

        // No treats the shown location as wrong: it shows the same message as a failed match and
        // resets the screen to check-in.
        noButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed NO...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Sorry!");
                alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();

                refreshView();
            }
        });

        // Make sure to configure action button fonts
        AppManager.getInstance().configureActionButtonFont(context, checkInButton);
        AppManager.getInstance().configureActionButtonFont(context, yesButton);
        AppManager.getInstance().configureActionButtonFont(context, noButton);

        // Refresh View
        refreshView();

        // Check Google Reviews / Yelp Reviews
        String googleReviewsUrl = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");
        // A non-empty URL in the googlereviews section selects that review manager's prompt check,
        // and otherwise the other manager's check runs. Each receives this fragment and the
        // context.
        if (!googleReviewsUrl.isEmpty())
        {
            GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(this, context);
            googleReviewsManager.checkDisplayGoogleReviewsRatingsPrompt();
        }
        else
        {
            YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);
            yelpReviewManager.checkDisplayYelpRatingsPrompt();
        }
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onDetach...");
        super.onDetach();

        // The context field is cleared here, and the dialog builders in this class read it, so
        // they depend on running while the fragment is attached.
        this.context = null;

        // Stop any pending location request so no fix arrives after detaching
        if (locationManager != null && locationListener != null)
        {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Restores the check-in layout and reapplies text and colors from the styles section of
     * appContent on every call. It also enables the check-in button again after
     * requestCurrentLocation disabled it, which is how a failed or declined check-in becomes
     * retryable.
     */
    private void refreshView()
    {
        Log.i("INFO", "Refresh View...");

        // Make changes since location was not found / accepted
        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        // Set title text of Check In button if blank
        String singleWashCheckInButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInButtonTitle");

        // optString gives an empty string for a missing key, so a missing or blank title falls
        // back to the built-in one.
        if (singleWashCheckInButtonTitle.isEmpty())
        {
            singleWashCheckInButtonTitle = "Check In";
        }

        checkInButton.setEnabled(true);
        checkInButton.setText(singleWashCheckInButtonTitle);

        // Use default info message if blank
        String singleWashCheckInMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessage");
        if (singleWashCheckInMessage.isEmpty())
        {
            singleWashCheckInMessage = "Tap below when\nyou are ready\nto start your wash!";
        }

        infoMessageText.setText(singleWashCheckInMessage);

        // Apply passed text color for style guide colors
        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // A color string is applied only if it contains rgb. Any other value, such as a hex
        // string, is ignored and the layout's own color stays.
        if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0)
        {
            int carWashMembershipTextColorValue = (int)AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
            locationNoticeText.setTextColor(carWashMembershipTextColorValue);
            userConfirmationText.setTextColor(carWashMembershipTextColorValue);
        }

        String singleWashCheckInMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessageBackgroundColor");
        if (!singleWashCheckInMessageBackgroundColor.isEmpty() && singleWashCheckInMessageBackgroundColor.indexOf("rgb") >= 0)
        {
            int singleWashCheckInMessageBackgroundColorValue = (int)AppManager.getInstance().getColorWithRGB(singleWashCheckInMessageBackgroundColor);
            GradientDrawable drawable = new GradientDrawable();
            // The corner radius is 8 dp converted to pixels. Every background built in this method
            // uses the same radius.
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(drawable.RECTANGLE);
            drawable.setColor(singleWashCheckInMessageBackgroundColorValue);
            infoMessageText.setBackground(drawable);
        }

        // Apply style guide colors if entered for action buttons
        String buttonEnabledBackgroundColorTopLeftHexValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRightHexValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // The gradient colors are also checked against the literal text null, a check the other
        // style values here do not get.
        boolean hasButtonEnabledBackgroundColorTopLeft = (buttonEnabledBackgroundColorTopLeftHexValue != null && !"null".equals(buttonEnabledBackgroundColorTopLeftHexValue) && !buttonEnabledBackgroundColorTopLeftHexValue.isEmpty() && buttonEnabledBackgroundColorTopLeftHexValue.indexOf("rgb") >= 0);
        boolean hasButtonEnabledBackgroundColorBottomRight = (buttonEnabledBackgroundColorBottomRightHexValue != null && !"null".equals(buttonEnabledBackgroundColorBottomRightHexValue) && !buttonEnabledBackgroundColorBottomRightHexValue.isEmpty() && buttonEnabledBackgroundColorBottomRightHexValue.indexOf("rgb") >= 0);

        // Button background precedence: when both gradient colors are set, a two-color gradient
        // running top to bottom; otherwise the action button color; then the membership button
        // color; with none of these, the layout background stays. The no button is not restyled in
        // any branch.
        if (hasButtonEnabledBackgroundColorTopLeft && hasButtonEnabledBackgroundColorBottomRight)
        {
            int buttonEnabledBackgroundColorTopLeftValue = (int)AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeftHexValue);
            int buttonEnabledBackgroundColorBottomRightValue = (int)AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRightHexValue);
            int[] buttonEnabledBackgroundGradientColors = {buttonEnabledBackgroundColorTopLeftValue, buttonEnabledBackgroundColorBottomRightValue};

            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonEnabledBackgroundGradientColors);
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(drawable.RECTANGLE);
            // The same drawable object goes on both buttons, so they share one background
            // instance.
            checkInButton.setBackground(drawable);
            yesButton.setBackground(drawable);
        }
        else if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0)
        {
            int carWashMembershipActionButtonColorValue = (int)AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(drawable.RECTANGLE);
            drawable.setColor(carWashMembershipActionButtonColorValue);
            checkInButton.setBackground(drawable);
            yesButton.setBackground(drawable);
        }
        else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0)
        {
            int carWashMembershipButtonColorValue = (int)AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(drawable.RECTANGLE);
            drawable.setColor(carWashMembershipButtonColorValue);
            checkInButton.setBackground(drawable);
            yesButton.setBackground(drawable);
        }
    }

    /**
     * Builds and shows the status dialog for the menu check and stores its message view, spinner
     * and close button in fields that the callbacks update. It must run before the request is
     * sent. The close button starts hidden and only a callback reveals it, so the user waits until
     * the server answers or the request fails.
     */
    private void displayLocationChangeStatusDialog()
    {
        Log.i("INFO", "Display Location Change Status Dialog");

        // Play click sound effect
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Build location change status dialog window
        locationChangeStatusDialog = new AlertDialog.Builder(context).create();
        LayoutInflater li = getActivity().getLayoutInflater();
        View dialogView = li.inflate(R.layout.dialog_location_change_status, null);
        locationChangeStatusDialog.setView(dialogView);
        // Back presses and outside taps cannot dismiss it. It closes only through the close button
        // or through the response path that jumps straight to payment.
        locationChangeStatusDialog.setCancelable(false);
        locationChangeStatusDialog.setCanceledOnTouchOutside(false);

        // Get display message view and progress spinner
        responseMessage = (TextView) dialogView.findViewById(R.id.location_change_status_description);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_spinner_location_change_status);
        progressBar.setVisibility(View.VISIBLE);

        //Add event handler for close button
        closeDialogButton = (Button) dialogView.findViewById(R.id.button_location_change_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed CLOSE");

                // Play click sound effect
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Close Dialog
                locationChangeStatusDialog.dismiss();

                // After an error the dialog just closes and the user stays on the check-in screen
                // with the yes button available to retry. Otherwise canProceed chooses the payment
                // view or a return to the CarWashServices fragment.
                if (!menuCheckError)
                {
                    if (menuCheckCanProceed)
                    {
                        // Display payment view
                        displayCarWashServicesPaymentView();
                    }
                    else
                    {
                        ((TabsActivity)getActivity()).displayFragment("CarWashServices", "", false, null);
                    }
                }
            }
        });

        // Display dialog window
        locationChangeStatusDialog.show();
    }

    /**
     * Passes the arguments map on to the payment fragment that Constants.PAYMENT_PROCESSOR
     * selects.
     */
    private void displayCarWashServicesPaymentView()
    {
        Log.i("INFO", "Display Car Wash Services Payment View...");

        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Two chained ternaries pick the view name. The first chooses one processor's view or the
        // Stripe view, and the second replaces the result for another processor, so any processor
        // named in neither line gets the Stripe view.
        String displayViewName = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) ? "CarWashServicesPaymentRealex" : "CarWashServicesPaymentStripe";
        displayViewName = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) ? "CarWashServicesPaymentMoneris" : displayViewName;
        ((TabsActivity)getActivity()).displayFragment(displayViewName, "", false, parametersMap);
    }

    /**
     * Switches to the confirmation layout, exactly reversing refreshView's visibility changes, and
     * loads the matched wash's picture with a placeholder shown while Picasso downloads it.
     */
    private void displayLocationDetails(final String locationImageUrl)
    {
        Log.i("INFO", "Display Location Details...");

        // Display location text and picture for user confirmation
        locationNoticeText.setVisibility(View.VISIBLE);
        locationImage.setVisibility(View.VISIBLE);
        userConfirmationText.setVisibility(View.VISIBLE);
        yesButton.setVisibility(View.VISIBLE);
        noButton.setVisibility(View.VISIBLE);
        checkInButton.setVisibility(View.GONE);
        infoMessageText.setVisibility(View.GONE);

        // Load the location image from URL
        Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
    }

    /**
     * Checks permission first, then location services, then high-accuracy mode. Each missing
     * condition shows its own prompt and requests nothing. Updates are requested from both
     * providers only when all three hold. For example, with battery-saving mode services count as
     * available but accuracy is not high, so the high-accuracy alert appears.
     */
    private void requestCurrentLocation()
    {
        Log.i("INFO", "Request Current Location...");

        boolean permissionGranted = (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean locationServicesAvailable = isLocationServicesAvailable();
        boolean highAccuracyLocationMode = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + permissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationMode + "]");

        if (permissionGranted)
        {
            if (locationServicesAvailable)
            {
                if (highAccuracyLocationMode)
                {
                    //Request location updates
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    // Update UI elements to display loading status
                    infoMessageText.setText("Requesting Location...");
                    checkInButton.setEnabled(false);
                }
                else
                {
                    displayLocationModeHighAccuracyAlert();
                }
            }
            else
            {
                displayLocationServicesAvailableAlert();
            }
        }
        else
        {
            // Request code 10000 is the value onRequestPermissionsResult checks before retrying.
            // The answer arrives asynchronously in that callback.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    /**
     * locationMode starts at 0, which is LOCATION_MODE_OFF, so a missing setting is reported as
     * unavailable. Any other mode, such as sensors only or battery saving, counts as available.
     */
    private boolean isLocationServicesAvailable()
    {
        int locationMode = 0;

        try
        {
            locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
            Log.i("INFO", "Location Mode Detected [" + locationMode +"]");
        }
        catch(Settings.SettingNotFoundException exception)
        {
            Log.e("ERROR", "Error Getting Location Mode [" + exception.getMessage() +"]");
        }

        boolean locationServicesAvailable = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");
        return locationServicesAvailable;
    }

    /**
     * Reads the same setting as isLocationServicesAvailable and returns true only for
     * LOCATION_MODE_HIGH_ACCURACY. A missing setting stays at 0, the off value, and gives false.
     */
    private boolean isHighAccuracyLocationModeEnabled()
    {
        int locationMode = 0;

        try
        {
            locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
            Log.i("INFO", "Location Mode Detected [" + locationMode +"]");
        }
        catch(Settings.SettingNotFoundException exception)
        {
            Log.e("ERROR", "Error Getting Location Mode [" + exception.getMessage() +"]");
        }

        boolean highAccuracyLocationModeEnabled = ((locationMode != Settings.Secure.LOCATION_MODE_OFF) && (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY));
        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");
        return highAccuracyLocationModeEnabled;
    }

    /**
     * Shown when location is off. OK dismisses the alert and opens the system location settings.
     * Nothing retries automatically, so the user must come back and tap check-in again.
     */
    private void displayLocationServicesAvailableAlert()
    {
        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        // Direct user to Location Settings
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
        alertDialog.show();
    }

    /**
     * The same flow as the services alert, but for a device whose location is on in a lower
     * accuracy mode.
     */
    private void displayLocationModeHighAccuracyAlert()
    {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        // Direct user to Location Settings
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
        alertDialog.show();
    }

    /**
     * Only request code 10000, from requestCurrentLocation, is handled. A grant runs
     * requestCurrentLocation again, which now passes the permission check and continues to the
     * mode checks. A denial, or an empty result array after an interrupted request, shows the
     * settings alert.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");

        if (requestCode == 10000)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
                requestCurrentLocation();
            }
            else
            {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                // Display alert
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Cannot Access Your Location");
                alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();

                                // Direct user to Location Settings
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        });
                alertDialog.show();
            }
        }
    }

    /**
     * Runs the server menu check for a new location. It shows the status dialog, builds the
     * request from the arguments map and the saved location id, and posts it on the shared Volley
     * queue. The response either moves straight to payment or leaves the dialog open with a
     * message and the close button, whose handler then routes by the flags set here.
     */
    private void processCarWashMenuLocationChange()
    {
        Log.i("INFO", "Process Car Wash Menu Location Change");

        // Display status dialog
        displayLocationChangeStatusDialog();

        // Get parameters to be passed to web service
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The arguments must contain BUNDLE_PARAMETERS_MAP. Keys missing from it come back as null
        // here.
        String selectedProgramId = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID");
        String selectedProgramPrice = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_PRICE");
        String selectedProgramExtras = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_EXTRAS");
        String salesTaxAmount = parametersMap.get("com.belvotra.BelvoTra.KEY_SALES_TAX_AMOUNT");
        String activationMethod = parametersMap.get("com.belvotra.BelvoTra.KEY_ACTIVATION_METHOD");
        String posType = parametersMap.get("com.belvotra.BelvoTra.KEY_POS_TYPE");

        // Get location id from shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // This is the id the listener saved when it detected the change, so the check runs for the
        // new location.
        String locationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

        // We are passing a list here to get results from web service
        String selectedExtraIdsAsString = "";

        // Extras are sent as comma-joined id|price|tax triples; for example, two extras become
        // "e1|2.00|0.16,e2|3.00|0.24". With no stored extras the parameter is an empty string.
        if (selectedProgramExtras != null)
        {
            ArrayList<CarWashExtraItem> selectedExtras = AppManager.getInstance().deserializeCarWashExtras(selectedProgramExtras);

            ArrayList<String> selectedExtraIds = new ArrayList<>();

            for (CarWashExtraItem selectedExtra : selectedExtras)
            {
                selectedExtraIds.add(selectedExtra.getExtraId() + "|" + selectedExtra.getPrice() + "|" + selectedExtra.getSalesTaxAmount());
            }

            selectedExtraIdsAsString = TextUtils.join(",", selectedExtraIds);
        }

        // Invoke mobile web service to push location change details
        Map<String, String> postParametersMap = new HashMap<String, String>();
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("locationid", locationId);
        postParametersMap.put("programid", selectedProgramId);
        postParametersMap.put("price", selectedProgramPrice);
        postParametersMap.put("extras", selectedExtraIdsAsString);
        postParametersMap.put("salestaxamount", salesTaxAmount);
        postParametersMap.put("method", activationMethod);
        postParametersMap.put("postype", posType);

        // All nine fields are read with throwing getters. A response missing any of them, even on
        // the error path, goes to the catch block and is handled as an error.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Process Car Wash Menu Location Change) = [" + response.toString() + "]");

                try
                {
                    boolean error = response.getBoolean("error");
                    boolean canProceed = response.getBoolean("canProceed");
                    boolean priceAdjustment = response.getBoolean("priceAdjustment");
                    String programPrice = response.getString("programPrice");
                    String extras = response.getString("extras");
                    String displayMessage = response.getString("responseMessage");
                    String programSalesTaxAmount = response.getString("programSalesTaxAmount");
                    String method = response.getString("activationMethod");
                    String postype = response.getString("posType");

                    // Update global variables
                    menuCheckError = error;
                    menuCheckCanProceed = canProceed;

                    // Update display message returned from API
                    responseMessage.setText(displayMessage);

                    // On an error the dialog stays up with the server's message, and its close
                    // button then leaves the user on this screen.
                    if (error)
                    {
                        // Update UI Elements
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // canProceed with a price adjustment updates the arguments map and waits
                        // for the user to close, which then opens payment. canProceed without an
                        // adjustment dismisses the dialog and opens payment at once. canProceed
                        // false waits for close, which returns to the services menu.
                        if (canProceed)
                        {
                            // Update parametersMap
                            parametersMap.put("com.belvotra.BelvoTra.KEY_ACTIVATION_METHOD", method);
                            parametersMap.put("com.belvotra.BelvoTra.KEY_POS_TYPE", postype);

                            if (priceAdjustment)
                            {
                                // Update parametersMap for any selected values
                                parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_PRICE", programPrice);
                                parametersMap.put("com.belvotra.BelvoTra.KEY_SALES_TAX_AMOUNT", programSalesTaxAmount);

                                // Returned extras use the same id|price|tax format as the request.
                                // An empty string leaves the stored extras unchanged.
                                if (!extras.isEmpty())
                                {
                                    ArrayList<CarWashExtraItem> selectedExtrasList = new ArrayList<CarWashExtraItem>();
                                    String[] extraItems = extras.split(",");

                                    for (String extraItem : extraItems)
                                    {
                                        String[] extraItemParts = extraItem.split("\\|");
                                        String extraId = extraItemParts[0];
                                        String extraPrice = extraItemParts[1];
                                        // The tax part is optional: "e1|2.50" gives price 2.50 and
                                        // tax 0.00.
                                        String extraSalesTaxAmount = (extraItemParts.length > 2) ? extraItemParts[2] : "0.00";

                                        // Get the extras from parameters map and iterate to find match
                                        String programExtrasAsString = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_EXTRAS");

                                        // Each returned id is looked up in the stored extras,
                                        // which are deserialized again for every returned item.
                                        // Name, description, colors, downgrade, tags and tax flag
                                        // come from the stored item, and only price and tax come
                                        // from the response. An id that is not stored is dropped.
                                        if (programExtrasAsString != null)
                                        {
                                            ArrayList<CarWashExtraItem> programExtrasArray = AppManager.getInstance().deserializeCarWashExtras(programExtrasAsString);

                                            for (int k = 0; k < programExtrasArray.size(); k++)
                                            {
                                                CarWashExtraItem programExtraItem = programExtrasArray.get(k);

                                                if (programExtraItem.getExtraId().equals(extraId))
                                                {
                                                    selectedExtrasList.add(new CarWashExtraItem(extraId, programExtraItem.getExtraName(), programExtraItem.getExtraDescription(), extraPrice, programExtraItem.getTextColor(), programExtraItem.getGradientTopColor(), programExtraItem.getGradientBottomColor(), programExtraItem.getDowngrade(), programExtraItem.getTagIds(), programExtraItem.getApplySalesTax(), extraSalesTaxAmount));
                                                }
                                            }
                                        }
                                    }

                                    // If no returned id matched, the stored extras string is kept
                                    // as it was instead of being cleared.
                                    if (!selectedExtrasList.isEmpty())
                                    {
                                        // Convert the extra details to a String
                                        String extrasJson = AppManager.getInstance().serializeCarWashExtras(selectedExtrasList);
                                        parametersMap.put("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_EXTRAS", extrasJson);
                                    }
                                }

                                // Update UI elements to allow user to close dialog and return to menu view
                                progressBar.setVisibility(View.GONE);
                                closeDialogButton.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                // Dismiss Dialog and continue to payment view
                                locationChangeStatusDialog.dismiss();
                                displayCarWashServicesPaymentView();
                            }
                        }
                        else
                        {
                            // Update UI elements to allow user to close dialog and return to menu view
                            progressBar.setVisibility(View.GONE);
                            closeDialogButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
                catch (JSONException exception)
                {
                    Log.i("INFO", "Error Parsing JSON (Process Car Wash Menu Location Change)... Message [" + exception.getMessage()  + "]");
                    // A parse failure is handled like a server error, so closing the dialog keeps
                    // the user on this screen.
                    menuCheckError = true;
                    responseMessage.setText("An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.");

                    // Update UI elements to allow user to close dialog and return to menu view
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // Network and HTTP failures also set menuCheckError, so closing the dialog leaves the user
        // here, where tapping yes runs the check again.
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Process Car Wash Menu Location Change)... Error Message [" + error.getMessage() +"]");
                menuCheckError = true;
                responseMessage.setText("An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.");

                // Update UI elements to allow user to close dialog and return to menu view
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Add the access token header to the request
        JsonObjectRequest customJsonObjectRequest = new JsonObjectRequest("https://api.carwash-vendor.example/ws/mobile/processcarwashmenulocationchange.php", new JSONObject(postParametersMap), responseListener, errorListener)
        {
            // Every request carries the app's current access token in a custom header, read from
            // AppManager when Volley calls getHeaders.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        // Caching is turned off, so every check goes to the server instead of reusing an earlier
        // response.
        customJsonObjectRequest.setShouldCache(false);
        // No timeout and no retries
        customJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        // The request runs on the app-wide queue, and Volley delivers its callbacks on the main
        // thread, where they update the dialog views.
        AppManager.getInstance().httpRequestQueue.add(customJsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://api.carwash-vendor.example/ws/mobile/processcarwashmenulocationchange.php], Post Parameters [" + postParametersMap.toString() + "]");
    }
}
