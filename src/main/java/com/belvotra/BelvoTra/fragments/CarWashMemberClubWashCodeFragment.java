/*
 * Runs the member wash-code screen. It gets a wash code from a web service, or restores one saved
 * in shared preferences, and shows it with an optional barcode image, vehicle details and
 * instructions chosen by point-of-sale type. onViewCreated fills the fields from the bundle first
 * and lets stored values override them when a stored code exists. It then calls refreshView to
 * draw, and calls getCarWashCode only when nothing was stored. While a pre-authorization
 * transaction id is set, a timer polls the transaction status every 1.5 seconds until the server
 * reports completion. Finishing clears the stored values and shows the summary screen, first
 * activating a light show when the bundle names one.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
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
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays the wash code for a member club wash.
 */
public class CarWashMemberClubWashCodeFragment extends Fragment {

    // Components pulled from layout.
    Context context;
    /**
     * Shown only when the styles flag "displayWashBarcode" is "Y"; refreshView loads the image
     * into it and may resize it.
     */
    ImageView barcodeImageViewTopScreen;
    /**
     * Shows the program name, followed by the selected extras in parentheses when there are any.
     */
    TextView programName;
    TextView vehicleMakeModelColor;
    TextView licensePlateNumber;
    TextView vehicleMakeModelColorUnderTopBarcode;
    TextView licensePlateNumberUnderTopBarcode;
    /**
     * Shows sWashCode; the text is enlarged to 30dp for each point-of-sale type that onViewCreated
     * recognizes.
     */
    TextView washCodeValue;
    TextView thankYou;
    /**
     * Hidden unless washCodeTimestampUTC is greater than zero, in which case refreshView fills in
     * the creation time.
     */
    TextView washCodeTimestamp;
    /**
     * refreshView sets its label and enabled state; it stays disabled while a pre-authorization
     * transaction is pending and is re-enabled when the status poll reports completion.
     */
    Button finishedButton;

    // Package-level Parameters.
    String sCarWashServiceId;
    /**
     * The literal id "vacuum" skips the finish confirmation dialog, and any id containing "vacuum"
     * is left out of the review-prompt counters.
     */
    String sCarWashProgramId;
    String sCarWashProgramName;
    /**
     * Holds a row of dots until the service reply or a restored value replaces it, so the screen
     * shows a placeholder while the request is in flight.
     */
    String sWashCode;
    /**
     * Encoded into the barcode image request; while it is empty, no barcode image is requested.
     */
    String sBarcodeValue;
    /**
     * A non-empty value marks a pre-authorized transaction. It starts the status timer, disables
     * the Finished button and is posted as "id" on each poll.
     */
    String sPreAuthorizationTransactionId;
    /**
     * Epoch milliseconds from System.currentTimeMillis when the code was received; zero means
     * unknown and hides the timestamp label.
     */
    long washCodeTimestampUTC;
    /**
     * Selects the instruction text and wash-code size; an empty value or an unrecognized type
     * leaves both as the layout defines them.
     */
    String sPosType;
    /**
     * Sent as the barcode service's codetype; "qrcode" switches to a separate QR endpoint and to
     * square sizing.
     */
    String sBarcodeType;
    /**
     * A decimal string giving the fraction of window width for the barcode image; only values
     * below 0.9 cause a resize.
     */
    String sBarcodePercentWidth;
    String sVehicleId;
    /**
     * Set from the service's "limitReached" field; "Y" triggers the limit alert in refreshView
     * when that alert is enabled in styles.
     */
    String sLimitReached;
    /**
     * Starts empty so refreshView can iterate it safely before any extras are deserialized.
     */
    ArrayList<CarWashExtraItem> selectedCarWashExtras = new ArrayList<>();

    // Timer Parameters.
    Timer timer;

    // Default Screen Brightness Parameter.
    float currentScreenBrightness;

    /**
     * Both attach overloads route into onAttachToContext, so context is set whichever one the
     * platform calls; if both run, the same host is stored twice.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Sets parameters based on root activity.
     */
    private void onAttachToContext(Context context) {
        // Held until onDetach clears it; dialogs, Picasso loads and animations in this class use
        // it as their Context.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onCreate...");
    }

    /**
     * Passing false for attachToRoot leaves it to the fragment manager to add the inflated view to
     * the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_wash_code, container, false);
    }

    // Get View Components and Configure onClick Listener Actions
    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Steps run in a fixed order: fields are filled from the bundle, stored values may
        // override them, views are styled, and the code is drawn. Only after that is a new code
        // requested, when none was stored, and the layout check is deferred until the first layout
        // pass.
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onViewCreated...");

        // Set App Logo Image.
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        final ImageView appLogo = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        // Picasso loads the logo asynchronously, so the view may appear empty until the image
        // arrives.
        Picasso.with(context).load(carWashLogoImageUrl).into(appLogo);

        // Get View Components.
        programName = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);

        // Initialize Parameters.
        sWashCode = ".....";
        // These defaults match the fallbacks used below for missing bundle entries and missing
        // preference keys (code39, width 0.9, limit flag "N"), so every source agrees when a value
        // is absent.
        sBarcodeValue = "";
        sPreAuthorizationTransactionId = "";
        washCodeTimestampUTC = 0L;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";
        sVehicleId = "";
        sLimitReached = "N";

        // Get Package-level Parameters.
        HashMap<String, Object> bundleParametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Without a bundle map, the service and program ids stay unset here and must come from the
        // restore branch below.
        if (bundleParametersMap != null) {

            sCarWashServiceId = (String) bundleParametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = (String) bundleParametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = (String) bundleParametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME");

            // Each optional key falls back to the same default set above, for example a missing
            // barcode type becoming "code39".
            sPosType = (bundleParametersMap.get("com.belvotra.BelvoTra.KEY_POS_TYPE") == null ? "" : (String) bundleParametersMap.get("com.belvotra.BelvoTra.KEY_POS_TYPE"));
            sBarcodeType = (bundleParametersMap.get("com.belvotra.BelvoTra.KEY_BARCODE_TYPE") == null ? "code39" : (String) bundleParametersMap.get("com.belvotra.BelvoTra.KEY_BARCODE_TYPE"));
            sBarcodePercentWidth = (bundleParametersMap.get("com.belvotra.BelvoTra.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : (String) bundleParametersMap.get("com.belvotra.BelvoTra.KEY_BARCODE_PERCENT_WIDTH"));

            sVehicleId = (bundleParametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID") == null ? "" : (String) bundleParametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID"));

            // Get Car Wash Extras.
            String serializedCarWashExtras = (String) bundleParametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_EXTRAS");
            // Extras arrive as one serialized string, and AppManager turns them back into
            // CarWashExtraItem objects.
            if (serializedCarWashExtras != null) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(serializedCarWashExtras);
            }
        }

        // Get Stored Parameters for Wash Code Display.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Within this class, these keys are written all together by a successful getCarWashCode
        // response and blanked by resetStoredParameters. A non-empty stored code therefore means a
        // code is still active from an earlier visit.
        String storedWashCode = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_WASH_CODE", "");
        String storedBarcodeValue = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_WASH_BARCODE", "");
        long storedWashCodeMemberTimestamp = sharedPreferences.getLong("com.belvotra.BelvoTra.KEY_WASH_CODE_MEMBER_TIMESTAMP", 0);
        String storedCarWashServiceId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_SELECTED_SERVICE_ID", "");
        String storedCarWashProgramId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID", "");
        String storedCarWashProgramName = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME", "");
        String storedTransactionId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_TRANSACTION_ID", "");
        String storedPosType = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_WASH_CODE_MEMBER_POS_TYPE", "");
        // The defaults only apply when a key was never written; after resetStoredParameters the
        // key holds an empty string instead, but that happens only alongside an empty code, which
        // skips the restore.
        String storedBarcodeType = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", "code39");
        String storedBarcodePercentWidth = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", "0.9");
        String storedProgramExtras = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_EXTRAS", "");
        String storedVehicleId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", "");

        // Update Internal Variables and Setup Repeating Task to Check Transaction Status.
        if (!storedWashCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + storedWashCode + "], Program ID [" + storedCarWashProgramId + "], Program Name [" + storedCarWashProgramName + "]");
            sWashCode = storedWashCode;
            sBarcodeValue = storedBarcodeValue;
            washCodeTimestampUTC = storedWashCodeMemberTimestamp;
            sCarWashServiceId = storedCarWashServiceId;
            sCarWashProgramId = storedCarWashProgramId;
            sCarWashProgramName = storedCarWashProgramName;
            sPreAuthorizationTransactionId = storedTransactionId;
            sPosType = storedPosType;
            sBarcodeType = storedBarcodeType;
            sBarcodePercentWidth = storedBarcodePercentWidth;
            sVehicleId = storedVehicleId;

            // An empty stored extras string keeps whatever extras came from the bundle rather than
            // clearing them.
            if (!storedProgramExtras.isEmpty()) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(storedProgramExtras);
            }

            // Restarts polling for a transaction that was still pending when the screen was last
            // left; setupStatusCheckTimer ignores the call if a timer already exists.
            if (!sPreAuthorizationTransactionId.isEmpty()) {
                setupStatusCheckTimer();
            }
        }

        // Get View Components.
        vehicleMakeModelColor = (TextView) view.findViewById(R.id.text_car_wash_member_club_vehicle_make_model_color);
        licensePlateNumber = (TextView) view.findViewById(R.id.text_car_wash_member_club_license_plate_number);
        vehicleMakeModelColorUnderTopBarcode = (TextView) view.findViewById(R.id.text_car_wash_member_club_vehicle_make_model_color_under_top_barcode);
        licensePlateNumberUnderTopBarcode = (TextView) view.findViewById(R.id.text_car_wash_member_club_license_plate_number_under_top_barcode);

        washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_member_club_wash_code);
        barcodeImageViewTopScreen = (ImageView) view.findViewById(R.id.img_car_wash_member_barcode_top_screen);
        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // The barcode view stays hidden unless the style flag is exactly "Y"; any other value,
        // including a missing one, keeps it gone.
        int displayWashBarcodeVisibility = View.GONE;
        if (!displayWashBarcode.isEmpty() && displayWashBarcode.equals("Y")) {
            displayWashBarcodeVisibility = View.VISIBLE;
        }
        barcodeImageViewTopScreen.setVisibility(displayWashBarcodeVisibility);

        // Show Wash Code Generation Timestamp (if applicable).
        washCodeTimestamp = (TextView) view.findViewById(R.id.text_car_wash_member_club_wash_code_timestamp);

        // Determine which valid instructions to display based on type of membership (or user-defined style).
        final TextView instructionsLabel = (TextView) view.findViewById(R.id.text_car_wash_member_club_instructions);
        // A time-charge bundle flag of "Y" sets the cashier instruction, but any recognized
        // point-of-sale type below replaces that text.
        if (bundleParametersMap != null) {
            if ((bundleParametersMap.get("com.belvotra.BelvoTra.KEY_TIME_CHARGE") != null) && ((String) bundleParametersMap.get("com.belvotra.BelvoTra.KEY_TIME_CHARGE")).equals("Y")) {
                String updatedText = "Please have the cashier scan this code";
                instructionsLabel.setText(updatedText);
            }
        }
        // Example: with a time charge of "Y" and a point-of-sale type of "drb", the final text is
        // the drb one. Unlisted types keep the time-charge or layout text and the layout's code
        // size.
        if (!sPosType.isEmpty() && ("drb".equals(sPosType))) {
            String updatedText = "Scan or enter this wash code";
            instructionsLabel.setText(updatedText);
            // The 30dp size is converted to pixels by AppManager and applied with COMPLEX_UNIT_PX,
            // so it scales with screen density.
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if (!sPosType.isEmpty() && ("ics".equals(sPosType))) {
            // The ics instruction text can come from styles; an empty style value falls back to
            // the built-in sentence.
            String updatedText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            if (updatedText.isEmpty()) {
                updatedText = "Scan barcode at top of screen or select enter wash code button to manually enter this code";
            }
            instructionsLabel.setText(updatedText);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if (!sPosType.isEmpty() && ("washify".equals(sPosType))) {
            String updatedText = "Scan barcode at top of screen or enter this wash code";
            instructionsLabel.setText(updatedText);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if (!sPosType.isEmpty() && ("unitec".equals(sPosType))) {
            String updatedText = "Scan barcode at top of screen";
            instructionsLabel.setText(updatedText);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if (!sPosType.isEmpty() && ("hamilton".equals(sPosType))) {
            String updatedText = "Please scan or enter code at kiosk";
            instructionsLabel.setText(updatedText);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }

        // Set Finished Button OnClick Listener.
        finishedButton = (Button) view.findViewById(R.id.button_car_wash_member_club_finished);
        // A tap plays the click sound and then either leaves at once (vacuum) or asks for
        // confirmation before leaving.
        finishedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed FINISHED...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // If program is a vacuum, automatically redirect to summary screen.
                if (sCarWashProgramId.equals("vacuum")) {
                    // Vacuum programs clear the stored code immediately, so no confirmation is
                    // needed and no light show is started.
                    resetStoredParameters();
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                }

                // Otherwise, display confirmation before continuing.
                else {
                    // The dialog is created from the builder first and then configured directly,
                    // so setTitle, setMessage and setButton act on the dialog itself.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    AlertDialog dialog = builder.create();
                    String alertTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                    if (alertTitle.isEmpty()) {
                        alertTitle = "Finished Your Wash?";
                    }
                    String alertMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                    if (alertMessage.isEmpty()) {
                        alertMessage = "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is complete and you have used your code.";
                    }
                    // When the bundle carries a light show id, the light-show title and message
                    // replace both the defaults and any styled text.
                    String lightShowId = "";
                    if ((bundleParametersMap != null) && (bundleParametersMap.get("com.belvotra.BelvoTra.KEY_LIGHT_SHOW_ID") != null)) {
                        lightShowId = (String) bundleParametersMap.get("com.belvotra.BelvoTra.KEY_LIGHT_SHOW_ID");
                    }
                    if (!lightShowId.isEmpty()) {
                        alertTitle = "Start Your Light Show?";
                        alertMessage = "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is queued and you are now ready to start your light show inside the car wash.";
                    }
                    dialog.setTitle(alertTitle);
                    dialog.setMessage(alertMessage);
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    // Only "Yes" leaves the screen, through displayNextView; "No" just dismisses,
                    // so the code stays visible and stored.
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            displayNextView();
                        }
                    });
                    dialog.show();
                }
            }
        });
        // May be hidden later by checkSmallScreenLayout when the wash code would overlap the
        // vehicle label.
        thankYou = (TextView) view.findViewById(R.id.text_car_wash_member_club_thank_you);

        // Update Button Colors (if applicable).
        String buttonEnabledBackgroundColorTopLeft=AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight=AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        boolean updateButtonGradientColor = false;
        boolean updateButtonColor = false;
        // A gradient needs both colors to be non-empty, not the literal text "null", and contain
        // "rgb". For example, "rgb(0,120,255)" passes, while a hex value such as "#0078FF" fails
        // and leaves the layout background.
        if (   (buttonEnabledBackgroundColorTopLeft != null)
                && (!"null".equals(buttonEnabledBackgroundColorTopLeft))
                && (!buttonEnabledBackgroundColorTopLeft.isEmpty()) && (buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0)
                && (buttonEnabledBackgroundColorBottomRight != null)
                && (!"null".equals(buttonEnabledBackgroundColorBottomRight))
                && (!buttonEnabledBackgroundColorBottomRight.isEmpty()) && (buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0)) {
            updateButtonGradientColor = true;
        }
        // A single button color is used only when it contains "rgb"; it matters only if the
        // gradient check failed.
        if (carWashMembershipButtonColor == null) {
            carWashMembershipButtonColor = "";
        } else if (!carWashMembershipButtonColor.isEmpty() && (carWashMembershipButtonColor.indexOf("rgb") >= 0)) {
            updateButtonColor = true;
        }
        // These initial colors are never drawn, because each is replaced before the branch that
        // uses it.
        int newButtonGradientColorTopLeft = Color.WHITE;
        int newButtonGradientColorBottomRight = Color.BLACK;
        int newButtonColor = Color.BLACK;
        if (updateButtonGradientColor) {
            newButtonGradientColorTopLeft = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
            newButtonGradientColorBottomRight = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
        }
        if (updateButtonColor) {
            newButtonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
        }
        // The gradient wins over the single color when both are configured; both shapes are
        // rectangles with 8dp corners converted to pixels.
        if (updateButtonGradientColor) {
            int[] newGradientColors = new int[]{newButtonGradientColorTopLeft, newButtonGradientColorBottomRight};
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, newGradientColors);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            finishedButton.setBackground(gradientDrawable);
        } else if (updateButtonColor) {
            int newButtonColorAlpha = newButtonColor;
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(newButtonColorAlpha);
            finishedButton.setBackground(gradientDrawable);
        }

        // Display Wash Code in View
        refreshView();

        // If a wash code is not already displayed, automatically obtain a wash code now.
        if (storedWashCode.isEmpty()) {
            // Runs after the placeholder has been drawn, so the dots stay visible until the
            // response arrives; a restored code never triggers a new request.
            getCarWashCode(sCarWashProgramId, sCarWashServiceId);
        }

        // Check Style Setting for Displaying Vehicle Info on Wash Code Screen
        String displayMemberWashCodeVehicleInfo = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayMemberWashCodeVehicleInfo");
        // All four vehicle labels start hidden, and getVehicleDetails reveals just one pair,
        // either under the barcode or in the lower position.
        vehicleMakeModelColor.setVisibility(View.GONE);
        licensePlateNumber.setVisibility(View.GONE);
        vehicleMakeModelColorUnderTopBarcode.setVisibility(View.GONE);
        licensePlateNumberUnderTopBarcode.setVisibility(View.GONE);

        // Vehicle details are fetched only when this style flag is exactly "Y"; otherwise all four
        // labels stay gone.
        if (displayMemberWashCodeVehicleInfo.equals("Y")) {
            getVehicleDetails();
        }

        // Perform Animations
        final Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        final Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        final Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        appLogo.startAnimation(slideInTopFadeInAnimation);
        programName.startAnimation(slideInLeftFadeInAnimation);
        // The same Animation instance drives the program name and the instructions, so the two
        // slide in together.
        instructionsLabel.startAnimation(slideInLeftFadeInAnimation);
        finishedButton.startAnimation(slideInBottomFadeInAnimation);

        // Check Screen Size
        final RelativeLayout containerView = (RelativeLayout) view.findViewById(R.id.container_car_wash_member_club_wash_code);
        // The listener removes itself after its first call, so the overlap check runs once per
        // layout here; getVehicleDetails runs the check again after filling the labels.
        containerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // Hide "Thank you!" label if not enough room to display without overlapping other elements
                        checkSmallScreenLayout();

                        // Remove-prevents accidental re-invocation
                        containerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        // Speak Wash Code Screen Text (if applicable).
        String speakTextMemberWashRedemptionWashCode = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextMemberWashRedemptionWashCode");
        // Text is spoken only when the style supplies a non-empty string.
        if (!speakTextMemberWashRedemptionWashCode.isEmpty()) {
            AppManager.getInstance().speakText(speakTextMemberWashRedemptionWashCode);
        }
    }

    @Override
    public void onStart() {
        // Redraws on every start, so the old-code and limit alerts in refreshView can appear again
        // each time the fragment returns to the foreground.
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onStart...");
        super.onStart();

        // Refresh View Contents
        refreshView();

        // Adjust Screen Brightness for Barcode Display (if applicable).
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // Saves the window's brightness before any override, so onStop puts back exactly what was
        // there, including the platform's no-override value.
        currentScreenBrightness = layoutParams.screenBrightness;

        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!displayWashBarcode.isEmpty() && displayWashBarcode.equals("Y")) {
            // Full brightness is applied only when the barcode is shown, presumably to make it
            // easier for a scanner to read.
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            getActivity().getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onStop...");
        super.onStop();

        // Restore Previous Screen Brightness (if applicable).
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // Restores the saved value even when no override was applied; the window then simply
        // receives its own earlier value again.
        layoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onDetach() {
        // Clearing context and cancelling the timer here stops the status polling once the
        // fragment leaves its activity.
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onDetach...");
        super.onDetach();

        // Remove Hard Reference to Main Activity (prevents memory leak)
        context = null;

        // Stop Status Check Timer (if still running).
        stopStatusCheckTimer();
    }

    /**
     * Updates view with wash code.
     */
    private void refreshView() {
        // Draws the screen from the current fields. It is called from onViewCreated, onStart and
        // each successful code response, and it touches views and shows dialogs, so it must run on
        // the main thread.
        Log.i("INFO", "Refresh View...");

        // Build List of Extras from Arguments.
        String sExtras = "";
        // Example: program "Basic" with extras A and B becomes "Basic (+ A, B)"; with no extras
        // the name is shown alone.
        if (!selectedCarWashExtras.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            for (CarWashExtraItem curItem : selectedCarWashExtras) {
                list.add(curItem.getExtraName());
            }
            sExtras = TextUtils.join(", ", list);
        }

        // Update View Components.
        String displayCarWashProgramName = (sExtras.isEmpty() ? sCarWashProgramName : sCarWashProgramName + " (+ " + sExtras + ")");
        programName.setText(displayCarWashProgramName);
        washCodeValue.setText(sWashCode);

        // Retrieve Barcode (if applicable).
        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

        // If flag is set, retrieve barcode image from web service.
        if (!displayWashBarcode.isEmpty() && displayWashBarcode.equals("Y") && !sBarcodeValue.isEmpty()) {
            // The barcode value is URL-encoded as UTF-8 before it goes into the query string; the
            // qrcode type uses the QR endpoint, which also takes the app id.
            try {
                String encodedCode = URLEncoder.encode(sBarcodeValue, "UTF-8");
                String barcodeImageUrl = "https://www.washcodeservice.example/lib/barcode/barcode.php?text=" + encodedCode + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
                if (sBarcodeType.equals("qrcode")) {
                    barcodeImageUrl = "https://www.washcodeservice.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + encodedCode;
                }
                Log.i("INFO", "Barcode Image URL [" + barcodeImageUrl + "]");

                // The placeholder drawable shows until Picasso delivers the image; the size is
                // adjusted only in onSuccess.
                Picasso.with(context).load(barcodeImageUrl).placeholder(R.drawable.barcode_image_loading).into(barcodeImageViewTopScreen, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Barcode Image Load Callback Success");
                        // Example: a width of "0.5" on a 1080-pixel window gives 540 pixels, and a
                        // QR code is also made 540 pixels tall to stay square. Values of 0.9 or
                        // more leave the layout's sizing unchanged.
                        if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                            DisplayMetrics displaymetrics = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                            int windowWidth = displaymetrics.widthPixels;
                            int updatedWidth = (int) (Double.valueOf(sBarcodePercentWidth) * windowWidth);
                            Log.i("INFO", "Barcode Image... Window Width [" + windowWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + updatedWidth + "]");
                            barcodeImageViewTopScreen.getLayoutParams().width = updatedWidth;
                            if (sBarcodeType.equals("qrcode")) {
                                barcodeImageViewTopScreen.getLayoutParams().height = updatedWidth;
                            }
                            barcodeImageViewTopScreen.requestLayout();
                        }
                    }

                    @Override
                    public void onError() {
                        Log.i("INFO", "Barcode Image Load Callback Error");
                    }
                });

            } catch (Exception e) {
                // Catches failures while building the request, such as encoding errors; image load
                // failures go to onError instead.
                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            }
        }

        // Update Finished Button Text Based on Whether Code is Associated with Pre-Authorization Transaction.
        Log.i("INFO", "Display Barcode [" + displayWashBarcode + "], Barcode Value [" + sBarcodeValue + "]");
        // The bundle is read again on each refresh to find the light show id and time-charge flag
        // for the button label.
        HashMap<String, Object> bundleParametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String lightShowId = "";
        if ((bundleParametersMap != null) && (bundleParametersMap.get("com.belvotra.BelvoTra.KEY_LIGHT_SHOW_ID") != null)) {
            lightShowId = (String) bundleParametersMap.get("com.belvotra.BelvoTra.KEY_LIGHT_SHOW_ID");
        }
        boolean transactionWithPreAuth = (!sPreAuthorizationTransactionId.isEmpty() ? true : false);

        // If integrated with POS, change button label to indicate that cashier needs to scan
        // (or user needs to present app screen) to continue.
        if (transactionWithPreAuth && (bundleParametersMap != null) && "Y".equals((String) bundleParametersMap.get("com.belvotra.BelvoTra.KEY_TIME_CHARGE"))) {
            // Label precedence: time charge with pre-authorization, then pre-authorization alone,
            // then light show. If none applies, the button keeps its current text.
            finishedButton.setText("Show Phone to Cashier");
        }

        // Otherwise, label button as "Start Cleaning".
        else if (transactionWithPreAuth) {
            finishedButton.setText("Start Cleaning");
        }

        // Or "Start Light Show"
        else if (!lightShowId.isEmpty()) {
            finishedButton.setText("Start Light Show");
        }
        // A pending pre-authorization keeps Finished disabled until processTransactionStatusUpdate
        // sees completion and enables it.
        finishedButton.setEnabled(!transactionWithPreAuth);

        // If provided, display timestamp on screen related to when wash code was generated.
        if (washCodeTimestampUTC > 0) {
            washCodeTimestamp.setVisibility(View.VISIBLE);
            // The pattern yields day, short month, year, the word "at", then a 12-hour time with
            // AM/PM, in the device's default locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            String friendlyTimestamp = sdf.format(new Date(Long.valueOf(washCodeTimestampUTC)));
            String timestampMessage = "Created on " + friendlyTimestamp;
            washCodeTimestamp.setText(timestampMessage);

            // Warn if the code is more than six hours old.
            double currentTimestampUTC = System.currentTimeMillis();
            // 6 × 60 × 60 × 1000 = 21,600,000 ms. A code stamped at time T triggers the alert on
            // any refresh after T plus that amount.
            if (currentTimestampUTC > (washCodeTimestampUTC + 21600000L)) {
                AlertDialog dialog = new AlertDialog.Builder(context).create();
                dialog.setTitle("Old Wash Code Alert");
                String alertMessage = "The wash code displayed on this screen was generated on " + friendlyTimestamp + ".\n\n" + "If this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.";
                dialog.setMessage(alertMessage);
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimestampUTC + "]");
        } else {
            washCodeTimestamp.setVisibility(View.GONE);
        }

        // If wash limit has been reached, inform the user
        if (sLimitReached.equals("Y")) {
            // The limit alert needs the service flag, the styles enable flag of "Y" and non-empty
            // message text; otherwise nothing is shown.
            String notificationEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLimitReachedMessageEnabled");
            String notificationText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLimitReachedMessageText");
            if (!notificationEnabled.isEmpty() && notificationEnabled.equals("Y") && !notificationText.isEmpty()) {
                AlertDialog dialog = new AlertDialog.Builder(context).create();
                dialog.setTitle("Wash Code Alert");
                dialog.setMessage(notificationText);
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Checks if text is overlapping other elements in layout and hides "Thank You!" label if necessary.
     */
    private void checkSmallScreenLayout() {
        // Compares the wash code's bottom edge with the upper vehicle label's top edge. For
        // example, a bottom of 820 against a top of 790 means they overlap, and "Thank you!" is
        // hidden if that label is visible. Nothing here shows it again.
        Log.i("INFO", "Check Small Screen Layout...");
        int vehicleMakeModelColorTopY = vehicleMakeModelColor.getTop();
        int washCodeBottomY = washCodeValue.getBottom();
        Log.i("INFO", "Global Layout Complete... Vehicle Make Model Color Label Top Y [" + vehicleMakeModelColorTopY + "], Wash Code Bottom Y [" + washCodeBottomY + "]");
        if (washCodeBottomY > vehicleMakeModelColorTopY) {
            if (vehicleMakeModelColor.getVisibility() == View.VISIBLE) {

                // Hide "Thank You!" Label
                thankYou.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Determines whether or not to activate light show before redirecting to main summary screen.
     */
    private void displayNextView() {
        // Reads the light show id again from the bundle; when present, the light-show request is
        // queued before the stored values are cleared and the summary is shown.
        Log.i("INFO", "Display Next View...");
        HashMap<String, Object> bundleParametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String lightShowId = "";
        if ((bundleParametersMap != null) && (bundleParametersMap.get("com.belvotra.BelvoTra.KEY_LIGHT_SHOW_ID") != null)) {
            lightShowId = (String) bundleParametersMap.get("com.belvotra.BelvoTra.KEY_LIGHT_SHOW_ID");
        }
        if (!lightShowId.isEmpty()) {
            activateLightShow();
        }

        // Clearing before navigation ensures the next visit finds an empty stored code and
        // requests a new one.
        resetStoredParameters();
        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    /**
     * Clears all currently stored car wash parameters.
     */
    private void resetStoredParameters() {
        // Writes empty strings and zero instead of removing keys. An empty code is what
        // onViewCreated treats as nothing stored. The user name, email and review counters are
        // left untouched.
        Log.i("INFO", "Reset Stored Parameters");

        // Remove Stored Parameters from Shared Preferences.
        SharedPreferences storedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = storedPreferences.edit();
        preferenceEditor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE", "");
        preferenceEditor.putString("com.belvotra.BelvoTra.KEY_WASH_BARCODE", "");
        preferenceEditor.putLong("com.belvotra.BelvoTra.KEY_WASH_CODE_MEMBER_TIMESTAMP", 0);
        preferenceEditor.putString("com.belvotra.BelvoTra.KEY_SELECTED_SERVICE_ID", "");
        preferenceEditor.putString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID", "");
        preferenceEditor.putString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME", "");
        preferenceEditor.putString("com.belvotra.BelvoTra.KEY_TRANSACTION_ID", "");
        preferenceEditor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_MEMBER_POS_TYPE", "");
        preferenceEditor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", "");
        preferenceEditor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", "");
        preferenceEditor.putString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_EXTRAS", "");
        preferenceEditor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", "");
        // commit writes synchronously, so the cleared values are on disk before the caller moves
        // to the summary screen.
        preferenceEditor.commit();
    }

    /**
     * Displays error alerts related to getting the wash code along with contact/previous screen options.
     */
    private void displayWashCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");
        // Chooses the stored context, then the activity, then the AppManager instance, so an alert
        // can still be built when the reply arrives after detach.
        Context appContext = (context != null ? context : (getActivity() == null ? AppManager.getInstance() : getActivity()));
        AlertDialog dialog = new AlertDialog.Builder(appContext).create();
        dialog.setTitle("Oops!");
        dialog.setMessage(errorMessage);
        // Cancel abandons the code request and returns to the summary, while Contact Support opens
        // email or the dialer and leaves this screen in place.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                contactSupport();
            }
        });
        dialog.show();
    }

    /**
     * Opens ability to contact support by email or phone.
     */
    private void contactSupport() {
        // Retrieve Support Contact Method
        String contactMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        // Only the method "email" composes an email; any other value, including an empty one,
        // opens the phone dialer.
        Log.i("INFO", "Contact Support [" + contactMethod + "]");
        if (!contactMethod.isEmpty() && contactMethod.equals("email")) {
            // Pull Support Email Address from Content
            String contactEmail = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");

            // Prepare email Intent
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/email");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{contactEmail});
            // The body starts with blank lines so the user can type above a footer listing device
            // manufacturer, model and OS release.
            String contactBody = "\n\n\n\n\n\n\n\n\n\n\n\n" + "-------------------------------------" + "\n" + "To help us debug issues:" + "\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.5.1";
            emailIntent.putExtra(Intent.EXTRA_TEXT, contactBody);
            // A chooser lets the user pick which app handles the send intent.
            startActivity(Intent.createChooser(emailIntent, "Send Email"));
        } else {
            // Pull Support Phone Number from Content
            String contactPhone = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");

            // Prepare call Intent
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL opens the dialer with the number filled in, without placing the call.
            phoneIntent.setData(Uri.parse("tel:" + contactPhone));
            startActivity(phoneIntent);
        }
    }

    /**
     * Sets up scheduled task to check transaction status.
     */
    private void setupStatusCheckTimer() {
        // The null check keeps a single timer even when both the restore path and a code response
        // ask for polling.
        Log.i("INFO", "Setup Status Check Timer");

        if (timer == null) {
            timer = new Timer();
            final TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };
            // The first poll runs after 1500 ms and then every 1500 ms on the Timer's own
            // background thread, so each UI effect of a reply goes through runOnUiThread.
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    /**
     * Stops any instance of a scheduled task running to check transaction status.
     */
    private void stopStatusCheckTimer() {
        // A cancelled Timer cannot be scheduled again, so the field is nulled to let
        // setupStatusCheckTimer create a fresh one.
        Log.i("INFO", "Stop Status Check Timer");

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Updates view according to transaction status (if valid).
     * @param jsonResponse Transaction status details.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        // Called from the status request's response listener; if the fragment has no activity, the
        // reply is dropped.
        Log.i("INFO", "Process Transaction Status Update");

        // Run on UI Thread (if necessary).
        if (getActivity() != null) {
            // runOnUiThread runs the block immediately when already on the main thread, and posts
            // it otherwise.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    // If transaction has been completed, inform the user and return to summary screen.
                    if (jsonResponse.optString("transactionComplete").equals("Y")) {

                        // Get User's First Name (if available).
                        SharedPreferences storedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        // The first name, when stored, personalizes the completion message; an
                        // empty value gives the generic wording.
                        String userFirstName = storedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_FIRST_NAME", "");
                        String alertMessage = "Your member wash is now complete. Thank you for your visit!";
                        if (!userFirstName.isEmpty()) {
                            alertMessage = "Your member wash is now complete. Thank you for your visit, " + userFirstName + "!";
                        }

                        // Pressing OK goes through displayNextView, so completion follows the same
                        // light show, reset and navigation path as a manual Finished.
                        AlertDialog dialog = new AlertDialog.Builder(context).create();
                        dialog.setTitle("Transaction Complete!");
                        dialog.setMessage(alertMessage);
                        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                displayNextView();
                            }
                        });
                        dialog.show();

                        // Stop Scheduled Task to Check Status.
                        stopStatusCheckTimer();

                        // Update Text of Finished Button and Activate.
                        finishedButton.setText("Finished");
                        // Re-enables the button that refreshView disabled for the pending
                        // transaction and relabels it "Finished".
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Calls web service to get a wash code.
     */
    private void getCarWashCode(String carWashProgramId, String carWashServiceId) {
        // Requests a new code with a GET whose query combines preferences, bundle values and the
        // date in yyyy-MM-dd form. Only the email is percent-encoded; the other values are
        // appended as they are.
        Log.i("INFO", "Get Car Wash Code... Program ID [" + carWashProgramId + "], Service ID [" + carWashServiceId + "]");
        SharedPreferences storedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = storedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String storedLocationId = storedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        final String localTime = sdf.format(new Date());

        // Get plan ID.
        HashMap<String, Object> bundleParametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Unlike onViewCreated, these reads assume the bundle map is present.
        String planId = (String) bundleParametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");
        String vehiclePlanId = (String) bundleParametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_PLAN_ID");
        String userPlanEmailAddress = (String) bundleParametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_PLAN_EMAIL_ADDRESS");
        String vehicleId = (String) bundleParametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID");
        String preAuthorizationAmount = (String) bundleParametersMap.get("com.belvotra.BelvoTra.KEY_PRE_AUTHORIZATION_AMOUNT");
        String discountClub = (String) bundleParametersMap.get("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String discountClubOrderReferenceId = (String) bundleParametersMap.get("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        // The extras order reference is the only bundle value here with an explicit empty-string
        // fallback.
        String carWashMemberExtrasOrderReferenceId = (bundleParametersMap.get("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") != null ? (String) bundleParametersMap.get("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") : "");

        // Determine which email address to use (based on whether or not user set up any additional accounts to link to a plan).
        String finalEmailAddress = userEmailAddress;
        // An empty style value is treated as "N", so linked accounts are off unless the style says
        // "Y".
        String displayWashClubLinkedAccounts = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled");
        if (displayWashClubLinkedAccounts.isEmpty()) {
            displayWashClubLinkedAccounts = "N";
        }
        if (displayWashClubLinkedAccounts.equals("Y")) {
            // Example: with linked accounts on and a plan email present, the plan email replaces
            // the user's own; an empty or missing plan email keeps the user's.
            if ((userPlanEmailAddress != null) && (!userPlanEmailAddress.isEmpty())) {
                finalEmailAddress = userPlanEmailAddress;
            }
        }

        // Get App Device ID.
        String appDeviceId = AppManager.getInstance().getAppDeviceId();

        // Invoke Web Service
        String webServiceUrl = "https://www.washcodeservice.example/ws/mobile/getcarwashcodemember.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + storedLocationId + "&email=" + Uri.encode(finalEmailAddress) + "&programid=" + carWashProgramId + "&serviceid=" + carWashServiceId + "&localtime=" + localTime + "&planid=" + planId + "&vehicleid=" + vehicleId + "&preauthamount=" + preAuthorizationAmount + "&discountclub=" + discountClub + "&discountcluborderid=" + discountClubOrderReferenceId + "&vehicleplanid=" + vehiclePlanId + "&extrasorderid=" + carWashMemberExtrasOrderReferenceId + "&deviceid=" + appDeviceId;


        // On "error" true the server message is shown in the error alert. Otherwise washCode,
        // barcodeValue, transactionId and limitReached must all be present, or getString throws
        // and the placeholder remains.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + jsonResponse.toString() + "]");

                try {
                    boolean errorFound = jsonResponse.getBoolean("error");
                    if (errorFound) {
                        String errorMessage = jsonResponse.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);
                    } else {
                        final String washCode = jsonResponse.getString("washCode");
                        final String barcodeValue = jsonResponse.getString("barcodeValue");
                        final String transactionId = jsonResponse.getString("transactionId");
                        final String limitReached = jsonResponse.getString("limitReached");

                        // Run on UI Thread (if necessary).
                        if (getActivity() != null) {
                            // The fields and refreshView are updated on the main thread when an
                            // activity exists; otherwise they are updated directly.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    sPreAuthorizationTransactionId = transactionId;
                                    sLimitReached = limitReached;

                                    // Update Screen Value.
                                    washCodeTimestampUTC = System.currentTimeMillis();
                                    refreshView();
                                }
                            });
                        } else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            sPreAuthorizationTransactionId = transactionId;
                            sLimitReached = limitReached;

                            // Update Screen Value.
                            washCodeTimestampUTC = System.currentTimeMillis();
                            refreshView();
                        }

                        // Check transaction status if pre-authorized transaction.
                        if (!sPreAuthorizationTransactionId.isEmpty()) {
                            // Starts polling once a pre-authorization id has been received; with
                            // an empty id the button stays enabled and no polling runs.
                            setupStatusCheckTimer();
                        }

                        // Get Car Wash Extras.
                        HashMap<String, Object> currentParametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        // Extras are taken from the bundle again, so the stored copy matches what
                        // was passed in, with an empty string when absent.
                        String serializedCarWashExtras = ((currentParametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_EXTRAS") == null) ? "" : (String) currentParametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_EXTRAS"));

                        // Store Parameters for Wash Code Display.
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        // Persisting every display value lets a later onViewCreated restore this
                        // exact code without another request.
                        SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
                        preferenceEditor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE", washCode);
                        preferenceEditor.putString("com.belvotra.BelvoTra.KEY_WASH_BARCODE", barcodeValue);
                        preferenceEditor.putLong("com.belvotra.BelvoTra.KEY_WASH_CODE_MEMBER_TIMESTAMP", washCodeTimestampUTC);
                        preferenceEditor.putString("com.belvotra.BelvoTra.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        preferenceEditor.putString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        preferenceEditor.putString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        preferenceEditor.putString("com.belvotra.BelvoTra.KEY_TRANSACTION_ID", sPreAuthorizationTransactionId);
                        preferenceEditor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_MEMBER_POS_TYPE", sPosType);
                        preferenceEditor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", sBarcodeType);
                        preferenceEditor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        preferenceEditor.putString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_EXTRAS", serializedCarWashExtras);
                        // Stores the bundle's vehicle id from this request rather than sVehicleId,
                        // which may have come from a restore.
                        preferenceEditor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", vehicleId);

                        // Track Number of Non-Vacuum Wash Codes for Potential Review Prompts
                        if (!sCarWashProgramId.contains("vacuum")) {
                            // Each of the three review-prompt counters rises by one per received
                            // code, except for programs whose id contains "vacuum".
                            int yelpReviewPromptInteractionCount = sharedPreferences.getInt("com.belvotra.BelvoTra.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            preferenceEditor.putInt("com.belvotra.BelvoTra.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpReviewPromptInteractionCount + 1);
                            int googleReviewsPromptInteractionCount = sharedPreferences.getInt("com.belvotra.BelvoTra.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                            preferenceEditor.putInt("com.belvotra.BelvoTra.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", googleReviewsPromptInteractionCount + 1);
                            preferenceEditor.putInt("com.belvotra.BelvoTra.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", sharedPreferences.getInt("com.belvotra.BelvoTra.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1);
                        }

                        preferenceEditor.commit();
                    }
                }
                catch (JSONException e) {
                    // A malformed reply is only logged; no alert is shown and the placeholder code
                    // stays on screen.
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");
                // Any network or HTTP failure shows the same generic message, offering a return to
                // the summary or a support contact.
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        }; // error listener
        // A null body makes this JsonObjectRequest a GET; the access token travels in a custom
        // header on every attempt.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        jsObjRequest.setShouldCache(false);
        // A zero initial timeout and a negative retry count mean a failed attempt is not retried,
        // so a repeated code request cannot be sent by Volley itself.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request runs asynchronously on the shared queue; the listeners above receive the
        // outcome later.
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * Calls web service to get details regarding current state of payment for car wash.
     */
    private void getTransactionStatus() {
        // Runs on the timer thread every tick. It posts the current pre-authorization id, and a
        // reply only has an effect when it reports completion.
        Log.i("INFO", "Get Transaction Status");

        // Set Post Parameters.
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("id", sPreAuthorizationTransactionId);

        // Invoke Web Service
        String webServiceUrl = "https://www.washcodeservice.example/ws/exacta/gettransactionstatus.php";

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");

                // Process Transaction Status Update.
                processTransactionStatusUpdate(jsonResponse);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the next timer tick simply tries again.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        }; // error listener
        // Supplying a JSON body makes this request a POST whose body is the single "id" entry.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Calls web service to get details related to selected vehicle.
     */
    private void getVehicleDetails() {
        // The vehicle id is appended to the query without encoding; this request keeps the queue's
        // default retry policy.
        Log.i("INFO", "Get Vehicle Details... Vehicle ID [" + sVehicleId + "]");

        // Invoke Web Service
        final String webServiceUrl = "https://www.washcodeservice.example/ws/mobile/getvehicledetails.php?id=" + sVehicleId;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Vehicle Details) = [" + jsonResponse.toString() + "]");

                try {
                    // All five fields are required; if any is missing, the JSONException is logged
                    // and the labels stay hidden.
                    final String sMake = jsonResponse.getString("make");
                    final String sModel = jsonResponse.getString("model");
                    final String sColor = jsonResponse.getString("color");
                    final String sLicensePlateNumber = jsonResponse.getString("licensePlateNumber");
                    final String sLicensePlateStateCode = jsonResponse.getString("licensePlateStateCode");

                    Log.i("INFO", "Make [" + sMake + "], Model [" + sModel + "], Color [" + sColor + "], License Plate Number [" + sLicensePlateNumber + "], State Code [" + sLicensePlateStateCode + "]");

                    // Parse response and display values on screen.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Log.i("INFO", "UI Thread Run Method");

                                String displayMemberWashCodeVehicleInfoUnderBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayMemberWashCodeVehicleInfoUnderBarcode");

                                // Example: plate "ABC123" with state "CA" gives "Plate # ABC123
                                // (CA)", and an empty state gives "Plate # ABC123".
                                String licensePlateNumberText = "Plate # " + (sLicensePlateStateCode.isEmpty() ? sLicensePlateNumber : sLicensePlateNumber + " (" + sLicensePlateStateCode + ")");
                                String vehicleMakeModelColorText = sMake + " " + sModel + " " + sColor;

                                // Display Vehicle Information
                                if (displayMemberWashCodeVehicleInfoUnderBarcode.equals("Y")) {
                                    // The under-barcode style places the details beneath the
                                    // barcode; otherwise the lower labels are used, and only those
                                    // can trigger the overlap check that follows.
                                    licensePlateNumberUnderTopBarcode.setVisibility(View.VISIBLE);
                                    licensePlateNumberUnderTopBarcode.setText(licensePlateNumberText);
                                    vehicleMakeModelColorUnderTopBarcode.setVisibility(View.VISIBLE);
                                    vehicleMakeModelColorUnderTopBarcode.setText(vehicleMakeModelColorText);
                                } else {
                                    licensePlateNumber.setVisibility(View.VISIBLE);
                                    licensePlateNumber.setText(licensePlateNumberText);
                                    vehicleMakeModelColor.setVisibility(View.VISIBLE);
                                    vehicleMakeModelColor.setText(vehicleMakeModelColorText);
                                }

                                // Check Screen Size
                                checkSmallScreenLayout();
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Vehicle Details)... Error Message [" + error.getMessage() + "]");
            }
        }; // error listener
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        jsObjRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * Calls web service to activate light show for the wash code currently being displayed.
     */
    private void activateLightShow() {
        // Called from displayNextView just before stored values are cleared and the summary is
        // shown, so its result is only logged and never displayed.
        Log.i("INFO", "Activate Light Show");

        // Get Parameters.
        HashMap<String, Object> bundleParametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String lightShowId = "";
        if ((bundleParametersMap != null) && (bundleParametersMap.get("com.belvotra.BelvoTra.KEY_LIGHT_SHOW_ID") != null)) {
            lightShowId = (String) bundleParametersMap.get("com.belvotra.BelvoTra.KEY_LIGHT_SHOW_ID");
        }
        SharedPreferences storedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = storedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        // Set Post Parameters.
        Map<String, String> postParameters = new HashMap<String, String>();
        // The body carries the app id, the stored user email, the wash code on screen and the
        // bundle's light show id.
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("email", email);
        postParameters.put("washcode", sWashCode);
        postParameters.put("lightshowid", lightShowId);

        // Invoke Web Service
        final String webServiceUrl = "https://www.washcodeservice.example/ws/mobile/activatelightshow.php";

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Activate Light Show) = [" + jsonResponse.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Activate Light Show)... Error Message [" + error.getMessage() + "]");
            }
        }; // error listener
        // The JSON body makes this a POST, and it uses the same no-retry policy as the code
        // request.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }
}
