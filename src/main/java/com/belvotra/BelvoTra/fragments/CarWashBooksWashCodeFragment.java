/*
 * Shows a single wash code from a wash book, with its program name, an optional barcode image and
 * its creation time, and lets the user mark it as used. onViewCreated first reads the selection
 * passed in the fragment arguments, then overrides it with a code saved in shared preferences if
 * one exists; only when none is saved does getCarWashCodeWashBook ask the web service for a new
 * code. The service reply fills the shared fields, refreshView redraws from them, and the same
 * values are saved so that reopening the screen shows that code again. Confirming Finished clears
 * the saved values and returns to the wash books screen, while onStart and onStop raise the window
 * brightness and put it back.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashBooksWashCodeFragment extends Fragment {

    /**
     * Host context, stored by whichever onAttach form runs and set to null in onDetach; the
     * dialogs, Picasso loads and animations are built with it.
     */
    Context context;

    /**
     * State of the shown code: first filled from the fragment arguments, replaced by saved
     * preferences when a code is stored, and updated by the service reply. sBarcodePercentWidth is
     * kept as text and parsed as a double only when the barcode image finishes loading.
     */
    String sCarWashProgramId, sCarWashProgramName, sWashBookWashId, sWashCode, sBarcodeValue, sPosType, sBarcodeType, sBarcodePercentWidth;
    /**
     * Time the current code was received, in milliseconds since the epoch; 0 means no time is
     * known, which hides the timestamp line in refreshView.
     */
    long washCodeTimestampUTC;
    /**
     * Window brightness override read in onStart and written back in onStop.
     */
    float currentScreenBrightness;

    TextView programName, washCodeValue, washCodeTimestamp, thankYou;
    ImageView barcodeImageViewTopScreen;
    Button finishedButton;

    /**
     * Both attach forms forward to onAttachToContext, so the context field is set whether the
     * platform calls the Context form, the Activity form, or both in turn with the same host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onCreateView...");

        return layoutInflater.inflate(R.layout.fragment_car_wash_books_wash_code, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onViewCreated...");

        String sAppLogoUrl, displayWashBarcode;

        // Set App logo image using Picasso.
        sAppLogoUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");
        ImageView appLogo = view.findViewById(R.id.img_car_wash_books_app_logo);
        // Loads the logo asynchronously from the URL given in the styles into the header image.
        Picasso.with(context).load(sAppLogoUrl).into(appLogo);

        programName = view.findViewById(R.id.text_car_wash_books_program_name);

        // Defaults used until arguments or stored values replace them: five dots are shown as the
        // code while the request is pending, an empty barcode value keeps refreshView from loading
        // a barcode image, and a zero time hides the timestamp.
        sWashCode = ".....";
        sBarcodeValue = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";

        // Get the car wash program ID and name that the user selected from the Car Wash screen.
        Map<String, Object> hashMapParameters = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Each optional entry falls back to the same default as above when missing, so a map
        // without the POS type, barcode type or width still yields an empty type, code39 and 0.9;
        // the IDs and program name have no fallback and stay null when absent.
        if (hashMapParameters != null) {
            sWashBookWashId = (String)hashMapParameters.get("com.belvotra.BelvoTra.KEY_SELECTED_WASH_BOOK_WASH_ID");
            sCarWashProgramId = (String)hashMapParameters.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = (String)hashMapParameters.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME");
            sPosType = (hashMapParameters.get("com.belvotra.BelvoTra.KEY_POS_TYPE")==null) ? "" : (String)hashMapParameters.get("com.belvotra.BelvoTra.KEY_POS_TYPE");
            sBarcodeType = (hashMapParameters.get("com.belvotra.BelvoTra.KEY_BARCODE_TYPE")==null) ? "code39" : (String)hashMapParameters.get("com.belvotra.BelvoTra.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = (hashMapParameters.get("com.belvotra.BelvoTra.KEY_BARCODE_PERCENT_WIDTH")==null) ? "0.9" : (String)hashMapParameters.get("com.belvotra.BelvoTra.KEY_BARCODE_PERCENT_WIDTH");
        }

        // If a wash code and barcode value were already generated and stored,
        // restore this info instead of requesting a new wash code.
        // The stored parameters are reset via the Finished button.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String washCode = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_WASH_CODE_WASH_BOOK","");
        String barcodeValue = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_WASH_BARCODE_WASH_BOOK","");
        // This local shadows the field of the same name, which is why the restore below writes
        // through this.washCodeTimestampUTC.
        long washCodeTimestampUTC = sharedPreferences.getLong("com.belvotra.BelvoTra.KEY_WASH_CODE_WASH_BOOK_TIMESTAMP", 0);
        String washBookWashID = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_WASH_BOOK_WASH_ID", "");
        String washBookWashProgramID = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_WASH_BOOK_WASH_PROGRAM_ID","");
        String washBookWashPackageName = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_WASH_BOOK_WASH_PACKAGE_NAME","");
        String washBookPosType = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_WASH_BOOK_POS_TYPE","");
        String washBookBarcodeType = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_WASH_BOOK_BARCODE_TYPE","code39");
        String washBookBarcodePercentWidth = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_WASH_BOOK_BARCODE_PERCENT_WIDTH","0.9");
        // A stored non-empty code wins over every argument value, including the wash and program
        // IDs, so the screen shows the code the user already received even when a different wash
        // was selected.
        if (!washCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code ["+washCode+"], Wash Book Wash ID ["+washBookWashID+"], Program Name ["+washBookWashPackageName+"]");
            sWashCode = washCode;
            sBarcodeValue = barcodeValue;
            this.washCodeTimestampUTC = washCodeTimestampUTC;
            sWashBookWashId = washBookWashID;
            sCarWashProgramId = washBookWashProgramID;
            sCarWashProgramName = washBookWashPackageName;
            sPosType = washBookPosType;
            sBarcodeType = washBookBarcodeType;
            sBarcodePercentWidth = washBookBarcodePercentWidth;
        }

        thankYou = view.findViewById(R.id.text_car_wash_books_thank_you);
        washCodeValue = view.findViewById(R.id.text_car_wash_books_wash_code);
        washCodeTimestamp = view.findViewById(R.id.text_car_wash_books_wash_code_timestamp);
        barcodeImageViewTopScreen = view.findViewById(R.id.img_car_wash_books_barcode_top_screen);

        displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // The barcode image is visible only when the styles value is exactly Y; any other or
        // missing value hides it, and refreshView applies the same test before loading an image.
        barcodeImageViewTopScreen.setVisibility((displayWashBarcode.isEmpty() || !displayWashBarcode.equals("Y")) ? View.GONE : View.VISIBLE);

        TextView instructions = view.findViewById(R.id.text_car_wash_books_instructions);
        // Each known POS type sets its own instruction text and enlarges the code text to 30 dp,
        // converted to pixels; an empty or unlisted type keeps the layout's text and size. For ics
        // the text comes from the styles when present, with a built-in default otherwise.
        if (!sPosType.isEmpty() && "drb".equals(sPosType)) {
            instructions.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "ics".equals(sPosType)) {
            String messageToDisplay = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            instructions.setText(messageToDisplay.isEmpty() ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : messageToDisplay);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "washify".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "unitec".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "hamilton".equals(sPosType)) {
            instructions.setText("Please scan or enter code at kiosk");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }

        // Finished button pressed, confirm and return to the wash books view.
        finishedButton = view.findViewById(R.id.button_car_wash_books_finished);
        // Asks for confirmation before leaving, because leaving clears the stored code; the title
        // and message come from the styles, with built-in defaults when those values are empty.
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.i("INFO", "Pressed FINISHED...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                AlertDialog alert = alertDialog.create();
                String sAlertTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                sAlertTitle = sAlertTitle.isEmpty() ? "Finished Your Wash?" : sAlertTitle;
                String sAlertMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                sAlertMessage = sAlertMessage.isEmpty() ? "Have you already entered your wash code on the kiosk? Tap \"Yes\" if your wash is complete and you have used your code." : sAlertMessage;
                alert.setTitle(sAlertTitle);
                alert.setMessage(sAlertMessage);
                // No only closes the dialog, keeping both the stored code and this screen.
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // Yes closes the dialog, then displayNextView clears the stored code and moves to
                // the wash books screen.
                alert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                displayNextView();
                            }
                        });
                alert.show();
            }
        });

        // Draws the current state first, so a restored code appears at once, and a new request
        // shows the dots and the program name from the arguments until the reply arrives.
        refreshView();

        // No stored wash code, so request a new one from the web service.
        if (washCode.isEmpty()) {
            getCarWashCodeWashBook();
        }

        //
        // Animation
        //
        TextView thankYou = view.findViewById(R.id.text_car_wash_books_thank_you);
        TextView instructions2 = view.findViewById(R.id.text_car_wash_books_instructions);

        String buttonTopLeftColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonBottomRightColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        // A color counts as set only when it is non-null, not the text null, non-empty and
        // contains rgb; the gradient replaces the button background only when both colors are set,
        // otherwise the layout background stays.
        boolean buttonTopLeftColorStringChanged = (buttonTopLeftColorString==null) || "null".equals(buttonTopLeftColorString) || buttonTopLeftColorString.isEmpty() || (buttonTopLeftColorString.indexOf("rgb")<0) ? false : true;
        boolean buttonBottomRightColorStringChanged = (buttonBottomRightColorString==null) || "null".equals(buttonBottomRightColorString) || buttonBottomRightColorString.isEmpty() || (buttonBottomRightColorString.indexOf("rgb")<0) ? false : true;
        if (buttonTopLeftColorStringChanged && buttonBottomRightColorStringChanged) {
            int topLeftColor = AppManager.getInstance().getColorWithRGB(buttonTopLeftColorString);
            int bottomRightColor = AppManager.getInstance().getColorWithRGB(buttonBottomRightColorString);
            int[] buttonEnabledColors = new int[]{topLeftColor, bottomRightColor};
            // With both colors set, the button gets a top-to-bottom gradient from the first color
            // to the second, in a rectangle with 8 dp corners converted to pixels.
            GradientDrawable buttonBackgroundGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonEnabledColors);
            buttonBackgroundGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            buttonBackgroundGradient.setShape(GradientDrawable.RECTANGLE);
            finishedButton.setBackground(buttonBackgroundGradient);
        }

        // The logo slides in from the top, the text views from the left and the Finished button
        // from the bottom.
        Animation animationSlideInTop = AnimationUtils.loadAnimation(context,R.anim.slide_in_top_fade_in);
        Animation animationSlideInLeft = AnimationUtils.loadAnimation(context,R.anim.slide_in_left_fade_in);
        Animation animationSlideInBottom = AnimationUtils.loadAnimation(context,R.anim.slide_in_bottom_fade_in);

        appLogo.startAnimation(animationSlideInTop);
        thankYou.startAnimation(animationSlideInLeft);
        programName.startAnimation(animationSlideInLeft);
        instructions2.startAnimation(animationSlideInLeft);
        finishedButton.startAnimation(animationSlideInBottom);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onStart...");

        super.onStart();

        String displayWashBarcode;

        // Get the current screen brightness so it can be restored in onStop.
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // Saved before any change, so onStop writes back the window's own override value rather
        // than the forced maximum; that value is negative when no override is set, and writing it
        // back then returns control to the system setting.
        currentScreenBrightness = layoutParams.screenBrightness;

        displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // Brightness is forced to its maximum of 1 only when the barcode display flag is Y;
        // otherwise the window is left unchanged.
        if (!displayWashBarcode.isEmpty() && displayWashBarcode.equals("Y")) {
            // Attempt to force the screen brightness to maximum level.
            layoutParams.screenBrightness = 1f;
            getActivity().getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onStop...");

        super.onStop();

        // Attempt to force the screen brightness back to the original level.
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onDetach...");

        super.onDetach();

        // Cleared so the fragment holds no reference to the detached host;
        // displayWashCodeErrorAlert checks for this and falls back to the activity.
        context = null;
    }

    /**
     * Redraws the views from the fields, so it runs once on creation and again after each service
     * reply. It loads the barcode only when the display flag is Y and a barcode value exists, and
     * shows the creation time, with an alert when the code is more than six hours old.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        String displayWashBarcode;

        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);

        displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!displayWashBarcode.isEmpty() && displayWashBarcode.equals("Y") && !sBarcodeValue.isEmpty()) {
            try {
                // The barcode value is URL-encoded as UTF-8 and the barcode type is passed as the
                // codetype; for qrcode a separate endpoint taking the app id is used instead. An
                // encoding failure is caught below and only logged, so no image load starts.
                String sBarcodeImageUrl = "https://www.backend.example/lib/barcode/barcode.php?text=" + URLEncoder.encode(sBarcodeValue,"UTF-8") + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
                if (sBarcodeType.equals("qrcode"))
                    sBarcodeImageUrl = "https://www.backend.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + URLEncoder.encode(sBarcodeValue,"UTF-8");

                Log.i("INFO", "Barcode Image URL ["+sBarcodeImageUrl+"]");

                Picasso.with(context).load(sBarcodeImageUrl).placeholder(R.drawable.barcode_image_loading).into(barcodeImageViewTopScreen, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Barcode Image Load Callback Success");

                        // Resizing happens after the image arrives and only when the width
                        // fraction is below 0.9; otherwise the layout size stays. Example: a
                        // fraction of 0.5 on a display 1080 pixels wide gives a width of 540, and
                        // for qrcode the height is also set to 540 to keep the image square.
                        if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                            // Will only attempt to resize/shrink the barcode if the percent width is less than 90%.
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            int displayWidth = displayMetrics.widthPixels;
                            int updatedBarcodeWidth = (int) (Double.valueOf(sBarcodePercentWidth) * displayWidth);
                            Log.i("INFO", "Barcode Image... Window Width ["+displayWidth+"], Full Screen Percentage ["+sBarcodePercentWidth+"], Updated Width ["+updatedBarcodeWidth+"]");
                            barcodeImageViewTopScreen.getLayoutParams().width = updatedBarcodeWidth;
                            if (sBarcodeType.equals("qrcode")) {
                                barcodeImageViewTopScreen.getLayoutParams().height = updatedBarcodeWidth;
                            }
                            // requestLayout makes the changed layout parameters take effect on the
                            // next layout pass.
                            barcodeImageViewTopScreen.requestLayout();
                        }
                    }

                    @Override
                    public void onError() {
                        Log.i("INFO", "Barcode Image Load Callback Error");
                    }
                });
            } catch (Exception exception) {
                Log.e("ERROR", "Exception Occurred... Message ["+exception.getMessage()+"]");
            }
        }

        Log.i("INFO", "Display Barcode ["+displayWashBarcode+"], Barcode Value ["+sBarcodeValue+"]");

        // The time is formatted in the default locale and time zone as day, short month name, year
        // and a 12-hour clock with an AM or PM marker.
        if (washCodeTimestampUTC > 0) {
            washCodeTimestamp.setVisibility(View.VISIBLE);
            Date date = new Date(Long.valueOf(washCodeTimestampUTC));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            String timestampString = simpleDateFormat.format(date);
            washCodeTimestamp.setText("Created on " + timestampString);

            double currentTimestampUTC = System.currentTimeMillis();
            // Six hours is 1000 × 60 × 60 × 6 = 21,600,000 ms, so a code created at time T
            // triggers the alert once the current time passes T + 21,600,000. A fresh reply sets
            // the time to now and never triggers it, but a restored code that old shows the alert
            // each time the screen opens.
            if (currentTimestampUTC > (washCodeTimestampUTC + (1000 * 60 * 60 * 6))) {
                // If the wash code was generated longer than 6 hours ago, display an alert message.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                AlertDialog alert = alertDialog.create();
                alert.setTitle("Old Wash Code Alert");
                alert.setMessage("The wash code displayed on this screen was generated on " + timestampString + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen to exit this screen.");
                alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alert.show();
            }

            Log.i("INFO", "Wash Code Generated Timestamp ["+washCodeTimestampUTC+"], Current Timestamp ["+currentTimestampUTC+"]");
        } else {
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    /**
     * Writes empty values instead of removing the keys; onViewCreated only checks whether the
     * stored code is empty, so after this the next visit requests a new code. commit writes
     * synchronously, so the values are cleared before displayNextView switches screens.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor Ed = sharedPreferences.edit();
        Ed.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_WASH_BOOK", "");
        Ed.putString("com.belvotra.BelvoTra.KEY_WASH_BARCODE_WASH_BOOK", "");
        Ed.putLong("com.belvotra.BelvoTra.KEY_WASH_CODE_WASH_BOOK_TIMESTAMP", 0);
        Ed.putString("com.belvotra.BelvoTra.KEY_WASH_BOOK_WASH_ID", "");
        Ed.putString("com.belvotra.BelvoTra.KEY_WASH_BOOK_WASH_PROGRAM_ID", "");
        Ed.putString("com.belvotra.BelvoTra.KEY_WASH_BOOK_WASH_PACKAGE_NAME", "");
        Ed.putString("com.belvotra.BelvoTra.KEY_WASH_BOOK_POS_TYPE", "");
        // The barcode type and width are saved empty rather than as code39 and 0.9; they are read
        // back only when a code is stored, and each successful reply writes them again together
        // with the code.
        Ed.putString("com.belvotra.BelvoTra.KEY_WASH_BOOK_BARCODE_TYPE", "");
        Ed.putString("com.belvotra.BelvoTra.KEY_WASH_BOOK_BARCODE_PERCENT_WIDTH", "");
        Ed.commit();
    }

    /**
     * Shows a service or network error with two choices: Cancel returns to the rain check screen
     * when the fragment still has an activity, and Contact Support opens email or the dialer.
     */
    private void displayWashCodeErrorAlert(String errorMessageToDisplay) {
        Log.i("INFO", "Display Wash Code Error Alert ["+errorMessageToDisplay+"]");

        // The context field is null after detach. The dialog falls back to the activity, and is
        // not shown when neither is available.
        Context _dialogContext = (context != null) ? context : getActivity();
        if (_dialogContext == null) {
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(_dialogContext);
        AlertDialog alert = alertDialog.create();
        alert.setTitle("Oops!");
        alert.setMessage(errorMessageToDisplay);
        alert.setButton(
                AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Checked because the dialog can outlive the fragment's attachment;
                        // without an activity the button only closes the dialog.
                        if (getActivity() != null) {
                            ((TabsActivity)getActivity()).displayFragment("CarWashRainCheck", "", false, null);
                        }
                    }
                });
        alert.setButton(
                AlertDialog.BUTTON_POSITIVE, "Contact Support",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        contactSupport();
                    }
                });
        alert.show();
    }

    /**
     * Picks the channel from the contactUsMethod style: the exact value email opens an email
     * chooser addressed to the contact address, and any other or missing value opens the dialer
     * with the contact phone number filled in, without placing the call.
     */
    private void contactSupport() {
        String sContactMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");

        Log.i("INFO", "Contact Support ["+sContactMethod+"]");

        Intent intent;
        if (!sContactMethod.isEmpty() && sContactMethod.equals("email")) {
            String sEmailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/email");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{sEmailAddress});
            // The body starts with blank lines for the user's message, followed by a divider and
            // the device maker, model and Android release to help support.
            intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER +" "+ Build.MODEL+", Android OS "+Build.VERSION.RELEASE+", v1.5.1");
            startActivity(Intent.createChooser(intent, "Send Email"));
        } else {
            String sPhoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
            intent = new Intent(Intent.ACTION_DIAL);
            // The tel scheme places the number in the dialer's input field.
            intent.setData(Uri.parse("tel:" + sPhoneNumber));
            startActivity(intent);
        }
    }

    ////////////////////////////////
    //
    // Handle Next View
    //
    ////////////////////////////////
    private void displayNextView() {
        Log.i("INFO", "Display Next View");

        // The stored code is cleared before switching screens, so returning here later starts a
        // new request rather than restoring the used code.
        resetStoredParameters();

        ((TabsActivity)getActivity()).displayFragment("CarWashBooks", "", false, null);
    }

    ////////////////////////////////
    //
    // Get Car Wash Code - Wash Book
    //
    ////////////////////////////////
    private void getCarWashCodeWashBook() {
        // Requests a new code for the selected wash and program, on behalf of the user email and
        // location saved in preferences. The email is encoded with Uri.encode, while the IDs are
        // appended to the query as they are.
        Log.i("INFO", "Get Car Wash Code Wash Book... Wash Book Wash ID ["+sWashBookWashId+"]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmail = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

        String url = "https://www.backend.example/ws/mobile/getcarwashcodewashbook.php" + "?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(userEmail) + "&washid=" + sWashBookWashId + "&programid=" + sCarWashProgramId;

        // The reply is a JSON object whose boolean error field picks the branch: true shows
        // errorMessage in the error alert, false reads washCode and barcodeValue, updates the
        // fields and view, and saves them. A missing key or wrong type throws JSONException, which
        // is only logged, so the screen keeps showing the dots.
        Response.Listener<JSONObject> listener =
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("INFO", "Web Service Response (Get Car Wash Code Wash Book) = ["+response.toString()+"]");

                        try {
                            final boolean bError = response.getBoolean("error");
                            if (bError) {
                                String errorMessage = response.getString("errorMessage");
                                displayWashCodeErrorAlert(errorMessage);
                            } else {
                                final String washCode = response.getString("washCode");
                                final String barcodeValue = response.getString("barcodeValue");

                                // With an activity, the update goes through runOnUiThread so the
                                // views are touched on the main thread; without one, the fields
                                // are set and refreshView is called directly.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.i("INFO", "Main UI Thread... Update Wash Code Value ["+washCode+"], Barcode Value ["+barcodeValue+"]");
                                            sWashCode = washCode;
                                            sBarcodeValue = barcodeValue;
                                            washCodeTimestampUTC = System.currentTimeMillis();
                                            refreshView();
                                        }
                                    });
                                } else {
                                    Log.i("INFO", "Update Wash Code Value ["+washCode+"], Barcode Value ["+barcodeValue+"]");
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    washCodeTimestampUTC = System.currentTimeMillis();
                                    refreshView();
                                }

                                // Store the wash code, timestamp, and car wash Program info.
                                // The stored info is used to repopulate this screen when it is shown again.
                                SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                                // Saving the program, POS type and barcode settings with the code
                                // lets onViewCreated rebuild the whole screen from preferences,
                                // without needing the fragment arguments.
                                SharedPreferences.Editor Ed = sharedPreferences.edit();
                                Ed.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_WASH_BOOK", washCode);
                                Ed.putString("com.belvotra.BelvoTra.KEY_WASH_BARCODE_WASH_BOOK", barcodeValue);
                                Ed.putLong("com.belvotra.BelvoTra.KEY_WASH_CODE_WASH_BOOK_TIMESTAMP", washCodeTimestampUTC);
                                Ed.putString("com.belvotra.BelvoTra.KEY_WASH_BOOK_WASH_ID", sWashBookWashId);
                                Ed.putString("com.belvotra.BelvoTra.KEY_WASH_BOOK_WASH_PROGRAM_ID", sCarWashProgramId);
                                Ed.putString("com.belvotra.BelvoTra.KEY_WASH_BOOK_WASH_PACKAGE_NAME", sCarWashProgramName);
                                Ed.putString("com.belvotra.BelvoTra.KEY_WASH_BOOK_POS_TYPE", sPosType);
                                Ed.putString("com.belvotra.BelvoTra.KEY_WASH_BOOK_BARCODE_TYPE", sBarcodeType);
                                Ed.putString("com.belvotra.BelvoTra.KEY_WASH_BOOK_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                                Ed.commit();
                            }
                        } catch (JSONException exception) {
                            Log.e("ERROR", "Exception Occurred... Message ["+exception.getMessage()+"]");
                        }
                    }
                };

        // Any network or HTTP failure shows a fixed message in the same error alert used for a
        // service-reported error.
        Response.ErrorListener errorListener =
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Wash Book)... Error Message ["+error.getMessage()+"]");

                        displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                    }
                };

        // Built with a null body, so Volley issues a GET; each request carries the access token
        // from AppManager in a custom header.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off so each call reaches the service for a fresh code, and the negative retry
        // count stops Volley from resending, so a failure goes straight to the error listener.
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);

        Log.i("INFO", "Invoked Web Service at URL ["+url+"]");
    }
}
