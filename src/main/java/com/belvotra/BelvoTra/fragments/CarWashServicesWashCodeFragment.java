/*
 * Shows the wash code bought for a car wash program, along with its optional barcode image, free
 * vacuum code, program name with extras and creation time, and lets the user confirm when they are
 * finished. onViewCreated reads the purchase from the fragment arguments and then lets a purchase
 * saved in shared preferences replace it. Only when nothing is saved does it ask one of two web
 * services for a new code; the response fills the fields, calls refreshView and saves the purchase
 * so a later visit can restore it. For a pre-authorized transaction the Finished button starts
 * disabled, and a timer polls the transaction status every 1.5 seconds until it reports
 * completion. Confirming Finished may start a light show request, then clears the saved purchase
 * and returns to the car wash services screen.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.belvotra.BelvoTra.utilities.CarWashExtraItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Car Wash Services Wash Code Fragment
 * Displays the generated Wash Code for the car wash purchase
 */
public class CarWashServicesWashCodeFragment extends Fragment {
    /**
     * Host context, set by both onAttach overloads and set to null in onDetach; dialogs, Picasso
     * loads and animations all use it, so they depend on the fragment being attached.
     */
    Context context;

    /**
     * Service id, program id and program name come from the arguments map, or from shared
     * preferences when a saved purchase is restored; a program id exactly equal to "vacuum"
     * changes the Finished dialog wording.
     */
    String sCarWashServiceId;
    String sCarWashProgramId;
    String sCarWashProgramName;
    /**
     * Starts as the "....." placeholder until a code arrives; an empty sFreeVacuumCode makes
     * refreshView hide the free vacuum line.
     */
    String sWashCode;
    String sFreeVacuumCode;
    /**
     * Starts as an empty list so refreshView can loop over it with no null check; it is replaced
     * only when a serialized extras string is found in the arguments or in the saved purchase.
     */
    ArrayList<CarWashExtraItem> selectedCarWashExtras = new ArrayList<>();

    /**
     * sPosType picks the instruction text and code size; sBarcodeType is sent to the barcode image
     * service, and "qrcode" switches to a QR image; sBarcodePercentWidth is a decimal string
     * giving a fraction of the window width, "0.9" by default.
     */
    String sPosType;
    String sBarcodeValue;
    String sBarcodeType;
    String sBarcodePercentWidth;
    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis when a code arrives; 0
     * means no code yet, which hides the timestamp label and skips the age check.
     */
    long washCodeTimestampUTC;
    /**
     * Non-null only while the transaction status poll is scheduled; setupStatusCheckTimer and
     * stopStatusCheckTimer use null to mean "not running".
     */
    Timer timer;
    /**
     * Window brightness captured in onStart before it may be forced to full, and written back in
     * onStop.
     */
    float currentScreenBrightness;

    TextView thankYou;
    TextView programName;
    TextView washCodeValue;
    TextView freeVacuumCodeValue;
    TextView washCodeTimestamp;
    ImageView barcodeImageViewTopScreen;
    Button finishedButton;

    // Interface Methods

    @Override
    public void onAttach(Context context) {
        // On platforms where the Context overload runs, android.app.Fragment also calls the
        // Activity overload when the host is an activity, so onAttachToContext can run twice with
        // the same object; storing it again has no further effect.
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Both overloads send their argument here, so the field is set whichever one the platform
     * calls.
     */
    private void onAttachToContext(Context context) {
        this.context =  context;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_services_wash_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onViewCreated...");

        // The map is final so the Finished click listener can read it; displayNextView,
        // getTransactionStatus, activateLightShow and the purchase response each read it again
        // from the arguments instead of sharing a field.
        final HashMap<String, Object> parameters = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Display the car wash location's logo
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");
        // The logo URL comes from the "carwashservices" section of the app content; Picasso loads
        // it in the background and fills the view when the download finishes.
        ImageView logoImageView = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(logoImageView);

        // Show or hide barcode image view depending on the displayWashBarcode style
        barcodeImageViewTopScreen = (ImageView) view.findViewById(R.id.img_car_wash_services_barcode_top_screen);
        // optString returns an empty string for a missing key, so a missing style hides the
        // barcode just like any value other than "Y".
        String displayWashBarcodeStyle = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        int displayWashBarcodeVisibility = ((!displayWashBarcodeStyle.isEmpty()) && (displayWashBarcodeStyle.equals("Y"))) ? View.VISIBLE : View.GONE;
        // This is only the starting visibility: the "sonnys" POS branch below forces the barcode
        // visible whatever the style says.
        barcodeImageViewTopScreen.setVisibility(displayWashBarcodeVisibility);

        // Get the Instructions View
        TextView instructions = (TextView) view.findViewById(R.id.text_car_wash_services_instructions);

        // Set the initial Wash Code, Free Vacuum Code, and Barcode as loading placeholders
        washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_services_wash_code);
        // Defaults used when neither the arguments nor a saved purchase give values; the barcode
        // type and width defaults match the fallbacks used in the two lookups below.
        sWashCode = ".....";
        sFreeVacuumCode = "";
        sBarcodeValue = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";

        // Check if passed parameters to fragment get Program ID, Order Reference ID, Transaction ID
        String orderReferenceId = "";
        String transactionId = "";

        // With no parameters, the service id, program id and name stay null unless a saved
        // purchase fills them.
        if (parameters != null) {
            sCarWashServiceId = (String) parameters.get("com.belvotra.BelvoTra.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = (String) parameters.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = (String) parameters.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME");
            orderReferenceId = (String) parameters.get("com.belvotra.BelvoTra.KEY_ORDER_REFERENCE_ID");
            transactionId = (String) parameters.get("com.belvotra.BelvoTra.KEY_TRANSACTION_ID");
            // Each of these three keys falls back to the same default as above when absent, so a
            // missing key never leaves the field null.
            sPosType = parameters.get("com.belvotra.BelvoTra.KEY_POS_TYPE") == null ? "" : (String) parameters.get("com.belvotra.BelvoTra.KEY_POS_TYPE");
            sBarcodeType = parameters.get("com.belvotra.BelvoTra.KEY_BARCODE_TYPE") == null ? "code39" : (String) parameters.get("com.belvotra.BelvoTra.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = parameters.get("com.belvotra.BelvoTra.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : (String) parameters.get("com.belvotra.BelvoTra.KEY_BARCODE_PERCENT_WIDTH");

            // Get the programs extras to apply
            String serializedCarWashExtras = (String) parameters.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_EXTRAS");
            // Extras travel as one serialized string; the list is rebuilt here and shown by
            // refreshView.
            if (serializedCarWashExtras != null) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(serializedCarWashExtras);
            }
        }

        // Restore a previously obtained wash code from shared preferences if one is stored
        SharedPreferences sharedPrefs1 = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Every key of a saved purchase is read up front; the defaults match those used for a
        // fresh purchase.
        String storedWashCode = sharedPrefs1.getString("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE", "");
        String storedFreeVacuumCode = sharedPrefs1.getString("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", "");
        String storedBarcodeValue = sharedPrefs1.getString("com.belvotra.BelvoTra.KEY_WASH_BARCODE_PURCHASE", "");
        long storedWashCodeTimestamp = sharedPrefs1.getLong("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE_TIMESTAMP", 0);
        String storedCarWashServiceId = sharedPrefs1.getString("com.belvotra.BelvoTra.KEY_SELECTED_SERVICE_ID", "");
        String storedCarWashProgramId = sharedPrefs1.getString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID", "");
        String storedCarWashProgramName = sharedPrefs1.getString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME", "");
        String storedPosType = sharedPrefs1.getString("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE_POS_TYPE", "");
        String storedBarcodeType = sharedPrefs1.getString("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", "code39");
        String storedBarcodePercentWidth = sharedPrefs1.getString("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", "0.9");
        String storedCarWashProgramExtras = sharedPrefs1.getString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_EXTRAS", "");

        // A non-empty saved wash code means an earlier purchase was never confirmed as finished,
        // so all its values overwrite those from the arguments and the web request below is
        // skipped. Example: arguments name program A, prefs hold program B with a code, so program
        // B and its code are shown.
        if (!storedWashCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + storedWashCode + "], Barcode Value [" + storedBarcodeValue + "], Program ID [" + storedCarWashProgramId + "], Program Name [" + storedCarWashProgramName + "]");

            sWashCode = storedWashCode;
            sFreeVacuumCode = storedFreeVacuumCode;
            sBarcodeValue = storedBarcodeValue;
            washCodeTimestampUTC = storedWashCodeTimestamp;
            sCarWashServiceId = storedCarWashServiceId;
            sCarWashProgramId = storedCarWashProgramId;
            sCarWashProgramName = storedCarWashProgramName;
            sPosType = storedPosType;
            sBarcodeType = storedBarcodeType;
            sBarcodePercentWidth = storedBarcodePercentWidth;

            // Saved extras replace the list only when the saved string is non-empty; otherwise the
            // list from the arguments, or the empty list, stays.
            if (!storedCarWashProgramExtras.isEmpty()) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(storedCarWashProgramExtras);
            }
        }

        // Check if Time and Charge and Set the Instructions to Accommodate

        if ((parameters != null) && (((String) parameters.get("com.belvotra.BelvoTra.KEY_TIME_CHARGE")).equals("Y"))) {
            instructions.setText("Please have the cashier scan this code");
        }

        // Set the instructions and wash code size for the POS type

        if ((!sPosType.isEmpty()) && ("drb".equals(sPosType))) {
            instructions.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if ((!sPosType.isEmpty()) && ("ics".equals(sPosType))) {
            // A non-empty washCodeInstructionsIcs style replaces the built-in ICS text; an empty
            // or missing style falls back to it.
            String washCodeIcsInstructions = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            instructions.setText(washCodeIcsInstructions.isEmpty() ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : washCodeIcsInstructions);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if ((!sPosType.isEmpty()) && ("sonnys".equals(sPosType))) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            // Applies even when the displayWashBarcode style hides the barcode, though refreshView
            // only loads the image when that style is "Y".
            barcodeImageViewTopScreen.setVisibility(View.VISIBLE);
        }
        else if ((!sPosType.isEmpty()) && ("washify".equals(sPosType))) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if ((!sPosType.isEmpty()) && ("unitec".equals(sPosType))) {
            instructions.setText("Scan barcode at top of screen");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if ((!sPosType.isEmpty()) && ("hamilton".equals(sPosType))) {
            instructions.setText("Please scan or enter code at kiosk");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }

        // Get the "Thank You for your Purchase" View

        thankYou = (TextView) view.findViewById(R.id.text_car_wash_services_thank_you);

        programName = (TextView) view.findViewById(R.id.text_car_wash_services_program_name);
        freeVacuumCodeValue = (TextView) view.findViewById(R.id.text_car_wash_services_free_vacuum_code);
        washCodeTimestamp = (TextView) view.findViewById(R.id.text_car_wash_services_wash_code_timestamp);

        // Check for a light show ID
        // If present, the light show is activated once the Finished button is confirmed

        String lightShowId = "";
        if ((parameters != null) && (parameters.get("com.belvotra.BelvoTra.KEY_LIGHT_SHOW_ID") != null)) {
            lightShowId = (String) parameters.get("com.belvotra.BelvoTra.KEY_LIGHT_SHOW_ID");
        }
        // Final copy so the anonymous click listener can capture it.
        final String sLightShowId = lightShowId;

        // Configure the Finished Button

        finishedButton = (Button) view.findViewById(R.id.button_car_wash_services_finished);
        // Finished opens a confirmation dialog; only "Yes" moves on through displayNextView, and
        // "No" just closes the dialog and leaves the code on screen.
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed FINISHED...");

                // The click sound is played by hand before the dialog appears.
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                // Prompt for confirmation
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // Precedence: time and charge "Y" first, then a program id exactly "vacuum", then
                // a non-empty light show id, else the wash wording. Example: a vacuum program that
                // also has a light show id gets "Finished Your Vacuum?". A non-empty
                // washCodeFinishedAlertTitle style replaces whichever was chosen.
                String defaultTitle = (parameters != null && ((String) parameters.get("com.belvotra.BelvoTra.KEY_TIME_CHARGE")).equals("Y")) ? "Cashier Finished?" : (sCarWashProgramId.equals("vacuum")) ? "Finished Your Vacuum?" : (!sLightShowId.isEmpty()) ? "Start Your Light Show?" : "Finished Your Wash?";
                String finishedButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                finishedButtonTitle = (!finishedButtonTitle.isEmpty()) ? finishedButtonTitle : defaultTitle;

                // Same precedence as the title, and a non-empty washCodeFinishedAlertMessage style
                // replaces the chosen text.
                String defaultMessage = (parameters != null && ((String) parameters.get("com.belvotra.BelvoTra.KEY_TIME_CHARGE")).equals("Y")) ? "Has the cashier already scanned your app to finalize the payment? Tap \"Yes\" if the cashier already scanned or entered the code on this screen." : (sCarWashProgramId.equals("vacuum")) ? "Have you already entered your vacuum code into the kiosk? Tap \"Yes\" if your vacuum is complete and you have used your code." : (!sLightShowId.isEmpty()) ? "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is queued and you are now ready to start your light show inside the car wash." : "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is complete and you have used your code.";
                String finishedButtonMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                finishedButtonMessage = (!finishedButtonMessage.isEmpty()) ? finishedButtonMessage : defaultMessage;

                builder.setTitle(finishedButtonTitle);
                builder.setMessage(finishedButtonMessage);
                builder.setNegativeButton("No", new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        dialogInterface.dismiss();
                    }
                });
                // Dismissing before displayNextView keeps the dialog from staying attached to the
                // screen being replaced.
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Handle Display of the Next View
                        displayNextView();
                    }
                });
                builder.show();
            }
        });

        // Disable the Finished button while a pre-authorized transaction is pending

        boolean preventMultipleTaps = ((transactionId != null) && (!transactionId.isEmpty()));
        if (preventMultipleTaps) {
            if ((parameters != null) && (((String) parameters.get("com.belvotra.BelvoTra.KEY_TIME_CHARGE")).equals("Y"))) {
                finishedButton.setText("Show Phone to Cashier");
            }
            else {
                finishedButton.setText("Start Cleaning");
            }
        }
        else if (!lightShowId.isEmpty()) {
            finishedButton.setText("Start Light Show");
        }
        finishedButton.setEnabled(!preventMultipleTaps);

        // Display Labels and Obtain Wash Code for the Purchase

        // Call refreshView method to configure view
        refreshView();

        // Call the web service method to get a wash code for the purchase if not using a previously created wash code
        if (storedWashCode.isEmpty()) {
            // Reached only when no saved purchase was restored. A transaction id picks the
            // pre-authorization service, which also starts status polling; otherwise the ordinary
            // purchase service is called with the order reference id. Both answer asynchronously,
            // so the placeholder drawn above stays until then.
            if ((transactionId != null) && (!transactionId.isEmpty())) {
                getCarWashCodePreAuthorization(sCarWashProgramId, sCarWashServiceId, transactionId);
            }
            else {
                getCarWashCode(sCarWashProgramId, sCarWashServiceId, orderReferenceId);
            }
        }

        // Check if Configuring the FINISHED Button based on the Style Attributes

        String buttonEnabledBackgroundColorTopLeftStyle = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRightStyle = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

        // A color counts as defined only if it is non-null, not the literal text "null", non-empty
        // and contains "rgb", the form getColorWithRGB is given. Example: "rgb(10,20,30)"
        // qualifies, while "#0A141E" does not.
        boolean isTopLeftGradientColorDefined = ((buttonEnabledBackgroundColorTopLeftStyle != null) && (!"null".equals(buttonEnabledBackgroundColorTopLeftStyle)) && (!buttonEnabledBackgroundColorTopLeftStyle.isEmpty()) && (buttonEnabledBackgroundColorTopLeftStyle.indexOf("rgb") >= 0));
        boolean isBottomRightGradientColorDefined = ((buttonEnabledBackgroundColorBottomRightStyle != null) && (!"null".equals(buttonEnabledBackgroundColorBottomRightStyle)) && (!buttonEnabledBackgroundColorBottomRightStyle.isEmpty()) && (buttonEnabledBackgroundColorBottomRightStyle.indexOf("rgb") >= 0));

        // Both gradient ends are needed; a single defined end falls through to the solid
        // membership color.
        if ((isTopLeftGradientColorDefined) && (isBottomRightGradientColorDefined)) {
            // Gradient colors set, configure a gradient drawable button background

            int[] finishedButtonColors = new int[] { AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeftStyle), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRightStyle) };

            // With TOP_BOTTOM orientation, the top-left style color is drawn at the top and the
            // bottom-right color at the bottom, with corners rounded by the value of
            // getPixelValueFromDpValue(8).
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, finishedButtonColors);
            gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradient.setShape(GradientDrawable.RECTANGLE);

            finishedButton.setBackground(gradient);
        }
        else {
            // Configure finished button to use solid color if set
            boolean isMembershipButtonColorDefined = ((carWashMembershipButtonColor.length() > 0) && (carWashMembershipButtonColor.indexOf("rgb") >= 0));

            if (isMembershipButtonColorDefined) {
                int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                GradientDrawable roundedButtonBackground = new GradientDrawable();
                roundedButtonBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                roundedButtonBackground.setShape(GradientDrawable.RECTANGLE);
                roundedButtonBackground.setColor(buttonColor);

                finishedButton.setBackground(roundedButtonBackground);
            }
        }

        // Configure the Action Button Font

        AppManager.getInstance().configureActionButtonFont(context, finishedButton);

        // Configure Animations

        Animation logoImageAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation thankYouAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation finishedButtonAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        logoImageView.startAnimation(logoImageAnimation);
        thankYou.startAnimation(thankYouAnimation);
        programName.startAnimation(thankYouAnimation);
        instructions.startAnimation(thankYouAnimation);
        finishedButton.startAnimation(finishedButtonAnimation);

        // Check the layout once the global layout is complete on the container layout

        final RelativeLayout containerLayout = (RelativeLayout) view.findViewById(R.id.container_car_wash_services_wash_code);

        // View positions are known only after layout, so the overlap check waits for the first
        // global layout pass and then removes its listener so it runs once.
        ViewTreeObserver layoutObserver = containerLayout.getViewTreeObserver();
        layoutObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

            @Override
            public void onGlobalLayout() {
                // Check if the wash code overlaps the timestamp label
                // In that case, hide the "Thank You for your Purchase!" text

                checkSmallScreenLayout();

                // Remove the global listener to prevent additional occurrences of method invocation
                containerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onStart...");
        // refreshView runs again here so values changed while stopped are redrawn; it also repeats
        // the six-hour age check and may show that alert again.
        super.onStart();

        // Refresh view to ensure the correct wash code, vacuum code, barcode, and program are displayed

        refreshView();

        // Store brightness and set max brightness when displaying barcodes

        WindowManager.LayoutParams layoutAttributes = getActivity().getWindow().getAttributes();
        // The value is saved before any change; a value of -1 (BRIGHTNESS_OVERRIDE_NONE) means the
        // window follows the system brightness.
        currentScreenBrightness = layoutAttributes.screenBrightness;

        String displayWashBarcodeStyle = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if ((!displayWashBarcodeStyle.isEmpty()) && (displayWashBarcodeStyle.equals("Y"))) {
            // Full brightness only when the barcode style is "Y"; a barcode made visible only by
            // the "sonnys" POS type does not raise brightness.
            layoutAttributes.screenBrightness = 1f;
            getActivity().getWindow().setAttributes(layoutAttributes);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onStop...");
        super.onStop();

        // Restore the stored screen brightness

        WindowManager.LayoutParams layoutAttributes = getActivity().getWindow().getAttributes();
        // Restored whether or not onStart raised it, which writes back the same value when nothing
        // changed.
        layoutAttributes.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutAttributes);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onDetach...");
        super.onDetach();

        // Reset the context field to null and stop any scheduled status check timer task

        context = null;
        stopStatusCheckTimer();
    }

    // Shared Methods

    private void refreshView() {
        // Redraws every label from the fields, so it can be called repeatedly: from onViewCreated,
        // onStart and each wash code response.
        Log.i("INFO", "Refresh View...");

        // Display the car wash program name(s) with extras

        String extrasList = "";
        // Extra names are joined with ", " and added after the program name. Example: program
        // "Deluxe" with extras "Tire Shine" and "Wax" gives "Deluxe (+ Tire Shine, Wax)"; with no
        // extras, only "Deluxe".
        if (!selectedCarWashExtras.isEmpty()) {
            List<String> extraNames = new ArrayList<String>();

            for (CarWashExtraItem item: selectedCarWashExtras) {
                extraNames.add(item.getExtraName());
            }

            extrasList = TextUtils.join(", ", extraNames);
        }

        String displayRouletteProgramText = (extrasList.isEmpty()) ? sCarWashProgramName : (sCarWashProgramName + " (+ " + extrasList + ")");
        programName.setText(displayRouletteProgramText);

        // Display the wash code and barcode values

        washCodeValue.setText(sWashCode);
        // An empty free vacuum code hides the line; otherwise it shows with the "Free Vacuum "
        // prefix.
        if (sFreeVacuumCode.isEmpty()) {
            freeVacuumCodeValue.setVisibility(View.GONE);
        }
        else {
            freeVacuumCodeValue.setText("Free Vacuum " + sFreeVacuumCode);
            freeVacuumCodeValue.setVisibility(View.VISIBLE);
        }

        String displayWashBarcodeStyle = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if ((!displayWashBarcodeStyle.isEmpty()) && (displayWashBarcodeStyle.equals("Y"))) {
            // The image is requested only when the barcode style is "Y" and a barcode value
            // exists, so no request goes out before the web service returns a value.
            if (!sBarcodeValue.isEmpty()) {

                try {
                    // Generate bar code image using web service

                    String sBarcodeValueEncoded = URLEncoder.encode(sBarcodeValue, "UTF-8");
                    // URLEncoder with UTF-8 turns a space into "+" and "&" into "%26", so the
                    // value cannot break the query string. The codetype parameter carries
                    // sBarcodeType, while "qrcode" swaps in the QR image service keyed by app id.
                    String barcodeImageUrl = "https://www.carwashcodes.example/lib/barcode/barcode.php?text=" + sBarcodeValueEncoded + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
                    if (sBarcodeType.equals("qrcode")) {
                        barcodeImageUrl = "https://www.carwashcodes.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValueEncoded;
                    }

                    Log.i("INFO", "Barcode Image URL [" + barcodeImageUrl + "]");

                    // Use Picasso library to retrieve barcode image, set a callback for event logging

                    Picasso.with(context)
                            .load(barcodeImageUrl)
                            .placeholder(R.drawable.barcode_image_loading)
                            .into(barcodeImageViewTopScreen, new Callback() {
                                @Override
                                public void onSuccess() {
                                    Log.i("INFO", "Barcode Image Load Callback Success");

                                    // Set the width (and height for QR codes) of the barcode image view

                                    if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                                        DisplayMetrics metrics = new DisplayMetrics();
                                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                        int actualWindowWidth = metrics.widthPixels;
                                        int updatedImageViewWidth = (int) (actualWindowWidth * Double.valueOf(sBarcodePercentWidth));

                                        Log.i("INFO", "Barcode Image... Window Width [" + actualWindowWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + updatedImageViewWidth + "]");

                                        barcodeImageViewTopScreen.getLayoutParams().width = updatedImageViewWidth;
                                        if (sBarcodeType.equals("qrcode")) {
                                            barcodeImageViewTopScreen.getLayoutParams().height = updatedImageViewWidth;
                                        }
                                        barcodeImageViewTopScreen.requestLayout();
                                    }
                                }

                                @Override
                                public void onError() {
                                    Log.i("INFO", "Barcode Image Load Callback Error");
                                }
                            });
                }
                catch (Exception err) {
                    // Any failure while encoding or building the request is only logged, and the
                    // view keeps whatever image it already showed.
                    Log.e("ERROR", "Exception Occurred... Message [" + err.getMessage() + "]");
                }
            }
        }

        Log.i("INFO", "Display Barcode [" + displayWashBarcodeStyle + "], Barcode Value [" + sBarcodeValue + "]");

        // Display the wash code purchase createdon timestamp if set

        if (washCodeTimestampUTC > 0) {
            washCodeTimestamp.setVisibility(View.VISIBLE);

            // Formats in the device's default locale and time zone, as day, month abbreviation,
            // year, then the 12-hour time with AM or PM.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            String washCodePurchaseCreatedOnTimestamp = dateFormatter.format(new Date(Long.valueOf(washCodeTimestampUTC)));
            washCodeTimestamp.setText("Created on " + washCodePurchaseCreatedOnTimestamp);

            double nowTimestampMilliseconds = System.currentTimeMillis();
            // Six hours is 6 * 60 * 60 * 1000 = 21,600,000 ms. A code stamped at T and checked at
            // T + 21,600,001 ms is older, so the alert shows.
            double sixHourTimestampMilliseconds = 6 * 60 * 60 * 1000;

            // The alert comes up on every refreshView call where this holds, so restoring an old
            // saved purchase warns the user to finish it and start fresh.
            if (nowTimestampMilliseconds > (washCodeTimestampUTC + sixHourTimestampMilliseconds)) {
                // Display the old wash code alert

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Old Wash Code Alert");
                builder.setMessage("The wash code displayed on this screen was generated on " + washCodePurchaseCreatedOnTimestamp + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");
                builder.setNeutralButton("OK", new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
            }

            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + nowTimestampMilliseconds + "]");
        }
        else {
            // With no timestamp the label is hidden, and checkSmallScreenLayout then leaves the
            // thank-you text alone.
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    /**
     * Runs once after the first layout pass. getTop and getBottom give pixel positions inside each
     * view's parent. Example: code bottom 820 and timestamp top 800 means overlap, so the
     * thank-you text is hidden; it is never shown again here.
     */
    private void checkSmallScreenLayout() {
        Log.i("INFO", "Check Small Screen Layout...");

        int washCodeTimestampTopY = washCodeTimestamp.getTop();
        int washCodeBottomY = washCodeValue.getBottom();

        Log.i("INFO", "Global Layout Complete... Wash Code Timestamp Label Top Y [" + washCodeTimestampTopY + "], Wash Code Bottom Y [" + washCodeBottomY + "]");

        // If the wash code overlaps the visible wash code timestamp label, hide the thank you view

        if ((washCodeBottomY > washCodeTimestampTopY) && (washCodeTimestamp.getVisibility() == View.VISIBLE)) {
            thankYou.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after the user confirms Finished or after the transaction complete alert is dismissed.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View...");

        // Get passed parameters to take specific action

        HashMap<String, Object> parameters = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // If a light show ID is present, activate the light show

        String lightShowId = "";
        if ((parameters != null) && (parameters.get("com.belvotra.BelvoTra.KEY_LIGHT_SHOW_ID") != null)) {
            lightShowId = (String) parameters.get("com.belvotra.BelvoTra.KEY_LIGHT_SHOW_ID");
        }

        // The light show request is queued before the reset and navigation, and its result is only
        // logged, so navigation does not wait for it. The reset then empties the saved purchase so
        // the next visit to this screen requests a new code.
        if (!lightShowId.isEmpty()) {
            activateLightShow();
        }

        // Reset stored parameters

        resetStoredParameters();

        // Navigate to the Car Wash Services Fragment

        ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
    }

    /**
     * Empties every key written when a code was saved; the empty wash code is what makes
     * onViewCreated call the web service next time. Email, location and review counters are left
     * alone. commit writes at once, before navigation.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE", "");
        editor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", "");
        editor.putString("com.belvotra.BelvoTra.KEY_WASH_BARCODE_PURCHASE", "");
        editor.putLong("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE_TIMESTAMP", 0);
        editor.putString("com.belvotra.BelvoTra.KEY_SELECTED_SERVICE_ID", "");
        editor.putString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID", "");
        editor.putString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME", "");
        editor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE_POS_TYPE", "");
        editor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", "");
        editor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", "");
        editor.putString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_EXTRAS", "");
        editor.commit();
    }

    private void displayWashCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");

        // Display error alert using the AlertDialog class
        // Use context, but if null, fall back to the activity or the app manager instance

        Context alertContext = context;

        // The host context is tried first, then the activity, then the app manager instance, so a
        // late web response can still build the dialog.
        if (alertContext == null) {
            if (getActivity() == null) {
                alertContext = AppManager.getInstance();
            }
            else {
                alertContext = getActivity();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(alertContext);
        builder.setTitle("Oops!");
        builder.setMessage(errorMessage);
        // Cancel returns to the car wash services screen through TabsActivity, which requires the
        // fragment to still be in such an activity.
        builder.setNegativeButton("Cancel", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int index) {
                dialogInterface.dismiss();
                ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
            }
        });
        // Contact Support dismisses the dialog and opens the phone dialer or an email app.
        builder.setPositiveButton("Contact Support", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int index) {
                dialogInterface.dismiss();
                contactSupport();
            }
        });
        builder.show();
    }

    private void contactSupport() {
        // Launch the native Mail or Phone Dialer via intent and the org settings contact values
        // Check the org setting for contactUsMethod to determine handling

        String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + contactUsMethod + "]");

        // Any value other than exactly "email", including a missing one, leads to the phone
        // branch.
        if ((contactUsMethod.isEmpty()) || (!contactUsMethod.equals("email"))) {
            // Launch the Native Contact App for the Organization's Phone Number
            // Get the Phone Number from the organization settings

            String orgPhoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");

            Intent dial = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            dial.setData(Uri.parse("tel:" + orgPhoneNumber));
            startActivity(dial);
        }
        else {
            // Launch the Native Email App for the Organization's Email Address
            // Get the Email Address from the organization settings

            String orgEmail = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");

            // EXTRA_EMAIL takes a String array of recipients; the body starts with twelve blank
            // lines for the user's text, then a separator and device details.
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/email");
            email.putExtra(Intent.EXTRA_EMAIL, new String[] {orgEmail});
            email.putExtra(Intent.EXTRA_TEXT,
                    "\n\n\n\n\n\n\n\n\n\n\n\n" +
                            "-------------------------------------" + "\n" +
                            "To help us debug issues:" + "\n" +
                            Build.MANUFACTURER + " " + Build.MODEL + ", " +
                            "Android OS " + Build.VERSION.RELEASE + ", " +
                            "v1.5.1");
            // The chooser lets the user pick which installed app sends the message.
            startActivity(Intent.createChooser(email, "Send Email"));
        }
    }

    /**
     * The null check keeps a second call from starting another timer. The task first runs after
     * 1500 ms and then every 1500 ms on the Timer's background thread, which calls
     * getTransactionStatus.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");

        if (timer == null) {
            timer = new Timer();
            TimerTask statusCheckTimerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };
            // schedule uses fixed delay, so each run waits 1500 ms after the previous run, not
            // after a response; requests queue without waiting for earlier replies.
            timer.schedule(statusCheckTimerTask, 1500, 1500);
        }
    }

    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");

        if (timer != null) {
            // cancel stops future runs; setting null lets setupStatusCheckTimer create a new timer
            // later.
            timer.cancel();
            timer = null;
        }
    }

    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        // Without an activity, for example after detach, the response is dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    String transactionComplete = jsonResponse.optString("transactionComplete");

                    // Only "Y" counts as complete; any other or missing value does nothing, and
                    // polling goes on.
                    if (transactionComplete.equals("Y")) {
                        // Display an alert indicating the transaction is now complete

                        String paymentTotal = jsonResponse.optString("totalAmount");
                        String paymentCharge = jsonResponse.optString("chargeAmount");
                        String paymentBalance = jsonResponse.optString("accountBalance");
                        String paymentBalanceUpdated = jsonResponse.optString("accountBalanceUpdated");
                        String couponAmount = jsonResponse.optString("couponAmount");
                        // The amounts are sent as strings; getPurchaseDescription parses them.
                        String transactionCompleteMessage = getPurchaseDescription(paymentTotal, paymentCharge, paymentBalance, paymentBalanceUpdated, couponAmount);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Transaction Complete!");
                        builder.setMessage(transactionCompleteMessage);
                        builder.setNeutralButton("OK", new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int index) {
                                dialogInterface.dismiss();
                                displayNextView();
                            }
                        });
                        builder.show();

                        // Refresh the app content for the updated account balance
                        ((TabsActivity) getActivity()).getAppContent("com.belvotra.BelvoTra.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        // Stop the timer and configure the finished button
                        stopStatusCheckTimer();
                        finishedButton.setText("Finished");
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Builds the completion text from numeric strings; each of charge, balance, updated balance
     * and coupon must parse, or Double parsing throws NumberFormatException. The charge amount
     * picks the outer branch, and two flags pick the wording.
     */
    private String getPurchaseDescription(String totalAmount, String chargeAmount, String accountBalance, String accountBalanceUpdated, String couponAmount) {
        Log.i("INFO", "Get Purchase Description... Total [" + totalAmount + "], Charge [" + chargeAmount + "], Balance [" + accountBalance + "], Balance Updated [" + accountBalanceUpdated + "]");

        String transactionCompleteMessage = "";
        // A balance deduction counts as applied when the two balances differ. Example: 4.13 before
        // and 0.13 after gives true, and equal values give false.
        boolean isBalanceDeductionApplied = (Double.parseDouble(accountBalance) != Double.parseDouble(accountBalanceUpdated));
        boolean isCouponApplied = (Double.valueOf(couponAmount) > 0);

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // A positive charge means money is still owed after any balance or coupon; zero or less
        // means they covered the order.
        if (Double.valueOf(chargeAmount) > 0) {
            // Start a message with details about the charge amount

            if ((isBalanceDeductionApplied) && (isCouponApplied)) {
                // Both account balance and a coupon have been applied, but payment amount remains
                double paymentApplied = Double.valueOf(accountBalance) - Double.valueOf(accountBalanceUpdated);

                // Example: balance 10.00 becomes 0.00, coupon 2.00, charge 3.50, giving 10.00
                // applied from balance plus 2.00 from the coupon, 3.50 remaining and a new balance
                // of 0.00. Amounts use Locale.US "%.2f", so 5.5 prints as "5.50" on any device.
                transactionCompleteMessage = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", paymentApplied) + " from your account balance to this order plus " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " from your coupon. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + " and your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
            }
            else if (isBalanceDeductionApplied) {
                // Account balance has been applied, but payment amount remains
                double paymentApplied = Double.valueOf(accountBalance) - Double.valueOf(accountBalanceUpdated);

                // Example: balance 8.00 becomes 0.00 with charge 2.00, giving 8.00 applied, 2.00
                // remaining and a new balance of 0.00.
                transactionCompleteMessage = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", paymentApplied) + " from your account balance to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + " and your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
            }
            else if (isCouponApplied) {
                // A coupon has been applied, but payment amount remains
                transactionCompleteMessage = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " from your coupon to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + ".";
            }
            else {
                // Thank you for your purchase
                transactionCompleteMessage = "Thank you for your purchase! Total amount charged is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + ".";
            }
        }
        else {
            // Handling case where nothing more is being charged since the customer has a sufficient balance or coupon

            if ((isBalanceDeductionApplied) && (isCouponApplied)) {
                // Handle case where both account balance and coupon amount is sufficient
                transactionCompleteMessage = "Your account balance of " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalance)) + " plus the coupon for " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) + " order, so no additional payment is needed. Your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
            }
            else if (isBalanceDeductionApplied) {
                // Starting Wallet Balance: $4.13
                // Balance Used Today: $4.00
                // Current Wallet Balance: $0.13

                transactionCompleteMessage = "Starting Wallet Balance: " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalance)) + "\nBalance Used Today: " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) + "\nCurrent Wallet Balance: " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated));
            }
            else if (isCouponApplied) {
                // Example: coupon 5.00 against a 5.00 total with charge 0 gives the coupon
                // covering the whole order.
                transactionCompleteMessage = "Your coupon for " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) + " order, so no additional payment is needed.";
            }
        }

        // With no positive charge and neither a deduction nor a coupon, no branch matches and the
        // message stays empty.
        return transactionCompleteMessage;
    }

    // Web Service Methods

    private void getCarWashCode(String programId, String serviceId, String orderId) {
        // Sends a GET for an ordinary purchase; the member's email and location id come from
        // shared preferences, and the response fills the fields, redraws the view and saves the
        // purchase.
        Log.i("INFO", "Get Car Wash Code... Program ID [" + programId + "], Service ID [" + serviceId + "], Order Reference ID [" + orderId + "]");

        // Get the member's email address and car wash location ID
        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String emailAddress = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String carWashLocationId = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

        // The member's local date is sent along with the purchase
        String localTimestamp = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        // Invoke the web service to get the wash code for the purchase

        String url = "https://www.carwashcodes.example/ws/mobile/getcarwashcodepurchase.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + carWashLocationId + "&email=" + Uri.encode(emailAddress) + "&programid=" + programId + "&orderid=" + orderId + "&localtime=" + localTimestamp;
        JsonObjectRequest carWashCodeRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + jsonResponse.toString() + "]");

                try {
                    // getBoolean throws JSONException when "error" is missing or not a boolean;
                    // the catch below only logs it, so the screen keeps its placeholder.
                    boolean isErrorResponse = jsonResponse.getBoolean("error");
                    if (isErrorResponse) {
                        // Error received... Display a dialog indicating that there was an error code response

                        String errorMessage = jsonResponse.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);
                    }
                    else {
                        // Obtain the wash code and barcode value from the response

                        final String washCode = jsonResponse.getString("washCode");
                        // getString requires each key to be present; a missing one throws before
                        // any field changes, so nothing is shown or saved.
                        final String freeVacuumCode = jsonResponse.getString("freeVacuumCode");
                        final String barcodeValue = jsonResponse.getString("barcodeValue");

                        // runOnUiThread runs the task at once when this listener is already on the
                        // UI thread, so the timestamp saved below is the one just set; without an
                        // activity the fields are updated directly.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "], Free Vacuum Code [" + freeVacuumCode + "]");

                                    // Update with the obtained wash code and barcode value
                                    sWashCode = washCode;
                                    sFreeVacuumCode = freeVacuumCode;
                                    sBarcodeValue = barcodeValue;
                                    washCodeTimestampUTC = System.currentTimeMillis();

                                    // Call refresh view to display updated values
                                    refreshView();
                                }
                            });
                        }
                        else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                            sWashCode = washCode;
                            sFreeVacuumCode = freeVacuumCode;
                            sBarcodeValue = barcodeValue;
                            washCodeTimestampUTC = System.currentTimeMillis();

                            refreshView();
                        }

                        // Retrieve extras for the service selection
                        HashMap<String, Object> parameters =  (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        String selectedCarWashExtras = (parameters.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_EXTRAS") == null) ? "" : (String) parameters.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_EXTRAS");

                        // Set shared preferences with the wash code purchase details
                        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        // These keys are the ones onViewCreated reads to restore the purchase and
                        // resetStoredParameters empties.
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE", washCode);
                        editor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", freeVacuumCode);
                        editor.putString("com.belvotra.BelvoTra.KEY_WASH_BARCODE_PURCHASE", barcodeValue);
                        editor.putLong("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE_TIMESTAMP", washCodeTimestampUTC);
                        editor.putString("com.belvotra.BelvoTra.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        editor.putString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        editor.putString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        editor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE_POS_TYPE", sPosType);
                        editor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        editor.putString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_EXTRAS", selectedCarWashExtras);

                        // Increment Review Prompt Interaction Count by 1
                        int yelpInteractionCount = sharedPrefs.getInt("com.belvotra.BelvoTra.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1;
                        int googleInteractionCount = sharedPrefs.getInt("com.belvotra.BelvoTra.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0) + 1;

                        // contains matches any program ID with "vacuum" in it, which is broader
                        // than the equals test in the Finished dialog. Such purchases leave the
                        // review counters unchanged.
                        if (!sCarWashProgramId.contains("vacuum")) {
                            editor.putInt("com.belvotra.BelvoTra.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpInteractionCount);
                            editor.putInt("com.belvotra.BelvoTra.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", googleInteractionCount);
                            editor.putInt("com.belvotra.BelvoTra.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", sharedPrefs.getInt("com.belvotra.BelvoTra.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1);
                        }

                        // commit writes the purchase and counters at once, so a restart right
                        // after still finds the saved code.
                        editor.commit();
                    }
                }
                catch (JSONException err) {
                    Log.e("ERROR", "Exception Occurred... Message [" + err.getMessage() + "]");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and error HTTP statuses land here and show the same alert,
                // whose Cancel returns to the services screen.
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");

                // Display error
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Every request in this class sends the access token in this header.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off so each call reaches the server; a retry count of -1 means a failed
        // attempt is not retried.
        carWashCodeRequest.setShouldCache(false);
        carWashCodeRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        AppManager.getInstance().httpRequestQueue.add(carWashCodeRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Same flow as getCarWashCode but for a pre-authorized transaction id; it also starts status
     * polling and saves a smaller set of keys.
     */
    private void getCarWashCodePreAuthorization(String programId, String serviceId, String transactionId) {
        Log.i("INFO", "Get Car Wash Code Pre Authorization... Program ID [" + programId + "], Service ID [" + serviceId + "], Transaction ID [" + transactionId + "]");

        // Get the member's email address and car wash location ID
        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String emailAddress = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String carWashLocationId = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

        // The member's local date is sent along with the purchase
        String localTimestamp = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        // Invoke the web service to get the wash code for the pre-authorized transaction

        String url = "https://www.carwashcodes.example/ws/mobile/getcarwashcodepurchasepreauthorize.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + carWashLocationId + "&email=" + Uri.encode(emailAddress) + "&programid=" + programId + "&transactionid=" + transactionId + "&localtime=" + localTimestamp;
        JsonObjectRequest carWashCodeRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code Pre Authorization) = [" + jsonResponse.toString() + "]");

                try {
                    // A missing or non-boolean "error" key throws JSONException, which is only
                    // logged below.
                    boolean isErrorResponse = jsonResponse.getBoolean("error");
                    if (isErrorResponse) {
                        // Error received... Display a dialog indicating that there was an error code response

                        String errorMessage = jsonResponse.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);
                    }
                    else {
                        // Obtain the wash code and barcode value from the response

                        final String washCode = jsonResponse.getString("washCode");
                        // This response reads no free vacuum code, so sFreeVacuumCode stays ""
                        // from onViewCreated and the free vacuum line stays hidden.
                        final String barcodeValue = jsonResponse.getString("barcodeValue");

                        // After the fields and view are updated, setupStatusCheckTimer starts the
                        // 1.5-second poll that later enables the Finished button.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                                    // Update with the obtained wash code and barcode value
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    washCodeTimestampUTC = System.currentTimeMillis();

                                    // Call refresh view to display updated values
                                    refreshView();
                                }
                            });
                        }
                        else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            washCodeTimestampUTC = System.currentTimeMillis();

                            refreshView();
                        }

                        // Set status check timer for the pre-authorize scenario
                        setupStatusCheckTimer();

                        // Set shared preferences with the wash code purchase details
                        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                        // Increment Review Prompt Interaction Count by 1
                        int yelpInteractionCount = sharedPrefs.getInt("com.belvotra.BelvoTra.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1;

                        // The free vacuum and extras keys are not written here, so they keep their
                        // last stored values; only one review counter is raised, with no vacuum
                        // check.
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE", washCode);
                        editor.putString("com.belvotra.BelvoTra.KEY_WASH_BARCODE_PURCHASE", barcodeValue);
                        editor.putLong("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE_TIMESTAMP", washCodeTimestampUTC);
                        editor.putString("com.belvotra.BelvoTra.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        editor.putString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        editor.putString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        editor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE_POS_TYPE", sPosType);
                        editor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        editor.putInt("com.belvotra.BelvoTra.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpInteractionCount);
                        editor.commit();
                    }
                }
                catch (JSONException err) {
                    Log.e("ERROR", "Exception Occurred... Message [" + err.getMessage() + "]");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures show the same alert as the ordinary purchase, and no timer is started.
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Pre Authorization)... Error Message [" + error.getMessage() + "]");

                // Display error
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Same no-cache, no-retry settings as the other requests.
        carWashCodeRequest.setShouldCache(false);
        carWashCodeRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        AppManager.getInstance().httpRequestQueue.add(carWashCodeRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Called on the timer thread every 1.5 seconds; it reads the transaction id from the arguments
     * and POSTs it as the JSON body {"id": ...}.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        HashMap<String, Object> parameters = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String transactionId = (String) parameters.get("com.belvotra.BelvoTra.KEY_TRANSACTION_ID");

        Map<String, String> params = new HashMap<String, String>();
        params.put("id", transactionId);

        // Invoke the web service to retrieve whether a transaction is complete

        String url = "https://www.carwashcodes.example/ws/exacta/gettransactionstatus.php";
        JsonObjectRequest transactionStatusRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");

                // processTransactionStatusUpdate moves the result to the UI thread and acts only
                // when the transaction is complete.
                processTransactionStatusUpdate(jsonResponse);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged; the next timer run sends a new request.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        transactionStatusRequest.setShouldCache(false);
        transactionStatusRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        AppManager.getInstance().httpRequestQueue.add(transactionStatusRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Sends a POST with app id, email, order reference id and light show id; the response or error
     * is only logged, so the screen has already moved on whatever the result.
     */
    private void activateLightShow() {
        Log.i("INFO", "Activate Light Show");

        // Get stored order reference id and light show id

        HashMap<String, Object> parameters = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // The order reference id is read from the same arguments map the purchase request used,
        // linking the show to that order.
        String orderReferenceId = (String) parameters.get("com.belvotra.BelvoTra.KEY_ORDER_REFERENCE_ID");

        String lightShowId = "";
        if ((parameters != null) && (parameters.get("com.belvotra.BelvoTra.KEY_LIGHT_SHOW_ID") != null)) {
            lightShowId = (String) parameters.get("com.belvotra.BelvoTra.KEY_LIGHT_SHOW_ID");
        }

        // Get email address from shared preferences

        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        // Invoke the web service to activate the light show

        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", emailAddress);
        params.put("orderid", orderReferenceId);
        // new JSONObject(params) turns the map into the request body, one string field per entry.
        params.put("lightshowid", lightShowId);

        String url = "https://www.carwashcodes.example/ws/mobile/activatelightshow.php";
        JsonObjectRequest activateLightShowRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Activate Light Show) = [" + jsonResponse.toString() + "]");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Activate Light Show)... Error Message [" + error.getMessage() + "]");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // No caching and no retry: the request is sent once and not sent again on failure.
        activateLightShowRequest.setShouldCache(false);
        activateLightShowRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        AppManager.getInstance().httpRequestQueue.add(activateLightShowRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }
}
