/*
 * Shows the screen for cancelling a car-wash membership plan. It reads the vehicle and plan
 * details from the fragment's argument bundle, makes the user type and confirm the account email
 * before the cancel button is enabled, and then posts a cancellation request through the app's
 * Volley queue. The field verifiedAccountEmail is the shared state. enterAccountEmailButtonPressed
 * sets it only after the email matches the stored login email and the user confirms it, and
 * refreshView reads it to set the email label and the button's enabled state and background. A
 * click on the button disables it and calls cancelVehiclePlan. Its listeners either show the
 * success alert, which leads on to the summary screen, or show an error and call refreshView to
 * restore the button.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.BaseActivity;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.belvotra.BelvoTra.utilities.Constants;
import com.onesignal.OneSignal;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubCancelPlanFragment extends Fragment {

    /**
     * Set from either onAttach overload and cleared in onDetach. The dialog builders and the
     * animation loader use it, and the success and error alerts return early when it is null,
     * because a network reply can arrive after the fragment has detached.
     */
    Context context;
    /**
     * Stays null until the user taps Yes in the email confirmation dialog. refreshView treats null
     * as no verified account, which keeps the cancel button disabled.
     */
    String verifiedAccountEmail = null;
    TextView accountEmail;
    ImageView accountEmailButton;
    /**
     * Its text and enabled state are changed in three places: the click handler shows a processing
     * label and disables it, refreshView resets both, and the success alert overwrites the label.
     */
    Button cancelPlanButton;

    /**
     * Kept as a field so the Picasso callback can set the downloaded image as its background after
     * onViewCreated has returned.
     */
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Both the Context overload and the deprecated Activity overload feed onAttachToContext, so
     * context is set whichever one the platform version calls.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onCreateView...");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_cancel_plan, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onViewCreated...");

        final View fragmentView = view;

        // The argument bundle must hold a HashMap under BUNDLE_PARAMETERS_MAP, or this throws. The
        // same map is passed back unchanged when the back button reopens the update-plan screen.
        Bundle extras = this.getArguments();
        final HashMap<String, String> parametersMap = (HashMap<String, String>)extras.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String selectedPlanVehicleMake = parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_MAKE");
        final String selectedPlanVehicleModel = parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_MODEL");
        final String selectedPlanVehicleColor = parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_COLOR");
        // The plate value must not be null, because isEmpty is called on it below. Make, model and
        // colour are only concatenated, so a null one shows up as the text "null".
        final String selectedPlanVehicleLicensePlateNumber = parametersMap.get("com.belvotra.BelvoTra.KEY_LICENSE_PLATE_NUMBER");
        final String selectedPlanName = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_NAME");

        // appContent must contain a "styles" object. A missing URL key gives an empty string,
        // which is passed to Picasso as null so that no request is made.
        String viewBackgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");

        // The URL and target view are held in final locals so the anonymous Picasso callback can
        // use them. The ImageView is never added to the layout and only holds the decoded
        // drawable.
        final String backgroundImageUrl = viewBackgroundImageUrl;
        final ImageView backgroundImage = new ImageView(fragmentView.getContext());

        frameLayout = (FrameLayout)fragmentView.findViewById(R.id.fragment_car_wash_member_club_cancel_plan_container);

        Picasso.with(fragmentView.getContext()).load(viewBackgroundImageUrl.isEmpty() ? null : viewBackgroundImageUrl).into(backgroundImage, new Callback() {

            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                // On success the drawable that Picasso placed in the off-screen ImageView becomes
                // the container's background.
                Drawable drawable = backgroundImage.getDrawable();
                frameLayout.setBackground(drawable);
            }

            @Override
            public void onError() {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        String bodyTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");
        // Only a non-empty string containing "rgb" goes to the app manager's colour conversion;
        // anything else, including a missing key, falls back to black. For example "rgb(20, 40,
        // 60)" is converted, while "#142838" gives black.
        final int bodyTextColorValue = ((!bodyTextColor.isEmpty()) && (bodyTextColor.indexOf("rgb") >= 0))
                ? AppManager.getInstance().getColorWithRGB(bodyTextColor)
                : Constants.COLOR_BLACK;

        ImageView backButton = (ImageView)fragmentView.findViewById(R.id.img_car_wash_member_club_cancel_plan_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                TabsActivity tabsActivity = (TabsActivity)getActivity();
                // Going back passes parametersMap along so the update-plan screen is rebuilt with
                // the same vehicle and plan. The cast assumes the host activity is a TabsActivity.
                tabsActivity.displayFragment("CarWashMemberClubUpdatePlan", "", false, parametersMap);
            }
        });

        TextView vehicleDescription = (TextView)fragmentView.findViewById(R.id.text_car_wash_membership_vehicle_description);
        // Joins make, model and colour with spaces and adds the plate in brackets only when it is
        // not empty. X, Y, Red and AB12 give "X Y Red (AB12)", and an empty plate gives "X Y Red".
        String selectedPlanVehicleDesription = selectedPlanVehicleMake + " " + selectedPlanVehicleModel + " " + selectedPlanVehicleColor;
        if (!selectedPlanVehicleLicensePlateNumber.isEmpty()) {
            selectedPlanVehicleDesription = selectedPlanVehicleDesription + " (" + selectedPlanVehicleLicensePlateNumber + ")";
        }
        vehicleDescription.setText(selectedPlanVehicleDesription);

        TextView membershipPlanName = (TextView)fragmentView.findViewById(R.id.text_car_wash_membership_plan_name);
        membershipPlanName.setText(selectedPlanName);

        accountEmail = (TextView)fragmentView.findViewById(R.id.text_car_wash_membership_email);
        // The label and the chevron next to it open the same email dialog, so either can be
        // tapped.
        accountEmail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed ACCOUNT EMAIL");
                enterAccountEmailButtonPressed();
            }
        });

        accountEmailButton = (ImageView)fragmentView.findViewById(R.id.img_chevron_car_wash_membership_email);
        // The chevron is tinted white, the same colour refreshView uses for a verified email.
        accountEmailButton.setColorFilter(Color.rgb(255, 255, 255));
        accountEmailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed ACCOUNT EMAIL");
                enterAccountEmailButtonPressed();
            }
        });

        cancelPlanButton = (Button)fragmentView.findViewById(R.id.button_car_wash_member_club_cancel_plan);
        cancelPlanButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN"));
        cancelPlanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CANCEL PLAN");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // Disabling the button before the request is queued stops further taps from
                // sending another cancellation while this one is pending. refreshView or the
                // success alert changes the button again later.
                cancelPlanButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_PROCESSING"));
                cancelPlanButton.setEnabled(false);
                cancelVehiclePlan();
            }
        });

        // REFRESH THE VIEW
        this.refreshView();

        // SETUP THE UI ANIMATIONS
        Animation animationSlideInLeft = AnimationUtils.loadAnimation(context,R.anim.slide_in_left_fade_in);
        // Both animations are loaded with the attached context, so this relies on onAttach having
        // run first.
        Animation animationSlideInBottom = AnimationUtils.loadAnimation(context,R.anim.slide_in_bottom_fade_in);

        RelativeLayout bottomContainer = (RelativeLayout)fragmentView.findViewById(R.id.car_wash_member_club_cancel_plan_bottom_container);
        TextView overviewText = (TextView)fragmentView.findViewById(R.id.text_car_wash_member_club_cancel_plan_overview);

        // The overview text slides in from the left while the bottom container slides up from the
        // bottom.
        overviewText.startAnimation(animationSlideInLeft);
        bottomContainer.startAnimation(animationSlideInBottom);

        // SETUP THE LOCALIZED STRINGS
        TextView viewTitleText = (TextView)fragmentView.findViewById(R.id.top_toolbar_car_wash_member_club_cancel_plan_title);
        TextView emailText = (TextView)fragmentView.findViewById(R.id.text_car_wash_membership_email_title);
        TextView vehicleText = (TextView)fragmentView.findViewById(R.id.text_car_wash_membership_vehicle_title);
        TextView planText = (TextView)fragmentView.findViewById(R.id.text_car_wash_membership_plan_title);

        // The toolbar title uses the same localized string key as the cancel button's first label.
        viewTitleText.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN"));
        overviewText.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCELLATION_OVERVIEW"));
        emailText.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_EMAIL"));
        vehicleText.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_VEHICLE"));
        planText.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_PLAN"));

        // SETUP STYLES
        overviewText.setTextColor(bodyTextColorValue);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onDetach...");
        super.onDetach();
        // The null checks in the success and error alerts rely on this being cleared. A reply that
        // arrives after detach then shows no dialog.
        context = null;
    }

    /**
     * Derives the email label and button state from verifiedAccountEmail. With no email, the label
     * shows a yellow prompt and the button is disabled with the disabled drawable. With an email,
     * the label shows it in white and the button is enabled. It runs at start-up, after
     * confirmation and after any failed request, and each call resets the button label, which
     * undoes the processing text set on click.
     */
    private void refreshView() {
        Log.i("", "Refresh View...");

        String accountEmailText = ((this.verifiedAccountEmail == null)
                ? AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_ENTER_ACCOUNT_EMAIL")
                : this.verifiedAccountEmail);
        int accountEmailTextColor = ((this.verifiedAccountEmail != null) ? Color.rgb(255, 255, 255) : Color.rgb(255, 255, 0));
        accountEmail.setText(accountEmailText);
        accountEmail.setTextColor(accountEmailTextColor);

        boolean accountIsValid = (this.verifiedAccountEmail != null);

        // SETUP BUTTON INITIALLY TO DISABLED APPEARANCE
        Drawable buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        // SETUP BUTTON FOR ENABLED APPEARANCE
        if (accountIsValid) {
            // Resources.getDrawable with a theme argument needs API level 21 or later. This
            // enabled drawable is kept unless both themed gradient colours pass the checks below.
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            String gradientColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String gradientColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // Each colour must be non-null, not the literal text "null", non-empty and contain
            // "rgb". Only when both pass is the themed gradient used. For example, a top-left
            // value of "rgb(0,120,255)" with a missing bottom-right key keeps the resource
            // drawable.
            boolean gradientColorTopLeftIsValid = ((gradientColorTopLeft != null) && (!"null".equals(gradientColorTopLeft)) && (!gradientColorTopLeft.isEmpty()) && (gradientColorTopLeft.indexOf("rgb") >= 0));
            boolean gradientColorBottomRightIsValid =  ((gradientColorBottomRight != null) && (!"null".equals(gradientColorBottomRight)) && (!gradientColorBottomRight.isEmpty()) && (gradientColorBottomRight.indexOf("rgb") >= 0));
            if (gradientColorTopLeftIsValid && gradientColorBottomRightIsValid) {
                int[] gradientColors = new int[] {
                        AppManager.getInstance().getColorWithRGB(gradientColorTopLeft),
                        AppManager.getInstance().getColorWithRGB(gradientColorBottomRight)
                };
                // The gradient runs from the first colour at the top to the second at the bottom,
                // with corners rounded by 8 dp converted to pixels by the app manager.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                buttonBackground = gradientDrawable;
            }
        }

        cancelPlanButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_BUTTON"));
        cancelPlanButton.setEnabled(accountIsValid);
        cancelPlanButton.setBackground(buttonBackground);
    }

    /**
     * Opens a custom dialog to collect the account email, filled in with any email already
     * verified. Cancel just closes it. Done validates the input and, if it passes, opens a second
     * yes/no dialog. Only Yes in that second dialog writes verifiedAccountEmail and closes both
     * dialogs, so an email that fails any check never reaches refreshView.
     */
    private void enterAccountEmailButtonPressed() {
        Log.i("INFO", "Enter Account Email Button Pressed");

        // PLAY BUTTON CLICK SOUND
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // DISPLAY DIALOG TO ENTER ACCOUNT EMAIL
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The content is inflated with a null parent because the dialog, not a view group, takes
        // it through setView.
        View dialogContent = inflater.inflate(R.layout.dialog_cancel_plan_member_email, null);
        alertDialog.setView(dialogContent);

        final EditText accountEmailInput = (EditText)dialogContent.findViewById(R.id.input_cancel_plan_member_email);
        if (verifiedAccountEmail != null) {
            accountEmailInput.setText(verifiedAccountEmail);
        }

        Button cancelButton = (Button)dialogContent.findViewById(R.id.button_cancel_plan_member_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");

                // PLAY BUTTON CLICK SOUND
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // CANCEL THE DIALOG
                alertDialog.dismiss();
            }
        });

        Button doneButton = (Button)dialogContent.findViewById(R.id.button_cancel_plan_member_done);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Leading and trailing spaces are trimmed before every check and before the value
                // is stored, so surrounding spaces never cause a mismatch.
                final String sAccountEmail = accountEmailInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Account Email [" + sAccountEmail + "]");

                // PLAY BUTTON CLICK SOUND
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // VALIDATE THE EMAIL ADDRESS ENTERED BY THE USER
                SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                // The stored login email defaults to an empty string. A non-empty input can never
                // equal it, so with no stored email every entry is rejected.
                String registeredUserEmailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

                // Two checks lead to the same alert: the input must be non-empty and pass the host
                // activity's isValidEmail, and then it must equal the stored login email ignoring
                // case. The user is not told which check failed.
                if ((sAccountEmail.isEmpty()) || (!((BaseActivity)getActivity()).isValidEmail(sAccountEmail))) {

                    // DISPLAY INVALID ACCOUNT EMAIL ALERT TO USER
                    displayInvalidAccountEmailAlert();

                } else {

                    // CHECK IF THE EMAIL IS THE SAME AS THAT WITH WHICH THE USER REGISTERED/LOGGED IN
                    if (!(sAccountEmail.toLowerCase().equals(registeredUserEmailAddress.toLowerCase()))) {

                        // DISPLAY INVALID ACCOUNT EMAIL ALERT TO USER
                        displayInvalidAccountEmailAlert();

                    } else {

                        // FINAL CHECK... WE WILL ASK THE USER TO VERIFY THE EMAIL ADDRESS FOR THE ACCOUNT
                        String appLanguageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
                        // The confirmation text embeds the typed email. Only the language code
                        // "it" selects the Italian wording; any other code, including a missing
                        // one, gets English.
                        String isThisEmailCorrectTextForAppLanguage = "Please confirm that\n\n\"" + sAccountEmail + "\"\n\nis the correct email address under which this membership account is registered.";
                        if (appLanguageCode.equals("it")) {
                            isThisEmailCorrectTextForAppLanguage = "Conferma che\n\n\"" + sAccountEmail + "\"\n\nsia l'indirizzo email corretto con il quale e registrato questo account.";
                        }

                        // DISPLAY THE ASK FOR EMAIL AGREEMENT
                        final AlertDialog confirmDialog = new AlertDialog.Builder(context).create();
                        confirmDialog.setTitle(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_IS_THIS_EMAIL_CORRECT"));
                        confirmDialog.setMessage(isThisEmailCorrectTextForAppLanguage);
                        // No closes only the confirmation, so the email dialog stays open for the
                        // user to correct the entry.
                        confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_NO"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_YES"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes closes both dialogs, stores the confirmed email and calls
                                // refreshView, which enables the cancel button.
                                dialog.dismiss();

                                // CLOSE THE ACCOUNT EMAIL DIALOG
                                alertDialog.dismiss();

                                // STORE THE CONFIRMED EMAIL AND REFRESH THE VIEW
                                verifiedAccountEmail = sAccountEmail;
                                refreshView();

                            }
                        });
                        confirmDialog.show();

                    }
                }
            }
        });

        // DISPLAY THE DIALOG
        alertDialog.show();
    }

    /**
     * Shows fixed English text whatever the app language, with a single OK button that only closes
     * this alert. The email dialog stays open behind it.
     */
    private void displayInvalidAccountEmailAlert() {
        Log.i("INFO", "Display Invalid Account Email Alert");

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please enter the email address under which your plan was purchased. We will validate this email prior to cancelling your membership.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Runs after the server reports success. It marks the subscription inactive in two places, as
     * an "activeSubscription" tag sent with OneSignal.sendTags and as a flag in shared
     * preferences. Both happen before the context check, so they are done even when the fragment
     * has detached and no alert can be shown.
     */
    private void displayCancelPlanSuccessAlert() {
        Log.i("INFO", "Display Cancel Plan Success Alert");

        // SUCCESS TEXT
        cancelPlanButton.setText("Cancellation Successful");

        // UPDATE THE ONESIGNAL TAG FOR ACTIVE SUBSCRIPTION
        try {
            JSONObject json = new JSONObject();
            json.put("activeSubscription", "N");
            OneSignal.sendTags(json);
        } catch(JSONException ex) {
            Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() + "] Occurred... Message [" + ex.getMessage() + "]");
        }

        // SAVE IN SHARED PREFERENCES
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.belvotra.BelvoTra.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "N");
        // commit writes the preference synchronously before the method continues.
        editor.commit();

        // EXTRACT PARAMETERS FOR THE ALERT
        Bundle extras = this.getArguments();
        // The argument bundle is read again here and builds the same vehicle description as
        // onViewCreated, with the plate in brackets only when it is not empty.
        final HashMap<String, String> parametersMap = (HashMap<String, String>)extras.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String vehicleMake = parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_MAKE");
        final String vehicleModel = parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_MODEL");
        final String vehicleColor = parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_COLOR");
        final String vehicleLicensePlateNumber = parametersMap.get("com.belvotra.BelvoTra.KEY_LICENSE_PLATE_NUMBER");

        String vehicleDescription = vehicleMake + " " + vehicleModel + " " + vehicleColor;
        if (!vehicleLicensePlateNumber.isEmpty()) {
            vehicleDescription = vehicleDescription + " (" + vehicleLicensePlateNumber + ")";
        }
        String planName = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_NAME");

        // The language rule is the same as in the email confirmation: "it" gives Italian and any
        // other code gives English.
        String appLanguageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
        String activatedText = "Your " + planName + " plan for your " + vehicleDescription + " is now cancelled and billing has stopped.";
        if (appLanguageCode.equals("it")) {
            activatedText = "Il piano " + planName + " per la tua " + vehicleDescription + " e ora cancellato e la fatturazione e terminata.";
        }

        // A "!" is appended to the localized title.
        String alertTitle = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CANCELLATION_COMPLETE") + "!";

        // DISPLAY THE PLAN CANCELLED ALERT TO THE USER
        if (context == null) {
            // Returning here skips the alert, so displayNextView is never reached when the
            // fragment detached while the request was pending.
            return;
        }
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(alertTitle);
        alertDialog.setMessage(activatedText);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Navigation to the summary happens only when the user taps OK, not as soon as the
                // reply arrives.
                dialog.dismiss();

                // DISPLAY THE NEXT VIEW
                displayNextView();
            }
        });
        alertDialog.show();
    }

    /**
     * Shows the given message under a fixed "Error" title. The server's errorMessage, the
     * parse-failure text and the network-failure text all arrive here. Nothing is shown once
     * onDetach has cleared context.
     */
    private void displayErrorAlert(String message) {
        Log.i("INFO", "Display Error Alert... Message [" + message + "]");

        if (context == null) {
            return;
        }
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Replaces this screen with the member club summary, passing a null parameter map. The cast
     * assumes a TabsActivity host.
     */
    public void displayNextView() {
        Log.i("INFO", "Display Next View...");

        // DISPLAY THE MEMBER CLUB SUMMARY FRAGMENT
        TabsActivity activity = (TabsActivity)getActivity();
        activity.displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    /**
     * Sends the cancellation as a JSON body built from the app id, the stored login email and four
     * ids from the argument bundle. It hands the request to the app manager's shared Volley queue
     * and returns at once. Volley later calls one of the two listeners: a reply with error false
     * leads to the success alert, while an error reply, unreadable JSON or a network failure shows
     * an error and calls refreshView to enable the button again.
     */
    private void cancelVehiclePlan() {
        Log.i("INFO", "Cancel Vehicle Plan");

        // GET THE USER EMAIL ADDRESS FOR THE REQUEST
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The request uses the email stored at login, not verifiedAccountEmail. The two match
        // ignoring case, because the dialog accepts only a matching address.
        String userEmailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        // CREATE THE PARAMETERS
        Map<String, String> params = new HashMap<String, String>();

        Bundle extras = this.getArguments();
        final HashMap<String, String> parametersMap = (HashMap<String, String>)extras.getSerializable("BUNDLE_PARAMETERS_MAP");
        String planId = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");
        String vehicleId = parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID");
        String vehiclePlanId = parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_PLAN_ID");
        String locationId = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_LOCATION_ID");

        // These six keys form the JSON request body. The four ids come straight from the argument
        // bundle without checks.
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", userEmailAddress);
        params.put("planid", planId);
        params.put("vehicleid", vehicleId);
        params.put("vehicleplanid", vehiclePlanId);
        params.put("locationid", locationId);

        // CREATE THE RESPONSE LISTENER
        Response.Listener responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Cancel Vehicle Plan) = [" + response.toString() + "]");

                try {
                    // getBoolean throws if "error" is missing or is not a boolean or boolean text,
                    // which sends control to the catch branch. An error reply must also carry
                    // "errorMessage" for the same reason.
                    boolean error = response.getBoolean("error");
                    if (!error) {

                        // DISPLAY THE SUCCESS ALERT
                        displayCancelPlanSuccessAlert();

                    } else {

                        // DISPLAY THE ERROR MESSAGE
                        String errorMessage = response.getString("errorMessage");
                        // The server's message is shown as it comes. verifiedAccountEmail is still
                        // set, so the refresh below enables the button for another try.
                        displayErrorAlert(errorMessage);

                        // RESET THE CANCEL PLAN BUTTON
                        refreshView();
                    }

                } catch (JSONException ex) {
                    Log.i("INFO", "Error Parsing JSON (Cancel Vehicle Plan)... Message [" + ex.getMessage() + "]");

                    // Any JSON parsing failure gets this fixed English message instead of server
                    // text.
                    String errorMessage = "An unexpected error occurred when processing your request. Please contact us at support@carwash-services.example to resolve this issue.";
                    displayErrorAlert(errorMessage);

                    // RESET THE CANCEL PLAN BUTTON
                    refreshView();
                }
            }
        };

        // CREATE THE ERROR LISTENER
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures show an error alert, and the cancel button returns to
                // its enabled state.
                Log.i("INFO", "Error in Web Service Response (Cancel Vehicle Plan)... Error Message [" + error.getMessage() + "]");

                // The VolleyError details go only to the log; the user sees a fixed message.
                displayErrorAlert("Your cancellation request could not be completed. Please check your connection and try again.");

                // RESET THE CANCEL PLAN BUTTON
                refreshView();
            }
        };

        // CREATE THE REQUEST
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.carwash-services.example/ws/mobile/cancelvehicleplan.php", new JSONObject(params), responseListener, errorListener) {

            // Volley asks for headers when it performs the request, so the access token is read
            // from the app manager at send time, not when this object is built.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // SET THE ACCESS TOKEN IN THE HTTP REQUEST HEADER
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        // SET THE REQUEST PARAMETERS
        jsonObjectRequest.setShouldCache(false);
        // With a maximum retry count of -1, Volley makes no second attempt, so a timeout or
        // failure goes straight to the error listener. Caching is also off for this request.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

        // ADD THE REQUEST TO THE REQUEST QUEUE
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        // Logged right after queueing. The call has not finished here, and the reply arrives later
        // through the listeners.
        Log.i("INFO", "Invoked Web Service at URL [https://www.carwash-services.example/ws/mobile/cancelvehicleplan.php], Post Parameters [" + params.toString() + "]");
    }

}
