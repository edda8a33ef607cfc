/*
 * Runs checkout for a single car wash purchase. It reads the program, price, extras, vehicle and
 * activation settings from the argument map. It splits the total between the app wallet balance, a
 * validated coupon and a card charge, and charges the card part through Stripe. The card can be
 * one typed into the widget, one kept in AppManager, the customer's saved source or an Android Pay
 * token. refreshView alone computes the amounts and redraws the labels and pay button, so it
 * reruns after a validated code, a loaded customer or a failed charge. A paid order goes through
 * executeCharge or preAuthorizeCharge, then processSuccessfulPayment and saveOrderDetails, and
 * ends by showing the next fragment through TabsActivity.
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
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.fragment.WalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;
import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.BaseActivity;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.belvotra.BelvoTra.utilities.CarWashExtraItem;
import com.belvotra.BelvoTra.utilities.Constants;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.net.TokenParser;
import com.stripe.android.view.CardInputWidget;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesPaymentStripeFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request codes given to the Wallet API so onActivityResult can tell two results apart: the
     * masked wallet chosen through the Android Pay button, and the full wallet from loadFullWallet
     * that carries the payment token.
     */
    private static final int LOAD_FULL_WALLET_REQUEST_CODE = 1001;
    private static final int LOAD_MASKED_WALLET_REQUEST_CODE = 1000;

    /**
     * Tag under which createAndroidPayButton places the WalletFragment. Because it uses replace()
     * on the Android Pay container, repeated calls leave one button there rather than stacking
     * them.
     */
    static final String WALLET_FRAGMENT_TAG = "wallet_fragment";

    /**
     * Set by onAttach and cleared in onDetach. displayError checks it for null because web service
     * callbacks can still arrive after the fragment has been detached.
     */
    Context context;

    FrameLayout frameLayout;

    TextView programName;
    TextView paymentAmount;
    TextView cardTitle;
    TextView cardName;
    TextView referralCode;
    TextView couponCode;
    TextView vehicleDescription;

    FrameLayout androidPayButtonContainer;
    Button payButton;

    RelativeLayout vehicleRow;

    ImageView enterReferralCodeButton;
    ImageView enterCouponCodeButton;
    ImageView selectVehicleButton;
    ImageView selectPaymentMethodButton;

    /**
     * Created and registered in onStart and unregistered in onStop, but only on the regular
     * checkout path. That path excludes the activation method that is handed to a different charge
     * fragment, and orders where a required vehicle is missing.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Both stay null until the server accepts the code. While null, refreshView shows the
     * enter-to-save prompt in the action link colour. processSuccessfulPayment reports a code to
     * the server only when it is non-null.
     */
    String referralCodeValue = null;
    String couponCodeValue = null;

    /**
     * Starts false. When the arguments ask for an out-of-service check, refreshView therefore
     * keeps the pay button disabled until getCarWashOutOfServiceStatus receives washOpen Y.
     */
    boolean carWashOpen = false;

    /**
     * Set from the isReadyToPay result. When it is true, refreshView shows the Android Pay
     * container and hides the regular pay button and the card rows.
     */
    boolean androidPayEnabled;

    /**
     * Built in onViewCreated, connected in onStart and disconnected in onStop. It stays null on
     * the paths where onViewCreated hands off to another fragment, which is why onStart and onStop
     * repeat that same test before touching it.
     */
    GoogleApiClient googleApiClient;

    // Variables for Stripe
    double accountBalanceDollars = 0;
    /**
     * Wallet balance that would remain after this order, set by refreshView. Its difference from
     * accountBalanceDollars is the amount the dialogs, labels and saveOrderDetails report as taken
     * from the balance.
     */
    double accountBalanceDollarsUpdated;
    /**
     * Program or discount price plus the extras, without tax. It is filled by refreshView, which
     * must run before validateCouponCode reads it to build the coupon total.
     */
    double programPriceDollars;
    /**
     * Dollar amount from the server's amountOff for the last accepted coupon; zero means no coupon
     * has been applied.
     */
    double couponCodeAmountOffDollars = 0;
    double salesTaxDollars = 0;
    /**
     * Amount left for the card after balance and coupon, in dollars. It is raised to the minimum
     * charge when positive but below it, set to zero when nothing is owed, and turned into cents
     * by executeCharge.
     */
    double creditCardChargeAmountDollars;

    /**
     * True while a coupon from the auto-apply setting is being validated, so that a rejection by
     * the server does not pop up an error dialog. The coupon response handler clears it after a
     * parsed response.
     */
    boolean checkingCouponCodeAutoApply = false;

    CardInputWidget stripeCardInputWidget;
    RelativeLayout stripeCardInputWidgetContainer;
    TextView stripeCardInputCompleteButton;

    /**
     * A fresh UUID is stored here by processSuccessfulPayment and sent as transactionid by
     * processCouponCode. It is empty until a payment or covered order succeeds.
     */
    String sTransactionId = "";

    /**
     * Both onAttach overloads route to onAttachToContext, so context is set whichever of them the
     * platform version calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_car_wash_services_payment_stripe, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onViewCreated...");

        try {

            // All inputs come from the Serializable HashMap stored under BUNDLE_PARAMETERS_MAP.
            // Its values are read as Strings holding Y/N flags, ids and prices, and a missing key
            // reads as null.
            HashMap paramsMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            // The price stays a string here; refreshView parses it, applies the discount and adds
            // extras and tax.
            String itemDescription = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME");
            String itemPrice = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_PRICE");
            String activationMethod = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_ACTIVATION_METHOD");
            String timeCharge = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_TIME_CHARGE");
            String hidePriceFlag = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_HIDE_PRICE");
            String vehicleRequired = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_REQUIRED");
            String vehicleId = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID");

            Log.i("INFO", "Retrieved Payment Parameters for Program [" + itemDescription + "], Price [" + itemPrice + "], Activation Method [" + activationMethod + "]");

            // Check to see if this is a Nayax workflow and send to Nayax Charge View if it is
            if (activationMethod.equals("nayax") == true) {

                ((TabsActivity) getActivity()).displayFragment("CarWashServicesNayaxStripe", "", false, paramsMap);
            } else if (vehicleRequired.equals("Y") == true && (vehicleId == null || vehicleId.isEmpty() == true)) {

                // If a vehicle needs to be selected, present the Vehicle List screen
                selectVehicleButtonPressed();

            } else {

                // Only this branch builds the Google API client and the rest of the screen. The
                // two branches above hand off to another fragment, and onStart and onStop repeat
                // the same test so they skip the client and receiver on those paths.
                googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                        .addApi(Wallet.API, new Wallet.WalletOptions.Builder().setEnvironment(1).setTheme(1).build())
                        .build();

                // Asks whether the device can pay with Android Pay for the listed card networks.
                // The answer comes back asynchronously to the callback below, which is the only
                // place that turns androidPayEnabled on.
                IsReadyToPayRequest request = IsReadyToPayRequest.newBuilder()
                        .addAllowedCardNetwork(4).addAllowedCardNetwork(5)
                        .addAllowedCardNetwork(1).addAllowedCardNetwork(2)
                        .addAllowedCardNetwork(3)
                        .addAllowedCardNetwork(6)
                        .build();

                // The request is queued on the client that onStart connects, so the callback runs
                // after onViewCreated has returned.
                PendingResult<BooleanResult> booleanResult = Wallet.Payments.isReadyToPay(googleApiClient, request);
                booleanResult.setResultCallback(new ResultCallback<BooleanResult>() {

                    @Override
                    public void onResult(BooleanResult booleanResult) {
                        Log.i("INFO", "Android Pay Check Complete...");

                        // Reset first, so that a failed status, a false answer or the style
                        // override each leave Android Pay off.
                        androidPayEnabled = false;

                        if (booleanResult.getStatus().isSuccess() == true) {

                            if (booleanResult.getValue() == true) {

                                // A styles value of Y for androidPayDisabled keeps Android Pay
                                // hidden even when the device reports that it is ready.
                                String androidPayDisabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("androidPayDisabled");

                                boolean androidPayDisabledFlag = false;
                                if (androidPayDisabled != null && "Y".equals(androidPayDisabled) == true) {

                                    androidPayDisabledFlag = true;
                                }

                                Log.i("INFO", "Android Pay is Enabled! ...Android Pay Disabled Override [" + androidPayDisabledFlag + "]");

                                if (androidPayDisabledFlag == false) {

                                    androidPayEnabled = true;

                                    // The button is built from the charge amount of the previous
                                    // refreshView. The refreshView call that follows then shows
                                    // its container and hides the regular pay button.
                                    createAndroidPayButton();

                                    refreshView();
                                }
                            } else {

                                Log.i("INFO", "Android Pay is NOT Enabled!");
                            }
                        }
                    }
                });

                String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");

                final ImageView backgroundImage = new ImageView(view.getContext());

                frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_services_payment_container);

                // Picasso rejects an empty path, so an empty style URL is passed as null instead.
                // The image is loaded into an ImageView that is not part of any layout; on success
                // its drawable becomes the container background.
                Picasso.with(view.getContext()).load(backgroundImageUrl.isEmpty() ? null : backgroundImageUrl).into(backgroundImage, new Callback() {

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

                String bodyTextColorStr = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");

                int bodyTextColor = Constants.COLOR_BLACK;

                // A colour style string is handed to AppManager only when it contains rgb;
                // anything else keeps the black default.
                if (bodyTextColorStr.isEmpty() == false && bodyTextColorStr.indexOf("rgb") >= 0) {

                    bodyTextColor = AppManager.getInstance().getColorWithRGB(bodyTextColorStr);
                }

                // getJSONObject and getString throw when carwashservices or the logo URL is
                // missing. That jumps to the catch at the end of this method and skips the rest of
                // the setup.
                String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");

                ImageView imageView = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);

                Picasso.with(context).load(carWashLogoImageUrl).into(imageView);

                TextView paymentOverview = (TextView) view.findViewById(R.id.text_car_wash_services_payment_overview);

                if (timeCharge.equals("Y") == true) {

                    paymentOverview.setText("Once you finish washing, show your paper ticket to the cashier and push the pay button below!");
                }

                paymentOverview.setTextColor(bodyTextColor);

                // programName also serves as the marker that the views are bound: the
                // out-of-service response refreshes the screen only when it is non-null.
                programName = (TextView) view.findViewById(R.id.text_car_wash_services_item_description);

                paymentAmount = (TextView) view.findViewById(R.id.text_car_wash_services_payment_amount);

                vehicleRow = (RelativeLayout) view.findViewById(R.id.vehicle_row);

                RelativeLayout cardRow = (RelativeLayout) view.findViewById(R.id.car_wash_services_total_row);

                // A hide-price flag of Y hides the total row; the amounts are still computed and
                // charged as usual.
                cardRow.setVisibility(hidePriceFlag.equals("Y") ? View.GONE : View.VISIBLE);

                // The value text and the icon beside it trigger the same action, so either one can
                // be tapped. The same pairing is used for the coupon, vehicle and payment method
                // rows below.
                referralCode = (TextView) view.findViewById(R.id.text_referral_code_value);
                referralCode.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        enterReferralCodeButtonPressed();
                    }
                });

                enterReferralCodeButton = (ImageView) view.findViewById(R.id.img_enter_referral_code);
                enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
                enterReferralCodeButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        enterReferralCodeButtonPressed();
                    }
                });

                couponCode = (TextView) view.findViewById(R.id.text_coupon_code_value);
                couponCode.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        enterCouponCodeButtonPressed();
                    }
                });

                enterCouponCodeButton = (ImageView) view.findViewById(R.id.img_enter_coupon_code);
                enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
                enterCouponCodeButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        enterCouponCodeButtonPressed();
                    }
                });

                RelativeLayout couponCodeRow = (RelativeLayout) view.findViewById(R.id.coupon_code_row);

                String hideCouponCodeEntry = AppManager.getInstance().appContent.getJSONObject("styles").optString("hideSingleWashCouponCodeEntry");
                // A value of Y for hideSingleWashCouponCodeEntry only hides the manual entry row;
                // an auto-apply coupon from the coupons content is still validated further down.
                couponCodeRow.setVisibility(hideCouponCodeEntry.equals("Y") ? View.GONE : View.VISIBLE);

                // Check to see if a coupon code automatically needs to be applied
                String couponCodeAutoApply = AppManager.getInstance().appContent.optJSONObject("coupons").optString("couponCodeAutoApplySingle");

                vehicleDescription = (TextView) view.findViewById(R.id.text_vehicle_description);
                vehicleDescription.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        selectVehicleButtonPressed();
                    }
                });

                selectVehicleButton = (ImageView) view.findViewById(R.id.img_select_vehicle);
                selectVehicleButton.setColorFilter(Color.rgb(255, 255, 255));
                selectVehicleButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        selectVehicleButtonPressed();
                    }
                });

                cardTitle = (TextView) view.findViewById(R.id.text_car_wash_services_card_title);

                cardName = (TextView) view.findViewById(R.id.text_car_wash_services_payment_method);
                // Tapping the card label opens or closes the card input panel instead of opening a
                // dialog.
                cardName.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        toggleStripeCardInputContainer();
                    }
                });

                selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
                selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
                selectPaymentMethodButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        toggleStripeCardInputContainer();
                    }
                });

                // Set up Stripe Card Input container, widget, and complete button
                stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
                // The card widget starts hidden. The payment method text and icon show it through
                // toggleStripeCardInputContainer, and its Done button hides it again.
                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
                // Every field event refreshes the Done label, so it reads Save Card as soon as the
                // widget holds a complete card and Cancel otherwise.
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

                stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
                stripeCardInputCompleteButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed DONE for Payment Method");

                        // Hide keyboard
                        InputMethodManager inputMethodManager = (InputMethodManager)  context.getSystemService(Activity.INPUT_METHOD_SERVICE);

                        // getCurrentFocus can be null when no view has focus, so the keyboard is
                        // hidden only when there is a focused window token to use.
                        if (getActivity() != null && getActivity().getCurrentFocus() != null) {

                            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                        }

                        stripeCardInputWidgetContainer.setVisibility(View.GONE);

                        // A completed card is copied into AppManager.creditDebitCard only when
                        // none is stored there yet, so an earlier card is kept. Both refreshView
                        // and executePayment prefer the widget's card whenever it is complete.
                        if (stripeCardInputWidget.getCard() != null) {

                            if (AppManager.getInstance().creditDebitCard == null) {

                                AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                            }
                        }

                        // The refresh relabels the pay button with the chosen card and enables it
                        // when a card is needed.
                        refreshView();
                    }
                });

                // Update Stripe Card Input Complete Button
                updateStripeCardInputCompleteButton();

                androidPayButtonContainer = (FrameLayout) view.findViewById(R.id.android_pay_button_container);

                payButton = (Button) view.findViewById(R.id.button_car_wash_services_pay);
                payButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed Pay");
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        // The button is disabled and relabelled before any branch runs, so a
                        // second tap cannot start another payment. The error paths call
                        // refreshView, which sets the label and enabled state again.
                        payButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_PROCESSING"));
                        payButton.setEnabled(false);

                        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
                        // Despite the variable name, this holds the app's languageCode. Its only
                        // use is to choose the Italian wording of the balance dialog.
                        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");

                        // Double.valueOf requires this key to hold a number. A value above zero
                        // sends the order down the pre-authorization path whatever the balance or
                        // coupon.
                        String preAuthorizeAmt = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_PRE_AUTHORIZATION_AMOUNT");

                        if (Double.valueOf(preAuthorizeAmt) > 0) {

                            String itemPrice = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_PRICE");

                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                            alertDialog.setTitle("Pre-Authorization Notice");
                            // The amount in the notice is the raw pre-authorization string from
                            // the map, shown after the currency symbol without reformatting.
                            alertDialog.setMessage("You will be pre-authorized up to " + currencySymbol + preAuthorizeAmt + " to use this service. Your total amount due will be based on the amount of time you used.");

                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();

                                    // executePayment(true) picks or tokenizes the card in the same
                                    // way as a normal payment, but ends in preAuthorizeCharge
                                    // instead of executeCharge.
                                    executePayment(true);
                                }
                            });

                            alertDialog.show();
                        } else if (creditCardChargeAmountDollars > 0) {

                            // When refreshView took money from the balance, the user confirms the
                            // split before the card is charged. Example: price 10.00, balance
                            // 3.00, no coupon and a minimum below 7.00 give a charge of 7.00 and
                            // an updated balance of 0. The dialog therefore reports 3.00 from the
                            // wallet, 7.00 remaining and a new balance of 0.00.
                            if (accountBalanceDollars != accountBalanceDollarsUpdated) {

                                double amountFromBalance = accountBalanceDollars - accountBalanceDollarsUpdated;

                                // Amounts are formatted with Locale.US so the decimal separator is
                                // always a dot, for example 3 becomes 3.00.
                                String message = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", amountFromBalance) +
                                        " from your app wallet to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) +
                                        " and your new wallet balance is " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".";

                                if (currencyCode.equals("it") == true) {

                                    message = "Abbiamo potuto prelevare " + currencySymbol + String.format(Locale.US, "%.2f", amountFromBalance) +
                                            " dal saldo del tuo credito prepagato per quest'ordine. L'importo residuo da pagare e di " + currencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) +
                                            " ed il nuovo saldo del credito prepagato e di " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".";
                                }

                                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                                alertDialog.setTitle(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CONGRATULATIONS"));
                                alertDialog.setMessage(message);

                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();

                                        executePayment(false);
                                    }
                                });

                                alertDialog.show();
                            } else {

                                // No balance was used, so the card is charged without a
                                // confirmation step.
                                executePayment(false);
                            }
                        } else {

                            // Reached when the card charge is zero, because balance, coupon or
                            // both cover the order. The OK button records the order through
                            // processSuccessfulPayment with empty Stripe ids and no charge. If
                            // neither flag is set, for example for a free program with no coupon,
                            // the message stays empty.
                            boolean addedToBalanceFlag = (accountBalanceDollars != accountBalanceDollarsUpdated);
                            boolean addedCouponFlag = (couponCodeAmountOffDollars > 0);

                            // The order total in these messages includes sales tax.
                            // amountFromBalance is what the balance pays after the coupon, not the
                            // whole balance.
                            String priceTotal = String.format(Locale.US, "%.2f", programPriceDollars + salesTaxDollars);
                            String balanceFormatted = String.format(Locale.US, "%.2f", accountBalanceDollars);
                            String balanceUpdatedFormatted = String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated);
                            String couponFormatted = String.format(Locale.US, "%.2f", couponCodeAmountOffDollars);
                            String amountFromBalance = String.format(Locale.US, "%.2f", accountBalanceDollars - accountBalanceDollarsUpdated);

                            String message = "";

                            // Example: price 10.00 with a 4.00 coupon and a 20.00 balance gives an
                            // updated balance of 14.00. The message reports the 4.00 coupon and
                            // 6.00 from the wallet.
                            if (addedToBalanceFlag == true && addedCouponFlag == true) {

                                message = "The cost of this " + currencySymbol + priceTotal + " order is fully covered by your " + currencySymbol + couponFormatted +
                                        " coupon and " + currencySymbol + amountFromBalance + " from your wallet balance, so no additional payment is needed.";
                            } else if (addedToBalanceFlag == true) {

                                message = "Your account balance of " + currencySymbol + balanceFormatted + " was enough to fully cover this " + currencySymbol + priceTotal +
                                        " order, so no additional payment is needed. Your new app wallet balance is " + currencySymbol + balanceUpdatedFormatted + ".";

                                if (currencyCode.equals("it") == true) {

                                    message = "Il tuo credito prepagato di " + currencySymbol + balanceFormatted + " e abbastanza per coprire l'ordine di " +
                                            currencySymbol + priceTotal + " non e necessario un pagamento aggiuntivo. Il tuo nuovo saldo del credito prepagato e " +
                                            currencySymbol + balanceUpdatedFormatted + ".";
                                }
                            } else if (addedCouponFlag == true) {

                                message = "The cost of this " + currencySymbol + priceTotal + " order is fully covered by your " + currencySymbol + couponFormatted +
                                        " coupon, so no additional payment is needed.";
                            }

                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                            alertDialog.setTitle(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CONGRATULATIONS"));
                            alertDialog.setMessage(message);

                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();

                                    String orderReferenceId = "";
                                    String transactionId = "";

                                    // saveOrderDetails sends these empty strings as the Stripe
                                    // charge and balance transaction ids, which marks an order
                                    // that did not touch a card.
                                    processSuccessfulPayment(orderReferenceId, transactionId);
                                }
                            });

                            alertDialog.show();
                        }
                    }
                });

                // refreshView runs before the auto-apply check because validateCouponCode sends
                // programPriceDollars plus salesTaxDollars as the total, and refreshView is what
                // fills those fields.
                refreshView();

                if (couponCodeAutoApply.isEmpty() == false) {

                    Log.i("INFO", "Single Wash Coupon Code Auto Apply Validation Check for [" + couponCodeAutoApply + "]");

                    validateCouponCode(couponCodeAutoApply);

                    // The flag is set after the request is queued but before the response can be
                    // handled, because Volley delivers responses later on the main thread. That
                    // ordering lets the response handler skip the error dialog for the auto
                    // coupon.
                    checkingCouponCodeAutoApply = true;
                }

                // Set up animations
                Animation fadeInTopAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                // The header logo slides in from the top, the overview text from the left and the
                // bottom container from the bottom.
                Animation fadeInLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                Animation fadeInBottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

                RelativeLayout paymentBottomContainer = (RelativeLayout) view.findViewById(R.id.car_wash_services_payment_bottom_container);

                TextView textPaymentOverview = (TextView) view.findViewById(R.id.text_car_wash_services_payment_overview);

                imageView.startAnimation(fadeInTopAnimation);

                textPaymentOverview.startAnimation(fadeInLeftAnimation);

                paymentBottomContainer.startAnimation(fadeInBottomAnimation);

                // Localize text
                TextView cardTitle = (TextView) view.findViewById(R.id.text_car_wash_services_card_title);
                TextView serviceTitle = (TextView) view.findViewById(R.id.text_car_wash_services_item_title);
                TextView totalTitle = (TextView) view.findViewById(R.id.text_car_wash_services_total_title);
                TextView referralCodeTitle = (TextView) view.findViewById(R.id.text_referral_code_title);
                TextView couponCodeTitle = (TextView) view.findViewById(R.id.text_coupon_code_title);
                TextView vehicleTitle = (TextView) view.findViewById(R.id.text_vehicle_title);

                cardTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_CARD"));
                serviceTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SERVICE"));
                totalTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_TOTAL"));
                referralCodeTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE"));
                couponCodeTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE"));
                vehicleTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_VEHICLE"));

                paymentOverview.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_PAYMENT_OVERVIEW"));

                // The action button font comes from AppManager's shared configuration, so it
                // matches other screens.
                AppManager.getInstance().configureActionButtonFont(context, payButton);
            }
        } catch (JSONException e) {

            // A JSONException from a required content key stops setup at that point and is only
            // logged; the views bound before the throw keep their state.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onStart...");

        super.onStart();

        HashMap paramsMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String activationMethod = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_ACTIVATION_METHOD");
        String vehicleRequired = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_REQUIRED");
        String vehicleId = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID");
        String checkOutOfService = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_CHECK_OUT_OF_SERVICE");

        boolean vehicleMissing = false;

        if (vehicleRequired.equals("Y") == true && (vehicleId == null || vehicleId.isEmpty() == true)) {

            vehicleMissing = true;
        }

        // Determine if this activation method will initiate a call to the web service which will broadcast intents
        if (activationMethod.equals("nayax") == false && vehicleMissing == false) {

            // Connecting lets the queued isReadyToPay request run. The receiver is registered
            // before stripeGetCustomer so it is already listening when the customer request
            // starts.
            googleApiClient.connect();

            IntentFilter intentFilter = new IntentFilter();
            // Only the customer-received action is registered, and the receiver reacts to that
            // action alone by refreshing the screen.
            intentFilter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");

            broadcastReceiver = new CarWashServicesPaymentStripeFragmentReceiver(this);

            // Newer platform versions require a receiver registered at runtime to declare whether
            // it is exported. This one is registered as not exported, so it only takes broadcasts
            // from within the app.
            if (Build.VERSION.SDK_INT >= 33) {

                getActivity().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {

                getActivity().registerReceiver(broadcastReceiver, intentFilter);
            }

            ((BaseActivity) getActivity()).stripeGetCustomer();
        }

        // The out-of-service check runs even on the hand-off paths. Its response then skips
        // refreshView because programName was never bound.
        if (checkOutOfService.equals("Y") == true) {

            getCarWashOutOfServiceStatus();
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onStop...");

        super.onStop();

        HashMap paramsMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String activationMethod = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_ACTIVATION_METHOD");
        String vehicleRequired = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_REQUIRED");
        String vehicleId = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID");

        boolean vehicleMissing = false;

        if (vehicleRequired.equals("Y") == true && (vehicleId == null || vehicleId.isEmpty() == true)) {

            vehicleMissing = true;
        }

        // Determine if this activation method called the web service which will broadcast intents
        if (activationMethod.equals("nayax") == false && vehicleMissing == false) {

            // Mirrors onStart: the client and the receiver exist only under this condition, and
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered.
            googleApiClient.disconnect();

            getActivity().unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onDetach...");

        super.onDetach();

        // After this, displayError returns without building a dialog, so late web service
        // responses do not use a detached context.
        context = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment (Android Pay) onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "]");

        HashMap paramsMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String itemDescription = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME");

        // Android Pay uses the app's currencyCode and the current card charge, formatted with
        // Locale.US. For example, 7.5 becomes 7.50.
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        String totalPrice = String.format(Locale.US, "%.2f", creditCardChargeAmountDollars);

        switch (requestCode) {

            // The masked wallet from the Android Pay button becomes a one-line cart at the charge
            // amount and is exchanged for a full wallet. That result comes back here under
            // LOAD_FULL_WALLET_REQUEST_CODE.
            case LOAD_MASKED_WALLET_REQUEST_CODE:

                switch (resultCode) {

                    case Activity.RESULT_OK:

                        MaskedWallet maskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");

                        Cart.Builder cartBuilder = Cart.newBuilder();

                        // The line item uses the program name as its description and the same
                        // charge amount as both unit and total price, with quantity 1.
                        cartBuilder.addLineItem(LineItem.newBuilder().setCurrencyCode(currencyCode).setQuantity("1").setDescription(itemDescription).setTotalPrice(totalPrice).setUnitPrice(totalPrice).build());
                        cartBuilder.setCurrencyCode(currencyCode);
                        cartBuilder.setTotalPrice(totalPrice);

                        FullWalletRequest fullWalletRequest = FullWalletRequest.newBuilder().setCart(cartBuilder.build())
                                .setGoogleTransactionId(maskedWallet.getGoogleTransactionId()).build();

                        Log.i("INFO", "Load Full Wallet... [" + fullWalletRequest.toString() + "]");

                        // The Google transaction id from the masked wallet ties the full wallet to
                        // the same purchase the user approved.
                        Wallet.Payments.loadFullWallet(googleApiClient, fullWalletRequest, LOAD_FULL_WALLET_REQUEST_CODE);
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i("INFO", "Load Masked Wallet... RESULT_CANCELED");
                        break;
                    // Result code 1 is logged as the error case. The user sees a retry toast, no
                    // charge is made and the pay state is left unchanged.
                    case 1:

                        Log.i("INFO", "Load Masked Wallet... RESULT_ERROR");

                        Toast.makeText(AppManager.getInstance(), "Error Occurred, Please Retry", Toast.LENGTH_SHORT).show();
                        break;
                }

                break;
            case LOAD_FULL_WALLET_REQUEST_CODE:

                switch (resultCode) {

                    case Activity.RESULT_OK:

                        FullWallet fullWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET");

                        // The payment token is Stripe token JSON because the masked request asked
                        // for the stripe gateway. TokenParser turns it into a Token, and its id is
                        // sent to executeCharge as the source.
                        String tokenJSON = fullWallet.getPaymentMethodToken().getToken();

                        Log.i("INFO", "Full Wallet... Got Token JSON [" + tokenJSON + "]");

                        try {

                            Token token = TokenParser.parseToken(tokenJSON);

                            String tokenId = token.getId();

                            Log.i("INFO", "Got Stripe Token (Android Pay)... Token ID [" + tokenId + "]");

                            executeCharge(tokenId);
                        } catch (JSONException e) {

                            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                        }

                        break;
                }

                break;
            default:
                // Any other request code is passed on to the platform's default handling.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The connection callbacks only log. Android Pay readiness is decided in the isReadyToPay
     * callback set up in onViewCreated.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.i("", "Google API Client On Connected...");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("", "Google API Client On Connection Suspended...");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        Log.i("", "Google API Client On Connection Failed... Error [" + connectionResult.getErrorMessage() + "]");
    }

    /**
     * Inner receiver that refreshes the fragment once the Stripe customer has loaded, so the pay
     * button can show the saved card. It keeps an explicit reference to the fragment it was built
     * with and ignores any other action.
     */
    public class CarWashServicesPaymentStripeFragmentReceiver extends BroadcastReceiver {

        private CarWashServicesPaymentStripeFragment fragment = null;

        public CarWashServicesPaymentStripeFragmentReceiver(CarWashServicesPaymentStripeFragment fragment) {

            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashServicesPaymentStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if (intent.getAction().equals("com.belvotra.BelvoTra.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED") == true) {

                // refreshView reads AppManager.stripeCustomer, so the saved card appears only
                // after this broadcast or a later refresh.
                fragment.refreshView();
            }
        }
    }

    /**
     * Recomputes every amount and redraws the screen from the argument map, the AppManager content
     * and the fields set by code validation. It resets both balance fields from AppManager each
     * time, so repeated calls give the same result for the same inputs. It must run before
     * validateCouponCode, createAndroidPayButton, the pay button and saveOrderDetails read the
     * money fields.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        HashMap paramsMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String itemDescription = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME");
        String itemPrice = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_PRICE");
        String itemDiscountPrice = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_DISCOUNT_PRICE");
        String applyDiscount = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_APPLY_DISCOUNT");
        String priceByTime = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_PER_MINUTE");
        String preAuthorizeAmt = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_PRE_AUTHORIZATION_AMOUNT");
        String vehicleId = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID");
        String vehicleRequired = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_REQUIRED");
        String vehicleDescriptionStr = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_DESCRIPTION");
        String checkOutOfService = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_CHECK_OUT_OF_SERVICE");
        String applySalesTax = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_APPLY_SALES_TAX");

        // Sales tax defaults to 0.00 when the key is absent, so the Double.valueOf further down
        // gets a number when no tax was passed.
        String salesTaxAmount = "0.00";

        if (paramsMap.get("com.belvotra.BelvoTra.KEY_SALES_TAX_AMOUNT") != null) {

            salesTaxAmount = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_SALES_TAX_AMOUNT");
        }

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        String carWashMembershipActionButtonColorStr = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        String actionLinkColorStr = AppManager.getInstance().appContent.optJSONObject("styles").optString("actionLinkColor");

        // Action links default to yellow. A style value is used only when it is non-empty, is not
        // the text null and contains rgb.
        int actionLinkColor = Color.rgb(255, 255, 0);

        if (actionLinkColorStr == null || "null".equals(actionLinkColorStr) == true || actionLinkColorStr.isEmpty() == true || actionLinkColorStr.indexOf("rgb") < 0)
        {

        }
        else
        {

            actionLinkColor = AppManager.getInstance().getColorWithRGB(actionLinkColorStr);
        }

        // Check to see if any extras were selected
        String selectedProgramExtras = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_EXTRAS");

        String extrasString = "";
        double extrasPrice = 0;

        // Extras arrive serialized in one string. Their names are joined for the description and
        // their prices summed. Example: Basic with Wax at 3.00 and Tire Shine at 2.50 shows Basic
        // (+ Wax, Tire Shine) and adds 5.50 to the price.
        if (selectedProgramExtras != null) {

            ArrayList<CarWashExtraItem> extrasArray = AppManager.getInstance().deserializeCarWashExtras(selectedProgramExtras);

            ArrayList<String> namesArray = new ArrayList<String>();

            for (CarWashExtraItem carWashExtraItem : extrasArray) {

                String extraName = carWashExtraItem.getExtraName();

                namesArray.add(extraName);

                // Each extra's price is a string that must parse as a number, or Double.valueOf
                // throws here.
                extrasPrice += Double.valueOf(carWashExtraItem.getPrice());
            }

            extrasString = TextUtils.join(", ", namesArray);
        }

        if (extrasString.isEmpty() == false) {

            itemDescription += " (+ " + extrasString + ")";
        }

        programName.setText(itemDescription);

        // Set up vehicle information
        String vehicleDescription = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SELECT_VEHICLE");
        int vehicleDescriptionColor = actionLinkColor;

        // A chosen vehicle's description is shown in white; otherwise the localized select prompt
        // appears in the action link colour.
        if (vehicleDescriptionStr != null) {

            vehicleDescription = vehicleDescriptionStr;
            vehicleDescriptionColor = Color.rgb(255, 255, 255);
        }

        this.vehicleDescription.setText(vehicleDescription);
        this.vehicleDescription.setTextColor(vehicleDescriptionColor);

        // vehicleRequired must be present in the map, because equals is called on it. N or any
        // other value hides the vehicle row.
        int layoutVisibility = (vehicleRequired.equals("Y") == true) ? View.VISIBLE : View.GONE;
        vehicleRow.setVisibility(layoutVisibility);

        // Determine what the account balance is
        String balanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");

        double balanceAmountDollars = 0;

        // A missing or empty balanceAmount counts as a zero balance.
        if (balanceAmount.isEmpty() == false) {

            balanceAmountDollars = Double.valueOf(balanceAmount);
        }

        // For Stripe, check and see where the new balance would be at if applied
        accountBalanceDollars = balanceAmountDollars;
        // Both fields start equal. The branches below lower the updated value only when balance is
        // spent, so equality later means no balance was used.
        accountBalanceDollarsUpdated = balanceAmountDollars;

        // Determine the Program Price to use as well as the Credit Card Charge amount
        programPriceDollars = 0;

        // A null or empty price counts as zero before the discount and extras are applied.
        if (itemPrice != null && itemPrice.isEmpty() == false) {

            programPriceDollars = Double.valueOf(itemPrice);
        }

        // With applyDiscount Y, the discount price replaces the regular one, even when the regular
        // price was empty, so the discount key must then hold a number.
        programPriceDollars = (applyDiscount.equals("Y") == true) ? Double.valueOf(itemDiscountPrice) : programPriceDollars;

        // Add the price of any extras
        programPriceDollars += extrasPrice;

        // Get the amount of any sales tax, starting with amount included in base program
        salesTaxDollars = Double.valueOf(salesTaxAmount);

        // Add in the amount of sales tax for each extra (if there are any)
        if (selectedProgramExtras != null) {

            // The extras are deserialized a second time so each extra's own sales tax can be added
            // to the program tax.
            ArrayList<CarWashExtraItem> extrasArray = AppManager.getInstance().deserializeCarWashExtras(selectedProgramExtras);

            for (CarWashExtraItem carWashExtraItem : extrasArray) {

                salesTaxDollars += Double.valueOf(carWashExtraItem.getSalesTaxAmount());
            }
        }

        Log.i("INFO", "Sales Tax Dollars [" + salesTaxDollars + "]");

        // Calculate the credit card charge amount
        creditCardChargeAmountDollars = programPriceDollars + salesTaxDollars - accountBalanceDollars - couponCodeAmountOffDollars;

        // The charge is price plus tax minus balance minus coupon, and it is then sorted into
        // three cases against the minimum from AppManager. Example with a 0.50 minimum: price
        // 10.00, tax 0.80, balance 3.00 and coupon 2.00 give 5.80. That is at or above the
        // minimum, so the card pays 5.80 and the whole balance is used.
        double minimumChargeAmount = AppManager.getInstance().getMinimumChargeAmount();

        // Determine if program price minus account balance and coupon code is above the minimum charge
        if (creditCardChargeAmountDollars >= minimumChargeAmount) {

            creditCardChargeAmountDollars = programPriceDollars + salesTaxDollars - accountBalanceDollars - couponCodeAmountOffDollars;
            // The whole balance is consumed in this case, so the updated balance is 0.
            accountBalanceDollarsUpdated = 0;
        }
        // Determine if program price minus account balance and coupon code is below the minimum charge
        else if (creditCardChargeAmountDollars < minimumChargeAmount && creditCardChargeAmountDollars > 0) {

            // Below the minimum but positive, the card pays the minimum and less balance is used.
            // Example with minimum 0.50: price 10.00, no tax, balance 9.80 and no coupon give
            // 0.20. The card pays 0.50 and the balance keeps 9.80 minus 9.50, that is 0.30.
            creditCardChargeAmountDollars = minimumChargeAmount;
            accountBalanceDollarsUpdated = accountBalanceDollars - (programPriceDollars + salesTaxDollars - minimumChargeAmount - couponCodeAmountOffDollars);
            // Clamped so the updated balance never goes below zero.
            accountBalanceDollarsUpdated = accountBalanceDollarsUpdated < 0 ? 0 : accountBalanceDollarsUpdated;
        }
        // Determine if account balance and coupon code would cover program price
        else {

            // Zero or negative means balance and coupon cover everything, so the card pays
            // nothing. Example: price 10.00, no tax, balance 15.00 and no coupon leave a balance
            // of 5.00. If the coupon alone covers the price, the balance is left untouched and no
            // balance use is reported.
            creditCardChargeAmountDollars = 0;

            if ((programPriceDollars - couponCodeAmountOffDollars) > 0) {

                accountBalanceDollarsUpdated = accountBalanceDollars - (programPriceDollars + salesTaxDollars - couponCodeAmountOffDollars);
                accountBalanceDollarsUpdated = accountBalanceDollarsUpdated < 0 ? 0 : accountBalanceDollarsUpdated;
            }
        }

        // The truncated and rounded cent values can differ. 1.15 times 100 is 114.99999999999999
        // as a double, which casts to 114 but rounds to 115. executeCharge sends the rounded
        // value.
        Log.i("INFO",
                "Account Balance [" + balanceAmount + "], " +
                        "Account Balance Updated [" + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + "], " +
                        "Program Price [" + itemPrice + "], " +
                        "Credit Card Charge Amount [" + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + "], " +
                        "Coupon Amount Off [" + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + "], " +
                        "Sales Tax Amount [" + String.format(Locale.US, "%.2f", salesTaxDollars) + "], " +
                        "100 * Credit Card Charge Dollars [" + (100 * creditCardChargeAmountDollars) + "], " +
                        "Payment Cents [" + ((int) (creditCardChargeAmountDollars * 100)) + "], " +
                        "Payment Cents Rounded [" + ((int) Math.round(creditCardChargeAmountDollars * 100)) + "]");

        boolean addedToBalanceFlag = (accountBalanceDollars != accountBalanceDollarsUpdated);
        boolean addedCouponFlag = (couponCodeAmountOffDollars > 0);

        // The displayed total includes tax and drops a .00 ending. For example, 12.00 shows as 12
        // while 12.50 stays as it is.
        String priceTotal = String.format(Locale.US, "%.2f", programPriceDollars + salesTaxDollars);

        // Drop a ".00" decimal part from the displayed price
        priceTotal = priceTotal.replace(".00", "");

        // If this is a per minute program then append that to the price string
        if (priceByTime.equals("Y") == true) {

            // Per-minute programs get an English suffix, so a 0.50 price reads as the currency
            // symbol, 0.50 per minute.
            priceTotal += " per minute";
        }

        // These localized words build the bracketed hints, such as the currency symbol and 10
        // followed by the use word, 3.00 and the balance word in brackets.
        String PAYMENT_USE = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_USE");
        String PAYMENT_BALANCE = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_BALANCE");
        String PAYMENT_COUPON = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_COUPON");

        // With pre-authorization the label shows only the price total. Otherwise it shows the
        // total plus the actual charge, the balance used or the coupon used, depending on which
        // flags are set.
        if (Double.valueOf(preAuthorizeAmt) > 0) {

            String paymentString = ((accountBalanceDollars + couponCodeAmountOffDollars) > 0) ? (currencySymbol + priceTotal) : (currencySymbol + priceTotal);

            paymentAmount.setText(paymentString);
        } else if (addedToBalanceFlag == true && addedCouponFlag == true) {

            // Example: a 10.00 total with a 2.00 coupon and 3.00 from the balance shows 10
            // followed by (Actual Charge 5.00).
            paymentAmount.setText(currencySymbol + priceTotal + " (Actual Charge " + currencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + ")");
        } else if (addedToBalanceFlag == true) {

            double amountFromBalance = accountBalanceDollars - accountBalanceDollarsUpdated;

            // Only the balance part is named here. For example, a 10.00 total with a 15.00 balance
            // shows a use of 10.00 from the balance.
            paymentAmount.setText(currencySymbol + priceTotal + " (" + PAYMENT_USE + " " + currencySymbol + String.format(Locale.US, "%.2f", amountFromBalance) + " " + PAYMENT_BALANCE + ")");
        } else if (addedCouponFlag == true) {

            paymentAmount.setText(currencySymbol + priceTotal + " (" + PAYMENT_USE + " " + currencySymbol + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + " " + PAYMENT_COUPON + ")");
        } else {

            paymentAmount.setText(currencySymbol + priceTotal);
        }

        // Tax is appended to whichever label was chosen above by reading the label back from the
        // TextView. For example, 0.80 of tax adds (Includes 0.80 Tax).
        if (salesTaxDollars > 0) {

            String paymentAmountString = paymentAmount.getText().toString();
            paymentAmount.setText(paymentAmountString + " (Includes " + currencySymbol + String.format(Locale.US, "%.2f", salesTaxDollars) + " Tax)");
        }

        String enterToSave = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ENTER_TO_SAVE");
        // The local variable shadows the field. The field's null state picks both the
        // enter-to-save prompt and its action link colour, while an accepted code shows in white.
        String referralCodeValue = ((this.referralCodeValue) == null) ? enterToSave : this.referralCodeValue;
        int referralCodeColor = ((this.referralCodeValue) == null) ? actionLinkColor : Color.rgb(255, 255, 255);

        referralCode.setText(referralCodeValue);
        referralCode.setTextColor(referralCodeColor);

        String couponCodeValue = ((this.couponCodeValue) == null) ? enterToSave : this.couponCodeValue;
        int couponCodeColor = ((this.couponCodeValue) == null) ? actionLinkColor : Color.rgb(255, 255, 255);

        couponCode.setText(couponCodeValue);
        couponCode.setTextColor(couponCodeColor);

        // Defaults are a select-card prompt, the plain Pay text, the disabled drawable and a
        // yellow card name. The branches below upgrade them when a card source is known or no card
        // is needed.
        String cardLast4 = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_PLEASE_SELECT_CARD");
        String buttonText = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_PAY");

        Drawable drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        boolean payButtonEnabled = false;

        int cardNameColor = Color.rgb(255, 255, 0);

        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        boolean hasGradientBackgroundFlagTopLeft = false;
        boolean hasGradientBackgroundFlagBottomRight = false;

        // A gradient background is used only when both corner colours pass the same checks as the
        // action link colour.
        if (buttonEnabledBackgroundColorTopLeft == null || "null".equals(buttonEnabledBackgroundColorTopLeft) == true || buttonEnabledBackgroundColorTopLeft.isEmpty() == true || buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0) {

        } else {

            hasGradientBackgroundFlagTopLeft = true;
        }

        if (buttonEnabledBackgroundColorBottomRight == null || "null".equals(buttonEnabledBackgroundColorBottomRight) == true || buttonEnabledBackgroundColorBottomRight.isEmpty() == true || buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0) {

        } else {

            hasGradientBackgroundFlagBottomRight = true;
        }

        String PAYMENT_PAY_WITH = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_PAY_WITH");

        // Determine if pre-authorize amount is defined and if enough is available in app balance and coupon amount (if applied)
        if ((Double.valueOf(preAuthorizeAmt) > 0 && Double.valueOf(preAuthorizeAmt) > (accountBalanceDollars + couponCodeAmountOffDollars)) || creditCardChargeAmountDollars > 0) {

            // With no typed or stored card, the button can use only the Stripe customer's saved
            // sources. If the customer has not loaded yet, the button stays disabled until the
            // customer broadcast triggers another refresh.
            if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {

                if (AppManager.getInstance().stripeCustomer != null) {

                    String defaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                    // A customer object with no sources, or no data array, also leaves the button
                    // disabled with the select-card prompt.
                    if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                        JSONArray jsonArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                        String brand = null;
                        String last4 = null;

                        // The loop keeps the brand and last4 of the entry it is on and stops at
                        // the one whose id equals default_source; when none matches, the last
                        // entry's card is shown. optString returns an empty string rather than
                        // null, so brand and last4 stay null only when the list is empty.
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject jsonObject = jsonArray.optJSONObject(i);

                            brand = jsonObject.optString("brand");
                            last4 = jsonObject.optString("last4");

                            if (jsonObject.optString("id") != null && jsonObject.optString("id").equals(defaultSource) == true) {

                                break;
                            }
                        }

                        // Ensure the card brand and last 4 have been configure, otherwise no card is registered so disable button
                        if (brand != null && last4 != null) {

                            // Example: a brand value B with last4 1234 becomes B (**** 1234), and
                            // the button reads the localized pay-with text followed by that label.
                            cardLast4 = brand + " (**** " + last4 + ")";

                            buttonText = PAYMENT_PAY_WITH + cardLast4;

                            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

                            // The enabled background is a top-to-bottom gradient from the two
                            // style colours when both are valid. Otherwise it is a solid fill from
                            // carWashMembershipActionButtonColor when that contains rgb, or the
                            // enabled drawable resource. The generated shapes use 8 dp corners.
                            if (hasGradientBackgroundFlagTopLeft == true && hasGradientBackgroundFlagBottomRight == true) {

                                int topLeftColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                                int bottomRightColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

                                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{topLeftColor, bottomRightColor});
                                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                                gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                                drawable = gradientDrawable;

                            } else {

                                if (carWashMembershipActionButtonColorStr.isEmpty() == false && carWashMembershipActionButtonColorStr.indexOf("rgb") >= 0) {

                                    int backgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColorStr);

                                    GradientDrawable gradientDrawable = new GradientDrawable();
                                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                                    gradientDrawable.setColor(backgroundColor);

                                    drawable = gradientDrawable;
                                }
                            }

                            // A known card turns the card label white and enables the button; the
                            // vehicle and out-of-service checks further down can still disable it.
                            cardNameColor = Color.rgb(255, 255, 255);

                            payButtonEnabled = true;
                        }
                    }
                }
            } else {

                // A complete card in the widget takes priority over the one stored in AppManager,
                // matching the choice executePayment makes when it tokenizes.
                cardLast4 = (stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")" : AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";

                buttonText = PAYMENT_PAY_WITH + cardLast4;

                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

                // The background is chosen by the same rules as for a saved source above.
                if (hasGradientBackgroundFlagTopLeft == true && hasGradientBackgroundFlagBottomRight == true) {

                    int topLeftColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                    int bottomRightColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{topLeftColor, bottomRightColor});
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                    drawable = gradientDrawable;

                } else {

                    if (carWashMembershipActionButtonColorStr.isEmpty() == false && carWashMembershipActionButtonColorStr.indexOf("rgb") >= 0) {

                        int backgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColorStr);

                        GradientDrawable gradientDrawable = new GradientDrawable();
                        gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                        gradientDrawable.setColor(backgroundColor);

                        drawable = gradientDrawable;
                    }
                }

                cardNameColor = Color.rgb(255, 255, 255);

                payButtonEnabled = true;
            }
        } else {

            // No card is needed here, so the label names what covers the order and the button is
            // enabled. When neither balance nor coupon is used, for example for a zero price, the
            // plain Pay text stays.
            if (addedToBalanceFlag == true && addedCouponFlag == true) {

                buttonText = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_BUY_USING_BALANCE_COUPON");
            } else if (addedToBalanceFlag == true) {

                buttonText = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_BUY_USING_BALANCE");
            } else if (addedCouponFlag == true) {

                buttonText = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_BUY_USING_COUPON");
            }

            payButtonEnabled = true;

            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            // The background is chosen by the same rules as the card branches, so a covered order
            // looks like a payable one.
            if (hasGradientBackgroundFlagTopLeft == true && hasGradientBackgroundFlagBottomRight == true) {

                int topLeftColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                int bottomRightColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{topLeftColor, bottomRightColor});
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                drawable = gradientDrawable;

            } else {

                if (carWashMembershipActionButtonColorStr.isEmpty() == false && carWashMembershipActionButtonColorStr.indexOf("rgb") >= 0) {

                    int backgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColorStr);

                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(backgroundColor);

                    drawable = gradientDrawable;
                }
            }
        }

        // Determine if this is for a vehicle and if it has already been selected
        if (vehicleRequired.equals("Y") == true && (vehicleId == null || vehicleId.isEmpty() == true)) {

            // A missing required vehicle overrides everything above and disables the button,
            // whatever the amounts.
            payButtonEnabled = false;
            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // Determine if the car wash is out of service
        if (checkOutOfService.equals("Y") == true && carWashOpen == false) {

            // When the out-of-service check is on, the button stays disabled until the status
            // response sets carWashOpen and calls refreshView again.
            payButtonEnabled = false;
            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        cardName.setText(cardLast4);
        cardName.setTextColor(cardNameColor);

        // With Android Pay on, the Wallet button replaces the pay button and the card rows. The
        // pay button's text, state and background are not updated in this branch.
        if (androidPayEnabled == true) {

            androidPayButtonContainer.setVisibility(View.VISIBLE);

            payButton.setVisibility(View.GONE);

            cardTitle.setVisibility(View.GONE);
            cardName.setVisibility(View.GONE);
            selectPaymentMethodButton.setVisibility(View.GONE);
        } else {

            androidPayButtonContainer.setVisibility(View.GONE);

            payButton.setVisibility(View.VISIBLE);

            boolean payWithStripeFlag = false;

            // The card rows are shown under the same condition that required a card above, so a
            // fully covered order hides them.
            if ((Double.valueOf(preAuthorizeAmt) > 0 && Double.valueOf(preAuthorizeAmt) > (accountBalanceDollars + couponCodeAmountOffDollars)) || creditCardChargeAmountDollars > 0) {

                payWithStripeFlag = true;
            }

            int layoutVisibility2 = payWithStripeFlag ? View.VISIBLE : View.GONE;

            cardTitle.setVisibility(layoutVisibility2);
            cardName.setVisibility(layoutVisibility2);
            selectPaymentMethodButton.setVisibility(layoutVisibility2);

            payButton.setText(buttonText);
            payButton.setEnabled(payButtonEnabled);
            // The background is set last so the vehicle and out-of-service overrides take effect.
            payButton.setBackground(drawable);
        }
    }

    /**
     * Picks the charge source and forwards it to preAuthorizeCharge or executeCharge. With no
     * typed or stored card, it uses the Stripe customer's default_source as the source id. If that
     * is empty, the loop leaves the id of the last listed source, and if the customer is not
     * loaded nothing is sent. With a card, it asks Stripe for a one-time token using the
     * publishable key and charges that token id instead.
     */
    private void executePayment(boolean preAuthorize) {
        Log.i("INFO", "Execute Payment... Pre-Authorize [" + preAuthorize + "]");

        if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {

            if (AppManager.getInstance().stripeCustomer != null) {

                String defaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                // The source list is scanned only when default_source is empty; a non-empty
                // default is used as it stands.
                if (defaultSource.isEmpty() == true && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                    JSONArray jsonArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonObject = jsonArray.optJSONObject(i);

                        defaultSource = jsonObject.optString("id");
                    }
                }

                if (preAuthorize == true) {

                    preAuthorizeCharge(defaultSource);
                } else {

                    executeCharge(defaultSource);
                }
            }
        } else {

            try {

                Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());

                // The widget's card is preferred over AppManager.creditDebitCard, the same order
                // refreshView uses for the button label.
                Card card = (stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard;

                // createToken reports back through the callback, so the charge starts only after
                // Stripe answers.
                stripe.createToken(card, new TokenCallback() {

                    public void onSuccess(Token token) {

                        String tokenId = token.getId();

                        Log.i("INFO", "Got Stripe Token (Pay Button)... Token ID [" + tokenId + "]");

                        if (preAuthorize == true) {

                            preAuthorizeCharge(tokenId);
                        } else {

                            executeCharge(tokenId);
                        }
                    }

                    public void onError(Exception error) {

                        // A tokenization failure shows Stripe's message. refreshView then restores
                        // the pay button text and enabled state set before the tap.
                        displayError("Error", "The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");

                        refreshView();
                    }
                });
            } catch (Exception e) {

                // Any exception while setting up the token request ends in a generic dialog and a
                // refresh, with no charge attempted.
                displayError("Error", "An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");

                refreshView();
            }
        }
    }

    /**
     * Flips the card input panel and refreshes, so the pay button reflects any card completed in
     * the widget.
     */
    private void toggleStripeCardInputContainer() {

        int visibility = stripeCardInputWidgetContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;

        stripeCardInputWidgetContainer.setVisibility(visibility);

        refreshView();
    }

    private void updateStripeCardInputCompleteButton() {

        // Toggle Save Card button based on whether the card is valid or not
        String text = (stripeCardInputWidget.getCard() != null) ? AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SAVE_CARD") : AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CANCEL");
        // getCard is non-null only once the widget holds a complete, valid card, so the Done
        // button reads Save Card in red or Cancel in grey.
        int color = (stripeCardInputWidget.getCard() != null) ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);

        stripeCardInputCompleteButton.setText(text);
        stripeCardInputCompleteButton.setTextColor(color);
    }

    /**
     * Shows a custom referral code dialog. Done trims the text and either warns about an empty
     * code or sends it to validateReferralCode, which stores it only after the server accepts it.
     */
    private void enterReferralCodeButtonPressed() {
        Log.i("INFO", "Enter Referral Code Pressed");
        final View view = getView();
        view.playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // The dialog layout is inflated with no parent because AlertDialog.setView attaches it.
        final View dialogView = layoutInflater.inflate(R.layout.dialog_referral_code, null);

        alertDialog.setView(dialogView);

        TextView referralCodeTitle = (TextView) dialogView.findViewById(R.id.referral_code_title);
        referralCodeTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_TITLE"));

        TextView referralCodeMsg = (TextView) dialogView.findViewById(R.id.referral_code_message);
        referralCodeMsg.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_BODY"));

        final EditText inputReferralCode = (EditText) dialogView.findViewById(R.id.input_referral_code);
        inputReferralCode.setHint(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_REFERRAL_CODE"));

        Button cancelButton = (Button) dialogView.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CANCEL"));
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();
            }
        });

        Button doneButton = (Button) dialogView.findViewById(R.id.button_referral_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_DONE"));
        doneButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String referralCode = inputReferralCode.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Referral Code [" + referralCode + "]");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The dialog is dismissed before either path, so the warning or the server's
                // answer appears as a separate dialog.
                alertDialog.dismiss();

                if (referralCode.isEmpty() == true) {

                    displayMissingReferralCodeAlert();
                } else {

                    validateReferralCode(referralCode);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Shown for an empty referral code; its message comes from the localized strings under a fixed
     * English title.
     */
    private void displayMissingReferralCodeAlert() {
        Log.i("INFO", "Display Missing Referral Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_REFERRAL_CODE_ERROR"));

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Shows the server's or a generic error from referral validation; referralCodeValue keeps its
     * previous value.
     */
    private void displayReferralCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Referral Code Error Alert [" + errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Writes the return fragment id and an N wash club flag into the argument map, then hands that
     * map to the vehicle list fragment.
     */
    private void selectVehicleButtonPressed() {
        Log.i("INFO", "Select Vehicle Pressed");

        HashMap paramsMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        paramsMap.put("com.belvotra.BelvoTra.KEY_PRE_VEHICLES_FRAGMENT_ID", "CarWashServicesPaymentStripe");
        paramsMap.put("com.belvotra.BelvoTra.KEY_WASH_CLUB_VEHICLES", "N");
        ((TabsActivity) getActivity()).displayFragment("CarWashVehicles", "", false, paramsMap);
    }

    /**
     * Coupon counterpart of the referral dialog. The EditText is read when Done is tapped, and a
     * non-empty trimmed code goes to validateCouponCode.
     */
    private void enterCouponCodeButtonPressed() {
        Log.i("INFO", "Enter Coupon Code Pressed");
        final View view = getView();
        view.playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        final View dialogView = layoutInflater.inflate(R.layout.dialog_coupon_code, null);

        alertDialog.setView(dialogView);

        TextView couponCodeTitle = (TextView) dialogView.findViewById(R.id.coupon_code_title);
        couponCodeTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_TITLE"));

        TextView couponCodeMsg = (TextView) dialogView.findViewById(R.id.coupon_code_message);
        couponCodeMsg.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_BODY"));

        Button cancelButton = (Button) dialogView.findViewById(R.id.button_coupon_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CANCEL"));
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();
            }
        });

        Button doneButton = (Button) dialogView.findViewById(R.id.button_coupon_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_DONE"));
        doneButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText couponCodeEdit = (EditText) dialogView.findViewById(R.id.input_coupon_code);
                String couponCode = couponCodeEdit.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Coupon Code [" + couponCode + "]");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();

                if (couponCode.isEmpty() == true) {

                    displayMissingCouponCodeAlert();
                } else {

                    validateCouponCode(couponCode);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Coupon counterpart of displayMissingReferralCodeAlert, with a fixed English message instead
     * of a localized one.
     */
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

    /**
     * Shows coupon errors. couponCodeValue and couponCodeAmountOffDollars stay as they were, so an
     * earlier accepted coupon still applies.
     */
    private void displayCouponCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Coupon Code Error Alert [" + errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Builds a WalletFragment buy button whose masked wallet request asks for a Stripe token using
     * the publishable key. It uses the current charge as the estimated total and the app's
     * currencyCode, and places the button in the Android Pay container. The user's choice returns
     * through onActivityResult under LOAD_MASKED_WALLET_REQUEST_CODE.
     */
    private void createAndroidPayButton() {
        Log.i("", "Create Android Pay Button...");

        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle().setBuyButtonText(5)
                .setBuyButtonAppearance(5)
                .setBuyButtonWidth(-1);

        WalletFragmentOptions walletFragmentOptions = WalletFragmentOptions.newBuilder()
                .setEnvironment(1)
                .setFragmentStyle(walletFragmentStyle)
                .setTheme(1)
                .setMode(1)
                .build();

        WalletFragment walletFragment = WalletFragment.newInstance(walletFragmentOptions);

        // The estimated total is fixed when the button is built, so a later coupon or balance
        // change is reflected only in the cart that onActivityResult builds.
        String totalPrice = String.format(Locale.US, "%.2f", creditCardChargeAmountDollars);

        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        MaskedWalletRequest maskedWalletRequest = MaskedWalletRequest.newBuilder()
                .setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder()
                        .setPaymentMethodTokenizationType(1)
                        .addParameter("gateway", "stripe")
                        .addParameter("stripe:publishableKey", AppManager.getInstance().getStripePublishableKey())
                        .addParameter("stripe:version", "4.1.4")
                        .build())
                .setMerchantName("Sunny Auto Spa")
                .setShippingAddressRequired(false)
                .setPhoneNumberRequired(false)
                .setEstimatedTotalPrice(totalPrice)
                .setCurrencyCode(currencyCode)
                .build();

        walletFragment.initialize(WalletFragmentInitParams.newBuilder().setMaskedWalletRequest(maskedWalletRequest).setMaskedWalletRequestCode(LOAD_MASKED_WALLET_REQUEST_CODE)
                .setAccountName("Sunny Auto Spa").build());

        // The transaction replaces whatever is in the Android Pay container with this button under
        // WALLET_FRAGMENT_TAG.
        getFragmentManager().beginTransaction().replace(R.id.android_pay_button_container, walletFragment, WALLET_FRAGMENT_TAG).commit();
    }

    /**
     * Runs after a successful card charge, or directly when balance and coupon cover the order. It
     * pushes the new balance to BaseActivity when some was used, builds a 10-character order
     * reference and sorts the extra ids. It then queues saveOrderDetails and, for accepted codes,
     * the referral and coupon requests without waiting between them.
     */
    private void processSuccessfulPayment(String stripeChargeId, String stripeBalanceTransactionId) {
        Log.i("INFO", "Process Successful Payment... Stripe Charge ID [" + stripeChargeId + "], Stripe Balance Transaction ID [" + stripeBalanceTransactionId + "]");

        // Create a new ID for this transaction in case a coupon code is used
        sTransactionId = UUID.randomUUID().toString().toLowerCase();
        // The id must exist before processCouponCode runs below, since that request sends it as
        // transactionid.
        Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");

        // The balance is sent with two decimals, for example 0.30, and only when it changed.
        if (accountBalanceDollars != accountBalanceDollarsUpdated) {

            ((BaseActivity) getActivity()).updateAccountBalance(String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated));
        }

        payButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_PAYMENT_SUCCESSFUL"));

        // Generate random 10-character alphanumeric order reference ID using UUID
        String orderId = UUID.randomUUID().toString();
        // Removing the first hyphen leaves 12 hex digits at the front, so the 10 characters kept
        // are all hex. Example: 3f2a9c1b-7d4e-... becomes 3F2A9C1B7D.
        String orderReferenceId = orderId.replaceFirst("-", "");
        orderReferenceId = orderReferenceId.substring(0, 10);
        orderReferenceId = orderReferenceId.toUpperCase();

        HashMap paramsMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String orderDescription = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME");

        // Check to see if any extras were selected
        String selectedProgramExtras = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_EXTRAS");

        String extraIdsString = "";

        if (selectedProgramExtras != null) {

            ArrayList<CarWashExtraItem> extrasArray = AppManager.getInstance().deserializeCarWashExtras(selectedProgramExtras);

            ArrayList<String> idsArray = new ArrayList<String>();
            ArrayList<String> namesArray = new ArrayList<String>();

            for (CarWashExtraItem carWashExtraItem : extrasArray) {

                String extraId = carWashExtraItem.getExtraId();
                String extraName = carWashExtraItem.getExtraName();

                idsArray.add(extraId);
                namesArray.add(extraName);
            }

            // Sort the array of IDs
            Log.i("INFO", "Unsorted Extra IDs [" + TextUtils.join(",", idsArray) + "]");
            // Extra ids are sorted case-insensitively before joining, so the same set gives the
            // same string in any selection order. For example, b2 and A1 become A1,b2.
            Collections.sort(idsArray, String.CASE_INSENSITIVE_ORDER);

            extraIdsString = TextUtils.join(",", idsArray);

            Log.i("INFO", "Sorted Extra IDs [" + extraIdsString + "]");

            // Append the string of extra names to the description
            String extrasString = TextUtils.join(", ", namesArray);

            orderDescription += " (+ " + extrasString + ")";
        }

        // The item count is 1: one program, with its extras folded into the description, makes up
        // the order.
        saveOrderDetails(orderReferenceId, 1, orderDescription, extraIdsString, stripeChargeId, stripeBalanceTransactionId);

        // Call the referral code processing method
        if (referralCodeValue != null) {

            processReferralCode(referralCodeValue);
        }

        // Call the coupon code processing method
        if (couponCodeValue != null) {

            // The coupon is reported with processed Y and the new sTransactionId.
            processCouponCode(couponCodeValue, "Y");
        }
    }

    /**
     * Pre-authorization counterpart of processSuccessfulPayment: only the referral code is
     * processed here, no order details are saved, and the screen moves on carrying the server's
     * transaction id.
     */
    private void processSuccessfulPreAuthorization(String transactionId) {
        Log.i("INFO", "Process Successful Pre Authorization... Transaction ID [" + transactionId + "]");

        payButton.setText("Pre-Authorization Successful");

        // Call the referral code processing method
        if (referralCodeValue != null) {

            processReferralCode(referralCodeValue);
        }

        displayNextViewPreAuthorization(transactionId);
    }

    /**
     * For attendant and lpr activations, the English thanks is replaced by a localized message
     * split around the order reference. OK then moves on to displayNextView.
     */
    private void displayOrderCompleteAlert(final String orderReferenceId) {
        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");

        String message = "Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".";

        HashMap paramsMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String activationMethod = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_ACTIVATION_METHOD");
        boolean isAttendant = (activationMethod.equals("attendant") == true) ? true : false;
        boolean isLpr = (activationMethod.equals("lpr") == true) ? true : false;

        if (isAttendant == true || isLpr == true) {

            message = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_1") + orderReferenceId + AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_2");
        }

        String dialogTitle = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_COMPLETE");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(dialogTitle);
        alertDialog.setMessage(message);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                displayNextView(orderReferenceId);
            }
        });

        alertDialog.show();
    }

    private void displayNextView(String orderReferenceId) {
        Log.i("INFO", "Display Next View...");

        HashMap paramsMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // The order reference is written into the map that the next fragment receives, and the
        // transaction id is cleared so the next screen does not treat the order as a
        // pre-authorization.
        paramsMap.put("com.belvotra.BelvoTra.KEY_ORDER_REFERENCE_ID", orderReferenceId);

        // Reset the transaction ID
        paramsMap.put("com.belvotra.BelvoTra.KEY_TRANSACTION_ID", "");

        String activationMethod = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_ACTIVATION_METHOD");

        // context is used when it is an Activity, otherwise getActivity, to reach the TabsActivity
        // that switches fragments.
        Activity activity = (context instanceof Activity) ? (Activity) context : getActivity();

        // Attendant and lpr screens are opened with no arguments; qrcodeautomatic, qrcodetimer and
        // the wash code default receive the map. Attendant, qrcodeautomatic and the wash code
        // default also read out a styles prompt when one is configured.
        if (activationMethod.equals("attendant") == true) {

            ((TabsActivity) activity).displayFragment("CarWashScanQrCode", "", false, null);

            String speakText = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextSingleWashPurchaseAttendant");

            if (speakText.isEmpty() == false) {

                AppManager.getInstance().speakText(speakText);
            }
        } else if (activationMethod.equals("lpr") == true) {

            ((TabsActivity) activity).displayFragment("CarWashLprInstructions", "", false, null);
        } else if (activationMethod.equals("qrcodeautomatic") == true) {

            ((TabsActivity) activity).displayFragment("CarWashServicesQrCodeAutomatic", "", false, paramsMap);

            String speakText = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextSingleWashPurchaseQrCodeAutomatic");

            if (speakText.isEmpty() == false) {

                AppManager.getInstance().speakText(speakText);
            }
        } else if (activationMethod.equals("qrcodetimer") == true) {

            ((TabsActivity) activity).displayFragment("CarWashServicesQrCodeTimer", "", false, paramsMap);
        } else {

            // Default to the wash code view for all other activation methods
            ((TabsActivity) activity).displayFragment("CarWashServicesWashCode", "", false, paramsMap);

            String speakText = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextSingleWashPurchaseWashCode");

            if (speakText.isEmpty() == false) {

                AppManager.getInstance().speakText(speakText);
            }
        }
    }

    /**
     * Mirror of displayNextView: it stores the transaction id and clears the order reference. Only
     * qrcodetimer gets its own screen; every other method goes to the wash code screen.
     */
    private void displayNextViewPreAuthorization(String transactionId) {
        Log.i("INFO", "Display Next View Pre Authorization...");

        HashMap paramsMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        paramsMap.put("com.belvotra.BelvoTra.KEY_TRANSACTION_ID", transactionId);

        // Reset the order reference ID
        paramsMap.put("com.belvotra.BelvoTra.KEY_ORDER_REFERENCE_ID", "");

        String activationMethod = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_ACTIVATION_METHOD");

        if (activationMethod.equals("qrcodetimer") == true) {

            ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, paramsMap);
        } else // Default to the wash code view for all other activation methods
        {

            ((TabsActivity) getActivity()).displayFragment("CarWashServicesWashCode", "", false, paramsMap);
        }
    }

    /**
     * Returns without a dialog once context is null after onDetach, since AlertDialog.Builder
     * needs a live context.
     */
    private void displayError(String title, String errorMessage) {
        Log.i("INFO", "Display Error... Title [" + title + "], Message [" + errorMessage + "]");

        if (context == null) {

            return;
        }

        AlertDialog alertDialogError = new AlertDialog.Builder(context).create();

        alertDialogError.setTitle(title);
        alertDialogError.setMessage(errorMessage);

        alertDialogError.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        alertDialogError.show();
    }

    // Encode a value for use in a URL query string
    private static String encodeQueryValue(String value) {

        try {

            // URLEncoder form-encodes, so a space becomes + and an ampersand becomes %26; for
            // example, a b&c turns into a+b%26c. String.valueOf turns a null into the text null
            // before encoding.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {

            return value;
        }
    }

    /**
     * Posts the charge as JSON with the source, which is a Stripe token id or a saved source id,
     * plus the amount in cents, currency and location, under the access token header. An error
     * flag or a transport failure shows a dialog and calls refreshView, which restores the pay
     * button. Success passes the Stripe charge and balance transaction ids to
     * processSuccessfulPayment.
     */
    private void executeCharge(String token) {
        Log.i("INFO", "Execute Charge... Token ID [" + token + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        // Convert dollar total to cents which is a String without a decimal so cast as int and then round
        int paymentTotalCents = (int) Math.round((creditCardChargeAmountDollars * 100));

        // Define Post Params map which will be sent to server for processing
        Map<String, String> postParamsMap = new HashMap<String, String>();
        postParamsMap.put("appid", AppManager.getInstance().getAppId());
        postParamsMap.put("email", emailAddress);
        postParamsMap.put("source", token);
        // Example: a 7.50 charge is sent as amount 750.
        postParamsMap.put("amount", String.valueOf(paymentTotalCents));
        postParamsMap.put("currencycode", currencyCode);
        postParamsMap.put("locationid", locationId);

        // Invoke web service and get response
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Execute Charge) = [" + response.toString() + "]");

                try {

                    // getBoolean and getString throw when a field is missing, which lands in the
                    // catch with a generic message and a refresh.
                    boolean error = response.getBoolean("error");

                    if (error == true) {

                        String errorMessage = response.getString("errorMessage");

                        displayError("Error", errorMessage);

                        refreshView();
                    } else {

                        String stripeChargeId = response.getString("stripeChargeId");
                        String stripeBalanceTransactionId = response.getString("stripeBalanceTransactionId");

                        processSuccessfulPayment(stripeChargeId, stripeBalanceTransactionId);
                    }
                } catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Execute Charge)... Message [" + e.getMessage() + "]");

                    displayError("Error", "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                    refreshView();
                }
            }
        };

        // Invoke web service and get error response
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // networkResponse is null for failures with no HTTP reply, such as a timeout, so
                // the status code and body are logged as empty strings.
                String statusCode = (error.networkResponse != null) ? String.valueOf(error.networkResponse.statusCode) : "";
                String rawData = (error.networkResponse != null && error.networkResponse.data != null) ? new String(error.networkResponse.data) : "";

                Log.i("INFO", "Error in Web Service Response (Execute Charge)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");

                displayError("Error", "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                refreshView();
            }
        };

        String requestUrl = "https://www.carwashpay.example/ws/mobile/stripechargecustomer.php";

        // Volley sends a JsonObjectRequest that has a body as a POST, with the map serialized as a
        // JSON object.
        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(requestUrl, new JSONObject(postParamsMap), responseListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                // Each request built in this class carries the same access token header from
                // AppManager.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };

        jsonObjRequest.setShouldCache(false);
        // Caching is off, so a charge is never answered from a cached response. The retry policy
        // is the same one every request in this class uses.
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + requestUrl + "], Post Parameters [" + postParamsMap.toString() + "]");
    }

    /**
     * Posts the pre-authorization with the raw pre-authorization amount, balance, coupon, program
     * and activation method. On success, the server's transactionId goes to
     * processSuccessfulPreAuthorization; errors show a dialog and refresh the button.
     */
    private void preAuthorizeCharge(String token) {
        Log.i("INFO", "Pre Authorize Charge... Token ID [" + token + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        HashMap paramsMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String programId = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID");
        String preAuthorizeAmt = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_PRE_AUTHORIZATION_AMOUNT");
        String activationMethod = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_ACTIVATION_METHOD");

        // Define Post Params map which will be sent to server for processing
        Map<String, String> postParamsMap = new HashMap<String, String>();
        postParamsMap.put("appid", AppManager.getInstance().getAppId());
        postParamsMap.put("locationid", locationId);
        postParamsMap.put("email", emailAddress);
        postParamsMap.put("source", token);
        postParamsMap.put("preauthamount", preAuthorizeAmt);
        // Balance and coupon go through String.valueOf, so a 5 dollar balance is sent as 5.0
        // rather than the 5.00 that saveOrderDetails sends.
        postParamsMap.put("balance", String.valueOf(accountBalanceDollars));
        postParamsMap.put("couponamount", String.valueOf(couponCodeAmountOffDollars));
        postParamsMap.put("currencycode", currencyCode);
        postParamsMap.put("programid", programId);
        postParamsMap.put("activationmethod", activationMethod);

        // Invoke web service and get response
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Pre Authorize Charge) = [" + response.toString() + "]");

                try {

                    boolean error = response.getBoolean("error");

                    if (error == true) {

                        String errorMessage = response.getString("errorMessage");

                        displayError("Error", errorMessage);

                        refreshView();
                    } else {

                        String transactionId = response.getString("transactionId");

                        processSuccessfulPreAuthorization(transactionId);
                    }
                } catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Pre Authorize Charge)... Message [" + e.getMessage() + "]");

                    displayError("Error", "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                    refreshView();
                }
            }
        };

        // Invoke web service and get error response
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                String statusCode = (error.networkResponse != null) ? String.valueOf(error.networkResponse.statusCode) : "";
                String rawData = (error.networkResponse != null && error.networkResponse.data != null) ? new String(error.networkResponse.data) : "";

                Log.i("INFO", "Error in Web Service Response (Pre Authorize Charge)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");

                displayError("Error", "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                refreshView();
            }
        };

        String requestUrl = "https://www.carwashpay.example/ws/mobile/stripechargecustomerpreauthorize.php";

        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(requestUrl, new JSONObject(postParamsMap), responseListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };

        jsonObjRequest.setShouldCache(false);
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + requestUrl + "], Post Parameters [" + postParamsMap.toString() + "]");
    }

    /**
     * Sends the completed order to the server, with amounts formatted to two decimals using
     * Locale.US and ids from the map and preferences. The Stripe ids are empty strings for orders
     * covered by balance or coupon. It runs after the money has moved, so its error dialogs quote
     * the order reference. On success it moves on directly when skipSingleWashPaymentConfirmation
     * is Y, or after the order complete dialog otherwise.
     */
    private void saveOrderDetails(String orderReferenceId, int itemCount, String orderDescription, String extraIds, String stripeChargeId, String stripeBalanceTransactionId) {
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount + "], Order Description [" + orderDescription + "], Extra IDs [" + extraIds + "], Stripe Charge ID [" + stripeChargeId + "], Stripe Balance Transaction ID [" + stripeBalanceTransactionId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String billingZipCode = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_BILLING_ZIP_CODE", "");

        HashMap paramsMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String programId = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID");
        String vehicleId = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID");

        String rainCheckEnabled = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_RAIN_CHECK_ENABLED");

        String lightShowId = (String) paramsMap.get("com.belvotra.BelvoTra.KEY_LIGHT_SHOW_ID");

        // A null vehicle id or light show id is sent as an empty string.
        vehicleId = (vehicleId == null) ? "" : vehicleId;

        lightShowId = (lightShowId == null) ? "" : lightShowId;

        // Set up values that will be passed so the server records order details
        String programPrice = String.format(Locale.US, "%.2f", programPriceDollars);
        String balanceAmount = String.format(Locale.US, "%.2f", accountBalanceDollars);
        String balanceAmountUpdated = String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated);
        String couponAmount = String.format(Locale.US, "%.2f", couponCodeAmountOffDollars);
        String salesTaxAmount = String.format(Locale.US, "%.2f", salesTaxDollars);

        // An empty couponcode together with a couponamount of 0.00 records that no coupon was
        // applied.
        String couponCode = ((this.couponCodeValue) == null) ? "" : this.couponCodeValue;

        // Define Post Params map which will be sent to server for processing
        Map<String, String> postParamsMap = new HashMap<String, String>();
        postParamsMap.put("appid", AppManager.getInstance().getAppId());
        postParamsMap.put("email", emailAddress);
        postParamsMap.put("orderid", orderReferenceId);
        // chargeamount is the card part; orderamount is the program price with extras but without
        // tax, which is sent separately as salestaxamount.
        postParamsMap.put("chargeamount", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
        postParamsMap.put("orderamount", programPrice);
        postParamsMap.put("itemcount", String.valueOf(itemCount));
        postParamsMap.put("description", orderDescription);
        postParamsMap.put("locationid", locationId);
        postParamsMap.put("programid", programId);
        postParamsMap.put("extraids", extraIds);
        postParamsMap.put("vehicleid", vehicleId);
        postParamsMap.put("balanceamount", balanceAmount);
        postParamsMap.put("balanceamountupdated", balanceAmountUpdated);
        postParamsMap.put("couponamount", couponAmount);
        postParamsMap.put("couponcode", couponCode);
        postParamsMap.put("salestaxamount", salesTaxAmount);
        postParamsMap.put("billingzipcode", billingZipCode);
        postParamsMap.put("stripechargeid", stripeChargeId);
        postParamsMap.put("stripebalancetransactionid", stripeBalanceTransactionId);
        postParamsMap.put("raincheckenabled", rainCheckEnabled);
        postParamsMap.put("lightshowid", lightShowId);

        // orderitems is a JSON array converted to text and sent as a string field. It holds one
        // object with itemquantity 1 and itemtitle set to the order description.
        org.json.JSONArray orderItems = new org.json.JSONArray();

        Map<String, String> orderItemsMap = new HashMap<String, String>();
        orderItemsMap.put("itemquantity", String.valueOf(itemCount));
        orderItemsMap.put("itemtitle", orderDescription);

        orderItems.put(new JSONObject(orderItemsMap));

        postParamsMap.put("orderitems", orderItems.toString());

        // Invoke web service and get response
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");

                try {

                    boolean error = response.getBoolean("error");

                    if (error == true) {

                        String errorMessage = response.getString("errorMessage");

                        displayError("Error", errorMessage);
                    } else {

                        // A styles object missing from the content throws here and is reported
                        // through the catch with the order reference.
                        String skipSingeWashPaymentConfirmation = AppManager.getInstance().appContent.getJSONObject("styles").optString("skipSingleWashPaymentConfirmation");

                        if (skipSingeWashPaymentConfirmation.equals("Y") == true) {

                            displayNextView(orderReferenceId);
                        } else {

                            displayOrderCompleteAlert(orderReferenceId);
                        }
                    }
                } catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + e.getMessage() + "]");

                    // These errors do not undo the charge, which already succeeded; the message
                    // gives the order reference so the order can be traced.
                    displayError("Error", "An unexpected error occurred when processing your payment. Please contact us at support@carwashpay.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");

                    refreshView();
                }
            }
        };

        // Invoke web service and get error response
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");

                displayError("Error", "An unexpected error occurred when processing your payment. Please contact us at support@carwashpay.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");

                refreshView();
            }
        };

        String requestUrl = "https://www.carwashpay.example/ws/mobile/saveorderdetails.php";

        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(requestUrl, new JSONObject(postParamsMap), responseListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };

        jsonObjRequest.setShouldCache(false);
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + requestUrl + "], Post Parameters [" + postParamsMap.toString() + "]");
    }

    private void validateReferralCode(final String referralCode) {
        Log.i("INFO", "Validate Referral Code [" + referralCode + "]");

        // Get email address
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        // Invoke web service
        String requestUrl = "https://www.carwashpay.example/ws/mobile/validatereferralcode.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + encodeQueryValue(emailAddress) + "&referralcode=" + encodeQueryValue(referralCode);
        // The request is a GET, since the body is null; only the email and the code are
        // URL-encoded into the query.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");

                    if (error == true) {
                        String errorMessage = response.getString("errorMessage");

                        displayReferralCodeErrorAlert(errorMessage);
                    } else {
                        // The code is stored only after the server accepts it. The refresh then
                        // shows it in white, and processSuccessfulPayment reports it once the
                        // order is paid.
                        referralCodeValue = referralCode;

                        refreshView();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

                    String errorMessage = "An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";

                    displayReferralCodeErrorAlert(errorMessage);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");

                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(requestUrl, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };

        jsonObjRequest.setShouldCache(false);
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + requestUrl + "]");
    }

    /**
     * Reports a referral code for a completed payment or pre-authorization. The response and any
     * error are only logged and change nothing on screen.
     */
    private void processReferralCode(String referralCode) {
        Log.i("INFO", "Process Referral Code [" + referralCode + "]");

        // Get location ID and email address
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        // Invoke web service
        String requestUrl = "https://www.carwashpay.example/ws/mobile/processreferralcodepurchase.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + encodeQueryValue(emailAddress) + "&referralcode=" + encodeQueryValue(referralCode);
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Referral Code) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(requestUrl, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };

        jsonObjRequest.setShouldCache(false);
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + requestUrl + "]");
    }

    /**
     * Sends the total before the coupon, price plus tax with two decimals, together with source
     * SINGLE. On success it stores the code and the server's amountOff and refreshes so the charge
     * shrinks. Example: a 10.80 total with amountOff 2.00 leaves 8.80 before the balance is
     * applied.
     */
    private void validateCouponCode(final String couponCode) {
        Log.i("INFO", "Validate Coupon Code [" + couponCode + "]");

        // Get email address and location ID
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

        // Calculate total based on what was passed in as well as any sales tax
        String total = String.format(Locale.US, "%.2f", (programPriceDollars + salesTaxDollars));

        // Invoke web service
        String requestUrl = "https://www.carwashpay.example/ws/mobile/validatecouponcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + encodeQueryValue(emailAddress) + "&couponcode=" + encodeQueryValue(couponCode) + "&total=" + total + "&source=SINGLE&rfid=&planid=";
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");

                    if (error == true) {

                        // A rejected auto-apply coupon fails silently; a manually entered one
                        // shows the server's message.
                        if (checkingCouponCodeAutoApply == false) {
                            String errorMessage = response.getString("errorMessage");

                            displayCouponCodeErrorAlert(errorMessage);
                        }
                    } else {

                        couponCodeValue = couponCode;

                        String amountOff = response.getString("amountOff");

                        // amountOff must parse as a number; a non-numeric value throws
                        // NumberFormatException, which this catch does not handle.
                        couponCodeAmountOffDollars = Double.valueOf(amountOff);

                        refreshView();
                    }

                    // The flag is reset after any parsed response. A JSON or network error leaves
                    // it set and shows the error dialog even for an auto-applied code.
                    checkingCouponCodeAutoApply = false;
                } catch (JSONException e) {

                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

                    String errorMessage = "An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";

                    displayCouponCodeErrorAlert(errorMessage);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");

                displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(requestUrl, null, responseListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };

        jsonObjRequest.setShouldCache(false);
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + requestUrl + "]");
    }

    /**
     * Reports a used coupon with the processed flag and the transaction id from
     * processSuccessfulPayment. The response is only logged.
     */
    private void processCouponCode(String couponCode, String alreadyProcessed) {
        Log.i("INFO", "Process Coupon Code [" + couponCode + "], Already Processed [" + alreadyProcessed + "]");

        // Get location ID and email address
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        // Invoke web service
        String requestUrl = "https://www.carwashpay.example/ws/mobile/processcouponcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + encodeQueryValue(emailAddress) + "&couponcode=" + encodeQueryValue(couponCode) + "&processed=" + alreadyProcessed + "&source=SINGLE&planid=&transactionid=" + sTransactionId;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(requestUrl, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };

        jsonObjRequest.setShouldCache(false);
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + requestUrl + "]");
    }

    /**
     * Asks the server whether this location's wash is open. washOpen Y sets carWashOpen and
     * refreshes once the views exist. Any other value leaves payment blocked and shows an
     * out-of-service dialog.
     */
    private void getCarWashOutOfServiceStatus() {
        Log.i("INFO", "Get Car Wash Out of Service Status");

        // Check and see if car wash is out of service
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

        // Define Post Params map which will be sent to server for processing
        Map<String, String> postParamsMap = new HashMap<String, String>();
        postParamsMap.put("appid", AppManager.getInstance().getAppId());
        postParamsMap.put("locationid", locationId);

        // Invoke web service and get response
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Out of Service Status) = [" + response.toString() + "]");

                try {
                    String washOpen = response.getString("washOpen");

                    carWashOpen = (washOpen.equals("Y") == true) ? true : false;

                    // Launch error if the car wash is not currently open
                    if (carWashOpen == true) {

                        // programName is null when the response arrives on a path where
                        // onViewCreated did not bind the views, so refreshView is skipped there.
                        if (programName != null) {

                            refreshView();
                        }
                    } else {

                        // carWashOpen stays false here, so refreshView keeps the pay button
                        // disabled on any later refresh.
                        displayError("Oops!", "Sorry! The car wash machine(s) at this site are temporarily out of service. Please contact our support for more information.");
                    }
                } catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Get Car Wash Out of Service Status)... Message [" + e.getMessage() + "]");

                    displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
                }
            }
        };

        // Invoke web service and get error response
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Car Wash Out of Service Status)... Error Message [" + error.getMessage() + "]");

                // A failed status request shows a loading error and leaves carWashOpen false, so
                // payment stays blocked when the check is on.
                displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
            }
        };

        String requestUrl = "https://www.carwashpay.example/ws/mobile/getcarwashoutofservicestatus.php";

        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(requestUrl, new JSONObject(postParamsMap), responseListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };

        jsonObjRequest.setShouldCache(false);
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + requestUrl + "], Post Parameters [" + postParamsMap.toString() + "]");
    }
}
