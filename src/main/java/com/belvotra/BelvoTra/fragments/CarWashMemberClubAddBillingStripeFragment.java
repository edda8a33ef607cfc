/*
 * Runs the wash-club checkout screen. It shows the chosen plan, the vehicle, the price with any
 * sales tax, the referral and coupon codes, and a payment method, then registers the membership.
 * The payment method comes from a Stripe card widget, a saved Stripe customer source or a
 * CardConnect account. refreshView rebuilds every label and the Register state from the argument
 * map, AppManager and this fragment's fields, and runs again after server replies and broadcasts.
 * Register passes through a coupon reminder, a terms dialog, coupon processing and a subscription
 * call chosen by memberPosType, then reaches processSuccessfulPayment, which saves the order and
 * picks the next screen.
 */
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
import android.net.Uri;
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
import com.bolt.consumersdk.domain.CCConsumerAccount;
import com.bolt.consumersdk.views.payment.accounts.PaymentAccountsActivity;
import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.BaseActivity;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.belvotra.BelvoTra.utilities.CardConnectApiBridge;
import com.belvotra.BelvoTra.utilities.Constants;
import com.onesignal.OneSignal;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment must be created with a Serializable HashMap stored under BUNDLE_PARAMETERS_MAP in
 * its arguments. Every method that needs plan or vehicle data reads that map again rather than
 * caching it. selectVehicleButtonPressed and the vehicle-plan check write into the same map
 * object, so later reads in refreshView and the save calls see those changes.
 */
public class CarWashMemberClubAddBillingStripeFragment extends Fragment {

    /**
     * Host context, assigned in onAttachToContext and set back to null in onDetach. The dialogs,
     * the keyboard service lookup and the Stripe client are all built from it, so they depend on
     * the fragment still being attached when they run.
     */
    Context context;
    FrameLayout frameLayout;
    Button registerButton;
    TextView vehicleDescription;
    ImageView selectVehicleButton;
    TextView planMonthlyPrice;
    TextView cardName;
    TextView couponCode;
    TextView referralCode;
    TextView stripeCardInputCompleteButton;

    ImageView enterReferralCodeButton;
    ImageView enterCouponCodeButton;
    ImageView selectPaymentMethodButton;
    /**
     * Null means no referral code has been accepted. It becomes non-null only when
     * validateReferralCode gets a reply whose error is false. processSuccessfulPayment submits it
     * to the server only in that case.
     */
    String referralCodeValue = null;
    /**
     * Null means no coupon is applied. It is set only from a successful validateCouponCode reply,
     * which covers both a typed code and the auto-apply code. While it is null, refreshView shows
     * the enter-to-save prompt in yellow and the coupon reminder may appear on Register.
     */
    String couponCodeValue = null;
    /**
     * Set from the processCouponCode reply. Once true, a later Register attempt on the same
     * fragment skips processCouponCode and goes straight to processSubscription. A coupon the
     * server has already accepted is therefore not submitted again when a subscription call fails
     * and the user presses Register once more.
     */
    boolean couponCodeSuccessfullyProcessed = false;
    /**
     * True while the auto-apply coupon from appContent is being checked. In that mode the
     * validation reply handler suppresses the server's rejection message, and it resets the flag
     * after any reply it can parse.
     */
    boolean checkingCouponCodeAutoApply = false;
    /**
     * A new UUID is created for each registration attempt in processRegistration. The coupon,
     * subscription, plan-creation, order-details and vehicle-plan calls of that attempt all send
     * this same value as transactionid.
     */
    String sTransactionId = "";
    /**
     * Limits the coupon reminder to one showing per fragment instance. It is set as soon as the
     * dialog is shown, before the user has answered.
     */
    boolean couponReminderDisplayed = false;
    /**
     * Set only by a successful processBillingZipCode reply. While it is false, a plan that applies
     * sales tax makes each refreshView start another lookup with the saved ZIP and keep Register
     * disabled.
     */
    boolean salesTaxCalculationComplete = false;
    /**
     * Rate and amount come back from the billing ZIP lookup as strings and are forwarded unchanged
     * to the coupon, subscription and save calls. Both stay empty until a lookup succeeds.
     * refreshView parses sSalesTaxAmount with Double.valueOf, so it must be either empty or
     * numeric.
     */
    String sSalesTaxRate = "";
    String sSalesTaxAmount = "";
    /**
     * Raised when the card form's Done button is pressed. The next refreshView that applies sales
     * tax clears it and reopens the ZIP dialog even if a ZIP is already saved. The tax is then
     * looked up again after the payment source changes.
     */
    boolean defaultSourceUpdated = false;

    /**
     * Account chosen in PaymentAccountsActivity and delivered through onActivityResult; it is null
     * until then. While it is null, refreshView shows the select prompt for the cardconnect
     * processor. Both drb plan calls read its account id without a null check.
     */
    CCConsumerAccount cardConnectSelectedPaymentMethod = null;

    // DRB POS
    String sDrbInitialWashCode = "";
    /**
     * Filled from a drb_sitewatch or drb_patheon plan reply before processSuccessfulPayment runs.
     * saveVehiclePlan posts all four values, and displayNextView passes the wash code and sale id
     * to the tag pickup screen. On the beacon path they stay empty strings.
     */
    String sDrbSaleId = "";
    String sDrbPatheonVehicleId = "";
    String sDrbPatheonPlanId = "";

    /**
     * getCard() on this widget returns null until the entered card is complete. refreshView,
     * processSubscription and the Done button all prefer a non-null widget card over
     * AppManager.creditDebitCard.
     */
    CardInputWidget stripeCardInputWidget;
    /**
     * Wraps the card widget. It starts hidden, displayCreditCardInputForm toggles it for the
     * stripe processor, and the Done button hides it again.
     */
    RelativeLayout stripeCardInputWidgetContainer;

    public CarWashMemberClubAddBillingStripeFragment() {
        // Required empty public constructor
    }

    /**
     * Both onAttach overloads feed onAttachToContext, so context is set whichever one the platform
     * calls. When both run, the same host object is simply stored twice.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onAttach(Context)...");
        onAttachToContext(context);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onCreate...");
    }

    /**
     * Only inflates the layout. attachToRoot is false because the fragment manager adds the
     * returned view itself. All wiring happens in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_member_club_add_billing_stripe,container,false);
    }

    /**
     * Wires the screen in a fixed order: background, back button, the possible jump to vehicle
     * selection, rows with their tap handlers, the auto-apply coupon, the card widget, Register,
     * the vehicle-plan check, the labels, and finally one refreshView. refreshView reads every
     * view field assigned above it, which is why it comes last.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onViewCreated...");

        Bundle bundle = this.getArguments();
        // Declared final because the back button's listener captures it and hands this same map
        // back to the plan screen, carrying the current selections with it.
        final HashMap parametersMap = (HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedPlanName = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_NAME");
        String vehicleId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID");

        // Background Image
        String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
        // This ImageView only serves as a Picasso target and is not added to the layout. After a
        // successful load its drawable is copied onto the container's background.
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_member_club_add_billing_stripe_container);
        // Picasso rejects an empty path string, so an unset URL is passed as null instead. The
        // container background is replaced only in onSuccess; on failure the layout's own
        // background stays.
        Picasso.with(view.getContext()).load(backgroundImageUrl.isEmpty() ? null : backgroundImageUrl).into(backgroundImage, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                frameLayout.setBackground(backgroundImage.getDrawable());
            }

            @Override
            public void onError() {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }

        });

        // Body Text Color
        String bodyTextColorSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");
        // Body text falls back to black. The setting is parsed with getColorWithRGB only when it
        // contains the text rgb; any other format keeps black.
        int bodyTextColor = Constants.COLOR_BLACK;
        if (!bodyTextColorSetting.isEmpty() && bodyTextColorSetting.indexOf("rgb")>=0) {
            bodyTextColor = AppManager.getInstance().getColorWithRGB(bodyTextColorSetting);
        }

        // Back Button
        ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_add_billing_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                TabsActivity tabsActivity = (TabsActivity)getActivity();
                // Going back passes the same argument map, so the plan screen receives whatever
                // vehicle and plan keys are currently stored in it.
                tabsActivity.displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
            }
        });

       // If no Vehicle specified and the Vehicle Information screen is not skipped, just select a Vehicle when entering the screen
        String skipWashClubVehicleInformationView = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");
        // Only the exact value Y skips the vehicle step. Empty, lowercase or any other value means
        // a vehicle must be chosen.
        boolean skipVehicleInformation = ((!skipWashClubVehicleInformationView.isEmpty()) && (skipWashClubVehicleInformationView.equals("Y")));
        // With no vehicle id and the vehicle step not skipped, the screen hands over straight away
        // to the vehicles screen. It returns before the remaining views are wired and before
        // refreshView runs.
        if ((vehicleId==null || vehicleId.isEmpty()) && !skipVehicleInformation) {
            selectVehicleButtonPressed();
            return;
        }

        // Vehicle Information
        vehicleDescription = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_description);
        // The description text and the arrow icon both open vehicle selection.
        // selectVehicleButtonPressed itself returns without doing anything when the vehicle step
        // is skipped.
        vehicleDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                selectVehicleButtonPressed();
            }
        });
        selectVehicleButton = (ImageView) view.findViewById(R.id.img_select_vehicle);
        // Row icons get a fixed white tint here. refreshView recolours only the row text,
        // switching it between yellow and white.
        selectVehicleButton.setColorFilter(Color.rgb(255, 255, 255));
        selectVehicleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                selectVehicleButtonPressed();
            }
        });

        // Plan Information
        TextView planName = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_name);
        planName.setText(selectedPlanName);

        // Plan Monthly Price
        planMonthlyPrice = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_amount);

        // Referral Code
        referralCode = (TextView) view.findViewById(R.id.text_referral_code_value);
        // Tapping either the referral text or its icon opens the same referral dialog.
        referralCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                enterReferralCodeButtonPressed();
            }
        });
        enterReferralCodeButton = (ImageView) view.findViewById(R.id.img_enter_referral_code);
        enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
        enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                enterReferralCodeButtonPressed();
            }
        });

        // Coupon Code
        couponCode = (TextView) view.findViewById(R.id.text_coupon_code_value);
        // Tapping either the coupon text or its icon opens the same coupon dialog.
        couponCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                enterCouponCodeButtonPressed();
            }
        });
        enterCouponCodeButton = (ImageView) view.findViewById(R.id.img_enter_coupon_code);
        enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
        enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                enterCouponCodeButtonPressed();
            }
        });

        // If a Member Plan Coupon Code value is set for Auto Apply, attempt to validate it for use with this plan
        String autoApplyMemberCouponCode = AppManager.getInstance().appContent.optJSONObject("coupons").optString("couponCodeAutoApplyMember");
        // The check is queued before checkingCouponCodeAutoApply is raised. This still works
        // because Volley delivers replies on the main thread, and that thread cannot run the reply
        // handler until this method has returned. By then the flag is already set.
        if (!autoApplyMemberCouponCode.isEmpty()) {
            Log.i("INFO", "Member Wash Coupon Code Auto Apply Validation Check for [" + autoApplyMemberCouponCode + "]");
            validateCouponCode(autoApplyMemberCouponCode);
            checkingCouponCodeAutoApply = true;
        }

        // Payment Method
        cardName = (TextView) view.findViewById(R.id.text_car_wash_membership_payment_method);
        // Both the payment text and its icon call displayCreditCardInputForm. That method either
        // toggles the Stripe widget or opens the CardConnect picker, depending on the processor
        // key in the argument map.
        cardName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                displayCreditCardInputForm();
            }
        });
        selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
        selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
        selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                displayCreditCardInputForm();
            }
        });

        // Hide the Stripe Card Input Widget initially
        stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
        stripeCardInputWidgetContainer.setVisibility(View.GONE);

        // Stripe Card Input Widget
        stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
        // Every focus change and every completed field recomputes the Done button's label. It
        // therefore switches from Cancel to Save Card as soon as getCard() returns a complete
        // card.
        stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
            @Override
            public void onFocusChange(String s) {
                Log.i("INFO", "Stripe Focus Change on Field [" + s + "]");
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

        // Stripe Card Input Widget - Complete Button
        stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
        // Done closes the card form whether or not the card is complete. It hides the keyboard and
        // the widget, stores a complete card in AppManager only when none is stored yet, raises
        // defaultSourceUpdated, and refreshes.
        stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed DONE for Payment Method");
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden through the focused view's window token. Without an
                // activity or a focused view there is no token, so the call is skipped.
                if ((getActivity()!=null) && (getActivity().getCurrentFocus()!=null)) { // Hide the keyboard if present
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }

                // Hide the Stripe Card Input Widget
                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                // Save the Card if Valid and Not Already Saved
                if ((stripeCardInputWidget.getCard()!=null) && (AppManager.getInstance().creditDebitCard==null)) {
                    AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                }

                // Makes the next refreshView reopen the billing ZIP dialog when the plan applies
                // sales tax.
                defaultSourceUpdated = true;
                refreshView();
            }
        });
        // Sets the label before any listener has fired: Cancel while getCard() is null, Save Card
        // otherwise.
        updateStripeCardInputCompleteButton();

        // Register Button
        registerButton = (Button) view.findViewById(R.id.button_car_wash_member_club_register);
        // Register goes through registerButtonPressed. That method may stop at the coupon reminder
        // or the terms dialog before processRegistration runs.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed REGISTER");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                registerButtonPressed();
            }
        });

        // If washClubVerifyVehiclePlan setting is Y and we have a Vehicle ID, verify that the selected Vehicle and Plan are an authorized combination
        String washClubVerifyVehiclePlan = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubVerifyVehiclePlan");
        // The vehicle-plan check runs only when a vehicle id is present and the setting is exactly
        // Y. A rejected pair blanks the vehicle in the argument map.
        if (vehicleId!=null && !vehicleId.isEmpty() && !washClubVerifyVehiclePlan.isEmpty() && washClubVerifyVehiclePlan.equals("Y")) {
            verifyWashClubVehiclePlan();
        }

        // Labels/Text
        TextView topToolbarLabel = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_add_billing_title);
        // All these labels take localized strings, except the overview text, which a non-empty
        // washClubAddBillingOverview in appContent replaces.
        TextView paymentOverviewText = (TextView) view.findViewById(R.id.text_car_wash_member_club_payment_overview);
        TextView washMembershipCardLabel = (TextView) view.findViewById(R.id.text_car_wash_membership_card_title);
        TextView washMembershipVehicleLabel = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_title);
        TextView washMembershipPlanLabel = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_title);
        TextView washMembershipPlanTotalLabel = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_total_title);
        TextView referralCodeLabel = (TextView) view.findViewById(R.id.text_referral_code_title);
        TextView couponCodeLabel = (TextView) view.findViewById(R.id.text_coupon_code_title);

        String sDefaultPaymentOverview = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW");
        String sPaymentOverview = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubAddBillingOverview");
        sPaymentOverview = (!sPaymentOverview.isEmpty()) ? sPaymentOverview : sDefaultPaymentOverview;

        topToolbarLabel.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TITLE"));
        paymentOverviewText.setText(sPaymentOverview);
        washMembershipCardLabel.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_CARD"));
        washMembershipVehicleLabel.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_VEHICLE"));
        washMembershipPlanLabel.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PLAN"));
        washMembershipPlanTotalLabel.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TOTAL"));
        referralCodeLabel.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE"));
        couponCodeLabel.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE"));

        // Only the overview text takes the configured body colour. The other labels keep the
        // colours set in the layout.
        paymentOverviewText.setTextColor(bodyTextColor);

        String hideWashClubReferralCodeInput = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideWashClubReferralCodeInput");
        // Only the exact value Y hides the referral row. Its text and icon handlers are still
        // wired above, so they simply stay out of sight.
        if (hideWashClubReferralCodeInput.equals("Y")) {
            RelativeLayout referralCodeRow = (RelativeLayout) view.findViewById(R.id.referral_code_row);
            referralCodeRow. setVisibility(View.GONE);
        }
        // First render of price, payment method, codes and Register state. When the plan applies
        // sales tax, this call may also open the ZIP dialog or start a tax lookup.
        refreshView();
    }

    /**
     * Registers for the two broadcasts before asking for the data that produces them. A reply that
     * arrives quickly therefore still reaches refreshView.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onStart...");

        super.onStart();

        // Register for Notifications
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
        intentFilter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_CARDCONNECT_DEFAULT_ACCOUNT_RECEIVED");
        broadcastReceiver = new CarWashMemberClubAddBillingStripeFragmentReceiver(this);
        // RECEIVER_NOT_EXPORTED exists from API 33 onward. The flagged overload is used there and
        // the two-argument overload on older versions. Either way, only the two actions added
        // above are delivered.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(broadcastReceiver, intentFilter);
        }

        // Get Stripe Customer Data and also CardConnect Default Account
        ((BaseActivity)getActivity()).stripeGetCustomer();
        CardConnectApiBridge cardConnectApiBridge = new CardConnectApiBridge();
        cardConnectApiBridge.getDefaultAccount((Activity)context);
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onStop...");
        super.onStop();
        // Pairs with the registration in onStart. A new receiver object is made on each start, and
        // this removes the one from the latest start.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onDetach...");
        super.onDetach();
        // Cleared so the detached fragment no longer holds the host.
        this.context = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "]");
        // Request code 3 matches the startActivityForResult call in displayCreditCardInputForm. A
        // cancelled picker, or a result for any other request, leaves the previous selection in
        // place.
        if (requestCode== 3 && resultCode == Activity.RESULT_OK) {
            // The picker returns the chosen account as a Parcelable extra under
            // payment_activity_account_selected.
            CCConsumerAccount paymentAccount = (CCConsumerAccount) data.getParcelableExtra("payment_activity_account_selected");
            cardConnectSelectedPaymentMethod = paymentAccount;
            Log.i("INFO", "Selected CardConnect Account: " + paymentAccount.getAccountType().toString() + " " + paymentAccount.getLast4());
            refreshView();
        }
    }

    /**
     * Recomputes the whole screen from the argument map, AppManager, appContent and this
     * fragment's fields, and decides whether Register is enabled. It is called after user actions,
     * server replies and broadcasts. Apart from the ZIP dialog or tax lookup it may start,
     * repeated calls just redraw the same state.
     */
    private void refreshView() {
        Log.i("", "Refresh View...");

        Bundle bundle = this.getArguments();
        // The map is read again on every call because selectVehicleButtonPressed and
        // verifyWashClubVehiclePlan change it. The price, frequency and applySalesTax keys must be
        // present, since they are used without null checks.
        final HashMap parametersMap = (HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String vehicleId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID");
        String vehicleDescription = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_DESCRIPTION");
        String planMonthlyPriceString = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_MONTHLY_PRICE");
        String billingFrequency = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_BILLING_FREQUENCY");
        String applySalesTax = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_APPLY_SALES_TAX");
        String selectedPlanId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");

        // Register starts disabled with the disabled drawable. It becomes enabled only when a
        // payment method is found, and the vehicle and sales-tax checks further down can disable
        // it again.
        boolean enableRegisterButton = false;
        int whiteColor = Color.rgb(255, 255, 255);
        int yellowColor = Color.rgb(255, 255, 0);
        int linkColorToUse = yellowColor;
        // Read once here and used only when no valid gradient pair is configured.
        String registerBackgroundSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        Drawable drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        String actionLinkColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("actionLinkColor");
        // optString can return the text null for a JSON null, so that value is treated like a
        // missing setting. Without a valid rgb setting the link colour stays yellow.
        if (actionLinkColor!=null && !"null".equals(actionLinkColor) && !actionLinkColor.isEmpty() && actionLinkColor.indexOf("rgb")>=0) {
            linkColorToUse = AppManager.getInstance().getColorWithRGB(actionLinkColor);
        }

        // Format the Plan Cost Label
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        // Example with price 19.00 and frequency Monthly: with no tax the label is $19 Monthly,
        // using the symbol from getCurrencySymbol. With sSalesTaxAmount 1.33 it becomes $19
        // Monthly (+ $1.33 Sales Tax). An amount of 0.00 parses to zero and adds no suffix.
        double dSalesTaxAmount = 0.00;
        if (!sSalesTaxAmount.isEmpty()) {
            dSalesTaxAmount = Double.valueOf(sSalesTaxAmount);
        }
        // replace strips every occurrence of .00 in the string. So 100.00 shows as 100, while
        // 19.50 stays 19.50.
        String sPlanMonthlyPrice = currencySymbol + planMonthlyPriceString.replace(".00", "") + " " + billingFrequency;
        if (!sSalesTaxAmount.isEmpty() && dSalesTaxAmount>0) {
            sPlanMonthlyPrice = currencySymbol + planMonthlyPriceString.replace(".00", "") + " " + billingFrequency + " (+ " + currencySymbol + sSalesTaxAmount + " Sales Tax)";
        }
        planMonthlyPrice.setText(sPlanMonthlyPrice);

        // Determine current Payment Method to Display
        String paymentProcessorType = AppManager.getInstance().appContent.optJSONObject("payments").optString("paymentProcessor");
        String sPaymentMethod = "";
        boolean creditCardSelected = false;
        if (paymentProcessorType.equals("stripe")) {
            // For stripe, a card from the widget or from AppManager comes first. The saved sources
            // of stripeCustomer are consulted only when both are null.
            if ((stripeCardInputWidget.getCard()==null) && (AppManager.getInstance().creditDebitCard==null)) {
                if (AppManager.getInstance().stripeCustomer!=null) { // Use the Stripe Customer's Saved Sources
                    String default_source = AppManager.getInstance().stripeCustomer.optString("default_source");
                    // Both the sources object and its data array must exist. A customer without
                    // them shows the select prompt instead.
                    if (AppManager.getInstance().stripeCustomer.optJSONObject("sources")!=null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data")!=null) {
                        JSONArray sources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                        String brand = null;
                        String last4 = null;
                        // Each pass overwrites brand and last4, and the loop stops at the source
                        // whose id equals default_source. With sources A, B, C and default B it
                        // shows B; with no match it shows C. brand stays null only for an empty
                        // array, because optString returns an empty string for missing keys.
                        for (int i=0; i<sources.length(); i++) {
                            JSONObject source = sources.optJSONObject(i);
                            brand = source.optString("brand");
                            last4 = source.optString("last4");
                            String id = source.optString("id");
                            if (id!=null && id.equals(default_source)) {
                                break;
                            }
                        }
                        // Any non-empty sources array reaches this branch with non-null brand and
                        // last4. The card is then shown and Register can be enabled even when
                        // default_source is empty.
                        if (brand!=null && last4!=null) {
                            sPaymentMethod = brand + " (**** " + last4 + ")";
                            creditCardSelected = true;
                        } else {
                            sPaymentMethod = "Please select a card";
                        }
                    } else {
                        sPaymentMethod = "Please select a card";
                    }
                } else { // No Card is selected, prompt user to save one
                    sPaymentMethod = "Please select a card";
                }
            } else {
                // The widget card is read before the stored card, in the same order
                // processSubscription uses. The card shown is the one that gets tokenized.
                if (stripeCardInputWidget.getCard()!=null) {
                    sPaymentMethod = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";
                } else {
                    sPaymentMethod = AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
                }
                creditCardSelected = true;
            }
        } else if (paymentProcessorType.equals("cardconnect")) {
            if (cardConnectSelectedPaymentMethod!=null) {
                // CardConnect accounts show their account type where a brand would go. For
                // example, type X with last4 1111 reads X (**** 1111).
                sPaymentMethod = cardConnectSelectedPaymentMethod.getAccountType().toString() + " (**** " + cardConnectSelectedPaymentMethod.getLast4() + ")";
                creditCardSelected = true;
            } else {
                sPaymentMethod = "Please select a card";
            }
        } else {
            sPaymentMethod = "Please select a card";
        }
        // Enabled styling has three tiers. A vertical gradient is used when both corner colours
        // are valid rgb settings, otherwise a flat colour from carWashMembershipActionButtonColor,
        // otherwise the enabled drawable resource. The built shapes get a corner radius converted
        // from 8 dp.
        if (creditCardSelected) {
            enableRegisterButton = true;
            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            String registerBackgroundColorTopLeftSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String registerBackgroundColorBottomRightSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // Each corner setting must be non-null, must not be the text null, must not be empty,
            // and must contain rgb. If either fails, the flat-colour option is tried next.
            boolean validTopLeftColor = (registerBackgroundColorTopLeftSetting!=null && !"null".equals(registerBackgroundColorTopLeftSetting) && !registerBackgroundColorTopLeftSetting.isEmpty() && registerBackgroundColorTopLeftSetting.indexOf("rgb")>=0);
            boolean validBottomRightColor = (registerBackgroundColorBottomRightSetting!=null && !"null".equals(registerBackgroundColorBottomRightSetting) && !registerBackgroundColorBottomRightSetting.isEmpty() && registerBackgroundColorBottomRightSetting.indexOf("rgb")>=0);
            if (validTopLeftColor && validBottomRightColor) {
                int topLeftColor = AppManager.getInstance().getColorWithRGB(registerBackgroundColorTopLeftSetting);
                int bottomRightColor = AppManager.getInstance().getColorWithRGB(registerBackgroundColorBottomRightSetting);

                // TOP_BOTTOM draws the first array colour at the top and the second at the bottom.
                // The top-left setting is therefore the upper colour and the bottom-right setting
                // the lower one.
                drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {topLeftColor, bottomRightColor});
                ((GradientDrawable)drawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable)drawable).setShape(GradientDrawable.RECTANGLE);
            } else if (!registerBackgroundSetting.isEmpty() && registerBackgroundSetting.indexOf("rgb")>=0) {

                int newRegisterBackgroundColor = AppManager.getInstance().getColorWithRGB(registerBackgroundSetting);

                drawable = new GradientDrawable();
                ((GradientDrawable)drawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable)drawable).setShape(GradientDrawable.RECTANGLE);
                ((GradientDrawable)drawable).setColor(newRegisterBackgroundColor);
            }
            // Yellow marks an item that still needs input. Once a card is found, the payment text
            // turns white.
            linkColorToUse = whiteColor;
        }

        // Display Payment Method
        cardName.setText(sPaymentMethod);
        cardName.setTextColor(linkColorToUse);

        // Display Vehicle Information
        boolean skipVehicleInformation = false;
        String skipWashClubVehicleInformationView = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");
        if (!skipWashClubVehicleInformationView.isEmpty() && skipWashClubVehicleInformationView.equals("Y")) {
            skipVehicleInformation = true;
        }
        // When the vehicle step is skipped, the row shows a fixed label and hides its icon.
        // Otherwise an empty description shows the localized select prompt in yellow, and a real
        // description shows in white.
        if (skipVehicleInformation) {
            linkColorToUse = whiteColor;
            vehicleDescription = "My Member Vehicle";
        } else if (vehicleDescription==null || vehicleDescription.isEmpty()) {
            linkColorToUse = yellowColor;
            vehicleDescription = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_SELECT_VEHICLE");
        } else {
            linkColorToUse = whiteColor;
        }
        // this.vehicleDescription is the TextView field, while the local variable of the same name
        // holds the text to show.
        this.vehicleDescription.setText(vehicleDescription);
        this.vehicleDescription.setTextColor(linkColorToUse);
        this.selectVehicleButton.setVisibility((skipVehicleInformation) ? View.GONE:View.VISIBLE);

        // Coupon Code
        String couponCodeLabel = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE");
        // The coupon and referral rows share one prompt string. Each shows its accepted code in
        // white once its value is non-null.
        String couponCodeToUse = (this.couponCodeValue==null) ? couponCodeLabel:this.couponCodeValue;
        int couponCodeColor = (this.couponCodeValue==null) ? yellowColor:whiteColor;
        this.couponCode.setText(couponCodeToUse);
        this.couponCode.setTextColor(couponCodeColor);

        // Referral Code
        String referralCodeLabel = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE");
        String referralCodeToUse = (this.referralCodeValue==null) ? referralCodeLabel:this.referralCodeValue;
        int referralCodeColor = (this.referralCodeValue==null) ? yellowColor:whiteColor;
        this.referralCode.setText(referralCodeToUse);
        this.referralCode.setTextColor(referralCodeColor);

        // Vehicle must be specified unless the Vehicle Information view is skipped
        boolean vehicleSelected = !(vehicleId==null || vehicleId.isEmpty());
        if (!vehicleSelected && !skipVehicleInformation) {
            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            enableRegisterButton = false;
        }

        // Check for SalesTax based on Billing Zip Code
        boolean hasPaymentSource = true;
        if ((stripeCardInputWidget.getCard()==null) && (AppManager.getInstance().creditDebitCard==null) && (AppManager.getInstance().stripeCustomer==null)) {
            hasPaymentSource = false;
        }
        // Sales-tax gate, active only when the plan flag is exactly Y and a source exists. With no
        // saved ZIP, or after Done on the card form, the ZIP dialog opens; defaultSourceUpdated is
        // cleared first so the following refresh does not reopen it. With a saved ZIP and no
        // finished lookup, processBillingZipCode runs. Both branches keep Register disabled until
        // a successful reply sets salesTaxCalculationComplete and refreshes.
        if (applySalesTax.equals("Y") && hasPaymentSource) {
            String sharedPreferencesKey = "com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY";
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
            // The billing ZIP lives in shared preferences. A ZIP saved on an earlier visit or
            // screen skips the dialog here and goes straight to the lookup.
            String sBillingZipCode = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_BILLING_ZIP_CODE", "");
            if (sBillingZipCode.isEmpty() || defaultSourceUpdated) {
                defaultSourceUpdated = false;
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                // The order amount is passed as an empty string; only the plan id and the ZIP
                // identify this lookup.
                displayZipCodeEntryDialog(selectedPlanId, "");
                enableRegisterButton = false;
            } else if (!salesTaxCalculationComplete) {
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                processBillingZipCode(sBillingZipCode, selectedPlanId, "");
                enableRegisterButton = false;
            }
        }

        // Update the Register Button
        String registerText = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REGISTER");
        // The text is reset on every refresh. This also restores the label after a failed attempt
        // left the processing text on it.
        this.registerButton.setText(registerText);
        this.registerButton.setEnabled(enableRegisterButton);
        this.registerButton.setBackground(drawable);
    }

    /**
     * Runs up to three steps in order: a one-time coupon reminder, a terms dialog, then
     * processRegistration. Each dialog branch returns here, and registration resumes from that
     * dialog's button.
     */
    private void registerButtonPressed() {
        Log.i("INFO", "Register Button Pressed");

        // Check Coupon Code Setting to see if user should be reminded to enter a Coupon if field is blank
        String washClubCouponReminderEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCouponReminderEnabled");
        // The reminder needs the exact setting Y, no accepted coupon, and a non-empty message. An
        // empty message falls through to the terms check.
        if (washClubCouponReminderEnabled.equals("Y") && !couponReminderDisplayed && couponCodeValue==null) {
            String couponReminderMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCouponReminderMessage");
            if (!couponReminderMessage.isEmpty()) {
                Log.i("INFO", "Coupon Reminder Message [" + couponReminderMessage + "]");

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Missing Coupon Code");
                alertDialog.setMessage(couponReminderMessage);

                // No means continue without a coupon. It calls registerButtonPressed again, and
                // because couponReminderDisplayed is already true, the reminder is skipped and the
                // terms or registration step follows. Yes only closes the dialog, so the user can
                // enter a code and press Register again.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                        registerButtonPressed();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                // Set right after show and before either button can be pressed, so the re-entry
                // from No cannot loop back into the reminder.
                couponReminderDisplayed = true;
                return;
            }
        }

        // Check for Wash Club Terms Conditions Setting
        String washClubTermsConditionsEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubTermsConditionsEnabled");
        // While enabled with non-empty text, the terms appear on every Register press. Only the
        // dialog's Accept button continues to processRegistration.
        if (washClubTermsConditionsEnabled.equals("Y")) {
            String washClubTermsConditionsText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubTermsConditionsText");
            if (!washClubTermsConditionsText.isEmpty()) {
                Log.i("INFO", "Wash Club Terms Conditions Text [" + washClubTermsConditionsText + "]");
                displayTermsConditionsDialog(washClubTermsConditionsText);
                return;
            }
        }

        processRegistration();
    }

    /**
     * Locks the button on the processing text and creates a new transaction id. It then submits
     * the accepted coupon first if it has not been processed yet. processCouponCode goes on to
     * processSubscription whatever its outcome.
     */
    private void processRegistration() {
        Log.i("INFO", "Process Registration");

        // Disabling the button blocks a second press while requests are in flight. The failure
        // handlers call refreshView, which restores the text and the enabled state.
        this.registerButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_PROCESSING"));
        this.registerButton.setEnabled(false);
        // UUID.toString already yields lowercase hex in the hyphenated 36-character form, for
        // example 3f2a9c1e-7b4d-4c21-9a0e-5d6f7a8b9c0d.
        sTransactionId = UUID.randomUUID().toString().toLowerCase();
        Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");

        if (couponCodeValue!=null && !couponCodeSuccessfullyProcessed) { // Process the Coupon Code first
            processCouponCode(couponCodeValue, "N");
        } else {
            processSubscription();
        }
    }

    /**
     * Shows the terms text in a custom layout. Accept starts processRegistration and then
     * dismisses. The close icon only dismisses, leaving Register as it was for another try.
     */
    private void displayTermsConditionsDialog(String termsConditionsText) {
        Log.i("INFO", "Display Terms Conditions Dialog");

        // getView() must be non-null here, so this can only run while the fragment's view exists.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_car_wash_member_club_terms_conditions, null);
        alertDialog.setView(dialogView);

        TextView textView = (TextView)dialogView.findViewById(R.id.wash_club_term_conditions_text);
        textView.setText(termsConditionsText);

        Button acceptButton = (Button) dialogView.findViewById(R.id.button_wash_club_term_conditions_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processRegistration(); // Continue with registration
                alertDialog.dismiss();
            }
        });
        ImageView closeButton = (ImageView) dialogView.findViewById(R.id.button_wash_club_term_conditions_close);
        closeButton.setColorFilter(Color.rgb(200, 200, 200));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }
    /**
     * Asks for a billing ZIP. Done closes the dialog only after handing a five-character ZIP to
     * processBillingZipCode, which saves it to preferences only when the server accepts it.
     */
    private void displayZipCodeEntryDialog(final String sStripeSubscriptionPlanId, final String sOrderAmount) {
        Log.i("INFO", "Display ZIP Code Entry Dialog");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_billing_zip_code, null);
        alertDialog.setView(dialogView);

        Button saveZipCodeButton = (Button) dialogView.findViewById(R.id.button_zip_code_done);
        saveZipCodeButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_DONE"));
        saveZipCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText zipCodeInput = (EditText) dialogView.findViewById(R.id.input_zip_code);
                String sZipCode = zipCodeInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... ZIP Code [" + sZipCode + "]");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Only the trimmed length is checked here. For example, 12345 passes, while 1234
                // or 123456 show the alert and keep this dialog open; the characters themselves
                // are not checked.
                if (sZipCode.isEmpty() || (sZipCode.length()!=5)) {
                    displayZipCodeAlert();
                } else {
                    processBillingZipCode(sZipCode, sStripeSubscriptionPlanId, sOrderAmount);
                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.show();
    }

    private void displayZipCodeAlert() {
        Log.i("INFO", "Display ZIP Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a valid 5 digit ZIP code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
    /**
     * Sends the subscription to the backend chosen by memberPosType. beacon goes through Stripe
     * and subscribeCustomer; drb_sitewatch and drb_patheon post to their plan calls using the
     * CardConnect account. The failure handlers here and in the called methods end in refreshView,
     * which restores Register.
     */
    private void processSubscription() {
        Log.i("INFO", "Process Subscription");

        Bundle bundle = this.getArguments();
        HashMap parametersMap = (HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        // Declared final because the Stripe token callback reads it after this method has
        // returned.
        final String selectedPlanId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");

        JSONObject carWashMembershipJSONObject = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
        String memberPosType = carWashMembershipJSONObject.optString("memberPosType");
        if (memberPosType.equals("beacon")) {
            // Send to Stripe for Processing
            if ((stripeCardInputWidget.getCard()==null) && (AppManager.getInstance().creditDebitCard==null)) { // Use local Stripe Customer Object if card info unavailable

                // Use the last credit card saved with Customer if no payment method is selected
                if (AppManager.getInstance().stripeCustomer!=null) {
                    String default_source = AppManager.getInstance().stripeCustomer.optString("default_source");
                    // With no default_source, the loop keeps reassigning the id, so the last
                    // source in the array is used: for sources A, B, C that is C. An empty or
                    // missing array leaves default_source empty, and it is sent that way.
                    if (default_source.isEmpty()) {
                        if (AppManager.getInstance().stripeCustomer.optJSONObject("sources")!=null &&
                            AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data")!=null) {

                            JSONArray sources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                            for (int i=0; i<sources.length(); i++) {
                                JSONObject source = sources.optJSONObject(i);
                                String id = source.optString("id");
                                default_source = id;
                            }
                        }
                    }
                    // The saved source id travels in the tokenId parameter; the server receives it
                    // as source exactly as it would a new token.
                    subscribeCustomer(default_source, selectedPlanId);
                }

            } else {
                try {
                    // A new card is exchanged for a Stripe token using the publishable key, and
                    // only the token id is sent on as source, not the card data. The callback runs
                    // later, after processSubscription has returned.
                    Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                    stripe.createToken(
                            (stripeCardInputWidget.getCard()!=null) ? stripeCardInputWidget.getCard(): AppManager.getInstance().creditDebitCard,
                            new TokenCallback() {
                                public void onSuccess(Token token) {
                                    String tokenId = token.getId();
                                    Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + tokenId + "]");
                                    subscribeCustomer(tokenId, selectedPlanId);
                                }
                                public void onError(Exception error) {
                                    displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                                    refreshView();
                                }
                            }
                    );
                }
                catch (Exception e) {
                    displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                    refreshView();
                }
            }

        } else if (memberPosType.equals("drb_sitewatch")) {
            // Both drb paths need cardConnectSelectedPaymentMethod, because the called methods
            // read its account id directly.
            drbSiteWatchCreatePlan(selectedPlanId);
        } else if (memberPosType.equals("drb_patheon")) {
            drbPatheonCreatePlan(selectedPlanId);
        }
    }
    /**
     * Does nothing when the vehicle step is skipped. Otherwise it records this screen's id under
     * the pre-vehicles key, sets the wash-club vehicles flag to Y, and hands the same map object
     * to the vehicles screen.
     */
    private void selectVehicleButtonPressed() {
        Log.i("INFO", "Select Vehicle Pressed");

        // No need to select a Vehicle if it is to be skipped
        String skipWashClubVehicleInformationView = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");
        boolean skipVehicleInformation = ((!skipWashClubVehicleInformationView.isEmpty()) && (skipWashClubVehicleInformationView.equals("Y")));
        if (skipVehicleInformation) {
            return;
        }

        Bundle bundle = this.getArguments();
        HashMap parametersMap = (HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.belvotra.BelvoTra.KEY_PRE_VEHICLES_FRAGMENT_ID", "CarWashMemberClubAddBillingStripe");
        parametersMap.put("com.belvotra.BelvoTra.KEY_WASH_CLUB_VEHICLES", "Y");
        TabsActivity tabsActivity = (TabsActivity)getActivity();
        tabsActivity.displayFragment("CarWashVehicles", "", false, parametersMap);
    }
    /**
     * Collects a referral code in a custom dialog. Done closes the dialog first, then either shows
     * the missing-code alert for blank input or sends the trimmed code to validateReferralCode.
     * The value is stored only if the server accepts it.
     */
    private void enterReferralCodeButtonPressed() {
        Log.i("INFO", "Enter Referral Code Pressed");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(dialogView);

        // Referral Code Title
        TextView referralCodeTitle = (TextView) dialogView.findViewById(R.id.referral_code_title);
        referralCodeTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_TITLE"));

        // Referral Code Message
        TextView referralCodeMessage = (TextView) dialogView.findViewById(R.id.referral_code_message);
        referralCodeMessage.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_BODY"));

        // Referral Code Hint
        final EditText referralCodeInput = (EditText) dialogView.findViewById(R.id.input_referral_code);
        referralCodeInput.setHint(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_REFERRAL_CODE"));

        // Cancel Button
        Button cancelButton = (Button) dialogView.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CANCEL"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        // Done Button
        Button saveReferralCodeButton = (Button) dialogView.findViewById(R.id.button_referral_code_done);
        saveReferralCodeButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_DONE"));
        saveReferralCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sInputReferralCode = referralCodeInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Referral Code [" + sInputReferralCode + "]");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();
                if (sInputReferralCode.isEmpty()) {
                    displayMissingReferralCodeAlert();
                } else {
                    validateReferralCode(sInputReferralCode);
                }
            }
        });
        alertDialog.show();
    }
    private void displayMissingReferralCodeAlert() {
        Log.i("INFO", "Display Missing Referral Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
    /**
     * The title comes from the localized error string, whereas the coupon error alert uses a fixed
     * English title.
     */
    private void displayReferralCodeErrorAlert(String sErrorMessage) {
        Log.i("INFO", "Display Referral Code Error Alert [" + sErrorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_ERROR"));
        alertDialog.setMessage(sErrorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
    /**
     * Same flow as the referral dialog. Done dismisses, blank input shows the missing-code alert,
     * and any other input goes to validateCouponCode with the trimmed code, which stores it only
     * on success.
     */
    private void enterCouponCodeButtonPressed() {
        Log.i("INFO", "Enter Coupon Code Pressed");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_coupon_code, null);
        alertDialog.setView(dialogView);

        // Coupon Code Title
        TextView couponCodeTitle = (TextView) dialogView.findViewById(R.id.coupon_code_title);
        couponCodeTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_TITLE"));

        // Coupon Code Message
        TextView couponCodeMessage = (TextView) dialogView.findViewById(R.id.coupon_code_message);
        couponCodeMessage.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_BODY"));

        // Cancel Button
        Button cancelButton = (Button) dialogView.findViewById(R.id.button_coupon_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CANCEL"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        // Done Button
        Button saveCouponCodeButton = (Button) dialogView.findViewById(R.id.button_coupon_code_done);
        saveCouponCodeButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_DONE"));
        saveCouponCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The input is looked up from dialogView inside the listener. dialogView is
                // effectively final, which lets the anonymous class capture it.
                EditText couponCodeInput = (EditText) dialogView.findViewById(R.id.input_coupon_code);
                String sInputCouponCode = couponCodeInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Coupon Code [" + sInputCouponCode + "]");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();
                if (sInputCouponCode.isEmpty()) {
                    displayMissingCouponCodeAlert();
                } else {
                    validateCouponCode(sInputCouponCode);
                }
            }
        });

        alertDialog.show();
    }
    private void displayMissingCouponCodeAlert() {
        Log.i("INFO", "Display Missing Coupon Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
    private void displayCouponCodeErrorAlert(String sErrorMessage) {
        Log.i("INFO", "Display Coupon Code Error Alert [" + sErrorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(sErrorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
    /**
     * Opens the payment input for the processor named in the argument map. stripe toggles the
     * inline widget between shown and hidden. cardconnect starts PaymentAccountsActivity with a
     * new API bridge, using request code 3 so onActivityResult can recognise the reply. Other
     * values open nothing, but the view is still refreshed.
     */
    private void displayCreditCardInputForm() {
        Bundle bundle = this.getArguments();
        HashMap parametersMap = (HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPaymentProcessorType = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PAYMENT_PROCESSOR");
        Log.i("INFO", "Display Credit Card Input Form... Payment Processor [" + sPaymentProcessorType + "]");

        // The processor key must be present in the map, because equals is called on it directly.
        if (sPaymentProcessorType.equals("stripe")) {
            int visibility = (stripeCardInputWidgetContainer.getVisibility()==View.GONE) ? View.VISIBLE:View.GONE;
            stripeCardInputWidgetContainer.setVisibility(visibility);
        } else if (sPaymentProcessorType.equals("cardconnect")) {
            CardConnectApiBridge cardConnectApiBridge = new CardConnectApiBridge();
            Intent intent = new Intent(getActivity(), PaymentAccountsActivity.class);
            intent.putExtra("api_bridge_implementation_key", cardConnectApiBridge);
            startActivityForResult(intent, 3);
        }

        refreshView();
    }
    /**
     * Shows Cancel in grey while the card is incomplete, and Save Card in dark red once getCard()
     * returns a card. Both labels trigger the same Done handler, which closes the form either way.
     */
    private void updateStripeCardInputCompleteButton() {
        String labelToUse = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CANCEL");
        if (this.stripeCardInputWidget.getCard()!=null) {
            labelToUse = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SAVE_CARD");
        }
        int labelColorToUse = (this.stripeCardInputWidget.getCard()!=null) ? Color.rgb(170, 0, 0):Color.rgb(150, 150, 150);
        this.stripeCardInputCompleteButton.setText(labelToUse);
        this.stripeCardInputCompleteButton.setTextColor(labelColorToUse);
    }
    /**
     * Shared by the token, subscription and plan-creation failures. Each caller calls refreshView
     * right after it to restore Register.
     */
    private void displayChargeProcessingError(String sErrorMessage) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + sErrorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(sErrorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
    /**
     * Runs once a backend has accepted the subscription. It queues the order-details, vehicle-plan
     * and, if present, referral calls without waiting for their replies, tags the user in
     * OneSignal, and records that in preferences. It then shows a confirmation whose OK leads to
     * displayNextView. The drb paths pass the plan id as sStripeSubscriptionId, so that value is
     * what the save calls send in that field.
     */
    private void processSuccessfulPayment(String sStripeSubscriptionId, final String sDisplayTagPickup) {
        Log.i("INFO", "Process Successful Payment... Stripe Subscription ID [" + sStripeSubscriptionId + "], Display Tag Pickup [" + sDisplayTagPickup + "]");

        this.registerButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_PAYMENT_SUCCESSFUL"));

        Bundle bundle = this.getArguments();
        HashMap parametersMap = (HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        // Create an Order Reference ID
        String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

        // Save the Order Details
        String selectedPlanId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");
        // These requests are queued in this order, but their replies can arrive in any order, and
        // none of them holds back the confirmation dialog.
        this.saveSubscriptionOrderDetails(orderReferenceId, selectedPlanId, sStripeSubscriptionId);

        // Save the Vehicle Plan on the Server
        this.saveVehiclePlan(sStripeSubscriptionId);

        // Process the Referral Code entered on this screen (if any)
        if (this.referralCodeValue!=null) {
            processReferralCode(this.referralCodeValue);
        }

        // Trigger OneSignal Tag for Active Subscription
        try {
            // put declares the checked JSONException, which is only logged here. The preference
            // below is written even if tagging failed.
            JSONObject tags = new JSONObject();
            tags.put("activeSubscription", "Y");
            OneSignal.sendTags(tags);
        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
        // Cache the fact we sent the OneSignal Tag
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before the confirmation dialog is
        // shown.
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString("com.belvotra.BelvoTra.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        preferencesEditor.commit();

        // Display Confirmation to the User
        String washClubPlanName = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_NAME");
        String appLanguageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
        String sDefaultCongratulationsMessage = "Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + washClubPlanName + ". Your order ID is " + orderReferenceId + ".";
        // Only the language code it selects the Italian text. Every other code, including an empty
        // one, gets the English message. Both messages include the plan name and the order
        // reference.
        String sCongratulationsMessage = (appLanguageCode.equals("it")) ? "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo e il tuo piano " + washClubPlanName + " e ora attivo, l'ID del tuo ordine e " + orderReferenceId + ". Riceverai il ticket del servizio direttamente nella tua casella email.":sDefaultCongratulationsMessage;

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Registration Complete!");
        alertDialog.setMessage(sCongratulationsMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Navigation waits for OK, so the next screen appears only after the user has been
                // shown the order id.
                displayNextView(sDisplayTagPickup);
            }
        });
        alertDialog.show();
    }
    private void displayError(String sTitle, String sMessage) {
        Log.i("INFO", "Display Error... Title [" + sTitle + "], Message ["+ sMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(sTitle);
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
    /**
     * Picks the follow-up screen. The tag pickup screen is chosen when the server asked for it, or
     * when a drb POS type activates members by rfid; it receives the wash code and sale id.
     * Otherwise the summary screen is shown with no arguments. On the drb paths sDisplayTagPickup
     * is N, so memberActivationMethod alone decides.
     */
    public void displayNextView(String sDisplayTagPickup) {
        JSONObject carWashMembershipJSONObject = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
        String memberPosType = carWashMembershipJSONObject.optString("memberPosType");
        String memberActivationMethod = carWashMembershipJSONObject.optString("memberActivationMethod");
        Log.i("INFO", "Display Next View... Tag Pickup Flag [" + sDisplayTagPickup + "], Member POS Type [" + memberPosType + "], Member Activation Method [" + memberActivationMethod + "]");

        if (sDisplayTagPickup.equals("Y") || ((memberPosType.equals("drb_sitewatch")) && (memberActivationMethod.equals("rfid"))) || ((memberPosType.equals("drb_patheon")) && (memberActivationMethod.equals("rfid")))) {
            HashMap dataMap = new HashMap();
            dataMap.put("com.belvotra.BelvoTra.KEY_DRB_INITIAL_WASH_CODE_ID", sDrbInitialWashCode);
            dataMap.put("com.belvotra.BelvoTra.KEY_DRB_SALE_ID", sDrbSaleId);
            TabsActivity tabsActivity = (TabsActivity)getActivity();
            // dataMap is a new map, so the argument map with its plan and vehicle keys is not
            // passed to the tag pickup screen.
            tabsActivity.displayFragment("CarWashMemberClubTagPickup", "", false, dataMap);
        } else {
            TabsActivity tabsActivity = (TabsActivity)getActivity();
            tabsActivity.displayFragment("CarWashMemberClubSummary", "", false, null);
        }
    }
    /**
     * Checks a referral code with a GET; Volley picks GET because no JSON body is given. It sends
     * the app id, the saved email and the code, and only email and code are URL-encoded. A reply
     * with error false stores the code and refreshes. A reply with error true shows the server's
     * message. A missing field or a network failure shows the generic message.
     */
    private void validateReferralCode(final String sReferralCode) {
        Log.i("INFO", "Validate Referral Code [" + sReferralCode + "]");

        String sharedPreferencesKey = "com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY";
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
        String sUserEmailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://api.washclub.example/ws/mobile/validatereferralcode.php?"
                + "appid=" + AppManager.getInstance().getAppId()
                + "&email=" + Uri.encode(sUserEmailAddress)
                + "&referralcode=" + Uri.encode(sReferralCode);

        // Named reference to the fragment for use inside the anonymous listeners, where this would
        // refer to the listener.
        final CarWashMemberClubAddBillingStripeFragment carWashMemberClubAddBillingStripeFragment = this;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");
                try {
                    // getBoolean throws when error is missing or is not a boolean. That lands in
                    // the catch below, which shows the generic message.
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        carWashMemberClubAddBillingStripeFragment.displayReferralCodeErrorAlert(errorMessage);
                    } else {
                        carWashMemberClubAddBillingStripeFragment.referralCodeValue = sReferralCode;
                        carWashMemberClubAddBillingStripeFragment.refreshView();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    String errorMessage = "An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                    carWashMemberClubAddBillingStripeFragment.displayReferralCodeErrorAlert(errorMessage);
                }
            }
        };
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");
                String errorMessage = "An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                carWashMemberClubAddBillingStripeFragment.displayReferralCodeErrorAlert(errorMessage);
            }
        };

        // Volley calls getHeaders when the request is sent, so the access token is read at send
        // time rather than when the request is built.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, responseErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off, so every check reaches the server. The zero timeout is passed to the
        // connection, where zero means no time limit, and the negative retry count means Volley
        // makes no retry.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
    /**
     * Checks a coupon with a GET that always sends total 0.00 and source MEMBER, together with the
     * location, email, rfid tag and plan id. A missing rfid tag is sent as an empty string, and
     * only email and code are URL-encoded. This serves both typed codes and the auto-apply code
     * from onViewCreated.
     */
    private void validateCouponCode(final String sCouponCode) {
        Log.i("INFO", "Validate Coupon Code [" + sCouponCode + "]");

        String sharedPreferencesKey = "com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY";
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
        String sUserEmailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

        Bundle bundle = this.getArguments();
        HashMap parametersMap = (HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String sRfidTagNumber = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_RFID_TAG_NUMBER");
        sRfidTagNumber = (sRfidTagNumber!=null) ? sRfidTagNumber:"";

        // Plan ID is included to validate; total is always sent as zero for Car Wash Membership
        String selectedPlanId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");

        String url = "https://api.washclub.example/ws/mobile/validatecouponcode.php?"
                + "appid=" + AppManager.getInstance().getAppId()
                + "&locationid=" + sLocationId
                + "&email=" + Uri.encode(sUserEmailAddress)
                + "&couponcode=" + Uri.encode(sCouponCode)
                + "&total=0.00"
                + "&source=MEMBER"
                + "&rfid=" + sRfidTagNumber
                + "&planid=" + selectedPlanId;

        final CarWashMemberClubAddBillingStripeFragment carWashMemberClubAddBillingStripeFragment = this;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");
                try {
                    boolean error = response.getBoolean("error");
                    // In auto-apply mode a rejected code is dropped without an alert and the
                    // prompt stays. The flag is cleared after any reply that parses, so typed
                    // codes afterwards show their errors.
                    if (error) {
                        // Only display error if not validating in Auto Apply mode in the background
                        if (!carWashMemberClubAddBillingStripeFragment.checkingCouponCodeAutoApply) {
                            String errorMessage = response.getString("errorMessage");
                            carWashMemberClubAddBillingStripeFragment.displayCouponCodeErrorAlert(errorMessage);
                        }
                    } else {
                        carWashMemberClubAddBillingStripeFragment.couponCodeValue = sCouponCode;
                        carWashMemberClubAddBillingStripeFragment.refreshView();
                    }
                    carWashMemberClubAddBillingStripeFragment.checkingCouponCodeAutoApply = false;
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    String errorMessage = "An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                    // This parse-failure alert, and the network-failure alert below, appear
                    // whether or not the check was the auto-apply one.
                    carWashMemberClubAddBillingStripeFragment.displayCouponCodeErrorAlert(errorMessage);
                }
            }
        };
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");
                String errorMessage = "An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                carWashMemberClubAddBillingStripeFragment.displayCouponCodeErrorAlert(errorMessage);
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, responseErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
    /**
     * Posts the subscription with a JSON body, so Volley sends a POST. tokenId is either a new
     * card token or a saved Stripe source id. The body also carries the transaction id, the
     * sales-tax rate and billing ZIP from earlier steps, and the discounted-plans value from the
     * argument map. Success passes the returned subscription id and tag-pickup flag to
     * processSuccessfulPayment; any error or unreadable reply shows the charge error and
     * refreshes.
     */
    private void subscribeCustomer(String tokenId, final String sStripeSubscriptionPlanId) {
        Log.i("INFO", "Subscribe Customer... Token ID [" + tokenId + "], Subscription Plan ID [" + sStripeSubscriptionPlanId + "]");

        final String url = "https://api.washclub.example/ws/mobile/stripesubscribecustomer.php";
        String sharedPreferencesKey = "com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY";
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
        String sUserEmailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String sBillingZipCode = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_BILLING_ZIP_CODE", "");

        Bundle bundle = this.getArguments();
        HashMap parametersMap = (HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String discountedPlans = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_DISCOUNTED_PLANS");

        // Built as a raw HashMap and then wrapped in a JSONObject to form the POST body.
        final HashMap parameters = new HashMap();
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("email", sUserEmailAddress);
        parameters.put("source", tokenId);
        parameters.put("planid", sStripeSubscriptionPlanId);
        parameters.put("locationid", sLocationId);
        parameters.put("transactionid", sTransactionId);
        parameters.put("salestaxrate", sSalesTaxRate);
        parameters.put("billingzipcode", sBillingZipCode);
        parameters.put("discount", discountedPlans);

        final CarWashMemberClubAddBillingStripeFragment carWashMemberClubAddBillingStripeFragment = this;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        carWashMemberClubAddBillingStripeFragment.displayChargeProcessingError(errorMessage);
                        carWashMemberClubAddBillingStripeFragment.refreshView();
                    } else {
                        // getString throws if either field is missing, which sends the flow to the
                        // generic payment error in the catch.
                        String sStripeSubscriptionId = response.getString("stripeSubscriptionId");
                        String sDisplayTagPickup = response.getString("displayTagPickup");
                        carWashMemberClubAddBillingStripeFragment.processSuccessfulPayment(sStripeSubscriptionId, sDisplayTagPickup);
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + e.getMessage() + "]");
                    carWashMemberClubAddBillingStripeFragment.displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    carWashMemberClubAddBillingStripeFragment.refreshView();
                }
            }
        };
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No network response is available on timeouts or connection failures
                String sNetworkDetails = (error.networkResponse != null) ? ", Network Response Status Code [" + error.networkResponse.statusCode + "], Raw Data [" + new String(error.networkResponse.data) + "]" : "";
                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "]" + sNetworkDetails);
                carWashMemberClubAddBillingStripeFragment.displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                carWashMemberClubAddBillingStripeFragment.refreshView();
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(parameters), responseListener, responseErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        // Without retries, a subscription request that fails or times out is not resent
        // automatically. Pressing Register again starts a new attempt with a new transaction id.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + parameters.toString() + "]");
    }

    /**
     * Creates the plan on the drb_sitewatch POS using the CardConnect account id, the device id
     * and the vehicle id. A successful reply's wash code and sale id are stored on the fragment
     * before processSuccessfulPayment runs with the plan id and N, so saveVehiclePlan and
     * displayNextView can read them.
     */
    private void drbSiteWatchCreatePlan(final String sStripeSubscriptionPlanId) {
        Log.i("INFO", "DRB SiteWatch Create Plan... Subscription Plan ID [" + sStripeSubscriptionPlanId + "]");

        final String url = "https://api.washclub.example/ws/drb/sitewatchcreateplan.php";
        String sharedPreferencesKey = "com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY";
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
        String sUserEmailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

        Bundle bundle = this.getArguments();
        HashMap parametersMap = (HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String vehicleId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID");

        final HashMap parameters = new HashMap();
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("email", sUserEmailAddress);
        parameters.put("deviceid", AppManager.getInstance().getAppDeviceId());
        parameters.put("locationid", sLocationId);
        parameters.put("planid", sStripeSubscriptionPlanId);
        parameters.put("transactionid", sTransactionId);
        // Requires cardConnectSelectedPaymentMethod to be non-null, since getAccountId is called
        // on it directly.
        parameters.put("acctid", cardConnectSelectedPaymentMethod.getAccountId());
        parameters.put("vehicleid", vehicleId);

        final CarWashMemberClubAddBillingStripeFragment carWashMemberClubAddBillingStripeFragment = this;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (DRB SiteWatch Create Plan) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        carWashMemberClubAddBillingStripeFragment.displayChargeProcessingError(errorMessage);
                        carWashMemberClubAddBillingStripeFragment.refreshView();
                    } else {
                        // These locals share names with fields; the writes through the fragment
                        // reference below are what update the fields.
                        String sDrbInitialWashCode = response.getString("drbInitialWashCode");
                        String sDrbSaleId = response.getString("drbSaleId");
                        carWashMemberClubAddBillingStripeFragment.sDrbInitialWashCode = sDrbInitialWashCode;
                        carWashMemberClubAddBillingStripeFragment.sDrbSaleId = sDrbSaleId;
                        carWashMemberClubAddBillingStripeFragment.processSuccessfulPayment(sStripeSubscriptionPlanId, "N");
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (DRB SiteWatch Create Plan)... Message [" + e.getMessage() + "]");
                    carWashMemberClubAddBillingStripeFragment.displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    carWashMemberClubAddBillingStripeFragment.refreshView();
                }
            }
        };
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No network response is available on timeouts or connection failures
                String sNetworkDetails = (error.networkResponse != null) ? ", Network Response Status Code [" + error.networkResponse.statusCode + "], Raw Data [" + new String(error.networkResponse.data) + "]" : "";
                Log.i("INFO", "Error in Web Service Response (DRB SiteWatch Create Plan)... Error Message [" + error.getMessage() + "]" + sNetworkDetails);
                carWashMemberClubAddBillingStripeFragment.displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                carWashMemberClubAddBillingStripeFragment.refreshView();
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(parameters), responseListener, responseErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + parameters.toString() + "]");
    }

    /**
     * Same as the drb_sitewatch call, except that the reply also carries the POS-side vehicle and
     * plan ids. These are stored for saveVehiclePlan.
     */
    private void drbPatheonCreatePlan(final String sStripeSubscriptionPlanId) {
        Log.i("INFO", "DRB Patheon Create Plan... Subscription Plan ID [" + sStripeSubscriptionPlanId + "]");

        final String url = "https://api.washclub.example/ws/drb/patheoncreateplan.php";
        String sharedPreferencesKey = "com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY";
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
        String sUserEmailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

        Bundle bundle = this.getArguments();
        HashMap parametersMap = (HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String vehicleId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID");

        final HashMap parameters = new HashMap();
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("email", sUserEmailAddress);
        parameters.put("deviceid", AppManager.getInstance().getAppDeviceId());
        parameters.put("locationid", sLocationId);
        parameters.put("planid", sStripeSubscriptionPlanId);
        parameters.put("transactionid", sTransactionId);
        // Same requirement as the drb_sitewatch call: a CardConnect account must already be
        // selected.
        parameters.put("acctid", cardConnectSelectedPaymentMethod.getAccountId());
        parameters.put("vehicleid", vehicleId);

        final CarWashMemberClubAddBillingStripeFragment carWashMemberClubAddBillingStripeFragment = this;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (DRB Patheon Create Plan) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        carWashMemberClubAddBillingStripeFragment.displayChargeProcessingError(errorMessage);
                        carWashMemberClubAddBillingStripeFragment.refreshView();
                    } else {
                        String sDrbInitialWashCode = response.getString("drbInitialWashCode");
                        String sDrbSaleId = response.getString("drbSaleId");
                        String sDrbPatheonVehicleId = response.getString("drbPatheonVehicleId");
                        String sDrbPatheonPlanId = response.getString("drbPatheonPlanId");
                        carWashMemberClubAddBillingStripeFragment.sDrbInitialWashCode = sDrbInitialWashCode;
                        carWashMemberClubAddBillingStripeFragment.sDrbSaleId = sDrbSaleId;
                        carWashMemberClubAddBillingStripeFragment.sDrbPatheonVehicleId = sDrbPatheonVehicleId;
                        carWashMemberClubAddBillingStripeFragment.sDrbPatheonPlanId = sDrbPatheonPlanId;
                        carWashMemberClubAddBillingStripeFragment.processSuccessfulPayment(sStripeSubscriptionPlanId, "N");
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (DRB Patheon Create Plan)... Message [" + e.getMessage() + "]");
                    carWashMemberClubAddBillingStripeFragment.displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    carWashMemberClubAddBillingStripeFragment.refreshView();
                }
            }
        };
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No network response is available on timeouts or connection failures
                String sNetworkDetails = (error.networkResponse != null) ? ", Network Response Status Code [" + error.networkResponse.statusCode + "], Raw Data [" + new String(error.networkResponse.data) + "]" : "";
                Log.i("INFO", "Error in Web Service Response (DRB Patheon Create Plan)... Error Message [" + error.getMessage() + "]" + sNetworkDetails);
                carWashMemberClubAddBillingStripeFragment.displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                carWashMemberClubAddBillingStripeFragment.refreshView();
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(parameters), responseListener, responseErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + parameters.toString() + "]");
    }

    /**
     * Submits the coupon for this attempt with a GET that carries the transaction id and sales-tax
     * rate; sAlreadyProcessed is N when called from processRegistration. Afterwards it calls
     * processSubscription on every path, including a network failure or an unreadable reply, so a
     * coupon failure does not stop the purchase.
     */
    private void processCouponCode(final String sCouponCode, final String sAlreadyProcessed) {
        Log.i("INFO", "Process Coupon Code [" + sCouponCode + "], Already Processed [" + sAlreadyProcessed + "]");

        String sharedPreferencesKey = "com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY";
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String sUserEmailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        Bundle bundle = this.getArguments();
        HashMap parametersMap = (HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedPlanId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");

        String url = "https://api.washclub.example/ws/mobile/processcouponcode.php?"
                + "appid=" + AppManager.getInstance().getAppId()
                + "&locationid=" + sLocationId
                + "&email=" + Uri.encode(sUserEmailAddress)
                + "&couponcode=" + Uri.encode(sCouponCode)
                + "&processed=" + sAlreadyProcessed
                + "&source=MEMBER"
                + "&planid=" + selectedPlanId
                + "&transactionid=" + sTransactionId
                + "&salestaxrate=" + sSalesTaxRate;

        final CarWashMemberClubAddBillingStripeFragment carWashMemberClubAddBillingStripeFragment = this;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + response.toString() + "]");
                try {
                    boolean error = response.getBoolean("error");
                    // Recorded so that a later attempt skips this call if the server accepted the
                    // coupon. An error reply leaves it false, so the coupon is sent again on the
                    // next attempt.
                    carWashMemberClubAddBillingStripeFragment.couponCodeSuccessfullyProcessed = !error;
                    Log.i("INFO", "Process Coupon Code Complete... Error [" + String.valueOf(error) + "]");
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Coupon Code)... Message [" + e.getMessage() + "]");
                    carWashMemberClubAddBillingStripeFragment.refreshView();
                }
                carWashMemberClubAddBillingStripeFragment.processSubscription(); // Continue with subscription processing either way
            }
        };
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");
                carWashMemberClubAddBillingStripeFragment.processSubscription(); // Continue with subscription processing either way
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, responseErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
    /**
     * Sends the accepted referral code after payment with a GET. The reply is only logged and does
     * not change the screen.
     */
    private void processReferralCode(String sReferralCode) {
        Log.i("INFO", "Process Referral Code [" + sReferralCode + "]");

        String sharedPreferencesKey = "com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY";
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String sUserEmailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://api.washclub.example/ws/mobile/processreferralcode.php?"
                + "appid=" + AppManager.getInstance().getAppId()
                + "&locationid=" + sLocationId
                + "&email=" + Uri.encode(sUserEmailAddress)
                + "&referralcode=" + Uri.encode(sReferralCode);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Referral Code) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, responseErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
    /**
     * Posts the order record: reference id, plan, subscription id, coupon (empty when none),
     * transaction id, sales-tax rate and amount, and billing ZIP. Any reply triggers
     * BaseActivity.getAppContent with the purchase source tag to reload app content. A failure is
     * only logged.
     */
    private void saveSubscriptionOrderDetails(String orderReferenceId, final String sStripeSubscriptionPlanId, String sStripeSubscriptionId) {
        Log.i("INFO", "Save Subscription Order Details... Order Reference ID [" + orderReferenceId + "], Subscription Plan ID [" + sStripeSubscriptionPlanId + "]");

        String sharedPreferencesKey = "com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY";
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
        String sUserEmailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String sBillingZipCode = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_BILLING_ZIP_CODE", "");
        String sCouponCode = (this.couponCodeValue != null) ? this.couponCodeValue:"";

        final HashMap parameters = new HashMap();

        Bundle bundle = this.getArguments();
        HashMap parametersMap = (HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String discountedPlans = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_DISCOUNTED_PLANS");

        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("email", sUserEmailAddress);
        parameters.put("orderid", orderReferenceId);
        parameters.put("planid", sStripeSubscriptionPlanId);
        parameters.put("locationid", sLocationId);
        parameters.put("discount", discountedPlans);
        parameters.put("stripesubscriptionid", sStripeSubscriptionId);
        parameters.put("couponcode", sCouponCode);
        parameters.put("transactionid", sTransactionId);
        parameters.put("salestaxrate", sSalesTaxRate);
        parameters.put("salestaxamount", sSalesTaxAmount);
        parameters.put("billingzipcode", sBillingZipCode);

        final String url = "https://api.washclub.example/ws/mobile/savesubscriptiondetails.php";
        final CarWashMemberClubAddBillingStripeFragment carWashMemberClubAddBillingStripeFragment = this;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");

                // Reload App Content after the Membership Purchase
                BaseActivity baseActivity = (BaseActivity)carWashMemberClubAddBillingStripeFragment.getActivity();
                baseActivity.getAppContent("com.belvotra.BelvoTra.SOURCE_CAR_WASH_MEMBERSHIP_PURCHASED");
            }
        };
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(parameters), responseListener, responseErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + parameters.toString() + "]");
    }
    /**
     * Posts the vehicle-plan link: plan id and name, discount, subscription id, sales tax, rfid
     * tag and the four drb fields, which are empty strings on the beacon path. A missing vehicle
     * id or rfid tag is sent as an empty string. The reply is only logged.
     */
    private void saveVehiclePlan(String stripeSubscriptionId) {
        Log.i("INFO", "Save Vehicle Plan");

        String sharedPreferencesKey = "com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY";
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
        String sUserEmailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

        final HashMap parameters = new HashMap();

        Bundle bundle = this.getArguments();
        HashMap parametersMap = (HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedPlanId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");
        String selectedPlanName = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_NAME");
        String discountedPlans = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_DISCOUNTED_PLANS");
        String vehicleId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID");
        String rfidTagNumber = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_RFID_TAG_NUMBER");

        vehicleId = (vehicleId==null) ? "" : vehicleId;
        rfidTagNumber = (rfidTagNumber!=null) ? rfidTagNumber:"";

        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("locationid", sLocationId);
        parameters.put("email", sUserEmailAddress);
        parameters.put("planid", selectedPlanId);
        parameters.put("planname", selectedPlanName);
        parameters.put("discount", discountedPlans);
        parameters.put("vehicleid", vehicleId);
        parameters.put("stripesubscriptionid", stripeSubscriptionId);
        parameters.put("newversion", "Y");
        parameters.put("transactionid", sTransactionId);
        parameters.put("salestaxrate", sSalesTaxRate);
        parameters.put("salestaxamount", sSalesTaxAmount);
        parameters.put("rfid", rfidTagNumber);
        parameters.put("drbcode", sDrbInitialWashCode); // For DRB POS
        parameters.put("drbsaleid", sDrbSaleId); // For DRB POS
        parameters.put("drbpatheonvehicleid", sDrbPatheonVehicleId); // For DRB Patheon POS
        parameters.put("drbpatheonplanid", sDrbPatheonPlanId); // For DRB Patheon POS

        final String url = "https://api.washclub.example/ws/mobile/savevehicleplan.php";
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Vehicle Plan) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Vehicle Plan)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(parameters), responseListener, responseErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + parameters.toString() + "]");
    }
    /**
     * Looks up sales tax for a ZIP and plan. On success it saves the ZIP to preferences, stores
     * the rate and amount, sets salesTaxCalculationComplete and refreshes, which shows the tax
     * suffix and lets Register enable. On failure it only shows an alert. The flag stays false, so
     * the next refreshView repeats the lookup with the saved ZIP, or reopens the ZIP dialog if
     * none was ever saved.
     */
    private void processBillingZipCode(final String sBillingZipCode, final String sStripeSubscriptionPlanId, final String sOrderAmount) {
        Log.i("INFO", "Process Billing ZIP Code... ZIP Code [" + sBillingZipCode + "], Plan ID [" + sStripeSubscriptionPlanId + "], Order Amount [" + sOrderAmount + "]");

        String sharedPreferencesKey = "com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY";
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String sUserEmailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        final HashMap parameters = new HashMap();
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("locationid", sLocationId);
        parameters.put("email", sUserEmailAddress);
        parameters.put("zipcode", sBillingZipCode);
        parameters.put("planid", sStripeSubscriptionPlanId);
        parameters.put("amount", sOrderAmount);

        final String url = "https://api.washclub.example/ws/mobile/processbillingzipcode.php";

        final CarWashMemberClubAddBillingStripeFragment carWashMemberClubAddBillingStripeFragment = this;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Billing ZIP Code) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        carWashMemberClubAddBillingStripeFragment.displayError("Error", errorMessage);
                    } else {
                        String sSalesTaxAmount = response.getString("salesTaxAmount");
                        // The tax plan id in the reply is only logged; the subscription still
                        // sends the original plan id.
                        String sStripeSubscriptionPlanIdSalesTax = response.getString("stripeSubscriptionPlanIdSalesTax");
                        String sSalesTaxRate = response.getString("salesTaxRate");

                        // Writes through the preferences instance taken from the enclosing method;
                        // the local is effectively final, so the listener can capture it.
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                        // The ZIP is stored only after the server accepts it, so a rejected ZIP is
                        // not reused by later refreshes or sent with the subscription.
                        sharedPreferencesEditor.putString("com.belvotra.BelvoTra.KEY_BILLING_ZIP_CODE", sBillingZipCode);
                        sharedPreferencesEditor.commit();
                        Log.i("INFO", "ZIP Code Received... Sales Tax Amount [" + sSalesTaxAmount + "], Sales Tax Rate [" + sSalesTaxRate + "], Sales Tax Plan ID [" + sStripeSubscriptionPlanIdSalesTax + "]");

                        carWashMemberClubAddBillingStripeFragment.sSalesTaxRate = sSalesTaxRate;
                        carWashMemberClubAddBillingStripeFragment.sSalesTaxAmount = sSalesTaxAmount;
                        carWashMemberClubAddBillingStripeFragment.salesTaxCalculationComplete = true;
                        carWashMemberClubAddBillingStripeFragment.refreshView();
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Billing ZIP Code)... Message [" + e.getMessage() + "]");
                    carWashMemberClubAddBillingStripeFragment.displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
                }
            }
        };
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Billing ZIP Code)... Error Message [" + error.getMessage() + "]");
                carWashMemberClubAddBillingStripeFragment.displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(parameters), responseListener, responseErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + parameters.toString() + "]");
    }
    /**
     * Checks that the chosen vehicle may use the chosen plan. A rejected pair shows the server's
     * message and blanks the vehicle id and description in the argument map, so refreshView then
     * shows the select-vehicle prompt and keeps Register disabled. An accepted pair just
     * refreshes.
     */
    private void verifyWashClubVehiclePlan() {
        Log.i("INFO", "Verify Wash Club Vehicle Plan");

        registerButton.setEnabled(false);

        String sharedPreferencesKey = "com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY";
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String sUserEmailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        final HashMap parameters = new HashMap();

        Bundle bundle = this.getArguments();
        HashMap parametersMap = (HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String vehicleId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID");
        String planId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");

        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("locationid", sLocationId);
        parameters.put("email", sUserEmailAddress);
        parameters.put("vehicleid", vehicleId);
        parameters.put("planid", planId);

        final String url = "https://api.washclub.example/ws/mobile/verifywashclubvehicleplan.php";
        final CarWashMemberClubAddBillingStripeFragment carWashMemberClubAddBillingStripeFragment = this;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Verify Wash Club Vehicle Plan) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        carWashMemberClubAddBillingStripeFragment.displayError("Invalid Selection", errorMessage);

                        // Clear out Vehicle ID and Description since they are invalid for the Plan
                        Bundle bundle = carWashMemberClubAddBillingStripeFragment.getArguments();
                        HashMap parametersMap = (HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
                        // Blanking keeps the keys present, and refreshView treats an empty vehicle
                        // id the same as a missing one.
                        parametersMap.put("com.belvotra.BelvoTra.KEY_VEHICLE_ID", "");
                        parametersMap.put("com.belvotra.BelvoTra.KEY_VEHICLE_DESCRIPTION", "");
                    }
                    // Runs for both outcomes, so an accepted pair also recomputes the Register
                    // state.
                    carWashMemberClubAddBillingStripeFragment.refreshView();
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Verify Wash Club Vehicle Plan)... Message [" + e.getMessage() + "]");
                    carWashMemberClubAddBillingStripeFragment.displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
                }
            }
        };
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Verify Wash Club Vehicle Plan)... Error Message [" + error.getMessage() + "]");
                carWashMemberClubAddBillingStripeFragment.displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(parameters), responseListener, responseErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + parameters.toString() + "]");
    }

    /**
     * Replaced by a new receiver object in each onStart and unregistered in onStop.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * For either action registered in onStart it only redraws the screen; refreshView reads
     * whatever state AppManager and the fragment now hold.
     */
    public class CarWashMemberClubAddBillingStripeFragmentReceiver extends BroadcastReceiver {
        private CarWashMemberClubAddBillingStripeFragment fragment;

        public CarWashMemberClubAddBillingStripeFragmentReceiver(CarWashMemberClubAddBillingStripeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashMemberClubAddBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Stripe Customer Data Received
            if (intent.getAction().equals("com.belvotra.BelvoTra.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                fragment.refreshView();
            }

            // CardConnect Default Account Received
            if (intent.getAction().equals("com.belvotra.BelvoTra.WEB_SERVICE_CARDCONNECT_DEFAULT_ACCOUNT_RECEIVED")) {
                fragment.refreshView();
            }
        }
    }
}
