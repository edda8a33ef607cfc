package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//======================================
// Class that extends Fragment.
//======================================

public class CarWashServicesQrCodeAutomaticFragment extends Fragment {

    //======================================
    // Instance Variables.
    //======================================

    Context context;
    FrameLayout frameLayout;
    private Button scanQrCodeButton;
    /**
     * Becomes true only on a first purchase or after a successful POS Type response.
     */
    private boolean scanQrCodeButtonEnabled = false;


    //======================================
    // Methods invoked for Activity/Fragment Lifecycle Events.
    //======================================

    // Lifecycle method that is invoked when the Fragment is initially associated with an Activity.
    // NOTE: this method is invoked for API Level >= 23.
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    // Lifecycle method that is invoked when the Fragment is initially associated with an Activity.
    // NOTE: this method is invoked for API Level <= 22.
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    // onAttachToContext API Level 23 and above wants Context; below 23 wants Activity.
    private void onAttachToContext(Context context) {
        // Picasso and the animation loading in onViewCreated both use this context, which is set
        // on attach and cleared in onDetach.
        this.context = context;
    }



    // Lifecycle method that is invoked when the Fragment is initially created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onCreate...");
    }


    // Lifecycle method that is invoked to create the View for the Fragment.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_car_wash_services_qr_code_automatic, container, false);
        return view;
    }

    // Lifecycle method that is invoked to inflate the View for the Fragment.
    // This method is invoked after the View has been initially created, so it is safe to access elements of the View here.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");

        // Get the Bundle that was provided as the parameter and store the parameters Map that it contains.
        Bundle bundle = this.getArguments();
        // The arguments must hold a HashMap under "BUNDLE_PARAMETERS_MAP", and its values must be
        // Strings. A missing Bundle or map throws here.
        final HashMap parametersMap = (HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        String orderReferenceId = (String)parametersMap.get("com.belvotra.BelvoTra.KEY_ORDER_REFERENCE_ID");
        String selectedProgramId = (String)parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID");
        String selectedProgramName = (String)parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME");
        String posType = (String)parametersMap.get("com.belvotra.BelvoTra.KEY_POS_TYPE");
        Log.i("INFO", "Order ID [" + orderReferenceId + "], POS Type [" + posType + "]");

        SharedPreferences sharedPreferences =
                AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String prePurchaseOrderReferenceId =
                sharedPreferences.getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
        // When no order reference is stored yet, this is the first purchase. The check-in
        // timestamp is recorded and the button is enabled at once, with no request to the Web
        // Service. The timestamp is written only here, so later orders keep the first timestamp.
        if (prePurchaseOrderReferenceId.isEmpty()) {
            editor.putLong("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis());
            scanQrCodeButtonEnabled = true;
            Log.i("INFO", "First Time Purchase");
        }
        // These four values are written on every visit, including the first, so any later visit
        // finds a non-empty order reference and takes the Web Service path below.
        editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", orderReferenceId);
        editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", selectedProgramId);
        editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", selectedProgramName);
        editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_POS_TYPE", posType);
        // commit() writes synchronously, so the stored order reference is in place before any
        // later visit reads it.
        editor.commit();


        // Add the image for the logo in the Top Panel.
        String carWashLogoImageUrl =
                AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");
        final ImageView logoImage = view.findViewById(R.id.img_car_wash_services_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(logoImage);

        // Add the text for the Program Name.
        final TextView programNameText = view.findViewById(R.id.text_car_wash_services_program_name);
        programNameText.setText(selectedProgramName);

        // Add the Button to scan the user's QR Code.
        scanQrCodeButton = view.findViewById(R.id.button_car_wash_services_scan_qr_code);
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SCAN QR CODE...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Show the QR Code Scan Fragment, passing along the parameters Map.
                TabsActivity tabsActivity = (TabsActivity)getActivity();
                // The scan fragment receives the parameters Map read in onViewCreated.
                tabsActivity.displayFragment("CarWashServicesQrCodeAutomaticScan", "", false, parametersMap);
            }
        });

        // Apply slide-in animations to elements.
        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // Display text for the "Activation Instructions" heading and the "thank you for the purchase" text.
        TextView thankYouText = view.findViewById(R.id.text_car_wash_services_thank_you);
        TextView activationInstructionsText = view.findViewById(R.id.text_car_wash_services_instructions);

        // Get the Activation Instructions to display in the Instructions section.
        // If the Activation Instructions are available in the JSON Object from the Cloud, use that; otherwise use
        // the default Activation Instructions.
        JSONObject stylesJsonObject = AppManager.getInstance().appContent.optJSONObject("styles");
        // The "styles" object must exist in the app content. An empty or absent instructions value
        // falls back to the built-in text below.
        String savedActivationInstructions = stylesJsonObject.optString("qrCodeActivationInstructionsSinglePurchase");
        String activationInstructions =
                (savedActivationInstructions.isEmpty() ?
                    "Ready to start your wash?\n\nJust press the button below\nwhen the wash is available\nand scan the QR code\non the payment kiosk" : savedActivationInstructions);

        // Add the Instructions.
        activationInstructionsText.setText(activationInstructions);

        // Slide in the the elements.
        logoImage.startAnimation(slideInTopFadeInAnimation);
        // One Animation instance is shared by these three views, so they slide in together.
        thankYouText.startAnimation(slideInLeftFadeInAnimation);
        programNameText.startAnimation(slideInLeftFadeInAnimation);
        activationInstructionsText.startAnimation(slideInLeftFadeInAnimation);
        scanQrCodeButton.startAnimation(slideInBottomFadeInAnimation);

        // On every visit after the first, the button stays disabled until the POS Type request
        // succeeds. If the request fails or the response lacks "posType", it stays disabled for as
        // long as this View is shown.
        if (!scanQrCodeButtonEnabled) {
            getCarWashPosType();
        }

        // Refresh the View to set the background of the SCAN QR CODE button.
        refreshView();

    }


    // Lifecycle method that is invoked when the Fragment is Started.
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onStart...");
        super.onStart();
    }


    // Lifecycle method that is invoked when the Fragment is Stopped.
    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onStop...");
        super.onStop();
    }


    // Lifecycle method that is invoked when the Fragment is disassociated from the Activity.
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onDetach...");
        super.onDetach();
        // Cleared so the fragment holds no Context after it is detached.
        this.context = null;
    }


    //======================================
    // Method to Refresh the View.
    //======================================

    private void refreshView() {
        Log.i("INFO", "Refresh View...");
        // Starts from the disabled drawable, which is what a disabled button keeps.
        Drawable originalButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        Drawable replacementButtonBackground = originalButtonBackground;

        if (scanQrCodeButtonEnabled) {
            originalButtonBackground =
                AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            replacementButtonBackground = originalButtonBackground;

            JSONObject stylesJsonObject = AppManager.getInstance().appContent.optJSONObject("styles");
            String buttonBackgroundColorAsRgbStringTopLeft = stylesJsonObject.optString("buttonEnabledBackgroundColorTopLeft");

            String buttonBackgroundColorAsRgbStringBottomRight = stylesJsonObject.optString("buttonEnabledBackgroundColorBottomRight");

            boolean isValidBackgroundColorTopLeft = true;
            // optString returns "" for a missing key and "null" for a JSON null, so both cases are
            // rejected here. A value must contain "rgb", e.g. "rgb(0,120,255)". A hex string like
            // "#0078FF" fails and the plain enabled drawable is used instead.
            if (	(buttonBackgroundColorAsRgbStringTopLeft == null) ||
                    ("null".equals(buttonBackgroundColorAsRgbStringTopLeft)) ||
                    (buttonBackgroundColorAsRgbStringTopLeft.isEmpty()) ||
                    (buttonBackgroundColorAsRgbStringTopLeft.indexOf("rgb") < 0)) {
                isValidBackgroundColorTopLeft = false;
            }

            boolean isValidBackgroundColorBottomRight = true;
            if (	(buttonBackgroundColorAsRgbStringBottomRight == null) ||
                    ("null".equals(buttonBackgroundColorAsRgbStringBottomRight)) ||
                    (buttonBackgroundColorAsRgbStringBottomRight.isEmpty()) ||
                    (buttonBackgroundColorAsRgbStringBottomRight.indexOf("rgb") < 0)) {
                isValidBackgroundColorBottomRight = false;
            }

            // The gradient is used only when both colours are valid. If either is not, the enabled
            // drawable from the resources stays.
            if (	isValidBackgroundColorTopLeft && isValidBackgroundColorBottomRight) {
                int[] colors = {AppManager.getInstance().getColorWithRGB(buttonBackgroundColorAsRgbStringTopLeft), AppManager.getInstance().getColorWithRGB(buttonBackgroundColorAsRgbStringBottomRight)};
                replacementButtonBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors); // Use LEFT_RIGHT orientation to curve from left color to right color. Use TOP_BOTTOM orientation to curve from top down to the bottom.
                ((GradientDrawable)replacementButtonBackground).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));	// Scale radius based on screenDensity.
                ((GradientDrawable)replacementButtonBackground).setShape(GradientDrawable.RECTANGLE);
            }
        }

        // The enabled state and the background are always set together, so the button's look
        // matches whether it can be pressed.
        scanQrCodeButton.setEnabled(scanQrCodeButtonEnabled);
        scanQrCodeButton.setBackground(replacementButtonBackground);
    }

    //======================================
    // Method to Get the POS Type at the Car Wash Location.
    //======================================

    private void getCarWashPosType() {
        Log.i("INFO", "Get Car Wash POS Type");
        // Get the Location Id from the Shared Preferences.
        SharedPreferences sharedPreferences =
                AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");


        // Get the Bundle that was provided as the parameter and store the parameters Map that it contains.
        Bundle bundle = this.getArguments();
        final HashMap parametersMap = (HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        String selectedProgramId = (String)parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID");

        // Define the Post Parameters object to send as JSON.
        Map<String, String> postParametersMap = new HashMap<String, String>();
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        // Sent as an empty string when no Location Id has been stored.
        postParametersMap.put("locationid", locationId);
        postParametersMap.put("programid", selectedProgramId);

        // Invoke a Volley request to retrieve the POS Type from the Web Service, using the Listener to listen for a response and the Error Listener to listen for any error.
        // The request will post to a Web Service URL, send a Post Params JSON object, expecting a JSON Object Response to be returned from the Web Service.
        String url = "https://www.carwash-backend.example/ws/mobile/getcarwashpostype.php";
        Response.Listener<JSONObject> property_listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash POS Type) = [" + response.toString() + "]");
                try {
                    // Get the posType value from the JSON Object.
                    String posType = response.getString("posType");

                    // Add the key-value pair for the POS Type to the Parameters Map that was passed into the Fragment.
                    parametersMap.put("com.belvotra.BelvoTra.KEY_POS_TYPE", posType);

                    scanQrCodeButtonEnabled = true;
                    // Redraws the button now that scanQrCodeButtonEnabled is true, swapping the
                    // disabled background for the enabled one.
                    refreshView();
                }
                catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Get Car Wash POS Type)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener error_listener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logged, so the button stays disabled.
                Log.i("INFO", "Error in Web Service Response (Get Car Wash POS Type)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Because a request body is given, JsonObjectRequest sends it as a POST with the map
        // serialized as a JSON object.
        JsonObjectRequest myRequest = new JsonObjectRequest(url, new JSONObject(postParametersMap), property_listener, error_listener);

        // IMPORTANT: Disable Volley caching for all HTTP requests.
        myRequest.setShouldCache(false);
        // IMPORTANT: Disable retry for all Volley requests.
        myRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(myRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParametersMap.toString() + "]");

        return;
    }
}
