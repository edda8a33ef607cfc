/*
 * Runs a gift card purchase screen. A signed-in user picks an amount from a configured list,
 * confirms a recipient email and chooses a delivery day, then pays with a Stripe card, a saved
 * Stripe source, or a Google Wallet buy button when the device is ready to pay. Every change to
 * the shared selection fields, and to the card state held in AppManager, ends in refreshView,
 * which rebuilds the amount buttons and decides whether paying is allowed. Both payment paths end
 * in executeChargeGiftCard, whose success path saves the order details and then shows the
 * order-complete alert. onStart and onStop pair the wallet client connection with a receiver that
 * redraws the screen when the Stripe customer record arrives.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.PaymentMethodTokenizationType;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.android.gms.wallet.fragment.WalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentMode;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;
import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.BaseActivity;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.net.TokenParser;
import com.stripe.android.view.CardInputWidget;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Google API client callbacks so the client built in onViewCreated can report to
 * this fragment; those callbacks only log. Most state lives in package-private fields that click
 * handlers, network callbacks, dialog listeners and the broadcast receiver read and write, and
 * then hand to refreshView.
 */
public class GiftCardStripeFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Host context, stored on attach and cleared on detach; dialogs, Picasso loads, the generated
     * amount buttons and the Stripe client all use it.
     */
    Context context;
    FrameLayout frameLayout;
    RelativeLayout stripeCardInputWidgetContainer;
    CardInputWidget stripeCardInputWidget;
    /**
     * Tinted white in onViewCreated; tapping it opens or closes the card entry panel, and
     * refreshView hides it while the wallet button is shown.
     */
    ImageView selectPaymentMethodButton;
    /**
     * Button for the card entry panel that reads Save Card or Cancel, depending on whether the
     * widget currently returns a complete card; tapping it always closes the panel.
     */
    TextView stripeCardInputCompleteButton;
    ImageView selectRecipientButton;
    ImageView selectDeliveryDateButton;
    /**
     * Shows the confirmed recipient in white, or an entry prompt in the action link color until
     * one is confirmed; tapping it opens the recipient dialog.
     */
    TextView recipientEmail;
    /**
     * Shows the chosen delivery day, or a choose-date prompt in the link color; tapping it opens
     * the date picker.
     */
    TextView deliveryDateLabel;
    /**
     * Shows the selected amount with any bonus, or a select-amount prompt while no amount is
     * chosen.
     */
    TextView paymentAmount;
    TextView cardTitle;
    TextView cardName;
    /**
     * Card payment button. It is hidden whenever androidPayEnabled is true; otherwise refreshView
     * enables it only when it finds a payment method, an amount, a recipient and a delivery date.
     */
    Button payButton;
    /**
     * Starts false and becomes true only in the readiness callback, when the device can pay and
     * the style flag does not disable it; refreshView uses it to switch between the wallet button
     * and the card controls.
     */
    boolean androidPayEnabled;
    /**
     * A new receiver is created and registered in each onStart and unregistered in the matching
     * onStop.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Every refreshView empties and refills the container below. The horizontal offset of this
     * scroll view is saved and restored around that rebuild, so the row does not jump back to its
     * start.
     */
    HorizontalScrollView giftAmountButtonScrollview;
    LinearLayout giftAmountButtonContainer;
    /**
     * Stays null when the user is not signed in, because onViewCreated returns before building it;
     * onStart and onStop check for null before using it.
     */
    GoogleApiClient googleApiClient;
    /**
     * Request code the wallet fragment uses for the masked wallet step; onActivityResult answers
     * that step by requesting the full wallet under the next code.
     */
    private static final int LOAD_MASKED_WALLET_REQUEST_CODE = 1000;
    /**
     * Request code for the full wallet step, whose result carries the payment token JSON that is
     * then charged.
     */
    private static final int LOAD_FULL_WALLET_REQUEST_CODE = 1001;
    /**
     * Tag for the wallet fragment placed in the wallet button container.
     */
    static final String WALLET_FRAGMENT_TAG = "wallet_fragment";

    FrameLayout androidPayButtonContainer;
    /**
     * Set only after the user confirms the address in the confirmation dialog. Null means no
     * recipient yet, which keeps the pay button disabled; it is cleared again after a successful
     * payment.
     */
    String verifiedRecipientEmail = null;
    /**
     * Delivery moment chosen in the date picker: the current instant for today, or 06:00 local
     * time for a later day. It is null until a day is picked and is not cleared after a payment.
     */
    Date deliveryDate = null;
    /**
     * Amount text exactly as it appears before any plus sign in the configured list, such as
     * "25.00". It is null until an amount button is tapped, and null again after a successful
     * payment.
     */
    String selectedGiftAmount = null;
    /**
     * Bonus text from after the last plus sign of the chosen entry. Empty means no bonus, and both
     * web service calls send "0" in that case.
     */
    String selectedBonusAmount = "";

    /**
     * Either attach overload may be the one the platform calls, so both forward the host to the
     * same field.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside GiftCardStripeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside GiftCardStripeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside GiftCardStripeFragment onCreate...");
    }

    /**
     * Only inflates the layout; all view lookups and wiring happen in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside GiftCardStripeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_gift_card_stripe, container, false);
    }

    /**
     * Builds the whole screen once the view exists. A signed-out user is sent to the account
     * overview instead, and the method returns before anything else is set up. Otherwise it starts
     * the wallet readiness check, loads the background, styles the card preview, wires every tap
     * handler, draws the first state and runs the entry animations. If the background URL keys are
     * missing, getJSONObject or getString throws JSONException, the rest of the setup is skipped
     * and the error is only logged.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside GiftCardStripeFragment onViewCreated...");

        try {

            // Sign-in state comes from this preferences file; onStart reads the same key again,
            // and the stored email from this file is used later in the recipient check and in both
            // web service calls.
            SharedPreferences loginPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean userLoggedIn = loginPreferences.getBoolean("com.belvotra.BelvoTra.KEY_USER_LOGGED_IN", false);

            // grab the three arguments that were passed in to the fragment
            String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
            // The caller must set the arguments bundle; these three values are passed on so the
            // sign-in flow can reopen this screen afterwards.
            String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // if the user is not yet logged in, then pass the account sign in context and return
            if (!userLoggedIn) {
                // The include-back-button flag is sent as "Y" or "N" because every value in this
                // map is a string; the other entries carry localized titles and descriptions for
                // the sign-in screens.
                HashMap fragmentParameters = new HashMap();
                fragmentParameters.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
                fragmentParameters.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
                fragmentParameters.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (preLoginIncludeBackButton ? "Y" : "N"));
                fragmentParameters.put("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_YOUR_EGIFT_ACCOUNT"));
                fragmentParameters.put("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_GIFT_CARD"));
                fragmentParameters.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_UP"));
                fragmentParameters.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_GIFT_CARD"));
                fragmentParameters.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_GIFT_CARD"));
                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, fragmentParameters);
                return;
            }

            // configure the Google API client
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                            .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                            .setTheme(WalletConstants.THEME_LIGHT)
                            .build())
                    .build();

            // build the "is ready to pay" request
            IsReadyToPayRequest request = IsReadyToPayRequest.newBuilder()
                    .addAllowedCardNetwork(WalletConstants.CARD_NETWORK_MASTERCARD)
                    .addAllowedCardNetwork(WalletConstants.CARD_NETWORK_VISA)
                    .addAllowedCardNetwork(WalletConstants.CARD_NETWORK_AMEX)
                    .addAllowedCardNetwork(WalletConstants.CARD_NETWORK_DISCOVER)
                    .addAllowedCardNetwork(WalletConstants.CARD_NETWORK_JCB)
                    .addAllowedCardNetwork(WalletConstants.CARD_NETWORK_INTERAC)
                    .build();

            // check if Android Pay is enabled
            Wallet.Payments.isReadyToPay(googleApiClient, request).setResultCallback(
                    new ResultCallback<BooleanResult>() {
                        // Runs asynchronously once the readiness check completes. The flag is
                        // reset to false first, and becomes true only when the status succeeds,
                        // the value is true and the style override is not "Y". In that case the
                        // wallet button is created and the view is redrawn so the button replaces
                        // the card controls.
                        @Override
                        public void onResult(BooleanResult result) {
                            Log.i("INFO", "Android Pay Check Complete...");
                            androidPayEnabled = false;
                            if (result.getStatus().isSuccess()) {
                                if (result.getValue()) {
                                    // Android Pay is not shown when the "androidPayDisabled" style flag is "Y"
                                    String androidPayDisabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("androidPayDisabled");
                                    // Only the exact text "Y" counts as an override; a missing key
                                    // gives an empty string and leaves the wallet button enabled.
                                    boolean androidPayDisabledOverride = (androidPayDisabled != null && "Y".equals(androidPayDisabled));
                                    Log.i("INFO", "Android Pay is Enabled! ...Android Pay Disabled Override [" + androidPayDisabledOverride + "]");
                                    if (!androidPayDisabledOverride) {
                                        androidPayEnabled = true;
                                        createAndroidPayButton();
                                        refreshView();
                                    }
                                } else {
                                    Log.i("INFO", "Android Pay is NOT Enabled!");
                                }
                            }
                        }
                    });

            // configure the background image for the frame
            final String backgroundImageUrl  = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // Picasso loads the image into an ImageView that is never added to the layout; the
            // success callback copies its drawable to the frame's background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_gift_card_stripe_container);
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    String viewBackgroundImageBlurEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blurring is on when the flag is empty or exactly "Y"; any other value uses
                    // the image as loaded.
                    if ((viewBackgroundImageBlurEnabled.isEmpty()) || ((!viewBackgroundImageBlurEnabled.isEmpty()) && viewBackgroundImageBlurEnabled.equals("Y"))) {
                        try {
                            Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Blurs a quarter-size copy and then scales it back up by four, which
                            // costs less than blurring the full bitmap. For example, 1080 by 1920
                            // becomes 270 by 480 for the blur and 1080 by 1920 afterwards; an odd
                            // width such as 1081 truncates to 270 and comes back as 1080.
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * 0.25), (int)(bitmap.getHeight() * 0.25), false);
                            scaledBitmap = AppManager.getInstance().blurImage(scaledBitmap);
                            scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, (int)(scaledBitmap.getWidth() * 4.0), (int)(scaledBitmap.getHeight() * 4.0), false);
                            backgroundImage.setImageBitmap(scaledBitmap);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError e) {
                            // If the scaled copies run out of memory, the unblurred drawable still
                            // held by the ImageView becomes the background.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }
                @Override
                public void onError() {
                    // On failure the frame keeps the background the layout gave it.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // configure the gift card
            RelativeLayout giftCardContainer = (RelativeLayout) view.findViewById(R.id.gift_card_container);

            // optJSONObject returns null for a missing section, so the "styles", "app", "giftcard"
            // and "balance" sections must exist in the app content for the chained reads in this
            // class.
            String gradientColorTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientTopColor");
            String gradientColorBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientBottomColor");

            // configure card gradient background with the specified colors (or don't modify if not specified)
            if ((!gradientColorTopColor.isEmpty()) && (gradientColorTopColor.indexOf("rgb") >= 0) &&
                    (!gradientColorBottomColor.isEmpty()) && (gradientColorBottomColor.indexOf("rgb") >= 0)) {
                // The gradient replaces the card background only when both colors are set and
                // contain "rgb"; otherwise the layout's background stays. The corner radius is 8
                // dp converted to pixels.
                int[] colors = {AppManager.getInstance().getColorWithRGB(gradientColorTopColor), AppManager.getInstance().getColorWithRGB(gradientColorBottomColor)};
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradient.setShape(GradientDrawable.RECTANGLE);
                giftCardContainer.setBackground(gradient);
            }

            // if the gift card image URL is valid, then display that image instead of the app name
            ImageView giftCardImage = (ImageView) view.findViewById(R.id.img_gift_card_image);
            String giftCardImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("giftCardImageUrl");
            // A URL containing "http" switches to the remote image, shown with a loading
            // placeholder, and hides the styled card with the app name; otherwise the styled card
            // shows and the image is hidden.
            if ((!giftCardImageUrl.isEmpty()) && (giftCardImageUrl.indexOf("http") >= 0)) {
                Picasso.with(context)
                        .load(giftCardImageUrl)
                        .placeholder(R.drawable.giftcard_image_loading)
                        .into(giftCardImage);
                giftCardContainer.setVisibility(View.GONE);
                giftCardImage.setVisibility(View.VISIBLE);
            } else {
                giftCardContainer.setVisibility(View.VISIBLE);
                giftCardImage.setVisibility(View.GONE);
            }

            String appName = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");
            TextView appNameLabel = (TextView) view.findViewById(R.id.text_gift_card_app_name);
            appNameLabel.setText(appName);

            giftAmountButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.gift_amount_buttons_scrollview);
            giftAmountButtonContainer = (LinearLayout) view.findViewById(R.id.gift_amount_buttons_container);

            recipientEmail = (TextView) view.findViewById(R.id.text_gift_card_recipient);
            // The label and the icon beside it open the same recipient dialog; the delivery date
            // label and its icon below follow the same pattern for the date picker.
            recipientEmail.setOnClickListener(new ImageView.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enterRecipientEmailButtonPressed();
                }
            });
            selectRecipientButton = (ImageView) view.findViewById(R.id.img_select_recipient);
            selectRecipientButton.setColorFilter(Color.rgb(255, 255, 255));
            selectRecipientButton.setOnClickListener(new ImageView.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enterRecipientEmailButtonPressed();
                }
            });

            deliveryDateLabel = (TextView) view.findViewById(R.id.text_gift_card_delivery_date);
            deliveryDateLabel.setOnClickListener(new ImageView.OnClickListener() {
                @Override
                public void onClick(View view) {
                    displayDatePicker();
                }
            });
            selectDeliveryDateButton = (ImageView) view.findViewById(R.id.img_select_delivery_date);
            selectDeliveryDateButton.setColorFilter(Color.rgb(255, 255, 255));
            selectDeliveryDateButton.setOnClickListener(new ImageView.OnClickListener() {
                @Override
                public void onClick(View view) {
                    displayDatePicker();
                }
            });

            paymentAmount = (TextView) view.findViewById(R.id.text_gift_card_stripe_payment_amount);
            payButton = (Button) view.findViewById(R.id.button_gift_card_stripe_pay);

            cardTitle = (TextView) view.findViewById(R.id.text_gift_card_stripe_card_title);
            cardName = (TextView) view.findViewById(R.id.text_gift_card_stripe_payment_method);
            // The payment method label and its icon both open or close the card entry panel.
            cardName.setOnClickListener(new TextView.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    toggleStripeCardInputContainer();
                }
            });
            selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
            selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
            selectPaymentMethodButton.setOnClickListener(new ImageView.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    toggleStripeCardInputContainer();
                }
            });

            stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
            // The card entry panel starts hidden; toggleStripeCardInputContainer and the panel's
            // own button open and close it.
            stripeCardInputWidgetContainer.setVisibility(View.GONE);
            stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
            // Every field event recomputes the panel's button, so it switches to Save Card as soon
            // as getCard returns a card and back to Cancel when it does not.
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
            stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
            stripeCardInputCompleteButton.setOnClickListener(new TextView.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed DONE for Payment Method");
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard only when there is a focused view to take the window
                    // token from.
                    if ((getActivity() != null) && (getActivity().getCurrentFocus() != null)) {
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }
                    // The panel closes on this button whatever the widget holds, which is why the
                    // button reads Cancel while no card is complete.
                    stripeCardInputWidgetContainer.setVisibility(View.GONE);
                    // if the card input widget is filled with a card and the saved credit or debit card is not yet set,
                    // define it for this purchase to initiate the payment process
                    if ((stripeCardInputWidget.getCard() != null) && (AppManager.getInstance().creditDebitCard == null)) {
                        // A card already stored in AppManager is not replaced here. The widget's
                        // card still comes first in refreshView and in the pay handler, so the
                        // stored card only matters once the widget no longer returns one.
                        AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                    }
                    refreshView();
                }
            });
            // Sets the first label before any field event arrives; with an empty widget it reads
            // Cancel.
            updateStripeCardInputCompleteButton();

            payButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed PAY");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // The button stays disabled while the request is in flight. On the failure
                    // paths, refreshView enables it again if the selection is still complete; a
                    // successful payment clears the selection, so it stays disabled.
                    payButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_PROCESSING"));
                    payButton.setEnabled(false);

                    String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
                    double chargeAmount = Double.valueOf((selectedGiftAmount != null) ? selectedGiftAmount : "0");
                    // Converts the amount text to whole cents with rounding, so binary fractions
                    // do not lose a cent: "19.99" gives 1998.9999999999998 before rounding and
                    // 1999 after. With no selection the amount is 0.
                    int chargeAmountCents = (int) Math.round(chargeAmount * 100);

                    // With neither a widget card nor a stored card, the saved Stripe customer is
                    // charged directly without creating a token; if no customer record has been
                    // loaded, nothing is sent.
                    if ((stripeCardInputWidget.getCard() == null) && (AppManager.getInstance().creditDebitCard == null)) {
                        // without a card, charge the logged-in Stripe customer's saved source
                        if (AppManager.getInstance().stripeCustomer != null) {
                            String stripeSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");
                            // When the customer has no default source, the loop ends with the id
                            // of the last entry in its sources list; an empty list leaves the
                            // empty string.
                            if (stripeSourceId.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                                JSONArray sourceArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                                for (int i = 0; i < sourceArray.length(); i++) {
                                    stripeSourceId = sourceArray.optJSONObject(i).optString("id");
                                }
                            }
                            executeChargeGiftCard(stripeSourceId, chargeAmountCents, currencyCode);
                        }
                    } else {
                        // create a Stripe token for the credit or debit card
                        try {
                            // Tokenizes with the publishable key from AppManager. The widget card
                            // is preferred over the stored card, the same order refreshView uses
                            // to label the payment method.
                            Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                            stripe.createToken(
                                    (stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard,
                                    new TokenCallback() {
                                        // The token id, not the card itself, goes to the charge
                                        // service; the amount and currency were fixed when Pay was
                                        // tapped.
                                        public void onSuccess(Token token) {
                                            final String tokenId = token.getId();
                                            Log.i("INFO", "Got Stripe Token (PAY Button)... Token ID [" + tokenId + "]");
                                            executeChargeGiftCard(tokenId, chargeAmountCents, currencyCode);
                                        }
                                        // A tokenizing failure shows the library's message and
                                        // redraws, which restores the pay button's text and
                                        // enabled state.
                                        public void onError(Exception error) {
                                            // display the error message when requesting a token for the card
                                            displayErrorAlert("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                                            refreshView();
                                        }
                            });
                        }
                        catch (Exception e) {
                            // display an error message when trying to create the Stripe token for the card
                            displayErrorAlert("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                            // Errors thrown while building the Stripe client or starting
                            // tokenization take the same recovery path.
                            refreshView();
                        }
                    }
                }
            });

            // Holds the wallet fragment placed by createAndroidPayButton; refreshView shows it
            // only while androidPayEnabled is true.
            androidPayButtonContainer = (FrameLayout) view.findViewById(R.id.android_pay_button_container);

            // Unless the readiness callback has already run, this first draw sees
            // androidPayEnabled as false and shows the card controls.
            refreshView();

            // One left-slide animation object is shared by the call-to-action text and the amount
            // row, so both move together.
            Animation giftCardAnimationTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation giftCardAnimationLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation giftCardAnimationBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
            RelativeLayout stripePaymentContainer = (RelativeLayout) view.findViewById(R.id.gift_card_stripe_bottom_container);
            TextView giftCardTopText = (TextView) view.findViewById(R.id.text_gift_card_call_to_action);
            giftCardContainer.startAnimation(giftCardAnimationTop);
            giftCardTopText.startAnimation(giftCardAnimationLeft);
            giftAmountButtonScrollview.startAnimation(giftCardAnimationLeft);
            stripePaymentContainer.startAnimation(giftCardAnimationBottom);

            TextView titleText = (TextView) view.findViewById(R.id.text_gift_card_title);
            TextView recipientText = (TextView) view.findViewById(R.id.text_gift_card_recipient_title);
            TextView stripeCardText = (TextView) view.findViewById(R.id.text_gift_card_stripe_card_title);
            TextView deliveryDateText = (TextView) view.findViewById(R.id.text_gift_card_delivery_date_title);
            TextView totalText = (TextView) view.findViewById(R.id.text_gift_card_stripe_total_title);

            // All fixed label texts come from AppManager's localized strings.
            titleText.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_GIFT_CARD_STRIPE_FRAGMENT_GIFT_CARD"));
            giftCardTopText.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_GIFT_CARD_STRIPE_FRAGMENT_CALL_TO_ACTION"));
            recipientText.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_GIFT_CARD_STRIPE_FRAGMENT_RECIPIENT"));
            stripeCardText.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_GIFT_CARD_STRIPE_FRAGMENT_CARD"));
            deliveryDateText.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_GIFT_CARD_DELIVERY_DATE"));
            totalText.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_GIFT_CARD_STRIPE_FRAGMENT_TOTAL"));

            // configure the font for the "Pay" button
            AppManager.getInstance().configureActionButtonFont(context, payButton);
        }
        catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    /**
     * Connects the wallet client, registers the customer receiver, and for a signed-in user asks
     * the activity to fetch the Stripe customer. The receiver is registered before the fetch
     * starts, so a broadcast sent when the fetch finishes cannot arrive before the receiver
     * exists. onStop undoes the connection and the registration.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside GiftCardStripeFragment onStart...");
        super.onStart();
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
        // listen for the Stripe customer received broadcast
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
        broadcastReceiver = new GiftCardStripeFragmentReceiver(this);
        // From Android 13 on, the flag marks the receiver as not exported, so only broadcasts from
        // within the app reach it; earlier versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(broadcastReceiver, filter);
        }
        // load Stripe information for the logged-in user
        SharedPreferences loginPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = loginPreferences.getBoolean("com.belvotra.BelvoTra.KEY_USER_LOGGED_IN", false);
        // Only signed-in users have a customer record to fetch, the same check as in
        // onViewCreated.
        if (userLoggedIn) {
            ((BaseActivity)getActivity()).stripeGetCustomer();
        }
    }

    /**
     * Reverses onStart. The receiver must have been registered there, because unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside GiftCardStripeFragment onStop...");
        super.onStop();
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    /**
     * Callbacks that finish after this point see a null context.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside GiftCardStripeFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Handles the two wallet steps. The amount is read here, when the result arrives, both as text
     * for the cart and as rounded cents for the charge; "25.00" gives 2500 cents. A masked wallet
     * result becomes a full wallet request, and a full wallet result becomes a Stripe token id
     * that is charged. These reads run for every request code, including the ones passed on to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i("INFO", "Inside GiftCardStripeFragment (Android Pay) onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "]");
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        String giftAmount = (selectedGiftAmount != null) ? selectedGiftAmount : "0";
        double selledGiftAmount = Double.valueOf(giftAmount);
        int selledGiftAmountCents = (int) Math.round(selledGiftAmount * 100);

        switch (requestCode) {
            case LOAD_MASKED_WALLET_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The transaction id links the full wallet request to the masked wallet
                        // the user just chose.
                        MaskedWallet maskedWallet = data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);
                        String itemDescription = "Purchase " + AppManager.getInstance().appContent.optJSONObject("app").optString("appName") + " eGift Card";
                        Cart.Builder cartBuilder = Cart.newBuilder();
                        // One line item whose unit price and total price both equal the selected
                        // amount text, matching the cart total set below.
                        cartBuilder.addLineItem(
                                LineItem.newBuilder().setCurrencyCode(currencyCode).setQuantity("1").setDescription(itemDescription).setTotalPrice(giftAmount).setUnitPrice(giftAmount).build());
                        cartBuilder.setCurrencyCode(currencyCode);
                        cartBuilder.setTotalPrice(giftAmount);
                        FullWalletRequest fullWalletRequest = FullWalletRequest.newBuilder()
                                .setCart(cartBuilder.build())
                                .setGoogleTransactionId(maskedWallet.getGoogleTransactionId())
                                .build();
                        Log.i("INFO", "Load Full Wallet... [" + fullWalletRequest.toString() + "]");
                        // The full wallet comes back through this method under the second request
                        // code.
                        Wallet.Payments.loadFullWallet(googleApiClient, fullWalletRequest, LOAD_FULL_WALLET_REQUEST_CODE);
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i("INFO", "Load Masked Wallet... RESULT_CANCELED");
                        break;
                    case WalletConstants.RESULT_ERROR:
                        Log.i("INFO", "Load Masked Wallet... RESULT_ERROR");
                        // An error shows a short toast through the application context; a
                        // cancellation is only logged.
                        Toast.makeText(AppManager.getInstance(), "Error Occurred, Please Retry", Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
            case LOAD_FULL_WALLET_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        FullWallet fullWallet = data.getParcelableExtra(WalletConstants.EXTRA_FULL_WALLET);
                        // The payment method token is Stripe token JSON, because
                        // createAndroidPayButton requests gateway tokenization with the Stripe
                        // parameters; TokenParser turns it into a Token so its id can be read.
                        String token = fullWallet.getPaymentMethodToken().getToken();
                        Log.i("INFO", "Full Wallet... Got Token JSON [" + token + "]");
                        try {
                            com.stripe.android.model.Token stripeJsonToken = TokenParser.parseToken(token);
                            String tokenId = stripeJsonToken.getId();
                            Log.i("INFO", "Got Stripe Token (Android Pay)... Token ID [" + tokenId + "]");
                            executeChargeGiftCard(tokenId, selledGiftAmountCents, currencyCode);
                        }
                        catch (JSONException e) {
                            // A token that does not parse is only logged, so no charge is made;
                            // results other than success for this step are ignored as well.
                            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                        }
                        break;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The three client callbacks only log; no step in this class waits for onConnected.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.i("INFO", "Google API Client On Connected...");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("INFO", "Google API Client On Connection Suspended...");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("INFO", "Google API Client On Connection Failed... Error [" + connectionResult.getErrorMessage() + "]");
    }

    /**
     * Recomputes every part of the screen that depends on the selection, using the fields and
     * AppManager state, and rebuilds the amount buttons from the configured list. It is called
     * after each selection change, each payment failure, the customer broadcast and a successful
     * payment, so new state must be written to the fields before calling it. It never changes the
     * selection itself.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");
        // configure a default color for the action links
        int buyNowLinkColor = Color.rgb(255, 255, 0);
        String actionLinkColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("actionLinkColor");
        // use the configured action link color when one is specified
        if ((actionLinkColor != null) && (!"null".equals(actionLinkColor)) && (!actionLinkColor.isEmpty()) &&
                (actionLinkColor.indexOf("rgb") >= 0)) {
            // The literal text "null", an empty value and any value without "rgb" all keep the
            // default; optString returns "null" when the JSON value is null.
            buyNowLinkColor = AppManager.getInstance().getColorWithRGB(actionLinkColor);
        }
        String recipientText = (verifiedRecipientEmail == null) ? AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_GIFT_CARD_STRIPE_FRAGMENT_ENTER_EMAIL") : verifiedRecipientEmail;
        String cardNameText = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_PLEASE_SELECT_CARD");
        String payText = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_PAY");
        // Starts from the disabled background; only the enabled branch below replaces it.
        Drawable payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled , null);
        // Confirmed values turn white, while missing ones keep the link color.
        int recipientEmailColor = (verifiedRecipientEmail != null) ? Color.rgb(255, 255, 255) : buyNowLinkColor;
        int deliveryDateTextColor = (deliveryDate != null) ? Color.rgb(255, 255, 255) : buyNowLinkColor;

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        String bonusString = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS");

        recipientEmail.setText(recipientText);
        recipientEmail.setTextColor(recipientEmailColor);

        // The pattern gives the day, the abbreviated month name and the four-digit year, in the
        // device's default locale and time zone.
        String deliveryDateString = (deliveryDate != null) ? new SimpleDateFormat("d MMM yyyy").format(deliveryDate) : AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_GIFT_CARD_STRIPE_FRAGMENT_CHOOSE_DATE");
        deliveryDateLabel.setText(deliveryDateString);
        deliveryDateLabel.setTextColor(deliveryDateTextColor);

        // load gift card amounts from the app content
        int amountButtonLayoutHorizontalPixels = 330;
        // The button width is 330 raw pixels, while padding and margins are converted from dp, so
        // the width does not scale with screen density.
        final int amountButtonLayoutHorizontalPadding = AppManager.getInstance().getPixelValueFromDpValue(10);
        final int amountButtonLayoutVerticalPadding = AppManager.getInstance().getPixelValueFromDpValue(25);

        final int amountButtonLayoutHorizontalMargin = AppManager.getInstance().getPixelValueFromDpValue(5);

        String giftCardAmounts = AppManager.getInstance().appContent.optJSONObject("giftcard").optString("giftCardAmounts");
        // Collapses runs of two, three or four commas into one, so the split does not produce
        // empty entries for them.
        giftCardAmounts = giftCardAmounts.replace(",,,", ",").replace(",,", ",");
        String[] giftCardAmountsNoBonus = giftCardAmounts.split(",");
        int scrollViewPosition = giftAmountButtonScrollview.getScrollX();
        giftAmountButtonContainer.removeAllViews();
        String currentAmountNoBonus = "";
        String currentBonusAmount = "";

        for (int amountNoBonusIndex = 0; amountNoBonusIndex < giftCardAmountsNoBonus.length; amountNoBonusIndex++) {
            currentBonusAmount = "";
            currentAmountNoBonus = giftCardAmountsNoBonus[amountNoBonusIndex];
            // Parses entries of the form amount+bonus: "25.00+5" gives amount "25.00" and bonus
            // "5". A trailing plus, as in "25+", gives no bonus. With several plus signs, the
            // amount is the text before the first one and the bonus the text after the last one.
            if ((currentAmountNoBonus.lastIndexOf("+") >= 0) && ((currentAmountNoBonus.lastIndexOf("+") + 1) < currentAmountNoBonus.length())) {
                currentBonusAmount = currentAmountNoBonus.substring(currentAmountNoBonus.lastIndexOf("+") + 1);
            }
            if (currentAmountNoBonus.indexOf("+") >= 0) {
                currentAmountNoBonus = currentAmountNoBonus.substring(0, currentAmountNoBonus.indexOf("+"));
            }
            final String amountNoBonus = currentAmountNoBonus;
            final String bonusAmount = currentBonusAmount;

            LinearLayout giftAmountButton;
            TextView giftAmountText;
            TextView bonusAmountText;

            // The selection is matched by exact text, so "25" and "25.00" count as different
            // amounts.
            boolean isButtonSelected = ((selectedGiftAmount != null) && amountNoBonus.equals(selectedGiftAmount));

            // walletButtonColor sets the button color; gray is used when it is missing or does not
            // contain "rgb".
            String walletButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("walletButtonColor");
            int buttonBorderColor = Color.rgb(150, 150, 150);
            if ((!walletButtonColor.isEmpty()) && (walletButtonColor.indexOf("rgb") >= 0)) {
                buttonBorderColor = AppManager.getInstance().getColorWithRGB(walletButtonColor);
            }
            int buttonBorderThickness = AppManager.getInstance().getPixelValueFromDpValue(3);
            int buttonBackgroundColor = buttonBorderColor;
            int buttonTextColor = Color.rgb(255, 255, 255);
            // A selected button inverts the colors: a white fill, text in the button color and a 3
            // dp border in that color. Unselected buttons are filled with the button color, with
            // white text and no border.
            if (isButtonSelected) {
                buttonBackgroundColor = Color.rgb(255, 255, 255);
                buttonTextColor = buttonBorderColor;
            }

            GradientDrawable buttonBackgroundDrawable = new GradientDrawable();
            buttonBackgroundDrawable.setShape(GradientDrawable.RECTANGLE);
            buttonBackgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            buttonBackgroundDrawable.setColor(buttonBackgroundColor);
            if (isButtonSelected) {
                buttonBackgroundDrawable.setStroke(buttonBorderThickness, buttonBorderColor);
            }

            // Create the button layout
            giftAmountButton = new LinearLayout(context);
            // Fixed width with 5 dp side margins; the weight shares any spare row width equally
            // among the buttons.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(amountButtonLayoutHorizontalPixels, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            params.setMargins(amountButtonLayoutHorizontalMargin, 0, amountButtonLayoutHorizontalMargin, 0);
            giftAmountButton.setLayoutParams(params);
            giftAmountButton.setOrientation(LinearLayout.VERTICAL);

            giftAmountButton.setBackground(buttonBackgroundDrawable);
            giftAmountButton.setPadding(amountButtonLayoutHorizontalPadding, amountButtonLayoutVerticalPadding, amountButtonLayoutHorizontalPadding, amountButtonLayoutVerticalPadding);
            giftAmountButton.setClickable(true);
            giftAmountButton.setGravity(Gravity.CENTER);
            giftAmountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Gift Amount [" + amountNoBonus + "], Bonus Amount [" + bonusAmount + "]");
                    // The listener captures this entry's amount and bonus, so a tap stores both
                    // together and redraws, which rebuilds the row with the new highlight.
                    selectedGiftAmount = amountNoBonus;
                    selectedBonusAmount = bonusAmount;
                    refreshView();
                }
            });

            // Create the gift amount text view
            giftAmountText = new TextView(context);
            // Removing ".00" shortens whole amounts: with a "$" symbol, "25.00" shows as "$25"
            // while "25.50" stays "$25.50".
            giftAmountText.setText(currencySymbol + amountNoBonus.replace(".00",""));
            giftAmountText.setPadding(0, 0, 0, 0);
            giftAmountText.setAllCaps(false);
            giftAmountText.setGravity(Gravity.CENTER);
            giftAmountText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            giftAmountText.setTextSize(22);
            giftAmountText.setTextColor(buttonTextColor);
            giftAmountText.setBackgroundColor(Color.TRANSPARENT);
            LinearLayout.LayoutParams giftAmountTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            giftAmountText.setLayoutParams(giftAmountTextLayoutParams);
            giftAmountButton.addView(giftAmountText);

            // Add the bonus amount text only when a bonus amount is configured
            if (!bonusAmount.isEmpty()) {
                // Create the bonus amount text view
                bonusAmountText = new TextView(context);
                // The bonus line shows the bonus text as configured, without removing ".00".
                bonusAmountText.setText("+ " + currencySymbol + bonusAmount + " " + bonusString);
                bonusAmountText.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                bonusAmountText.setAllCaps(false);
                bonusAmountText.setGravity(Gravity.CENTER);
                bonusAmountText.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                bonusAmountText.setTextSize(15);
                bonusAmountText.setTextColor(buttonTextColor);
                bonusAmountText.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout.LayoutParams bonusAmountTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                bonusAmountText.setLayoutParams(bonusAmountTextLayoutParams);
                giftAmountButton.addView(bonusAmountText);
            }

            giftAmountButtonContainer.addView(giftAmountButton);
        }

        // Restores the offset saved before removeAllViews, so the rebuilt row keeps its scroll
        // position.
        giftAmountButtonScrollview.setScrollX(scrollViewPosition);

        int selectedGiftAmountColor = (selectedGiftAmount != null) ? Color.rgb(255, 255, 255) : buyNowLinkColor;

        String paymentAmountString = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_GIFT_CARD_STRIPE_FRAGMENT_SELECT_AMOUNT");

        if (selectedGiftAmount != null) {
            if (selectedBonusAmount.isEmpty()) {
                paymentAmountString = currencySymbol + selectedGiftAmount.replace(".00","");
            } else {
                String bonusString2 = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS_FOR_YOU");
                // With a bonus, for amount "50.00", bonus "10" and a "$" symbol, the total reads
                // "$50 (+ $10 " followed by the localized bonus phrase and "!)".
                paymentAmountString = currencySymbol + selectedGiftAmount.replace(".00","") + " (+ " + currencySymbol + selectedBonusAmount + " " + bonusString2 + "!)";
            }
        }

        paymentAmount.setText(paymentAmountString);
        paymentAmount.setTextColor(selectedGiftAmountColor);

        String enabledPayButtonBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String enabledPayButtonBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        boolean enabledPayButtonBackgroundColorTopLeftConfigured = ((enabledPayButtonBackgroundColorTopLeft != null) && (!"null".equals(enabledPayButtonBackgroundColorTopLeft)) && (!enabledPayButtonBackgroundColorTopLeft.isEmpty()) && (enabledPayButtonBackgroundColorTopLeft.indexOf("rgb") >= 0));
        boolean enabledPayButtonBackgroundColorBottomRightConfigured = ((enabledPayButtonBackgroundColorBottomRight != null) && (!"null".equals(enabledPayButtonBackgroundColorBottomRight)) && (!enabledPayButtonBackgroundColorBottomRight.isEmpty()) && (enabledPayButtonBackgroundColorBottomRight.indexOf("rgb") >= 0));
        boolean payButtonEnabled = false;
        boolean paymentMethodSelected = false;
        String payWithString = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_PAY_WITH");

        // The payment method is taken from the widget card first, then the card stored in
        // AppManager, then the saved Stripe customer source. The label shows the brand and last
        // four digits, and finding a method also turns the label white.
        if ((stripeCardInputWidget.getCard() != null) || (AppManager.getInstance().creditDebitCard != null)) {
            cardNameText = ((stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard().getBrand() :  AppManager.getInstance().creditDebitCard.getBrand()) +
                    " (**** " + ((stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard().getLast4() :  AppManager.getInstance().creditDebitCard.getLast4()) + ")";
            payText = payWithString + cardNameText;
            buyNowLinkColor = Color.rgb(255, 255, 255);
            paymentMethodSelected = true;
        }
        else if (AppManager.getInstance().stripeCustomer != null) {
            String stripeDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
            String stripeDefaultSourceBrand = null;
            String stripeDefaultSourceLast4 = null;
            if ((AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) && (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null)) {
                JSONArray sourceArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                for (int i = 0; i < sourceArray.length(); i++) {
                    JSONObject sourceObject = sourceArray.optJSONObject(i);
                    stripeDefaultSourceBrand = sourceObject.optString("brand");
                    stripeDefaultSourceLast4 = sourceObject.optString("last4");
                    // The loop stops at the source whose id equals the default source. If none
                    // matches, it ends with the brand and last four of the last entry; with no
                    // entries, both stay null and no method is selected.
                    if ((sourceObject.optString("id") != null) && (sourceObject.optString("id").equals(stripeDefaultSource))) {
                        break;
                    }
                }
            }
            if ((stripeDefaultSourceBrand != null) && (stripeDefaultSourceLast4 != null)) {
                paymentMethodSelected = true;
                payText = payWithString + stripeDefaultSourceBrand + " (**** " + stripeDefaultSourceLast4 + ")";
                cardNameText = stripeDefaultSourceBrand + " (**** " + stripeDefaultSourceLast4 + ")";
                buyNowLinkColor = Color.rgb(255, 255, 255);
            }
        }

        // the pay button is enabled only with a payment method, gift amount, recipient and delivery date
        if (paymentMethodSelected && (selectedGiftAmount != null) && (verifiedRecipientEmail != null) && (deliveryDate != null)) {
            // Only this branch enables the button. The enabled gradient also needs both configured
            // colors; otherwise the enabled drawable resource is used.
            payButtonEnabled = true;
            payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            if (enabledPayButtonBackgroundColorTopLeftConfigured && enabledPayButtonBackgroundColorBottomRightConfigured) {
                int[] colors = {AppManager.getInstance().getColorWithRGB(enabledPayButtonBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(enabledPayButtonBackgroundColorBottomRight)};
                GradientDrawable payButtonGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                payButtonBackground = payButtonGradient;
                payButtonGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                payButtonGradient.setShape(GradientDrawable.RECTANGLE);
            }
        }

        cardName.setText(cardNameText);
        cardName.setTextColor(buyNowLinkColor);

        // While the wallet button is shown, the card controls are hidden and the pay button's
        // text, state and background are left unchanged.
        if (androidPayEnabled) {
            androidPayButtonContainer.setVisibility(View.VISIBLE);

            payButton.setVisibility(View.GONE);
            cardTitle.setVisibility(View.GONE);
            cardName.setVisibility(View.GONE);
            selectPaymentMethodButton.setVisibility(View.GONE);
        } else {
            androidPayButtonContainer.setVisibility(View.GONE);

            payButton.setVisibility(View.VISIBLE);
            cardTitle.setVisibility(View.VISIBLE);
            cardName.setVisibility(View.VISIBLE);
            selectPaymentMethodButton.setVisibility(View.VISIBLE);
            payButton.setText(payText);
            payButton.setEnabled(payButtonEnabled);
            payButton.setBackground(payButtonBackground);
        }
    }

    /**
     * Leaves this screen for the home dashboard, without a back button; getView must be non-null
     * when this runs.
     */
    public void onBackPressed() {
        Log.i("INFO", "On Back Pressed... [" + this.toString() + "]");
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        ((TabsActivity)getActivity()).displayFragment("HomeDashboard", "", false, null);
    }

    // private helper methods
    private void toggleStripeCardInputContainer() {
        // Switches the card entry panel between shown and hidden, then redraws so the method label
        // reflects any card entered.
        int visibility = (stripeCardInputWidgetContainer.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE;
        stripeCardInputWidgetContainer.setVisibility(visibility);
        refreshView();
    }

    /**
     * Both the text and the color depend only on whether getCard returns a card, so the widget is
     * read once for each.
     */
    private void updateStripeCardInputCompleteButton() {
        // if the card input widget has valid content, show the "Save Card" text
        // in dark red, otherwise show "Cancel" in gray
        String stripeCardInputCompleteButtonText = ((stripeCardInputWidget.getCard() != null) ? AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SAVE_CARD") : AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CANCEL"));
        int stripeCardInputCompleteButtonColor = ((stripeCardInputWidget.getCard() != null) ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150));
        stripeCardInputCompleteButton.setText(stripeCardInputCompleteButtonText);
        stripeCardInputCompleteButton.setTextColor(stripeCardInputCompleteButtonColor);
    }

    /**
     * Builds the wallet buy button and places it in its container. The masked wallet request asks
     * for gateway tokenization with the Stripe publishable key, which is why the full wallet later
     * carries Stripe token JSON. The estimated total is the amount selected at the time of this
     * call, or "0"; the final cart price is set later in onActivityResult. Because the fragment is
     * added with replace, a second call swaps in a new fragment instead of stacking another.
     */
    private void createAndroidPayButton() {
        Log.i("", "Create Android Pay Button...");
        int buyButtonTextType = 5;
        int buyButtonAppearance = 5;
        int walletButtonWidth = -1;
        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                .setBuyButtonText(buyButtonTextType)
                .setBuyButtonAppearance(buyButtonAppearance)
                .setBuyButtonWidth(walletButtonWidth);

        WalletFragmentOptions walletFragmentOptions = WalletFragmentOptions.newBuilder()
                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                .setFragmentStyle(walletFragmentStyle)
                .setTheme(WalletConstants.THEME_LIGHT)
                .setMode(WalletFragmentMode.BUY_BUTTON)
                .build();

        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        String estimatedTotalPrice = (selectedGiftAmount != null) ? selectedGiftAmount : "0";

        MaskedWalletRequest maskedWalletRequest = MaskedWalletRequest.newBuilder()
                .setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder()
                        .setPaymentMethodTokenizationType(PaymentMethodTokenizationType.PAYMENT_GATEWAY)
                        .addParameter("gateway", "stripe")
                        .addParameter("stripe:publishableKey", AppManager.getInstance().getStripePublishableKey())
                        .addParameter("stripe:version", "4.1.4")
                        .build())
                .setMerchantName("Acme Auto Spa")
                .setShippingAddressRequired(false)
                .setPhoneNumberRequired(false)
                .setEstimatedTotalPrice(estimatedTotalPrice)
                .setCurrencyCode(currencyCode)
                .build();

        WalletFragment walletFragment = WalletFragment.newInstance(walletFragmentOptions);

        // The init parameters carry the masked wallet request and the request code under which the
        // fragment reports back to onActivityResult.
        WalletFragmentInitParams.Builder startParamsBuilder = WalletFragmentInitParams.newBuilder()
                .setMaskedWalletRequest(maskedWalletRequest)
                .setMaskedWalletRequestCode(LOAD_MASKED_WALLET_REQUEST_CODE)
                .setAccountName("Acme Auto Spa");

        walletFragment.initialize(startParamsBuilder.build());
        getFragmentManager().beginTransaction().replace(R.id.android_pay_button_container, walletFragment, WALLET_FRAGMENT_TAG).commit();
    }

    /**
     * Shows a date picker dialog preset to the current delivery date, or to today, and checks the
     * pick when Done is tapped; only today or a later day is stored through selectedDate.
     */
    private void displayDatePicker() {

        Log.i("INFO", "Display Date Picker...");

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View customAlertDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_date_picker, null);
        alertDialog.setView(customAlertDialogView);

        Date date = (deliveryDate != null) ? deliveryDate : new Date();

        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        final DatePicker datePicker = (DatePicker) customAlertDialogView.findViewById(R.id.date_picker_date);
        // Calendar and DatePicker both count months from zero, so the month passes through
        // unchanged.
        datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        Button doneButton = (Button) customAlertDialogView.findViewById(R.id.button_date_picker_done);
        doneButton.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed DONE");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // The new calendar keeps the current time of day and only its date fields are
                // replaced, so picking today gives a moment at or just before the now taken below.
                Calendar myCalendar = Calendar.getInstance();
                myCalendar.set(Calendar.YEAR, datePicker.getYear());
                myCalendar.set(Calendar.MONTH, datePicker.getMonth());
                myCalendar.set(Calendar.DAY_OF_MONTH,datePicker.getDayOfMonth());
                Date now = new Date();
                boolean isToday = DateUtils.isToday(myCalendar.getTime().getTime());
                // isFuture is false for today, because that moment is not after now, so today is
                // accepted through isToday. Any later day is after now, and a past day fails both
                // checks.
                boolean isFuture = now.getTime() < myCalendar.getTime().getTime();
                Log.i("INFO", "Timestamp [" + myCalendar.getTime().getTime() + "], Today [" + isToday + "], Future [" + isFuture + "], Timezone [" + TimeZone.getDefault().getDisplayName() + "]");
                // only today or a future day is accepted
                if (isToday || isFuture) {
                    // For today, delivery is the moment Done is pressed; a later day is fixed to
                    // 06:00:00.000 local time on that day.
                    Date actualDeliveryDate = new Date();
                    if (isFuture) {
                        myCalendar.set(Calendar.HOUR_OF_DAY, 6);
                        myCalendar.set(Calendar.MINUTE, 0);
                        myCalendar.set(Calendar.SECOND, 0);
                        myCalendar.set(Calendar.MILLISECOND, 0);
                        actualDeliveryDate = myCalendar.getTime();
                    }
                    Log.i("INFO", "Actual Delivery Timestamp [" + actualDeliveryDate.getTime() + "]");
                    selectedDate(actualDeliveryDate);
                    alertDialog.dismiss();
                } else {
                    // A past day keeps the picker open and shows a separate alert on top of it.
                    final AlertDialog invalidDeliveryDateAlertDialog = new AlertDialog.Builder(context).create();
                    invalidDeliveryDateAlertDialog.setTitle("Invalid Delivery Date");
                    invalidDeliveryDateAlertDialog.setMessage("Delivery date must be either today or in the future. Please select a valid delivery date.");
                    invalidDeliveryDateAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    invalidDeliveryDateAlertDialog.show();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Stores the chosen delivery moment and redraws, so the date label and the pay button state
     * update.
     */
    private void selectedDate(Date date) {
        Log.i("INFO", "Selected Date... Selected Date/Time UTC [" + date.getTime() + "]");
        deliveryDate = date;
        refreshView();
    }

    /**
     * Runs after the charge service reports success. The order is saved before the selection is
     * cleared, because saveOrderDetails reads the gift and bonus amounts into its request when it
     * is called; clearing them first would send a null amount. The delivery date is kept. In card
     * mode, refreshView then redraws from the cleared fields, which replaces the success text and
     * disables the pay button.
     */
    private void processSuccessfulPayment(String stripeChargeId, String stripeBalanceTransactionId) {
        Log.i("INFO", "Process Successful Payment...");

        payButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_PAYMENT_SUCCESSFUL"));

        // save the order details
        String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();
        // The reference is the first ten characters of a random UUID with its first hyphen
        // removed, in upper case, so all ten are hex digits: a UUID beginning "3f2a9c1e-7b4d"
        // gives "3F2A9C1E7B".
        this.saveOrderDetails(orderReferenceId, 1, "Purchase eGift Card", stripeChargeId,
                stripeBalanceTransactionId);

        // clear the verified recipient email and the selected gift and bonus amounts
        verifiedRecipientEmail = null;
        selectedGiftAmount = null;
        selectedBonusAmount = "";
        refreshView();
    }

    /**
     * Redraws the screen when the customer-received action arrives, so a newly loaded saved source
     * can become the payment method. It holds the fragment passed to its constructor and checks
     * the action even though the filter in onStart lists only that one.
     */
    public class GiftCardStripeFragmentReceiver extends BroadcastReceiver {
        private GiftCardStripeFragment fragment;
        public GiftCardStripeFragmentReceiver(GiftCardStripeFragment fragment) {
            this.fragment = fragment;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "GiftCardStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            if (intent.getAction().equals("com.belvotra.BelvoTra.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                fragment.refreshView();
            }
        }
    }

    /**
     * One-button alert used by every payment and order failure; callers redraw separately when the
     * pay button needs restoring.
     */
    private void displayErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Error Alert... Message [" + errorMessage + "]");
        final AlertDialog errorAlertDialog = new AlertDialog.Builder(context).create();
        errorAlertDialog.setTitle("Error");
        errorAlertDialog.setMessage(errorMessage);
        errorAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        errorAlertDialog.show();
    }

    /**
     * Shows the order reference in Italian when the app language code is "it", and in English
     * otherwise.
     */
    private void displayOrderCompleteAlert(String orderReferenceId) {

        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");

        final String languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");

        String orderCompleteMessage = ((languageCode.equals("it")) ?
                "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l'ID del tuo ordine e " + orderReferenceId + ". Il destinatario e stato avvisato del tuo regalo via email!" :
                "Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ". Your recipient has also been notified of your gift by email!");

        final AlertDialog orderAlertDialog = new AlertDialog.Builder(context).create();
        orderAlertDialog.setTitle(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_ORDER_COMPLETE"));
        orderAlertDialog.setMessage(orderCompleteMessage);
        orderAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        orderAlertDialog.show();
    }

    /**
     * Opens the recipient dialog, prefilled with the current recipient. Done trims the input,
     * rejects empty or invalid addresses and the signed-in user's own address, then asks for
     * confirmation. Only Yes stores the address and closes both dialogs; No closes just the
     * confirmation, so the address can be edited.
     */
    private void enterRecipientEmailButtonPressed() {
        Log.i("INFO", "Enter Recipient Email Button Pressed");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View customAlertDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_gift_card_recipient, null);
        alertDialog.setView(customAlertDialogView);

        TextView giftCardRecipientTitle = (TextView) customAlertDialogView.findViewById(R.id.gift_card_recipient_title);
        giftCardRecipientTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_TITLE"));

        TextView giftCardRecipientMessage = (TextView) customAlertDialogView.findViewById(R.id.gift_card_recipient_email_message);
        giftCardRecipientMessage.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_MESSAGE"));

        final EditText giftCardRecipientEmail = (EditText) customAlertDialogView.findViewById(R.id.input_gift_card_recipient_email);
        giftCardRecipientEmail.setHint(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_EMAIL"));
        if (verifiedRecipientEmail != null) {
            giftCardRecipientEmail.setText(verifiedRecipientEmail);
        }

        Button cancelButton = (Button) customAlertDialogView.findViewById(R.id.button_gift_card_recipient_cancel);
        cancelButton.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        Button doneButton = (Button) customAlertDialogView.findViewById(R.id.button_gift_card_recipient_done);
        doneButton.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Surrounding spaces are removed before the address is checked, compared and
                // stored.
                String sRecipientEmail = giftCardRecipientEmail.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Recipient Email [" + sRecipientEmail + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                SharedPreferences loginPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                String emailAddress = loginPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
                if ((!sRecipientEmail.isEmpty()) && ((BaseActivity)getActivity()).isValidEmail(sRecipientEmail)) {
                    // The comparison is exact, so the user's own address typed in a different
                    // letter case is not treated as the user's own.
                    if (sRecipientEmail.equals(emailAddress)) {
                        displaySendToSelfAlert();
                    } else {

                        final String languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");

                        String isEmailCorrectMessage = ((languageCode.equals("it")) ?
                                "Conferma che\n\n\"" + sRecipientEmail + "\"\n\ne l'indirizzo e-mail corretto del destinatario della Carta Regalo, poiche ricevera la sua Carta Regalo a questo indirizzo." :
                                "Please confirm that\n\n\"" + sRecipientEmail + "\"\n\nis the correct email address of the recipient for this eGift card, since they will receive their eGift card at this address.");

                        final AlertDialog isEmailCorrectAlertDialog = new AlertDialog.Builder(context).create();
                        isEmailCorrectAlertDialog.setTitle(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_IS_EMAIL_CORRECT"));
                        isEmailCorrectAlertDialog.setMessage(isEmailCorrectMessage);
                        isEmailCorrectAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_NO"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        isEmailCorrectAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_YES"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                alertDialog.dismiss();
                                verifiedRecipientEmail = sRecipientEmail;
                                refreshView();
                            }
                        });
                        isEmailCorrectAlertDialog.show();
                    }
                } else {
                    displayInvalidRecipientEmailAlert();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Shown for empty or invalid input; the entry dialog stays open behind it so the address can
     * be corrected.
     */
    private void displayInvalidRecipientEmailAlert() {
        Log.i("INFO", "Display Invalid Recipient Email Alert");
        final AlertDialog invalidRecipientEmailAlert = new AlertDialog.Builder(context).create();
        invalidRecipientEmailAlert.setTitle("Oops!");
        invalidRecipientEmailAlert.setMessage("Please be sure to enter a valid email address for the app gift card recipient in order to save it.");
        invalidRecipientEmailAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        invalidRecipientEmailAlert.show();
    }

    /**
     * Shown when the recipient equals the signed-in email; the entry dialog stays open behind it.
     */
    private void displaySendToSelfAlert() {
        Log.i("INFO", "Display Send to Self Alert");
        final AlertDialog invalidRecipientEmailAlert = new AlertDialog.Builder(context).create();
        invalidRecipientEmailAlert.setTitle("Oops!");
        invalidRecipientEmailAlert.setMessage("Gift cards cannot be sent to yourself, only to others. Please visit the 'Wallet' screen in the app to add money and bonus amounts to your own account.");
        invalidRecipientEmailAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        invalidRecipientEmailAlert.show();
    }

    // private helper methods - begin custom web service code
    private void executeChargeGiftCard(String stripeSourceToken, int chargeAmountCents, String currencyCode) {
        // Posts one charge to the gift card charge service and handles the reply. The source is a
        // token id from card or wallet tokenization, or a saved source id. The amount is in cents,
        // while the bonus is sent as configured text. A missing delivery date falls back to the
        // current time, sent in epoch milliseconds. Success hands the charge and balance
        // transaction ids to processSuccessfulPayment; any failure shows an alert and redraws to
        // restore the pay button.
        Log.i("INFO", "Execute Charge Gift Card... Token ID [" + stripeSourceToken + "]");
        SharedPreferences loginPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = loginPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = loginPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        Map params = new HashMap();
        // An empty bonus is sent as "0", so the bonus field is never empty.
        String bonusString = (!selectedBonusAmount.isEmpty()) ? selectedBonusAmount : "0";
        final Date actualDeliveryDate = (deliveryDate != null) ? deliveryDate : new Date();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", emailAddress);
        params.put("source", stripeSourceToken);
        params.put("amount", String.valueOf(chargeAmountCents));
        params.put("bonus", bonusString);
        params.put("currencycode", currencyCode);
        params.put("locationid", locationId);
        params.put("recipient", verifiedRecipientEmail);
        params.put("deliverydate", Long.toString(actualDeliveryDate.getTime()));
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Execute Charge Gift Card) = [" + response.toString() + "]");
                try {
                    // The reply must carry an "error" flag. A missing flag, or a missing id on
                    // success, throws JSONException and leads to the generic alert below.
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        displayErrorAlert(errorMessage);
                        refreshView();
                    } else {
                        String stripeChargeId = response.getString("stripeChargeId");
                        String stripeBalanceTransactionId = response.getString("stripeBalanceTransactionId");
                        // process the payment
                        processSuccessfulPayment(stripeChargeId, stripeBalanceTransactionId);
                    }
                }
                catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Execute Charge Gift Card)... Message [" + e.getMessage() + "]");
                    displayErrorAlert("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }
            }
        };
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs the HTTP status and the raw body when the failure carries a network
                // response, then shows the generic alert.
                Log.i("INFO", "Error in Web Service Response (Execute Charge Gift Card)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "") +
                        "], Raw Data [" + (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "") + "]");
                displayErrorAlert("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();
            }
        };
        // Sent as a POST whose JSON body is built from the params map.
        JsonObjectRequest postRequest = new JsonObjectRequest("https://www.mobile-service.example/ws/mobile/stripechargecustomergiftcard.php", new JSONObject(params), responseListener, responseErrorListener);
        postRequest.setShouldCache(false);
        // no timeout and no retries, so that a charge is never sent twice
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        // The shared queue in AppManager runs the request and delivers the reply to the listeners
        // above.
        AppManager.getInstance().httpRequestQueue.add(postRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.mobile-service.example/ws/mobile/stripechargecustomergiftcard.php], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Records the order after a successful charge. It reads the gift and bonus amounts when
     * called, so it must run before processSuccessfulPayment clears them. The charge and order
     * amounts are the amount text in major units, unlike the cents sent to the charge service, and
     * the updated balance adds only the bonus to the balance from the app content. Failures here
     * happen after the card has been charged, so those alerts quote the order reference.
     */
    private void saveOrderDetails(String orderReferenceId, int itemCount, String description, String stripeChargeId, String stripeBalanceTransactionId) {
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount +
                "], Order Description [" + description + "]");
        SharedPreferences loginPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = loginPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = loginPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        Map params = new HashMap();
        String giftCardBonusAmount = ((!selectedBonusAmount.isEmpty()) ? selectedBonusAmount : "0");
        String giftCardBalanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // Both strings must parse as numbers, since Double.valueOf throws otherwise. A balance of
        // "40.00" with bonus "5" gives 45.0, formatted with the US locale as "45.00" so the
        // decimal separator is always a dot.
        double balanceAmount = (Double.valueOf(giftCardBalanceAmount) + Double.valueOf(giftCardBonusAmount));
        String updatedGiftCardBalanceAmount = String.format(Locale.US, "%.2f", balanceAmount);
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", emailAddress);
        params.put("orderid", orderReferenceId);
        params.put("chargeamount", selectedGiftAmount);
        params.put("orderamount", selectedGiftAmount);
        params.put("bonus", giftCardBonusAmount);
        params.put("itemcount", String.valueOf(itemCount));
        params.put("description", description);
        params.put("locationid", locationId);
        params.put("balanceamount", giftCardBalanceAmount);
        params.put("balanceamountupdated", updatedGiftCardBalanceAmount);
        // The coupon and light show fields are not used on this screen and are sent as fixed zero
        // or empty values.
        params.put("couponamount", "0.00");
        params.put("couponcode", "");
        params.put("stripechargeid", stripeChargeId);
        params.put("stripebalancetransactionid", stripeBalanceTransactionId);
        params.put("lightshowid", "");
        // The order items list holds one entry with the count and description, serialized to a
        // JSON string inside the outer body.
        JSONArray orderItems = new JSONArray();
        Map orderItem = new HashMap();
        orderItem.put("itemquantity", String.valueOf(itemCount));
        orderItem.put("itemtitle", description);
        orderItems.put(new JSONObject(orderItem));
        params.put("orderitems", orderItems.toString());
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");
                try {
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        displayErrorAlert(errorMessage);
                    }
                    else {
                        // Only a reply whose error flag is false shows the order-complete alert;
                        // no redraw follows here.
                        displayOrderCompleteAlert(orderReferenceId);
                    }
                }
                catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + e.getMessage() + "]");
                    displayErrorAlert("An unexpected error occurred when processing your payment. Please contact us at support@mobile-service.example to " +
                            "resolve this issue and mention order reference ID " + orderReferenceId + ".");
                }
            }
        };
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
                displayErrorAlert("An unexpected error occurred when processing your payment. Please contact us at support@mobile-service.example to " +
                        "resolve this issue and mention order reference ID " + orderReferenceId + ".");
            }
        };
        JsonObjectRequest postRequest = new JsonObjectRequest("https://www.mobile-service.example/ws/mobile/saveorderdetails.php", new JSONObject(params), responseListener, responseErrorListener);
        postRequest.setShouldCache(false);
        // Unlike the charge request, this request keeps Volley's default retry policy.
        AppManager.getInstance().httpRequestQueue.add(postRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.mobile-service.example/ws/mobile/saveorderdetails.php], Post Parameters [" + params.toString() + "]");
    }

}
