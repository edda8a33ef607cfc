package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import com.onesignal.OneSignal;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wash club registration screen. It collects the vehicle, optional referral and coupon codes, a
 * card and, for taxed plans, a billing ZIP, then subscribes the customer. Plan details come from
 * the HashMap stored in the arguments under "BUNDLE_PARAMETERS_MAP".
 */
public class CarWashMemberClubAddBillingOpenEdgeFragment extends Fragment {
    BroadcastReceiver broadcastReceiver;
    Context context;
    FrameLayout frameLayout;
    CardInputWidget stripeCardInputWidget;
    RelativeLayout stripeCardInputWidgetContainer;
    TextView stripeCardInputCompleteButton;
    ImageView selectVehicleButton;
    TextView planMonthlyPrice;
    TextView vehicleDescription;
    ImageView enterReferralCodeButton;
    TextView referralCode;
    /**
     * Null means no referral code. It is set only after server validation, and the code is
     * redeemed after a successful payment.
     */
    String referralCodeValue = null;
    ImageView enterCouponCodeButton;
    TextView couponCode;
    /**
     * Null means no coupon has been validated; it is set only after the validation service accepts
     * the code. It drives the coupon row label, the reminder check, the redemption step and the
     * order details.
     */
    String couponCodeValue = null;
    /**
     * Set from the redemption response. Once true, processRegistration does not redeem the coupon
     * again.
     */
    boolean couponCodeSuccessfullyProcessed = false;
    /**
     * True only while the auto-applied coupon from app content awaits its validation response, and
     * a rejection is silent during that time. It is cleared after any response whose "error" key
     * parses.
     */
    boolean checkingCouponCodeAutoApply = false;
    TextView cardName;
    ImageView selectPaymentMethodButton;
    Button registerButton;
    /**
     * Empty until the first registration attempt, then replaced on every attempt.
     */
    String sTransactionId = "";
    /**
     * Limits the coupon reminder to one showing per fragment instance.
     */
    boolean couponReminderDisplayed = false;
    /**
     * Once true, refreshView stops requesting tax. Nothing in this class sets it back to false.
     * New amounts arrive only through another processBillingZipCode call, such as one from the ZIP
     * dialog.
     */
    boolean salesTaxCalculationComplete = false;
    String sSalesTaxRate = "";
    /**
     * Empty until a tax quote arrives. When non-empty it must parse as a number, because
     * refreshView passes it to Double.valueOf.
     */
    String sSalesTaxAmount = "";
    /**
     * Set by the card widget's Done button. It is cleared by the refreshView that reopens the ZIP
     * dialog for sales tax.
     */
    boolean defaultSourceUpdated = false;

    @Override
    public void onAttach(Context context) {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onAttach(Context)...");
        super.onAttach(context);
        onAttachToContext(context);
    }
    /**
     * The Activity overload covers API levels below 23, where onAttach(Context) does not exist.
     * From API 23, super.onAttach(Context) also calls this overload, so the same host is stored
     * twice.
     */
    @Override
    public void onAttach(Activity activity) {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onAttach(Activity)...");
        super.onAttach(activity);
        onAttachToContext(activity);
    }
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onCreate...");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onCreateView...");
        View view = layoutInflater.inflate(R.layout.fragment_car_wash_member_club_add_billing_open_edge, viewGroup, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onViewCreated...");

        // Store Reference to Parameters in Method Scope
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Get Values Passed into the Fragment
        final String sSelectedPlanName = (String)parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_NAME");
        // Null or empty means no vehicle has been chosen yet.
        String sVehicleId = (String)parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID");

        // Add Button Event Listener for Back Button
        ImageView backButton = view.findViewById(R.id.img_car_wash_member_club_add_billing_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // Display the Previous Fragment
                TabsActivity tabsActivity = (TabsActivity)getActivity();
                // The same map goes back, so the plan screen receives the current selection.
                tabsActivity.displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
            }
        });

        // Get Flag from App Content to Indicate if The Vehicle Information View Can Be Skipped
        String sSkipVehicleInformationViewFlag = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");
        boolean bSkipVehicleInformationViewFlag = false;
        if (sSkipVehicleInformationViewFlag != null && !sSkipVehicleInformationViewFlag.isEmpty() && sSkipVehicleInformationViewFlag.equals("Y")) {
            bSkipVehicleInformationViewFlag = true;
        }

        // If No Vehicle Is Selected and the Skip Vehicle Information View Flag Is Not Set, Then Select a Vehicle
        if ((sVehicleId == null || sVehicleId.isEmpty()) && bSkipVehicleInformationViewFlag == false) {
            selectVehicleButtonPressed();
        } else {
            // Display the Vehicle Description
            vehicleDescription = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_description);
            vehicleDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    selectVehicleButtonPressed();
                }
            });

            // Display and Prepare the Select Vehicle Button
            selectVehicleButton = (ImageView) view.findViewById(R.id.img_select_vehicle);
            selectVehicleButton.setColorFilter(Color.rgb(255, 255, 255));
            selectVehicleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    selectVehicleButtonPressed();
                }
            });

            // Set the Subscription Plan Name
            TextView planName = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_name);
            planName.setText(sSelectedPlanName);

            // Set the Subscription Plan Amount
            planMonthlyPrice = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_amount);

            // Display Referral Code
            referralCode = (TextView) view.findViewById(R.id.text_referral_code_value);
            referralCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });

            // Display and Prepare the Enter Referral Code Button
            enterReferralCodeButton = (ImageView) view.findViewById(R.id.img_enter_referral_code);
            enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });

            // Display Coupon Code
            couponCode = (TextView) view.findViewById(R.id.text_coupon_code_value);
            couponCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();
                }
            });

            // Display and Prepare the Enter Coupon Code Button
            enterCouponCodeButton = (ImageView) view.findViewById(R.id.img_enter_coupon_code);
            enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();
                }
            });

            // Application Configuration to Automatically Apply Coupon Code for Wash Club Memberships
            String sCouponCodeAutoApplyMemberWashClub = AppManager.getInstance().appContent.optJSONObject("coupons").optString("couponCodeAutoApplyMember");
            // An empty value means no coupon is applied automatically.
            if (!sCouponCodeAutoApplyMemberWashClub.isEmpty()) {
                Log.i("INFO", "Member Wash Coupon Code Auto Apply Validation Check for [" + sCouponCodeAutoApplyMemberWashClub + "]");
                // Volley delivers responses on the main thread, and that thread is busy running
                // this method. So the flag set on the next line is always in place before this
                // request's response is handled. The flag stops a rejected auto-applied code from
                // showing an error alert.
                validateCouponCode(sCouponCodeAutoApplyMemberWashClub);
                checkingCouponCodeAutoApply = true;
            }

            // Display Current Selected Credit Card
            cardName = (TextView) view.findViewById(R.id.text_car_wash_membership_payment_method);
            cardName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    toggleStripeCardInputContainer();
                }
            });

            // Display and Prepare the Select Payment Method Button
            selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
            selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
            selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    toggleStripeCardInputContainer();
                }
            });

            // Prepare the Stripe Card Input Widget Container
            stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
            // Hidden until the payment method row or its button is tapped.
            stripeCardInputWidgetContainer.setVisibility(View.GONE);

            // Prepare the Stripe Card Input Widget
            stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
            stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
                @Override
                public void onFocusChange(String focusField) {
                    Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");
                    updateStripeCardInputCompleteButton();
                }
                @Override
                public void onCardComplete() {
                    Log.i("INFO", "Stripe Card Number Complete");
                    updateStripeCardInputCompleteButton();
                }
                @Override
                public void onExpirationComplete() {
                    Log.i("INFO", "Stripe Expiration Date Complete");
                    updateStripeCardInputCompleteButton();
                }
                @Override
                public void onCvcComplete() {
                    Log.i("INFO", "Stripe CVC Complete");
                    updateStripeCardInputCompleteButton();
                }
            });

            // Add Button Event Listener for Stripe Card Input Complete Button
            stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
            stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed DONE for Payment Method");

                    // Hide the Keyboard
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // getCurrentFocus() is null when no view has focus, so the window token is
                    // read only after this check.
                    if (getActivity()!= null && getActivity().getCurrentFocus() != null) {
                        inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),0);
                    }

                    // Hide the Card Input Widget Container
                    stripeCardInputWidgetContainer.setVisibility(View.GONE);

                    // If Credit Card Information Entered but not Stored on AppManager Singleton, Do So
                    if (stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null) {
                        AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                    }

                    // Set the Flag Indicating the Default Source Token Has Been Updated
                    defaultSourceUpdated = true;

                    // Refresh the View
                    refreshView();
                }
            });
            // Sets the initial Cancel label before any card field event arrives.
            updateStripeCardInputCompleteButton();

            // Prepare the Register Button
            registerButton = (Button) view.findViewById(R.id.button_car_wash_member_club_register);
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed REGISTER");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    registerButtonPressed();
                }
            });

            // Get Application Configuration to Know if the Vehicle Plan Should Be Verified
            String sVerifyVehiclePlan = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubVerifyVehiclePlan");

            // Verification needs a vehicle id and the flag "Y". It disables the register button
            // until its response refreshes the view.
            if (sVehicleId != null && !sVehicleId.isEmpty() && !sVerifyVehiclePlan.isEmpty() && sVerifyVehiclePlan.equals("Y")) {
                verifyWashClubVehiclePlan();
            }

            // Get Text References
            TextView topToolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_add_billing_title);
            TextView paymentOverview = (TextView) view.findViewById(R.id.text_car_wash_member_club_payment_overview);
            TextView cardTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_card_title);
            TextView vehicleTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_title);
            TextView planTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_title);
            TextView totalTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_total_title);
            TextView referralCodeTitle = (TextView) view.findViewById(R.id.text_referral_code_title);
            TextView couponCodeTitle = (TextView) view.findViewById(R.id.text_coupon_code_title);

            // Get Localized Strings
            String sPaymentOverview = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW");

            // Get Look and Feel Styles for the Car Wash Membership Payment Overview
            String sStyleCarWashMembershipPaymentOverview = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubAddBillingOverview");
            // A non-empty text from app content replaces the localized overview.
            if (!sStyleCarWashMembershipPaymentOverview.isEmpty()) {
                sPaymentOverview = sStyleCarWashMembershipPaymentOverview;
            }

            // Apply Localized Strings
            topToolbarTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TITLE"));
            paymentOverview.setText(sPaymentOverview);
            cardTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_CARD"));
            vehicleTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_VEHICLE"));
            planTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PLAN"));
            totalTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TOTAL"));
            referralCodeTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE"));
            couponCodeTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE"));

            // Get the Setting on If the Referral Code View Should Be Hidden
            String sHideWashClubReferralCodeInput = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideWashClubReferralCodeInput");
            // Only the exact value "Y" hides the referral row.
            if (sHideWashClubReferralCodeInput.equals("Y")) {
                // Get Reference to Referral Code Row
                RelativeLayout referralCodeRow = (RelativeLayout) view.findViewById(R.id.referral_code_row);
                referralCodeRow.setVisibility(View.GONE);
            }

            // Update the UI
            refreshView();
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onStart...");
        super.onStart();
        // Register the Broadcast Receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_OPENEDGE_CUSTOMER_RECEIVED");
        broadcastReceiver = new CarWashMemberClubAddBillingOpenEdgeFragmentReceiver(this);
        // Context.RECEIVER_NOT_EXPORTED exists only from API 33, so older levels use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(broadcastReceiver, filter);
        }
        ((BaseActivity)getActivity()).openEdgeGetCustomer();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onStop...");
        super.onStop();
        // Unregister the Broadcast Receiver
        getActivity().unregisterReceiver(broadcastReceiver);
    }
    /**
     * Holds the fragment it refreshes. It is registered only between onStart and onStop.
     */
    public class CarWashMemberClubAddBillingOpenEdgeFragmentReceiver extends BroadcastReceiver {
        private CarWashMemberClubAddBillingOpenEdgeFragment fragment;
        public CarWashMemberClubAddBillingOpenEdgeFragmentReceiver(CarWashMemberClubAddBillingOpenEdgeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashMemberClubAddBillingOpenEdgeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            String action = intent.getAction();
            // Handle the Various Web Service Types
            if (action.equals("com.belvotra.BelvoTra.WEB_SERVICE_OPENEDGE_CUSTOMER_RECEIVED")) {
                // Every customer broadcast refreshes the whole screen. That can also start the tax
                // request described at refreshView.
                fragment.refreshView();
            }
        }
    }
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onDetach...");
        super.onDetach();
        // context is null after detach. The alert builders and the Stripe client in this class
        // read it.
        this.context = null;
    }

    // Refresh View
    private void refreshView() {
        // Rebuilds every row and the register button from the arguments map, the AppManager
        // singleton and this fragment's fields. It is called after each async result and from the
        // broadcast receiver. It dereferences view fields that are assigned only in the vehicle
        // branch of onViewCreated, so it must run after that branch. It is not free of side
        // effects. When sales tax applies, it may open the ZIP dialog or start a tax request, so
        // each call made before the tax is known can start another one.
        Log.i("", "Refresh View...");

        // Get Data from Bundle
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sVehicleTypeId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID");
        String sVehicleDescription = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_DESCRIPTION");
        // Plan price, billing frequency and the sales tax flag must be present, because they are
        // dereferenced below without checks.
        String sMonthlyPlanPrice = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_MONTHLY_PRICE");
        String sBillingFrequency = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_BILLING_FREQUENCY");
        String sApplySalesTax = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_APPLY_SALES_TAX");
        final String sStripeSubscriptionPlanId = (String)parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");
        // Prepare Button to Get Color from App Content
        String sActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        Drawable registerButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        boolean registerButtonEnabled = false;

        // Set the Default Text of the Plan Pricing
        String planAmountText = AppManager.getInstance().getCurrencySymbol() + sMonthlyPlanPrice.replace(".00", "") + " " + sBillingFrequency;
        // If Additional Information, Set It
        if (!sSalesTaxAmount.isEmpty() && Double.valueOf(sSalesTaxAmount) > 0.00) {
            // The price drops ".00": "29.00" becomes "29", while "29.50" stays as it is. With
            // symbol "$", price "29.00" and tax "1.85", this line gives "$29 <frequency> (+ $1.85
            // Sales Tax)". An empty or zero tax keeps the shorter text.
            planAmountText = AppManager.getInstance().getCurrencySymbol() + sMonthlyPlanPrice.replace(".00", "") + " " + sBillingFrequency + " (+ " + AppManager.getInstance().getCurrencySymbol() + sSalesTaxAmount + " Sales Tax)";
        }
        // Set the UI Values
        planMonthlyPrice.setText(planAmountText);

        // Check to Determine if a Valid Payment Method Is Set or if Previous Payment Methods Exist
        String cardValue = "Please select a card";
        int textColor = Color.rgb(255, 255, 0);
        // Card precedence here matches processSubscription. The card typed into the widget comes
        // first, then the card stored on AppManager, then the saved sources of the Stripe
        // customer. Yellow text marks a row that still needs input; white marks a filled row.
        if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {
            if (stripeCardInputWidget.getCard() != null) {
                cardValue = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";
            } else {
                cardValue = AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
            }
            registerButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            // Applying Colors from App Content Styles
            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            boolean bApplyButtonBackgroundTopLeftColor = false;
            boolean bApplyButtonBackgroundBottomRightColor = false;
            // The literal "null" is checked because org.json's optString returns that text when
            // the key holds a JSON null. Both gradient colours must pass for the gradient to be
            // used. Otherwise the single action button colour is tried, and failing that the
            // enabled drawable resource stays.
            if (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0) {
                bApplyButtonBackgroundTopLeftColor = true;
            }
            if (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0) {
                bApplyButtonBackgroundBottomRightColor = true;
            }
            if (bApplyButtonBackgroundTopLeftColor && bApplyButtonBackgroundBottomRightColor) {
                int[] buttonBackgroundGradientColors = new int[2];
                buttonBackgroundGradientColors[0] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                buttonBackgroundGradientColors[1] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
                GradientDrawable buttonBackgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonBackgroundGradientColors);
                registerButtonDrawable = buttonBackgroundDrawable;
                // The radius is given in dp and converted to pixels, so the corners stay 8 dp on
                // every screen density.
                buttonBackgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                buttonBackgroundDrawable.setShape(GradientDrawable.RECTANGLE);
            } else if (!sActionButtonColor.isEmpty() && sActionButtonColor.indexOf("rgb") >= 0) {
                int backgroundColor = AppManager.getInstance().getColorWithRGB(sActionButtonColor);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(backgroundColor);
                registerButtonDrawable = gradientDrawable;
            }
            // Set the Text Color to White
            textColor = Color.rgb(255, 255, 255);
            // Set Register Button Enabled
            registerButtonEnabled = true;
        } else if (AppManager.getInstance().stripeCustomer != null) {
            // Getting Default Source ID
            String sDefaultSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");
            // Check Sources
            if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                String sLastFour = null;
                String sBrand = null;
                JSONArray jsonArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                // The loop stops at the source whose id equals default_source and keeps that
                // source's brand and last four digits. If no id matches, the values of the last
                // entry remain. An empty array leaves both values null, and the card row keeps its
                // prompt.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    // Get Key Strings
                    sBrand = jsonObject.optString("brand");
                    sLastFour = jsonObject.optString("last4");
                    if (jsonObject.optString("id") != null && jsonObject.optString("id").equals(sDefaultSourceId)) {
                        break;
                    }
                }
                // optString returns "" for a missing key. So with at least one entry both values
                // are non-null, and the button is enabled even if brand or last4 is empty.
                if (sLastFour != null && sBrand != null) {
                    cardValue = sBrand + " (**** " + sLastFour + ")";
                    registerButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                    // Applying Colors from App Content Styles
                    String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
                    String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
                    boolean bApplyButtonBackgroundTopLeftColor = false;
                    boolean bApplyButtonBackgroundBottomRightColor = false;
                    // Same colour rules as the widget card branch above.
                    if (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0) {
                        bApplyButtonBackgroundTopLeftColor = true;
                    }
                    if (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0) {
                        bApplyButtonBackgroundBottomRightColor = true;
                    }
                    if (bApplyButtonBackgroundTopLeftColor && bApplyButtonBackgroundBottomRightColor) {
                        int[] buttonBackgroundGradientColors = new int[2];
                        buttonBackgroundGradientColors[0] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                        buttonBackgroundGradientColors[1] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
                        GradientDrawable buttonBackgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonBackgroundGradientColors);
                        registerButtonDrawable = buttonBackgroundDrawable;
                        buttonBackgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        buttonBackgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                    } else if (!sActionButtonColor.isEmpty() && sActionButtonColor.indexOf("rgb") >= 0) {
                        int backgroundColor = AppManager.getInstance().getColorWithRGB(sActionButtonColor);
                        GradientDrawable gradientDrawable = new GradientDrawable();
                        gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                        gradientDrawable.setColor(backgroundColor);
                        registerButtonDrawable = gradientDrawable;
                    }
                    // Set the Text Color to White
                    textColor = Color.rgb(255, 255, 255);
                    // Set Register Button Enabled
                    registerButtonEnabled = true;
                }
            }
        }
        // Set Credit / Debit Card Information
        cardName.setText(cardValue);
        cardName.setTextColor(textColor);

        // Get Flag from App Content to Indicate if The Vehicle Information View Can Be Skipped
        String sSkipVehicleInformationViewFlag = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");
        boolean bSkipVehicleInformationViewFlag = false;
        if (sSkipVehicleInformationViewFlag != null && !sSkipVehicleInformationViewFlag.isEmpty() && sSkipVehicleInformationViewFlag.equals("Y")) {
            bSkipVehicleInformationViewFlag = true;
        }
        // Set Values for Vehicle
        if (bSkipVehicleInformationViewFlag) {
            textColor = Color.rgb(255, 255, 255);
            sVehicleDescription = "My Member Vehicle";
        } else if (sVehicleDescription == null || sVehicleDescription.isEmpty()) {
            sVehicleDescription = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_SELECT_VEHICLE");
            textColor = Color.rgb(255, 255, 0);
        } else {
            textColor = Color.rgb(255, 255, 255);
        }
        vehicleDescription.setText(sVehicleDescription);
        vehicleDescription.setTextColor(textColor);

        // Show / Hide the Edit Vehicle Button
        if (!bSkipVehicleInformationViewFlag) {
            selectVehicleButton.setVisibility(View.VISIBLE);
        } else {
            selectVehicleButton.setVisibility(View.GONE);
        }

        // Set Values for Referral Code
        String sReferralCodeLabel = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE");
        // Set the Referral Code Value
        if (referralCodeValue != null) {
            sReferralCodeLabel = referralCodeValue;
        }
        // Set the Text Color for the Referral Code TextView
        if (referralCodeValue == null) {
            textColor = Color.rgb(255, 255, 0);
        } else {
            textColor = Color.rgb(255, 255, 255);
        }

        // Set the Text Value for the referralCode TextView
        referralCode.setText(sReferralCodeLabel);
        // Set the Text Color for the Referral Code TextView
        referralCode.setTextColor(textColor);

        // Set Values for Coupon Code
        String sCouponCodeLabel = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE");
        // Set the Coupon Code Value
        if (couponCodeValue != null) {
            sCouponCodeLabel = couponCodeValue;
        }
        // Set the Text Color for the Coupon Code TextView
        if (couponCodeValue == null) {
            textColor = Color.rgb(255, 255, 0);
        } else {
            textColor = Color.rgb(255, 255, 255);
        }

        // Set the Text Value for the couponCode TextView
        couponCode.setText(sCouponCodeLabel);
        // Set the Text Color for the Coupon Code TextView
        couponCode.setTextColor(textColor);

        // If No Vehicle Is Selected and the Skip Vehicle Information View Flag Is Not Set, Then Disable the Button
        if ((sVehicleTypeId == null || sVehicleTypeId.isEmpty()) && bSkipVehicleInformationViewFlag == false) {
            // Set Register Button Not Enabled and Set the Action Button Drawable
            registerButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            // Runs after the card checks, so a missing vehicle disables the button even when a
            // card is present.
            registerButtonEnabled = false;
        }

        // Validation Check for If a Payment Method Exists
        boolean paymentMethodExists = true;
        // A Stripe customer object counts as a payment method even when it has no saved sources.
        if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null && AppManager.getInstance().stripeCustomer == null) {
            paymentMethodExists = false;
        }

        // sApplySalesTax must be non-null here. With "Y" and some payment method, the button stays
        // disabled until a tax result exists. With no saved ZIP, or right after a card was saved,
        // the ZIP dialog opens. Otherwise the saved ZIP is sent for a tax calculation on each
        // refresh until salesTaxCalculationComplete becomes true. The order amount is passed as an
        // empty string.
        if (sApplySalesTax.equals("Y") && paymentMethodExists) {
            // Check to Determine if a Billing ZIP Code Has Been Set (If Not Ask for It)
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String sBillingZIPCode = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_BILLING_ZIP_CODE", "");
            // The flag is cleared first, so only this refresh reopens the dialog for a changed
            // card. With no saved ZIP, every refresh opens a new dialog until a ZIP is accepted.
            if (sBillingZIPCode.isEmpty() || defaultSourceUpdated) {
                // Set the Flag
                defaultSourceUpdated = false;
                // Set Register Button Not Enabled and Set the Action Button Drawable
                registerButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                registerButtonEnabled = false;
                // Display the ZIP Code Entry Alert
                displayZipCodeEntryDialog(sStripeSubscriptionPlanId, "");
            } else {
                if (!salesTaxCalculationComplete) {
                    // Set Register Button Not Enabled and Set the Action Button Drawable
                    registerButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                    registerButtonEnabled = false;
                    // Process the ZIP Code to Get the Sales Tax Details
                    processBillingZipCode(sBillingZIPCode, sStripeSubscriptionPlanId, "");
                }
            }
        }

        // Store on Register Button
        registerButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REGISTER"));
        // Applied last so that the vehicle and sales tax checks above can override the card-based
        // decision.
        registerButton.setEnabled(registerButtonEnabled);
        registerButton.setBackground(registerButtonDrawable);
    }

    // Handle the Button Click
    private void registerButtonPressed() {
        Log.i("INFO", "Register Button Pressed");

        // Application Configuration to Display a Reminder Message Regarding Coupon Code
        String sDisplayReminderMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCouponReminderEnabled");
        if (sDisplayReminderMessage.equals("Y") && !couponReminderDisplayed && couponCodeValue == null) {
            // Get Message for Display
            String sCouponReminderMessageText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCouponReminderMessage");
            if (!sCouponReminderMessageText.isEmpty()) {
                Log.i("INFO", "Coupon Reminder Message [" + sCouponReminderMessageText + "]");
                // Display Reminder Message for User to Confirm They Do Not Have a Coupon Code
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Missing Coupon Code");
                alertDialog.setMessage(sCouponReminderMessageText);
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        registerButtonPressed();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                alertDialog.show();
                // Set after show() returns. The dialog buttons run later on the main thread, so
                // the re-entry from "No" already sees true and cannot show the reminder again.
                couponReminderDisplayed = true;
                return;
            }
        }

        // Get Application Configuration Value If Terms Conditions Exist for Wash Club Memberships
        String sWashClubTermsConditionEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubTermsConditionsEnabled");
        // Accepting the terms calls processRegistration directly, so the reminder check does not
        // run again.
        if (sWashClubTermsConditionEnabled.equals("Y")) {
            // Get Terms and Conditions Text for Wash Club
            String sWashClubTermsConditionsText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubTermsConditionsText");
            if (!sWashClubTermsConditionsText.isEmpty()) {
                // Display Terms and Conditions
                Log.i("INFO", "Wash Club Terms Conditions Text [" + sWashClubTermsConditionsText + "]");
                displayTermsConditionsDialog(sWashClubTermsConditionsText);
                return;
            }
        }
        // Process the Registration Request
        processRegistration();
    }

    /**
     * Each attempt gets a new transaction id. That id ties together the coupon, subscribe,
     * order-details and vehicle-plan requests. A validated coupon is redeemed before subscribing,
     * and only once. After a successful redemption, later attempts go straight to
     * processSubscription.
     */
    private void processRegistration() {
        Log.i("INFO", "Process Registration");

        // Set the Button Properties
        registerButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_PROCESSING"));
        // Disabled at once so a second tap cannot start another subscription. refreshView restores
        // the button after a failure.
        registerButton.setEnabled(false);

        // Generate a Transaction ID
        UUID transactionIdUUID = UUID.randomUUID();
        // Produces a lower-case UUID such as "3f2a9c1e-7b4d-4e1a-9c3b-0a1b2c3d4e5f". This differs
        // from the upper-case order reference made after payment.
        sTransactionId = transactionIdUUID.toString().toLowerCase();
        Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");

        // Check to Determine if a Coupon Code Needs to Be Processed
        if (couponCodeValue != null && !couponCodeSuccessfullyProcessed) {
            processCouponCode(couponCodeValue, "N");
        } else {
            processSubscription();
        }
    }

    // Display Terms and Conditions Dialog
    private void displayTermsConditionsDialog(String sTermsConditionsText) {
        // getView() and getActivity() must be non-null, so this may only run while the fragment is
        // shown.
        Log.i("INFO", "Display Terms Conditions Dialog");
        // Play Click Sound Effect
        View view = getView();
        view.playSoundEffect(SoundEffectConstants.CLICK);
        // Build the Dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // Define the Alert Dialog
        final AlertDialog alertDialog = dialogBuilder.create();
        // Inflate the Custom Alert Dialog
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and Set the Layout for the Dialog
        // Pass null as the parent view because its going in the dialog layout
        final View dialogView = inflater.inflate(R.layout.dialog_car_wash_member_club_terms_conditions, null);
        alertDialog.setView(dialogView);
        // Set the Terms and Conditions Text for the Dialog
        TextView termsConditionsText = (TextView) dialogView.findViewById(R.id.wash_club_term_conditions_text);
        termsConditionsText.setText(sTermsConditionsText);
        // Prepare to Process the Registration when User Presses Accept
        Button acceptTermsConditions = (Button) dialogView.findViewById(R.id.button_wash_club_term_conditions_accept);
        // Registration starts before the dialog is dismissed. The close button dismisses without
        // registering.
        acceptTermsConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Process the Registration Request
                processRegistration();
                // Hide the Dialog
                alertDialog.dismiss();
            }
        });
        // Prepare to Hide the Dialog when User Presses the Close (X) Button
        ImageView closeButton = (ImageView) dialogView.findViewById(R.id.button_wash_club_term_conditions_close);
        closeButton.setColorFilter(Color.rgb(200, 200, 200));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide the Dialog
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    // Display ZIP Code Dialog
    private void displayZipCodeEntryDialog(final String sStripeSubscriptionPlanId, final String sOrderAmount) {
        Log.i("INFO", "Display ZIP Code Entry Dialog");
        // Play Click Sound Effect
        View view = getView();
        view.playSoundEffect(SoundEffectConstants.CLICK);
        // Build the Dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // Define the Alert Dialog
        final AlertDialog alertDialog = dialogBuilder.create();
        // Inflate the Custom Alert Dialog
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and Set the Layout for the Dialog
        // Pass null as the parent view because its going in the dialog layout
        final View dialogView = inflater.inflate(R.layout.dialog_billing_zip_code, null);
        alertDialog.setView(dialogView);
        // Prepare DONE Button
        final Button buttonDone = (Button) dialogView.findViewById(R.id.button_zip_code_done);
        buttonDone.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_DONE"));
        // Only the trimmed length is checked. Exactly five characters are sent to
        // processBillingZipCode and the dialog closes. Anything else shows the alert and leaves
        // this dialog open.
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get Reference to ZIP Code InputText
                EditText zipCodeEditText = (EditText) dialogView.findViewById(R.id.input_zip_code);
                // Fetch the ZIP Code
                String sZipCode = zipCodeEditText.getText().toString().trim();
                Log.i("INFO", "Pressed Done... ZIP Code [" + sZipCode + "]");
                // Play Sound
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // Check for ZIP Code
                if (sZipCode.isEmpty() || sZipCode.length() != 5) {
                    // Show Alert to Inform User to Enter the ZIP Code
                    displayZipCodeAlert();
                } else {
                    // Process the ZIP Code
                    processBillingZipCode(sZipCode, sStripeSubscriptionPlanId, sOrderAmount);
                    // Dismiss Dialog
                    alertDialog.dismiss();
                }
            }
        });
        alertDialog.show();
    }

    // Display ZIP Code Alert
    private void displayZipCodeAlert() {
        Log.i("INFO", "Display ZIP Code Alert");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        String sMessage = "Please be sure to enter a valid 5 digit ZIP code in order to save it.";
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    // Process the Subscription for the Customer
    private void processSubscription() {
        Log.i("INFO", "Process Subscription");

        // Store Reference to Parameters in Method Scope
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sStripeSubscriptionPlanId = (String)parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");

        // Check to See If a Credit / Debit Card Is Set
        if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {
            try {
                // Create a Stripe Object
                Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                // Check Which Method to Use (Initial Input or Default)
                Card card = stripeCardInputWidget.getCard();
                if (card == null) {
                    card = AppManager.getInstance().creditDebitCard;
                }
                // Create the Token
                stripe.createToken(card, new TokenCallback() {
                    public void onSuccess(Token token) {
                        // Store Token ID
                        final String sTokenId = token.getId();
                        Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + sTokenId + "]");
                        subscribeCustomer(sTokenId, sStripeSubscriptionPlanId);
                    }
                    public void onError(Exception error) {
                        displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                        // Refresh View
                        refreshView();
                    }
                });
            } catch (Exception e) {
                // Covers failures while building the Stripe client or starting token creation.
                // Both happen synchronously, before any callback runs.
                displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                // Refresh View
                refreshView();
            }
        } else if (AppManager.getInstance().stripeCustomer != null) {
            // Getting Default Source ID
            String sSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");
            // Only reached when default_source is empty. The loop keeps overwriting sSourceId, so
            // the last entry's id wins.
            if (sSourceId.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                JSONArray jsonArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    sSourceId = jsonObject.optString("id");
                }
            }
            subscribeCustomer(sSourceId, sStripeSubscriptionPlanId);
        }
    }

    // Handle the Select Vehicle Button Click Event
    private void selectVehicleButtonPressed() {
        Log.i("INFO", "Select Vehicle Pressed");

        // Get Flag from App Content to Indicate if The Vehicle Information View Can Be Skipped
        String sSkipVehicleInformationViewFlag = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");
        boolean bSkipVehicleInformationViewFlag = false;
        if (sSkipVehicleInformationViewFlag != null && !sSkipVehicleInformationViewFlag.isEmpty() && sSkipVehicleInformationViewFlag.equals("Y")) {
            bSkipVehicleInformationViewFlag = true;
        }

        // If the Skip Vehicle Information View Flag Is Not Set, Then Display the Vehicles
        if (bSkipVehicleInformationViewFlag == false) {
            // Store Reference to Parameters in Method Scope
            HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            // Put the Value Indicating Where the Pre-Vehicles Fragment Should Return When It's Done
            parametersMap.put("com.belvotra.BelvoTra.KEY_PRE_VEHICLES_FRAGMENT_ID", "CarWashMemberClubAddBillingOpenEdge");
            parametersMap.put("com.belvotra.BelvoTra.KEY_WASH_CLUB_VEHICLES", "Y");

            // Display the Fragment
            TabsActivity tabsActivity = (TabsActivity)getActivity();
            tabsActivity.displayFragment("CarWashVehicles", "", false, parametersMap);
        }
    }

    // Handle the Button Click Event for Entering a Referral Code
    private void enterReferralCodeButtonPressed() {
        Log.i("INFO", "Enter Referral Code Pressed");
        // Play Click Sound Effect
        View view = getView();
        view.playSoundEffect(SoundEffectConstants.CLICK);
        // Build the Dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // Define the Alert Dialog
        final AlertDialog alertDialog = dialogBuilder.create();
        // Inflate the Custom Alert Dialog
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and Set the Layout for the Dialog
        // Pass null as the parent view because its going in the dialog layout
        final View dialogView = inflater.inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(dialogView);
        // Get References to Various Dialog Fields
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.referral_code_title);
        TextView dialogMessage = (TextView) dialogView.findViewById(R.id.referral_code_message);
        // Set the Dialog Information
        dialogTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_TITLE"));
        dialogMessage.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_BODY"));
        // Get a Reference to Referral Code InputText
        final EditText referralCodeET = (EditText) dialogView.findViewById(R.id.input_referral_code);
        referralCodeET.setHint(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_REFERRAL_CODE"));
        // Prepare Cancel Button
        final Button buttonCancel = (Button) dialogView.findViewById(R.id.button_referral_code_cancel);
        buttonCancel.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CANCEL"));
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");
                // Play Sound
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // Dismiss the Dialog
                alertDialog.dismiss();
            }
        });
        // Prepare DONE Button
        final Button buttonDone = (Button) dialogView.findViewById(R.id.button_referral_code_done);
        buttonDone.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_DONE"));
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get the Referral Code
                String sReferralCode = referralCodeET.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Referral Code [" + sReferralCode + "]");
                // Play Sound
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // Hide the Dialog
                alertDialog.dismiss();
                // Check for Referral Code
                if (sReferralCode.isEmpty()) {
                    // Show Alert to Inform User to Enter the Referral Code
                    displayMissingReferralCodeAlert();
                } else {
                    // Call the Web Service to Validate the Referral Code
                    validateReferralCode(sReferralCode);
                }
            }
        });
        alertDialog.show();
    }

    // Display a Missing Referral Code Alert
    private void displayMissingReferralCodeAlert() {
        Log.i("INFO", "Display Missing Referral Code Alert");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        String sMessage = "Please be sure to enter a referral code in order to save it.";
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    // Display Referral Code Error Alert
    private void displayReferralCodeErrorAlert(String sMessage) {
        Log.i("INFO", "Display Referral Code Error Alert [" + sMessage + "]");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        String sErrorLabel = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_ERROR");
        alertDialog.setTitle(sErrorLabel);
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    // Handle the Button Click Event for Entering a Coupon Code
    private void enterCouponCodeButtonPressed() {
        Log.i("INFO", "Enter Coupon Code Pressed");
        // Play Click Sound Effect
        View view = getView();
        view.playSoundEffect(SoundEffectConstants.CLICK);
        // Build the Dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // Define the Alert Dialog
        final AlertDialog alertDialog = dialogBuilder.create();
        // Inflate the Custom Alert Dialog
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and Set the Layout for the Dialog
        // Pass null as the parent view because its going in the dialog layout
        final View dialogView = inflater.inflate(R.layout.dialog_coupon_code, null);
        alertDialog.setView(dialogView);
        // Get References to Various Dialog Fields
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.coupon_code_title);
        TextView dialogMessage = (TextView) dialogView.findViewById(R.id.coupon_code_message);
        // Set the Dialog Information
        dialogTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_TITLE"));
        dialogMessage.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_BODY"));
        // Prepare Cancel Button
        final Button buttonCancel = (Button) dialogView.findViewById(R.id.button_coupon_code_cancel);
        buttonCancel.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CANCEL"));
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");
                // Play Sound
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // Dismiss the Dialog
                alertDialog.dismiss();
            }
        });
        // Prepare DONE Button
        final Button buttonDone = (Button) dialogView.findViewById(R.id.button_coupon_code_done);
        buttonDone.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_DONE"));
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get Reference to Coupon Code InputText
                EditText couponCodeET = (EditText) dialogView.findViewById(R.id.input_coupon_code);
                // Get the Coupon Code
                String sCouponCode = couponCodeET.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Coupon Code [" + sCouponCode + "]");
                // Play Sound
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // Hide the Dialog
                alertDialog.dismiss();
                // Check for Coupon Code
                if (sCouponCode.isEmpty()) {
                    // Show Alert to Inform User to Enter the Coupon Code
                    displayMissingCouponCodeAlert();
                } else {
                    // Call the Web Service to Validate the Coupon Code
                    validateCouponCode(sCouponCode);
                }
            }
        });
        alertDialog.show();
    }

    // Display a Missing Coupon Code Alert
    private void displayMissingCouponCodeAlert() {
        Log.i("INFO", "Display Missing Coupon Code Alert");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        String sMessage = "Please be sure to enter a coupon code in order to save it.";
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    // Display Coupon Code Error Alert
    private void displayCouponCodeErrorAlert(String sMessage) {
        Log.i("INFO", "Display Coupon Code Error Alert [" + sMessage + "]");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        String sErrorLabel = "Error";
        alertDialog.setTitle(sErrorLabel);
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    // Handle Stripe Card Input Container Visibility
    private void toggleStripeCardInputContainer() {
        // Get Current Visibility
        int iCurrentVis = stripeCardInputWidgetContainer.getVisibility();
        // Display or Hide Stripe Input Widget Container Based on Current Visibility
        int iNewVis = (iCurrentVis == View.GONE) ? View.VISIBLE : View.GONE;
        stripeCardInputWidgetContainer.setVisibility(iNewVis);
        // Refresh The View
        refreshView();
    }
    // Update the Stripe Card Input Complete Button
    private void updateStripeCardInputCompleteButton() {
        // Getting Values Initially
        String sCompleteButtonText = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CANCEL");
        int iCompleteButtonColor = Color.rgb(150, 150, 150);
        // Check to See If Card Number Is Set
        if (stripeCardInputWidget.getCard() != null) {
            sCompleteButtonText = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SAVE_CARD");
            iCompleteButtonColor = Color.rgb(170, 00, 00);
        }
        // Update the Button
        stripeCardInputCompleteButton.setText(sCompleteButtonText);
        stripeCardInputCompleteButton.setTextColor(iCompleteButtonColor);
    }
    // Display Error Message for Credit Card Processing
    private void displayChargeProcessingError(String sMessage) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + sMessage + "]");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Runs once the subscribe call reports success. The order reference shown to the user comes
     * from a random UUID. Only its first hyphen is removed, then ten characters are kept and
     * upper-cased. For "3f2a9c1e-7b4d-4e1a-9c3b-0a1b2c3d4e5f" that gives "3f2a9c1e7b4d-4e1a-…",
     * cut to "3f2a9c1e7b" and shown as "3F2A9C1E7B". The first hyphen sits at index 8, and after
     * it is removed the second one sits at index 12, so the ten kept characters are always
     * hexadecimal. The order-details, vehicle-plan and referral requests that follow are queued
     * without waiting for one another. The success dialog does not wait for any of them either.
     */
    private void processSuccessfulPayment(String sStripeSubscriptionId, String sDisplayTagPickup) {
        Log.i("INFO", "Process Successful Payment... Stripe Subscription ID [" + sStripeSubscriptionId + "], Display Tag Pickup [" + sDisplayTagPickup + "]");

        // Finalize the Button
        registerButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_PAYMENT_SUCCESSFUL"));

        // Generate a Random UUID
        UUID uuidOrder = UUID.randomUUID();
        // Create a Reference ID
        String sOrderReferenceId = uuidOrder.toString();
        // Remove the Minus Sign
        sOrderReferenceId = sOrderReferenceId.replaceFirst("-", "");
        // Only Get the First 10 Characters
        sOrderReferenceId = sOrderReferenceId.substring(0, 10);
        // Make Letters Upper Case
        sOrderReferenceId = sOrderReferenceId.toUpperCase();

        // Store Reference to Parameters in Method Scope
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Store the Plan Details for the Wash Club Membership
        saveSubscriptionOrderDetails(sOrderReferenceId, (String)parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID"), sStripeSubscriptionId);

        // Save Vehicle Plan
        saveVehiclePlan(sStripeSubscriptionId);

        // Check to See If a Referral Code Was Used
        if (referralCodeValue != null) {
            // Process the Referral Code
            processReferralCode(referralCodeValue);
        }

        // Set OneSignal Values for This Customer
        try {
            // Setting OneSignal Tag for Subscription
            JSONObject data = new JSONObject();
            // JSONObject.put declares JSONException, so the catch is needed to compile. With this
            // fixed key and value it does not fire.
            data.put("activeSubscription", "Y");
            OneSignal.sendTags(data);
        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
        // Reference to SharedPreferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.belvotra.BelvoTra.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        // commit() writes synchronously, so the flag is saved before the dialog appears.
        editor.commit();

        // Get the Plan Name
        String sPlanName = (String)parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_NAME");

        // Check for App Language Code
        String sLanguageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
        String sMessage = "Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + sPlanName + ". " +
                "Your order ID is " + sOrderReferenceId + ".";
        // Check for Language Code
        if (sLanguageCode.equals("it")) {
            sMessage = "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo e il tuo piano " + sPlanName + " e ora attivo, " +
                    "l'ID del tuo ordine e " + sOrderReferenceId + ". Riceverai il ticket del servizio direttamente nella tua casella email.";
        }

        // Show an Alert to User
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Registration Complete!");
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Determine if Tag Pickup
                        displayNextView(sDisplayTagPickup);
                    }
                });
        alertDialog.show();
    }

    // Display Generic Error
    private void displayError(String sTitle, String sMessage) {
        Log.i("INFO", "Display Error... Title [" + sTitle + "], Message [" + sMessage + "]");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(sTitle);
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }
    /**
     * Any value other than "Y" leads to the summary screen, and the value must be non-null. Both
     * screens receive null parameters.
     */
    public void displayNextView(String sDisplayTagPickup) {
        Log.i("INFO", "Display Next View... Tag Pickup Flag [" + sDisplayTagPickup + "]");
        // Display Next View
        if (sDisplayTagPickup.equals("Y")) {
            TabsActivity tabsActivity = (TabsActivity) getActivity();
            tabsActivity.displayFragment("CarWashMemberClubTagPickup", "", false, null);
        } else {
            TabsActivity tabsActivity = (TabsActivity) getActivity();
            tabsActivity.displayFragment("CarWashMemberClubSummary", "", false, null);
        }
    }

    // URL Encode a Query String Value
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    // Validate Referral Code
    private void validateReferralCode(final String sReferralCode) {
        Log.i("INFO", "Validate Referral Code [" + sReferralCode + "]");
        // Reference to SharedPreferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserEmail = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        // Define complete web service endpoint string
        String webService = "https://www.carwash-api.example/ws/app/validatereferralcode.php";
        // Only the email and the code go through encodeQueryValue. The app id is inserted exactly
        // as returned.
        String url = webService + "?appid=" +  AppManager.getInstance().getAppId() + "&email=" + encodeQueryValue(sUserEmail) + "&referralcode=" + encodeQueryValue(sReferralCode);
        // Pass in null as the request body because the parameters are in the URL
        // Pass in anonymous objectRequest class that overrides the Response.Listener onResponse() Method
        JsonObjectRequest objectRequest =
                new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                    // What should happen when the response is returned
                    @Override
                    public void onResponse(JSONObject response) {
                        // Store the response value to be displayed in the Log
                        Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");
                        try {
                            // The service answers with a boolean "error" and, when that is true,
                            // an "errorMessage". A missing key lands in the catch and shows the
                            // generic alert.
                            boolean error = response.getBoolean("error");
                            if (error) {
                                String sErrorMessage = response.getString("errorMessage");
                                displayReferralCodeErrorAlert(sErrorMessage);
                            } else {
                                referralCodeValue = sReferralCode;
                                // Refresh View
                                refreshView();
                            }
                        } catch (JSONException e) {
                            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                            displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle error
                        Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");
                        displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                    }
                }
                ) {
                    @Override
                    public Map < String, String > getHeaders () throws AuthFailureError {
                        HashMap < String, String > headers = new HashMap < > ();
                        // Every request in this class sends the access token in this header, read
                        // when Volley builds the request.
                        headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                        return headers;
                    }
                };
        // Turn off caching
        objectRequest.setShouldCache(false);
        // Invoke the JsonObjectRequest
        AppManager.getInstance().httpRequestQueue.add(objectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
    // Validate Coupon Code
    private void validateCouponCode(final String sCouponCode) {
        Log.i("INFO", "Validate Coupon Code [" + sCouponCode + "]");
        // Reference to SharedPreferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserEmail = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        // Store Reference to Parameters in Method Scope
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sTempRFIDNumber = (String)parametersMap.get("com.belvotra.BelvoTra.KEY_RFID_TAG_NUMBER");
        if (sTempRFIDNumber == null) {
            sTempRFIDNumber = "";
        }
        final String sRFIDNumber = sTempRFIDNumber;
        String sPlanId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");
        // Define complete web service endpoint string
        String webService = "https://www.carwash-api.example/ws/app/validatecouponcode.php";
        // The total is fixed at 0.00 and the source at MEMBER. Location, RFID and plan id are
        // inserted as stored, and an absent RFID becomes an empty value.
        String url = webService + "?appid=" +  AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + encodeQueryValue(sUserEmail) + "&couponcode=" + encodeQueryValue(sCouponCode) + "&total=0.00&source=MEMBER&rfid=" + sRFIDNumber + "&planid=" + sPlanId;
        // Pass in null as the request body because the parameters are in the URL
        // Pass in anonymous objectRequest class that overrides the Response.Listener onResponse() Method
        JsonObjectRequest objectRequest =
                new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                    // What should happen when the response is returned
                    @Override
                    public void onResponse(JSONObject response) {
                        // Store the response value to be displayed in the Log
                        Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");
                        try {
                            boolean error = response.getBoolean("error");
                            if (error) {
                                // An auto-applied code that the server rejects is dropped
                                // silently. A code the user typed shows the server's message.
                                if (!checkingCouponCodeAutoApply) {
                                    String sErrorMessage = response.getString("errorMessage");
                                    displayCouponCodeErrorAlert(sErrorMessage);
                                }
                            } else {
                                couponCodeValue = sCouponCode;
                                // Refresh View
                                refreshView();
                            }
                            // Turn Off Flag
                            checkingCouponCodeAutoApply = false;
                        } catch (JSONException e) {
                            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                            displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle error
                        Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");
                        displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                    }
                }
                ) {
                    @Override
                    public Map < String, String > getHeaders () throws AuthFailureError {
                        HashMap < String, String > headers = new HashMap < > ();
                        headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                        return headers;
                    }
                };
        // Turn off caching
        objectRequest.setShouldCache(false);
        // Invoke the JsonObjectRequest
        AppManager.getInstance().httpRequestQueue.add(objectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    // Subscribing Customer for Plan
    private void subscribeCustomer(String sSourceTokenId, String sSubscriptionPlanId) {
        Log.i("INFO", "Subscribe Customer... Token ID [" + sSourceTokenId + "], Subscription Plan ID [" + sSubscriptionPlanId + "]");
        // Reference to SharedPreferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserEmail = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        // Get the Billing ZIP Code
        String sBillingZIPCode = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_BILLING_ZIP_CODE", "");
        // Store Reference to Parameters in Method Scope
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Get the Discounts
        String discountedPlans = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_DISCOUNTED_PLANS");
        // Define post parameters web service endpoint string
        Map < String, String > postParams = new HashMap <> ();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", sUserEmail);
        postParams.put("source", sSourceTokenId);
        postParams.put("planid", sSubscriptionPlanId);
        postParams.put("locationid", sLocationId);
        postParams.put("transactionid", sTransactionId);
        postParams.put("salestaxrate", sSalesTaxRate);
        postParams.put("billingzipcode", sBillingZIPCode);
        postParams.put("discount", discountedPlans);

        String url = "https://www.carwash-api.example/ws/app/stripesubscribecustomer.php";
        // Pass in the post params as the request body
        // Pass in anonymous objectRequest class that overrides the Response.Listener onResponse() Method
        JsonObjectRequest objectRequest =
                new JsonObjectRequest(url, new JSONObject(postParams), new Response.Listener<JSONObject>() {
                    // What should happen when the response is returned
                    @Override
                    public void onResponse(JSONObject response) {
                        // Store the response value to be displayed in the Log
                        Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");
                        try {
                            // On success, both "stripeSubscriptionId" and "displayTagPickup" must
                            // be present. If either is missing, control goes to the catch below
                            // and the payment error is shown.
                            boolean error = response.getBoolean("error");
                            if (error) {
                                String errorMessage = response.getString("errorMessage");
                                displayChargeProcessingError(errorMessage);
                                // Refresh View
                                refreshView();
                            } else {
                                // Get the Values
                                final String sStripeSubscriptionId = response.getString("stripeSubscriptionId");
                                // Get the Tag Pickup Value
                                final String sDisplayTagPickup = response.getString("displayTagPickup");
                                // Process the Successful Payment
                                processSuccessfulPayment(sStripeSubscriptionId, sDisplayTagPickup);
                            }
                        } catch (JSONException e) {
                            Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + e.getMessage() + "]");
                            displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                            // Refresh View
                            refreshView();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle error (no network response exists when the request never got an answer)
                        String sStatusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "";
                        // The body bytes are decoded with the platform default charset, only for
                        // the log.
                        String sRawData = error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "";
                        Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + sStatusCode + "], Raw Data [" + sRawData + "]");
                        displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                        // Refresh View
                        refreshView();
                    }
                }
                ) {
                    @Override
                    public Map < String, String > getHeaders () throws AuthFailureError {
                        HashMap < String, String > headers = new HashMap < > ();
                        headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                        return headers;
                    }
                };
        // Turn off caching
        objectRequest.setShouldCache(false);
        // Set No Timeout and No Retries
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        // Invoke the JsonObjectRequest
        AppManager.getInstance().httpRequestQueue.add(objectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }

    // Process Coupon Code
    private void processCouponCode(final String sCouponCode, String sAlreadyProcessed) {
        Log.i("INFO", "Process Coupon Code [" + sCouponCode + "], Already Processed [" + sAlreadyProcessed + "]");
        // Reference to SharedPreferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String sUserEmail = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        // Store Reference to Parameters in Method Scope
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");

        // Define complete web service endpoint string
        String webService = "https://www.carwash-api.example/ws/app/processcouponcode.php";
        String url = webService + "?appid=" +  AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + encodeQueryValue(sUserEmail) + "&couponcode=" + encodeQueryValue(sCouponCode) + "&processed=" + sAlreadyProcessed + "&source=MEMBER&planid=" + sPlanId + "&transactionid=" + sTransactionId + "&salestaxrate=" + sSalesTaxRate;
        // Pass in null as the request body because the parameters are in the URL
        // Pass in anonymous objectRequest class that overrides the Response.Listener onResponse() Method
        JsonObjectRequest objectRequest =
                new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                    // What should happen when the response is returned
                    @Override
                    public void onResponse(JSONObject response) {
                        // Store the response value to be displayed in the Log
                        Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + response.toString() + "]");
                        try {
                            boolean error = response.getBoolean("error");
                            // A missing "error" key throws here and leaves the flag unchanged. The
                            // view is refreshed, and the subscription still proceeds.
                            couponCodeSuccessfullyProcessed = !error;
                            Log.i("INFO", "Process Coupon Code Complete... Error [" + error + "]");
                        } catch (JSONException e) {
                            Log.i("INFO", "Error Parsing JSON (Process Coupon Code)... Message [" + e.getMessage() + "]");
                            // Refresh View
                            refreshView();
                        }
                        // Process the Subscription
                        processSubscription();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle error
                        Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");
                        // Process the Subscription
                        processSubscription();
                    }
                }
                ) {
                    @Override
                    public Map < String, String > getHeaders () throws AuthFailureError {
                        HashMap < String, String > headers = new HashMap < > ();
                        headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                        return headers;
                    }
                };
        // Turn off caching
        objectRequest.setShouldCache(false);
        // Set No Timeout and No Retries
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        // Invoke the JsonObjectRequest
        AppManager.getInstance().httpRequestQueue.add(objectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
    // Process Referral Code
    private void processReferralCode(final String sReferralCode) {
        Log.i("INFO", "Process Referral Code [" + sReferralCode + "]");
        // Reference to SharedPreferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String sUserEmail = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        // Define complete web service endpoint string
        String webService = "https://www.carwash-api.example/ws/app/processreferralcode.php";
        String url = webService + "?appid=" +  AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + encodeQueryValue(sUserEmail) + "&referralcode=" + encodeQueryValue(sReferralCode);
        // Pass in null as the request body because the parameters are in the URL
        // Pass in anonymous objectRequest class that overrides the Response.Listener onResponse() Method
        JsonObjectRequest objectRequest =
                new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Store the response value to be displayed in the Log
                        Log.i("INFO", "Web Service Response (Process Referral Code) = [" + response.toString() + "]");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle error
                        Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");
                    }
                }
                ) {
                    @Override
                    public Map < String, String > getHeaders () throws AuthFailureError {
                        HashMap < String, String > headers = new HashMap < > ();
                        headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                        return headers;
                    }
                };
        // Turn off caching
        objectRequest.setShouldCache(false);
        // Set No Timeout and No Retries
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        // Invoke the JsonObjectRequest
        AppManager.getInstance().httpRequestQueue.add(objectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    // Save the Subscription Details
    private void saveSubscriptionOrderDetails(String sOrderReferenceId, String sPlanId, String sStripeSubscriptionId) {
        Log.i("INFO", "Save Subscription Order Details... Order Reference ID [" + sOrderReferenceId + "], Subscription Plan ID [" + sPlanId + "]");
        // Reference to SharedPreferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Get the Email Address
        String sUserEmail = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        // Get the Location ID
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        // Get the Billing ZIP Code
        String sBillingZIPCode = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_BILLING_ZIP_CODE", "");
        // Get the Coupon Code
        String sCouponCode = "";
        if (couponCodeValue != null) {
            sCouponCode = couponCodeValue;
        }
        // Define post parameters web service endpoint string
        Map<String, String> postParams = new HashMap<>();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String discountedPlans = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_DISCOUNTED_PLANS");
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", sUserEmail);
        postParams.put("orderid", sOrderReferenceId);
        postParams.put("planid", sPlanId);
        postParams.put("locationid", sLocationId);
        postParams.put("discount", discountedPlans);
        postParams.put("stripesubscriptionid", sStripeSubscriptionId);
        postParams.put("couponcode", sCouponCode);
        postParams.put("transactionid", sTransactionId);
        postParams.put("salestaxrate", sSalesTaxRate);
        postParams.put("salestaxamount", sSalesTaxAmount);
        postParams.put("billingzipcode", sBillingZIPCode);

        String url = "https://www.carwash-api.example/ws/app/savesubscriptiondetails.php";
        // Pass in the post params as the request body
        // Pass in anonymous objectRequest class that overrides the Response.Listener onResponse() Method
        JsonObjectRequest objectRequest =
                new JsonObjectRequest(url, new JSONObject(postParams), new Response.Listener<JSONObject>() {
                    // What should happen when the response is returned
                    @Override
                    public void onResponse(JSONObject response) {
                        // Store the response value to be displayed in the Log
                        Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");
                        // Reload the App Content
                        BaseActivity activity = (BaseActivity)getActivity();
                        activity.getAppContent("com.belvotra.BelvoTra.SOURCE_CAR_WASH_MEMBERSHIP_PURCHASED");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle error
                        Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");
                    }
                }
                ) {
                    @Override
                    public Map < String, String > getHeaders () throws AuthFailureError {
                        HashMap < String, String > headers = new HashMap < > ();
                        headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                        return headers;
                    }
                };
        // Turn off caching
        objectRequest.setShouldCache(false);
        // Set No Timeout and No Retries
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        // Invoke the JsonObjectRequest
        AppManager.getInstance().httpRequestQueue.add(objectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }

    // Save Vehicle Plan
    private void saveVehiclePlan(String sStripeSubscriptionId) {
        Log.i("INFO", "Save Vehicle Plan");
        // Reference to SharedPreferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Get the Email Address
        String sUserEmail = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        // Set Parameters
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Define post parameters web service endpoint string
        Map<String, String> postParams = new HashMap<String, String>();
        // Put Values
        String sStripeSubscriptionPlanId =  (String)parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");
        String sStripeSubscriptionPlanName =  (String)parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_NAME");
        String discountedPlans = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_DISCOUNTED_PLANS");
        String sVehicleTypeId = (String)parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID");
        if (sVehicleTypeId == null) {
            sVehicleTypeId = "";
        }
        String tempRFIDNumber = (String)parametersMap.get("com.belvotra.BelvoTra.KEY_RFID_TAG_NUMBER");
        if (tempRFIDNumber == null) {
            tempRFIDNumber = "";
        }
        final String sRFIDNumber = tempRFIDNumber;
        postParams.put("appid",  AppManager.getInstance().getAppId());
        postParams.put("locationid", sLocationId);
        postParams.put("email", sUserEmail);
        postParams.put("planid", sStripeSubscriptionPlanId);
        postParams.put("planname", sStripeSubscriptionPlanName);
        postParams.put("discount", discountedPlans);
        postParams.put("vehicleid", sVehicleTypeId);
        postParams.put("stripesubscriptionid", sStripeSubscriptionId);
        postParams.put("newversion", "Y");
        postParams.put("transactionid", sTransactionId);
        postParams.put("salestaxrate", sSalesTaxRate);
        postParams.put("salestaxamount", sSalesTaxAmount);
        postParams.put("rfid", sRFIDNumber);

        String url = "https://www.carwash-api.example/ws/app/savevehicleplan.php";
        // Pass in the post params as the request body
        // Pass in anonymous objectRequest class that overrides the Response.Listener onResponse() Method
        JsonObjectRequest objectRequest =
                new JsonObjectRequest(url, new JSONObject(postParams), new Response.Listener<JSONObject>() {
                    // What should happen when the response is returned
                    @Override
                    public void onResponse(JSONObject response) {
                        // Store the response value to be displayed in the Log
                        Log.i("INFO", "Web Service Response (Save Vehicle Plan) = [" + response.toString() + "]");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle error
                        Log.i("INFO", "Error in Web Service Response (Save Vehicle Plan)... Error Message [" + error.getMessage() + "]");
                    }
                }
                ) {
                    @Override
                    public Map < String, String > getHeaders () throws AuthFailureError {
                        HashMap < String, String > headers = new HashMap < > ();
                        headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                        return headers;
                    }
                };
        // Turn off caching
        objectRequest.setShouldCache(false);
        // Set No Timeout and No Retries
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        // Invoke the JsonObjectRequest
        AppManager.getInstance().httpRequestQueue.add(objectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }

    // Process ZIP CODE
    private void processBillingZipCode(final String sBillingZipCode, String sPlanId, String sAmount) {
        Log.i("INFO", "Process Billing ZIP Code... ZIP Code [" + sBillingZipCode + "], Plan ID [" + sPlanId + "], Order Amount [" + sAmount + "]");
        // Reference to SharedPreferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String sUserEmail = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        // Define post parameters web service endpoint string
        Map<String, String> postParams = new HashMap<String, String>();
        // Put Values
        postParams.put("appid",  AppManager.getInstance().getAppId());
        postParams.put("locationid", sLocationId);
        postParams.put("email", sUserEmail);
        postParams.put("zipcode", sBillingZipCode);
        postParams.put("planid", sPlanId);
        postParams.put("amount", sAmount);

        String url = "https://www.carwash-api.example/ws/app/processbillingzipcode.php";
        // Pass in the post params as the request body
        // Pass in anonymous objectRequest class that overrides the Response.Listener onResponse() Method
        JsonObjectRequest objectRequest =
                new JsonObjectRequest(url, new JSONObject(postParams), new Response.Listener<JSONObject>() {
                    // What should happen when the response is returned
                    @Override
                    public void onResponse(JSONObject response) {
                        // Store the response value to be displayed in the Log
                        Log.i("INFO", "Web Service Response (Process Billing ZIP Code) = [" + response.toString() + "]");
                        try {
                            boolean error = response.getBoolean("error");
                            if (error){
                                String errorMessage = response.getString("errorMessage");
                                // On a server error salesTaxCalculationComplete stays false, so
                                // the register button stays disabled.
                                displayError("Error", errorMessage);
                            } else {
                                String salesTaxAmount = response.getString("salesTaxAmount");
                                String stripeSubscriptionPlanIdSalesTax = response.getString("stripeSubscriptionPlanIdSalesTax");
                                String salesTaxRate = response.getString("salesTaxRate");
                                // Store BILLING ZIP Code
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("com.belvotra.BelvoTra.KEY_BILLING_ZIP_CODE", sBillingZipCode);
                                // commit() writes synchronously, so the ZIP is saved before the
                                // refresh below reads it.
                                editor.commit();

                                Log.i("INFO", "ZIP Code Received... Sales Tax Amount [" + salesTaxAmount + "], Sales Tax Rate [" + salesTaxRate + "], Sales Tax Plan ID [" + stripeSubscriptionPlanIdSalesTax + "]");

                                // These strings feed the price row, where the amount is parsed
                                // with Double.valueOf. They are also sent in the subscribe,
                                // order-details and vehicle-plan requests.
                                sSalesTaxRate = salesTaxRate;
                                sSalesTaxAmount = salesTaxAmount;
                                salesTaxCalculationComplete = true;
                                // Refresh the View
                                refreshView();
                            }
                        } catch (JSONException e) {
                            Log.i("INFO", "Error Parsing JSON (Process Billing ZIP Code)... Message [" + e.getMessage() + "]");
                            displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle error
                        Log.i("INFO", "Error in Web Service Response (Process Billing ZIP Code)... Error Message [" + error.getMessage() + "]");
                        displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
                    }
                }
                ) {
                    @Override
                    public Map < String, String > getHeaders () throws AuthFailureError {
                        HashMap < String, String > headers = new HashMap < > ();
                        headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                        return headers;
                    }
                };
        // Turn off caching
        objectRequest.setShouldCache(false);
        // Set No Timeout and No Retries
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        // Invoke the JsonObjectRequest
        AppManager.getInstance().httpRequestQueue.add(objectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }

    // Verify Wash Club Vehicle Plan
    private void verifyWashClubVehiclePlan() {
        Log.i("INFO", "Verify Wash Club Vehicle Plan");
        // Disable Button to Prevent Multiple Clicks
        registerButton.setEnabled(false);
        // Reference to SharedPreferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String sUserEmail = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        // Store Reference to Parameters in Method Scope
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sVehicleTypeId = (String)parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID");
        String sPlanId = (String)parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");

        // Define post parameters web service endpoint string
        Map<String, String> postParams = new HashMap<String, String>();
        // Put Values
        postParams.put("appid",  AppManager.getInstance().getAppId());
        postParams.put("locationid", sLocationId);
        postParams.put("email", sUserEmail);
        postParams.put("vehicleid", sVehicleTypeId);
        postParams.put("planid", sPlanId);

        String url = "https://www.carwash-api.example/ws/app/verifywashclubvehicleplan.php";
        // Pass in the post params as the request body
        // Pass in anonymous objectRequest class that overrides the Response.Listener onResponse() Method
        JsonObjectRequest objectRequest =
                new JsonObjectRequest(url, new JSONObject(postParams), new Response.Listener<JSONObject>() {
                    // What should happen when the response is returned
                    @Override
                    public void onResponse(JSONObject response) {
                        // Store the response value to be displayed in the Log
                        Log.i("INFO", "Web Service Response (Verify Wash Club Vehicle Plan) = [" + response.toString() + "]");
                        try {
                            boolean error = response.getBoolean("error");
                            if (error){
                                String errorMessage = response.getString("errorMessage");
                                // Clearing the vehicle id and description in the arguments makes
                                // refreshView show the select-vehicle prompt. Registration then
                                // stays disabled unless skipping is on.
                                displayError("Invalid Selection", errorMessage);
                                // Store Reference to Parameters in Method Scope
                                HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                                // Set the Values
                                parametersMap.put("com.belvotra.BelvoTra.KEY_VEHICLE_ID", "");
                                parametersMap.put("com.belvotra.BelvoTra.KEY_VEHICLE_DESCRIPTION", "");
                            }
                            // Refresh the View
                            refreshView();
                        } catch (JSONException e) {
                            Log.i("INFO", "Error Parsing JSON (Verify Wash Club Vehicle Plan)... Message [" + e.getMessage() + "]");
                            displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle error
                        Log.i("INFO", "Error in Web Service Response (Verify Wash Club Vehicle Plan)... Error Message [" + error.getMessage() + "]");
                        displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
                    }
                }
                ) {
                    @Override
                    public Map < String, String > getHeaders () throws AuthFailureError {
                        HashMap < String, String > headers = new HashMap < > ();
                        headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                        return headers;
                    }
                };
        // Turn off caching
        objectRequest.setShouldCache(false);
        // Set No Timeout and No Retries
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        // Invoke the JsonObjectRequest
        AppManager.getInstance().httpRequestQueue.add(objectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }
}
