/*
 * Lets a user pay for the plan chosen on the plan selection page, with an optional validated
 * coupon code and referral code, and then subscribes them through the app's web services. Plan
 * details arrive in the arguments bundle. The card comes from the Stripe card widget, from a card
 * already held in the AppManager singleton, or from the Stripe customer record that the host
 * activity fetches in onStart and announces by broadcast. refreshView rebuilds every label and the
 * Register button's state from those sources, and it runs after each change. Register turns a card
 * into a Stripe token, or picks a saved source, and posts it to the subscribe service; on success
 * processSuccessfulPayment sends follow-up requests, records the subscription in OneSignal tags
 * and preferences, and moves on to the summary page.
 */
package com.belvotra.BelvoTra.fragments;

import android.annotation.SuppressLint;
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

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* PetWashMemberClubAddBillingStripeFragment Class
*/
@SuppressLint("SetTextI18n")
public class PetWashMemberClubAddBillingStripeFragment extends Fragment {

    /**
     * Created anew in each onStart and unregistered in onStop. It listens for the
     * customer-received action only and redraws the view when the customer record arrives.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Set by whichever onAttach overload runs and cleared in onDetach. Every AlertDialog, the
     * keyboard service and the Stripe client are built from this field, so those paths need the
     * fragment to be attached.
     */
    Context context;

    FrameLayout frameLayout;
    TextView couponCode;
    ImageView enterCouponCodeButton;
    TextView referralCode;
    ImageView enterReferralCodeButton;
    /**
     * Tapping this label opens or closes the card entry panel. refreshView writes the chosen
     * card's brand and last four digits here in white, or a prompt in yellow when no card is
     * found.
     */
    TextView cardName;
    ImageView selectPaymentMethodButton;
    /**
     * Hidden at start. Its Done button copies a complete card into AppManager before hiding the
     * panel again.
     */
    RelativeLayout stripeCardInputWidgetContainer;
    CardInputWidget stripeCardInputWidget;
    /**
     * Reads Save Card while the widget holds a complete card and Cancel otherwise;
     * updateStripeCardInputCompleteButton keeps it in step with the widget's callbacks.
     */
    TextView stripeCardInputCompleteButton;
    /**
     * Enabled only when refreshView finds a usable card. A tap disables it and shows a processing
     * string until refreshView or a successful payment changes it.
     */
    Button registerButton;

    /**
     * Both stay null until the matching validation service answers with error false. While null,
     * the row shows a prompt and no process request is sent for that code after payment.
     */
    String referralCodeValue = null;
    String couponCodeValue = null;

    /**
     * Stays empty until the first successful payment, when processSuccessfulPayment replaces it
     * with a random lower-case UUID that the order and coupon requests carry. subscribeCustomer
     * reads it before that point, so the first subscribe request sends an empty value.
     */
    String sTransactionId = "";

    /*
    * onAttach(Context context)
    */
    @Override
    public void onAttach(Context context) {

        // The framework's Context overload can call the Activity overload, so both may run for one
        // attach; each stores the same object.
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onAttach(Context)...");

        onAttachToContext(context);

    }

    /*
    * onAttach(Activity activity)
    */
    @Override
    public void onAttach(Activity activity) {

        // Older platform versions call only this overload, so the context is captured here as
        // well.
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onAttach(Activity)...");

        onAttachToContext(activity);

    }

    /*
    * onAttachToContext(Context context)
    */
    private void onAttachToContext(Context context) {

        // Kept in a field because the dialogs and services below need a Context outside the
        // lifecycle callbacks that receive it.
        this.context = context;

    }

    /*
    * onCreate(Bundle savedInstanceState)
    */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // No state is restored here; onViewCreated and refreshView build the whole screen from the
        // arguments and the AppManager state.
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onCreate...");

    }

    /*
    * onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_pet_wash_member_club_add_billing_stripe, viewGroup, false);

    }

    /*
    * onViewCreated(View view, Bundle savedInstanceState)
    */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Wires every control, then ends with refreshView, so the first display reflects any card
        // already stored in AppManager; a customer record that is still loading redraws the view
        // later through the receiver.
        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onViewCreated...");

        // Get Parameters Map

        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // The arguments must carry a HashMap under BUNDLE_PARAMETERS_MAP holding the plan name,
        // monthly price and plan id; the price replace below calls a method on the value, so a
        // missing price fails here. The click handlers capture these locals, so they keep the
        // values read when the view was created.
        String sPlanName = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_NAME");
        String sPlanMonthlyPrice = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_MONTHLY_PRICE");
        String sPlanId = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");

        // Back Button

        ImageView backButton = view.findViewById(R.id.img_pet_wash_member_club_add_billing_back_button);
        // Returns to the plan selection page and passes the same parameter map, so that page gets
        // its inputs again.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Redisplay Select Your Plan Page

                ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSelectPlan", "", false, parametersMap);

            }
        });

        // Display Plan Amount in Table Cell

        TextView label = view.findViewById(R.id.text_pet_wash_membership_plan_name);
        label.setText(sPlanName);

        label = view.findViewById(R.id.text_pet_wash_membership_plan_amount);
        String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();
        // Every ".00" in the price text is removed. With the symbol $, a price of 19.00 shows as
        // $19 Per Month, while 19.50 stays $19.50 Per Month.
        label.setText(sCurrencySymbol + sPlanMonthlyPrice.replace(".00", "") + " Per Month");

        // Referral Code

        referralCode = view.findViewById(R.id.text_referral_code_value);
        // The value text and the icon beside it share one handler, so either of them opens the
        // referral dialog.
        referralCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                view.playSoundEffect(SoundEffectConstants.CLICK);

                enterReferralCodeButtonPressed();

            }
        });
        // Enter Referral Code Button

        enterReferralCodeButton = view.findViewById(R.id.img_enter_referral_code);
        // The icon is tinted white; the coupon and payment icons below get the same tint.
        enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
        enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                view.playSoundEffect(SoundEffectConstants.CLICK);

                enterReferralCodeButtonPressed();

            }
        });

        // Coupon Code

        couponCode = view.findViewById(R.id.text_coupon_code_value);
        // Same pairing as the referral row: the text and the icon both open the coupon dialog.
        couponCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                view.playSoundEffect(SoundEffectConstants.CLICK);

                enterCouponCodeButtonPressed();

            }
        });

        // Enter Coupon Code Button

        enterCouponCodeButton = view.findViewById(R.id.img_enter_coupon_code);
        enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
        enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                view.playSoundEffect(SoundEffectConstants.CLICK);

                enterCouponCodeButtonPressed();

            }
        });

        // Payment Method

        cardName = view.findViewById(R.id.text_pet_wash_membership_payment_method);
        cardName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Either the label or the icon toggles the card panel; the toggle then redraws the
                // screen.
                toggleStripeCardInputContainer();

            }
        });

        // Select Payment Method Button

        selectPaymentMethodButton = view.findViewById(R.id.img_select_payment_method);
        selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
        selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                toggleStripeCardInputContainer();

            }
        });

        // Stripe Card Input Container

        stripeCardInputWidgetContainer = view.findViewById(R.id.stripe_card_input_widget_container);
        // Starts hidden; only the payment method label or icon reveals it.
        stripeCardInputWidgetContainer.setVisibility(View.GONE);

        // Stripe Card Input

        stripeCardInputWidget = view.findViewById(R.id.card_input_widget);

        // Every widget event re-evaluates the Done button, because the widget yields a card only
        // once number, expiry and CVC are all valid. A focus change also catches edits that make
        // the card incomplete again.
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

        // Stripe Card Input Complete (Save Payment Method) Button

        stripeCardInputCompleteButton = view.findViewById(R.id.text_stripe_card_widget_done);
        stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed DONE for Payment Method");
                // The keyboard is hidden only when the activity still has a focused view, since
                // that view's window token is required; otherwise the call is skipped.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);

                if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }

                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                // The widget card is copied into AppManager only when nothing is stored there yet,
                // so the first saved card is kept for later screens. refreshView still prefers the
                // widget's own card while the widget holds a complete one.
                if (stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null) {
                    AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                }

                // Redraws so the card label and the Register button reflect the card just saved.
                refreshView();

            }
        });

        // Initialize Completion Button Title and Color

        updateStripeCardInputCompleteButton();

        // Register Button

        registerButton = view.findViewById(R.id.button_pet_wash_member_club_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed REGISTER");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Disable Button

                registerButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_PROCESSING"));
                // Disabled at once so a second tap cannot start a second token or subscribe
                // request while this one is pending. The error paths below each call refreshView,
                // which restores the Register title and enabled state.
                registerButton.setEnabled(false);

                // Generate Stripe Token if New Payment Method Added

                if (!(stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null)) {

                    try {

                        // The Stripe client is built on each tap with the publishable key from
                        // AppManager. The try block covers only this setup and the call; failures
                        // that Stripe reports arrive through onError.
                        Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                        Card aCard = (stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard);

                        stripe.createToken(aCard,
                                new TokenCallback() {
                                    public void onSuccess(Token token) {

                                        String sTokenId = token.getId();

                                        Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + sTokenId + "]");

                                        // The plan id captured from the arguments goes with the
                                        // token. Nothing further happens until the subscribe
                                        // service answers.
                                        subscribeCustomer(sTokenId, sPlanId);

                                    }
                                    public void onError(Exception error) {

                                        // The alert includes Stripe's localized error text, and
                                        // refreshView then re-enables Register for another try.
                                        displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");

                                        refreshView();

                                    }
                                }
                        );

                    }
                    catch (Exception ex) {

                        // Setup failures get a generic message, and refreshView again restores the
                        // button.
                        displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");

                        refreshView();

                    }

                }
                else if (AppManager.getInstance().stripeCustomer != null) {

                    // Get Default Payment Method

                    String sDefaultCard = AppManager.getInstance().stripeCustomer.optString("default_source");

                    // With no new card, the customer's saved source is charged. When
                    // default_source is empty, the loop overwrites the id on every pass, so it
                    // ends with the last entry in sources.data: entries with ids a, b and c give
                    // c. With no entries the id stays empty and is still sent.
                    if (sDefaultCard.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                        JSONArray cardArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                        for (int i = 0; i < cardArray.length(); i++) {

                            sDefaultCard = cardArray.optJSONObject(i).optString("id");

                        }

                    }

                    // This path skips the Stripe token step and subscribes with the saved source
                    // id.
                    subscribeCustomer(sDefaultCard, sPlanId);

                }

            } // End onClick()

        });

        // Refresh Display

        refreshView();

    } // End onViewCreated()

    /*
    * onStart()
    */
    @Override
    public void onStart() {

        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onStart...");

        super.onStart();

        // Register for WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED

        IntentFilter filter = new IntentFilter();
        // Only this one action is registered, matching the check in the receiver's onReceive.
        filter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");

        // A fresh receiver on each start, registered before the customer fetch below is requested,
        // so the broadcast that announces its result can reach it. onStop unregisters this same
        // instance, and unregistering a receiver that is not registered throws, so the two calls
        // must stay paired.
        broadcastReceiver = new PetWashMemberClubAddBillingStripeFragmentReceiver(this);

        // Android 13 (API 33) Registration
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33, receivers registered at runtime must declare whether other apps may
            // send to them. This one is registered as not exported.
            getActivity().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        // Earlier Versions
        else {
            // Below API 33 the two-argument form is used, because the export flag does not exist
            // there.
            getActivity().registerReceiver(broadcastReceiver, filter);
        }

        // Request Latest Customer Information

        ((BaseActivity) getActivity()).stripeGetCustomer();

    } // End onStart()

    /*
    * onStop()
    */
    @Override
    public void onStop() {

        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onStop...");

        // Unregistering here stops the receiver from calling refreshView while the fragment is not
        // started; the next onStart builds a new receiver and fetches the customer again.
        super.onStop();

        // Remove Receivers

        getActivity().unregisterReceiver(broadcastReceiver);

    }

    /*
    * onDetach()
    */
    @Override
    public void onDetach() {

        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onDetach...");

        super.onDetach();
        // Cleared on detach. The dialog, keyboard and Stripe code reads this field, so it relies
        // on the fragment being attached.
        context = null;

    }

    /*
    * refreshView()
    */
    private void refreshView() {

        // Recomputes the card label, both code labels and the Register button from scratch. It
        // starts from the no-card state and upgrades it when a card is found, so it can run any
        // number of times, including after a failure.
        Log.i("", "Refresh View...");

        // Get View Styles

        JSONObject stylesObject = AppManager.getInstance().appContent.optJSONObject("styles");
        // The action colour comes from the styles block of the app content, which must be present.
        // optString gives an empty string when the colour is missing, and then the stock enabled
        // drawable is kept.
        String sCarWashMembershipActionButtonColor = stylesObject.optString("carWashMembershipActionButtonColor");
        Drawable theDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        // Initialize Values

        int nTextColor = Color.rgb(255, 255, 0);
        String sCardName = "Please select a card";
        boolean bAllowCompletion = false;

        // Update Credit Card Name

        if (!(stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null)) {

            // A card in hand comes first, the widget's before AppManager's. It is shown as brand
            // plus last four digits, for example Visa (**** 4242).
            sCardName = (stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")" : AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")");

            bAllowCompletion = true;
            nTextColor = Color.rgb(255, 255, 255);

            theDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            // The style colour is used only when the string contains rgb, the form getColorWithRGB
            // parses. Register then becomes a plain rectangle with 8dp corners in that colour, in
            // place of the enabled drawable.
            if (!sCarWashMembershipActionButtonColor.isEmpty() && sCarWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
                int nActionButtonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipActionButtonColor);
                GradientDrawable aGradientDrawable = new GradientDrawable();
                theDrawable = aGradientDrawable;
                aGradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                aGradientDrawable.setShape(GradientDrawable.RECTANGLE);
                aGradientDrawable.setColor(nActionButtonColor);
            }

        }
        else if (AppManager.getInstance().stripeCustomer != null) {

            // Get Default Payment Method

            String sDefaultCard = AppManager.getInstance().stripeCustomer.optString("default_source");
            // With no card in hand, the brand and last four digits come from the saved sources in
            // the Stripe customer record.
            String sBrand = null;
            String sLast4 = null;

            if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                JSONArray cardArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                // Each pass overwrites brand and last4, and the loop breaks when an entry's id
                // equals default_source. So the default card is shown when it is found, and
                // otherwise the last entry: with ids a, b and c and default b the loop stops on b;
                // with default x it ends on c.
                for (int i = 0; i < cardArray.length(); i++) {

                    JSONObject cardObject = cardArray.optJSONObject(i);

                    sBrand = cardObject.optString("brand");
                    sLast4 = cardObject.optString("last4");

                    // Check If This is Default Payment Method, Break If So

                    if (cardObject.optString("id") != null && cardObject.optString("id").equals(sDefaultCard)) {
                        break;
                    }

                } // End For each Payment Source

            } // End If Has Sources

            // These stay null only when sources or its data array is absent or empty, because
            // optString returns an empty string rather than null for missing fields; any entry at
            // all therefore enables Register.
            if (sBrand != null && sLast4 != null) {

                bAllowCompletion = true;
                nTextColor = Color.rgb(255, 255, 255);
                sCardName = sBrand + " (**** " + sLast4 + ")";

                theDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                if (!sCarWashMembershipActionButtonColor.isEmpty() && sCarWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
                    int nActionButtonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipActionButtonColor);
                    GradientDrawable aGradientDrawable = new GradientDrawable();
                    theDrawable = aGradientDrawable;
                    aGradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    aGradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    aGradientDrawable.setColor(nActionButtonColor);
                }

            }

        }

        // The label is written once here, so each branch above only has to choose values.
        cardName.setText(sCardName);
        cardName.setTextColor(nTextColor);

        // Update Coupon Code Value

        String sDisplayCouponCodeValue = this.couponCodeValue;
        int nDisplayCouponCodeValueTextColor = Color.rgb(255, 255, 255);

        // Null means no code has passed validation, so the yellow prompt is shown; a validated
        // code is shown in white.
        if (couponCodeValue == null) {
            sDisplayCouponCodeValue = "Enter to save";
            nDisplayCouponCodeValueTextColor = Color.rgb(255, 255, 0);
        }

        couponCode.setText(sDisplayCouponCodeValue);
        couponCode.setTextColor(nDisplayCouponCodeValueTextColor);

        // Update Referral Code Value

        String sDisplayReferralCodeValue = this.referralCodeValue;
        int nDisplayReferralCodeValueTextColor = Color.rgb(255, 255, 255);

        // Same rule as the coupon row.
        if (referralCodeValue == null) {
            sDisplayReferralCodeValue = "Enter to save";
            nDisplayReferralCodeValueTextColor = Color.rgb(255, 255, 0);
        }

        referralCode.setText(sDisplayReferralCodeValue);
        referralCode.setTextColor(nDisplayReferralCodeValueTextColor);

        // Update Buttons

        registerButton.setText("Register");
        registerButton.setEnabled(bAllowCompletion);

        // The drawable chosen above: the disabled resource, the enabled resource or the styled
        // rounded rectangle.
        registerButton.setBackground(theDrawable);

    } // End refreshView()

    /*
    * enterReferralCodeButtonPressed()
    */
    private void enterReferralCodeButtonPressed() {

        Log.i("INFO", "Enter Referral Code Pressed");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Prompt User for their Referral Code

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // The dialog body is a custom layout inflated without a parent. The buttons and the input
        // field are looked up inside this view.
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(dialogView);

        // Cancel Button
        Button cancelButton = dialogView.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();

            }
        });

        // Done Button
        Button doneButton = dialogView.findViewById(R.id.button_referral_code_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                EditText inputReferralCode = dialogView.findViewById(R.id.input_referral_code);

                // The text is trimmed, so input made only of spaces counts as empty and shows the
                // missing-code alert without calling the service.
                String sReferralCode = inputReferralCode.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Referral Code [" + sReferralCode + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // The dialog closes before validation. The result arrives later, either as an
                // error alert or as the code shown in the referral row.
                alertDialog.dismiss();

                // Validate Referral Code If Supplied

                if (sReferralCode.isEmpty()) {

                    displayMissingReferralCodeAlert();

                }
                else {

                    // Invoke Web Service to Validate

                    validateReferralCode(sReferralCode);

                }

            }
        });

        // Show Alert Dialog
        alertDialog.show();

    }

    /*
    * displayMissingReferralCodeAlert()
    */
    private void displayMissingReferralCodeAlert() {

        Log.i("INFO", "Display Missing Referral Code Alert");

        // A single-button alert that only dismisses; the user opens the referral dialog again to
        // retry.
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle("Oops!");
        dialog.setMessage("Please be sure to enter a referral code in order to save it.");
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.show();

    }

    /*
    * displayReferralCodeErrorAlert(String sMessage)
    */
    private void displayReferralCodeErrorAlert(String sMessage) {

        // Shows either the service's own message or the generic text used by the parse and network
        // failure paths of validateReferralCode.
        Log.i("INFO", "Display Referral Code Error Alert [" + sMessage + "]");

        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle("Error");
        dialog.setMessage(sMessage);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.show();

    }

    /*
    * enterCouponCodeButtonPressed()
    */
    private void enterCouponCodeButtonPressed() {

        Log.i("INFO", "Enter Coupon Code Pressed");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Prompt User for their Coupon Code

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Mirrors the referral dialog but uses the coupon layout and ids, and it leads to
        // validateCouponCode.
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_coupon_code, null);
        alertDialog.setView(dialogView);

        // Cancel Button
        Button cancelButton = dialogView.findViewById(R.id.button_coupon_code_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();

            }
        });

        // Done Button
        Button doneButton = dialogView.findViewById(R.id.button_coupon_code_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                EditText inputCouponCode = dialogView.findViewById(R.id.input_coupon_code);

                // Trimmed as in the referral dialog, so blank input shows the missing-coupon
                // alert.
                String sCouponCode = inputCouponCode.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Coupon Code [" + sCouponCode + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();

                // Validate Coupon Code If Supplied

                if (sCouponCode.isEmpty()) {

                    displayMissingCouponCodeAlert();

                }
                else {

                    // Invoke Web Service to Validate

                    validateCouponCode(sCouponCode);

                }

            }
        });

        // Show Alert Dialog
        alertDialog.show();

    }

    /*
    * displayMissingCouponCodeAlert()
    */
    private void displayMissingCouponCodeAlert() {

        Log.i("INFO", "Display Missing Coupon Code Alert");

        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle("Oops!");
        dialog.setMessage("Please be sure to enter a coupon code in order to save it.");
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.show();

    }

    /*
    * displayCouponCodeErrorAlert(String sMessage)
    */
    private void displayCouponCodeErrorAlert(String sMessage) {

        Log.i("INFO", "Display Coupon Code Error Alert [" + sMessage + "]");

        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle("Error");
        dialog.setMessage(sMessage);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.show();

    }

    /*
    * toggleStripeCardInputContainer()
    */
    private void toggleStripeCardInputContainer() {

        // Only GONE counts as hidden; any other state, INVISIBLE included, is treated as shown and
        // becomes GONE.
        int stripeCardInputWidgetContainerVisibility = stripeCardInputWidgetContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
        stripeCardInputWidgetContainer.setVisibility(stripeCardInputWidgetContainerVisibility);

        refreshView();

    }

    /*
    * updateStripeCardInputCompleteButton()
    */
    private void updateStripeCardInputCompleteButton() {

        // getCard() returns a card only for complete, valid input, so the title becomes Save Card
        // in red once all fields pass and goes back to Cancel in grey otherwise; Done hides the
        // panel in both cases.
        String sStripeCardInputCompleteButtonTitle = (stripeCardInputWidget.getCard() != null ? "Save Card" : "Cancel");
        int nStripeCardInputCompleteButtonTitleColor = (stripeCardInputWidget.getCard() != null ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150));

        stripeCardInputCompleteButton.setText(sStripeCardInputCompleteButtonTitle);
        stripeCardInputCompleteButton.setTextColor(nStripeCardInputCompleteButtonTitleColor);

    }

    /*
    * displayChargeProcessingError(String sMessage)
    */
    private void displayChargeProcessingError(String sMessage) {

        // Used by the token, subscribe and parse failures; each caller follows it with refreshView
        // to restore Register.
        Log.i("INFO", "Display Charge Processing Error... Message [" + sMessage + "]");

        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle("Error");
        dialog.setMessage(sMessage);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.show();

    }

    /*
    * processSuccessfulPayment(String sStripeSubscriptionId)
    */
    private void processSuccessfulPayment(String sStripeSubscriptionId) {

        // Runs only after the subscribe service replies with error false and a subscription id;
        // each step below uses that id.
        Log.i("INFO", "Process Successful Payment... Stripe Subscription ID [" + sStripeSubscriptionId + "]");

        // Generate Transaction ID

        sTransactionId = UUID.randomUUID().toString().toLowerCase();
        Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");

        // Update Payment Processing Indicator

        registerButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_PAYMENT_SUCCESSFUL"));

        // Generate a New Order ID (Based on UUID)

        String sOrderId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

        // Get Parameters Map

        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The plan id is read from the arguments again because the value captured in onViewCreated
        // is out of scope here. The order id built just above removes the first hyphen of a random
        // UUID and keeps ten characters, so 123e4567-e89b-... becomes 123E4567E8, which holds hex
        // digits only.
        String sPlanId = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");

        // Save Subscription Order Details

        saveSubscriptionOrderDetails(sOrderId, sPlanId, sStripeSubscriptionId);

        // Save Pet Plan

        savePetPlan(sStripeSubscriptionId);

        // Process Coupon Code If Applicable

        if (couponCodeValue != null) {
            // The coupon service gets processed N. These requests are queued without waiting for
            // one another, and none of their results changes the success alert.
            processCouponCode(couponCodeValue, "N");
        }

        // Process Referral Code If Applicable

        if (referralCodeValue != null) {
            // Sent only when a referral code passed validation earlier on this screen.
            processReferralCode(referralCodeValue);
        }

        // Set "activeSubscription" = "Y" & Save in System

        try {
            // Tags the OneSignal user with activeSubscription Y. A JSONException while building
            // the tag object is logged and does not stop the flow.
            JSONObject data = new JSONObject();
            data.put("activeSubscription", "Y");
            OneSignal.sendTags(data);
        }
        catch (JSONException ex) {
            Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() + "] Occurred... Message [" + ex.getMessage() + "]");
        }

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.belvotra.BelvoTra.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        // commit writes synchronously, so the flag is stored before the alert appears.
        editor.commit();

        // Successful Payment - Alert

        String sPlanName = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_NAME");

        // Only the alert's OK button moves on to the summary page. No refreshView runs here, so
        // Register keeps the success text and stays disabled.
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle("Registration Complete!");
        dialog.setMessage("Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + sPlanName + ". Your order ID is " + sOrderId + ".");
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        displayNextView();

                    }
                }
        );
        dialog.show();

    }

    /*
    * displayNextView()
    */
    public void displayNextView() {

        // Shows the summary page with no parameter map; nothing from this screen is passed on.
        Log.i("INFO", "Display Next View...");

        // Display Pet Wash Member Club Summary

        ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);

    }

    /*
    * validateReferralCode(String sReferralCode)
    */
    private void validateReferralCode(String sReferralCode) {

        // Sends a GET carrying the app id, the stored email and the code, with the email and code
        // URI-encoded. The code is stored in referralCodeValue only when the reply has error
        // false.
        Log.i("INFO", "Validate Referral Code [" + sReferralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmail = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        // Setup Web Service Get URL

        String sWebServiceURL = "https://www.carwash-services.example/ws/mobile/validatereferralcode.php" + "?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(sEmail) + "&referralcode=" + Uri.encode(sReferralCode);

        // Define Volley Listener to Handle Response

        Response.Listener<JSONObject> volleyListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO","Web Service Response (Validate Referral Code) = [" + jsonResponse.toString() + "]");

                // getBoolean and getString throw JSONException when a field is missing or has the
                // wrong type; the catch below then shows the generic message.
                try {

                    // Get Error Indicator

                    Boolean error = jsonResponse.getBoolean("error");

                    // Error

                    if (error) {

                        // Get Error Message

                        String errorMessage = jsonResponse.getString("errorMessage");
                        displayReferralCodeErrorAlert(errorMessage);

                    }

                    // No Error - Update Referral Code Value

                    else {

                        // Only a successful validation sets the field, so a failed check leaves
                        // any earlier valid code in place.
                        referralCodeValue = sReferralCode;
                        refreshView();

                    }

                } // End try block

                catch (JSONException ex) {

                    Log.e("ERROR","Exception Occurred... Message [" + ex.getMessage() + "]");

                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");

                } // End catch block

            } // End onResponse()

        }; // End Volley Listener

        // Define Volley Listener to Handle Error Response

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {

                Log.i("INFO","Error in Web Service Response (Validate Referral Code)... Error Message [" + volleyError.getMessage() + "]");

                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");

            } // End onErrorResponse()

        }; // End Volley Error Listener (Interface Class)

        // Generate Volley Request to Invoke Validate Referral Code Web Service

        JsonObjectRequest volleyJsonObjectRequest = new JsonObjectRequest(sWebServiceURL, null, volleyListener, errorListener);
        volleyJsonObjectRequest.setShouldCache(false);
        // No caching, so each check reaches the server. DefaultRetryPolicy with a timeout of 0 and
        // -1 retries allows one attempt and no retry.
        volleyJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Add Request to the RequestQueue

        AppManager.getInstance().httpRequestQueue.add(volleyJsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL [" + sWebServiceURL + "]");

    } // End validateReferralCode()

    /*
    * validateCouponCode(String sCouponCode)
    */
    private void validateCouponCode(String sCouponCode) {

        Log.i("INFO", "Validate Coupon Code [" + sCouponCode + "]");

        // Get User's Email ID and Location ID

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmail = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        // The location id comes from preferences and goes into the URL below without encoding,
        // unlike the email and the code. The request also sends a total of 0.00, source MEMBER,
        // and empty rfid and planid values.
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

        // Setup Web Service Get URL

        String sWebServiceURL =
                "https://www.carwash-services.example/ws/mobile/validatecouponcode.php" +
                        "?appid=" + AppManager.getInstance().getAppId() +
                        "&locationid=" + sLocationId +
                        "&email=" + Uri.encode(sEmail) +
                        "&couponcode=" + Uri.encode(sCouponCode) +
                        "&total=" +
                        "0.00" +
                        "&source=MEMBER" +
                        "&rfid=" +
                        "&planid=";

        // Define Volley Listener to Handle Response

        Response.Listener<JSONObject> volleyListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO","Web Service Response (Validate Coupon Code) = [" + jsonResponse.toString() + "]");

                try {

                    // Get Error Indicator

                    Boolean error = jsonResponse.getBoolean("error");

                    // Error

                    if (error) {

                        // Get Error Message

                        String errorMessage = jsonResponse.getString("errorMessage");
                        displayCouponCodeErrorAlert(errorMessage);

                    }

                    // No Error - Update Coupon Code Value

                    else {

                        // As with referrals, only a reply with error false stores the code, and a
                        // failure keeps any earlier one.
                        couponCodeValue = sCouponCode;

                        refreshView();

                    }

                } // End try block

                catch (JSONException ex) {

                    Log.e("ERROR","Exception Occurred... Message [" + ex.getMessage() + "]");

                    displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");

                } // End catch block

            } // End onResponse()

        }; // End Volley Listener

        // Define Volley Listener to Handle Error Response

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {

                Log.i("INFO","Error in Web Service Response (Validate Coupon Code)... Error Message [" + volleyError.getMessage() + "]");

                displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");

            } // End onErrorResponse()

        }; // End Volley Error Listener (Interface Class)

        // Generate Volley Request to Invoke Validate Coupon Code Web Service

        JsonObjectRequest volleyJsonObjectRequest = new JsonObjectRequest(sWebServiceURL, null, volleyListener, errorListener);
        volleyJsonObjectRequest.setShouldCache(false);
        // Same single-attempt, uncached policy as the other requests in this class.
        volleyJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Add Request to the RequestQueue

        AppManager.getInstance().httpRequestQueue.add(volleyJsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL [" + sWebServiceURL + "]");

    } // End validateCouponCode()

    /*
    * subscribeCustomer(String sTokenId, String sPlanId)
    */
    private void subscribeCustomer(String sTokenId, String sPlanId) {

        // The source value is either a Stripe token id from a new card or a saved source id taken
        // from the customer record.
        Log.i("INFO", "Subscribe Customer... Token ID [" + sTokenId + "], Subscription Plan ID [" + sPlanId + "]");

        // Post Subscription Data to Web Service

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmail = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        // Each preference value falls back to an empty string when it was never stored, and is
        // sent as is.
        String sBillingZipCode = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_BILLING_ZIP_CODE", "");

        // The map becomes the JSON body, and a non-null body makes this JsonObjectRequest a POST.
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", sEmail);
        params.put("source", sTokenId);
        params.put("planid", sPlanId);
        params.put("locationid", sLocationId);
        params.put("transactionid", sTransactionId);
        params.put("billingzipcode", sBillingZipCode);

        // Define Volley Listener to Handle Response

        Response.Listener<JSONObject> volleyListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + jsonResponse.toString() + "]");

                try {

                    // Get Error Indicator

                    Boolean error = jsonResponse.getBoolean("error");

                    // Payment Processing Success

                    if (!error) {

                        // A reply with error false must include stripeSubscriptionId; if the field
                        // is missing, getString throws and the catch shows the generic payment
                        // error.
                        String sStripeSubscriptionId = jsonResponse.getString("stripeSubscriptionId");

                        processSuccessfulPayment(sStripeSubscriptionId);

                    } // End If No Error

                    // Error When Processing Payment

                    else {

                        // Get Error Message

                        String errorMessage = jsonResponse.getString("errorMessage");
                        // The service's own message is shown, then refreshView re-enables
                        // Register.
                        displayChargeProcessingError(errorMessage);

                        refreshView();

                    } // End If Error

                } // End try block

                catch (JSONException ex) {

                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + ex.getMessage() + "]");

                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                    refreshView();

                } // End catch block

            } // End onResponse()

        }; // End Volley Listener

        // Define Volley Listener to Handle Error Response

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // Network Response is absent when no connection could be made
                String sStatusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "";
                // The raw body is decoded with the platform default charset and used only in the
                // log line.
                String sRawData = (volleyError.networkResponse != null && volleyError.networkResponse.data != null) ? new String(volleyError.networkResponse.data) : "";

                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + volleyError.getMessage() + "], Network Response Status Code [" + sStatusCode + "], Raw Data [" + sRawData + "]");

                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                refreshView();

            } // End onErrorResponse()

        };  // End Volley Error Listener (Interface Class)

        // Generate Volley Request to Invoke Subscribe Customer Web Service using POST Method

        JsonObjectRequest volleyJsonObjectRequest = new JsonObjectRequest("https://www.carwash-services.example/ws/mobile/stripesubscribecustomer.php", new JSONObject(params), volleyListener, errorListener){

            // Required Headers

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Each POST in this class adds the access-token header from AppManager; the GET
                // validation and process calls send no extra headers.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }

        }; // End Volley Request

        volleyJsonObjectRequest.setShouldCache(false);
        // One attempt only, so a failed subscribe reaches onErrorResponse at once and the user
        // retries by tapping Register.
        volleyJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        AppManager.getInstance().httpRequestQueue.add(volleyJsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.carwash-services.example/ws/mobile/stripesubscribecustomer.php], Post Parameters [" + params.toString() + "]");

    } // End subscribeCustomer()

    /*
    * processCouponCode(String sCouponCode, String sAlreadyProcessed)
    */
    private void processCouponCode(String sCouponCode, String sAlreadyProcessed) {

        // The response and any error are only logged. sAlreadyProcessed is passed through
        // unchanged as the processed parameter, and the only caller passes N.
        Log.i("INFO", "Process Coupon Code [" + sCouponCode + "], Already Processed [" + sAlreadyProcessed + "]");

        // Get Location ID and Email

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String sEmail = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        // Get Parameters Map

        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The plan id comes from the arguments; the transaction id read below is the one
        // processSuccessfulPayment has just generated.
        String sPlanId = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");

        // Setup Web Service Get URL

        String sWebServiceURL =
                "https://www.carwash-services.example/ws/mobile/processcouponcode.php" +
                        "?appid=" + AppManager.getInstance().getAppId() +
                        "&locationid=" + sLocationId +
                        "&email=" + Uri.encode(sEmail) +
                        "&couponcode=" + Uri.encode(sCouponCode) +
                        "&processed=" + sAlreadyProcessed +
                        "&source=MEMBER" +
                        "&planid=" + sPlanId +
                        "&transactionid=" + sTransactionId;

        // Define Volley Listener to Handle Response

        Response.Listener<JSONObject> volleyListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO","Web Service Response (Process Coupon Code) = [" + jsonResponse.toString() + "]");

            } // End onResponse()

        }; // End Volley Listener

        // Define Volley Listener to Handle Error Response

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {

                Log.i("INFO","Error in Web Service Response (Process Coupon Code)... Error Message [" + volleyError.getMessage() + "]");

            } // End onErrorResponse()

        }; // End Volley Error Listener (Interface Class)

        // Generate Volley Request to Invoke Process Coupon Code Web Service

        JsonObjectRequest volleyJsonObjectRequest = new JsonObjectRequest(sWebServiceURL, null, volleyListener, errorListener);
        volleyJsonObjectRequest.setShouldCache(false);
        // Same single-attempt, uncached policy; a lost request is not retried and nobody is told.
        volleyJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Add Request to the RequestQueue

        AppManager.getInstance().httpRequestQueue.add(volleyJsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL [" + sWebServiceURL + "]");

    } // End processCouponCode()

    /*
    * processReferralCode(String sReferralCode)
    */
    private void processReferralCode(String sReferralCode) {

        // Same pattern as processCouponCode, but it sends no plan id and no transaction id.
        Log.i("INFO", "Process Referral Code [" + sReferralCode + "]");

        // Get Location ID and Email

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String sEmail = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        // Setup Web Service Get URL

        String sWebServiceURL =
                "https://www.carwash-services.example/ws/mobile/processreferralcode.php" +
                        "?appid=" + AppManager.getInstance().getAppId() +
                        "&locationid=" + sLocationId +
                        "&email=" + Uri.encode(sEmail) +
                        "&referralcode=" + Uri.encode(sReferralCode);

        // Define Volley Listener to Handle Response

        Response.Listener<JSONObject> volleyListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO","Web Service Response (Process Referral Code) = [" + jsonResponse.toString() + "]");

            } // End onResponse()

        }; // End Volley Listener

        // Define Volley Listener to Handle Error Response

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {

                Log.i("INFO","Error in Web Service Response (Process Referral Code)... Error Message [" + volleyError.getMessage() + "]");

            } // End onErrorResponse()

        }; // End Volley Error Listener (Interface Class)

        // Generate Volley Request to Invoke Process Referral Code Web Service

        JsonObjectRequest volleyJsonObjectRequest = new JsonObjectRequest(sWebServiceURL, null, volleyListener, errorListener);
        volleyJsonObjectRequest.setShouldCache(false);
        volleyJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Add Request to the RequestQueue

        AppManager.getInstance().httpRequestQueue.add(volleyJsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL [" + sWebServiceURL + "]");

    } // End processReferralCode()

    /*
    * saveSubscriptionOrderDetails(String sOrderId, String sPlanId, String sStripeSubscriptionId)
    */
    private void saveSubscriptionOrderDetails(String sOrderId, String sPlanId, String sStripeSubscriptionId) {

        // POSTs the order with discount fixed at N and the coupon code that was applied, if any.
        Log.i("INFO", "Save Subscription Order Details... Order Reference ID [" + sOrderId + "], Subscription Plan ID [" + sPlanId + "]");

        // Get Email and Location ID

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmail = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

        // An empty string stands in when no coupon was validated, so the couponcode field carries
        // a string in every case.
        String sCouponCode = (couponCodeValue != null ? couponCodeValue : "");

        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", sEmail);
        params.put("orderid", sOrderId);
        params.put("planid", sPlanId);
        params.put("locationid", sLocationId);
        params.put("discount", "N");
        params.put("stripesubscriptionid", sStripeSubscriptionId);
        params.put("couponcode", sCouponCode);
        params.put("transactionid", sTransactionId);

        // Define Volley Listener to Handle Response

        Response.Listener<JSONObject> volleyListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonResponse) {

                // Only a reply asks the host activity to reload the app content, tagged as a
                // purchase source; an error reply is just logged.
                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + jsonResponse.toString() + "]");

                // Refresh App Content

                ((BaseActivity) getActivity()).getAppContent("com.belvotra.BelvoTra.SOURCE_PET_WASH_MEMBERSHIP_PURCHASED");

            } // End onResponse()

        }; // End Volley Listener

        // Define Volley Listener to Handle Error Response

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {

                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + volleyError.getMessage() + "]");

            } // End onErrorResponse()

        };  // End Volley Error Listener (Interface Class)

        // Generate Volley Request to Invoke Save Subscription Details Web Service using POST Method

        JsonObjectRequest volleyJsonObjectRequest = new JsonObjectRequest("https://www.carwash-services.example/ws/mobile/savesubscriptiondetails.php", new JSONObject(params), volleyListener, errorListener){

            // Required Headers

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }

        }; // End Volley Request

        volleyJsonObjectRequest.setShouldCache(false);
        volleyJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        AppManager.getInstance().httpRequestQueue.add(volleyJsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL [https://www.carwash-services.example/ws/mobile/savesubscriptiondetails.php], Post Parameters [" + params.toString() + "]");

    } // End saveSubscriptionOrderDetails()

    /*
    * savePetPlan(String sStripeSubscriptionId)
    */
    private void savePetPlan(String sStripeSubscriptionId) {

        // Sent in the JSON body with the selected plan id and name; the discount field carries the
        // discounted-plans value from the arguments as is, and the outcome is only logged.
        Log.i("INFO", "Save Pet Plan");

        // Get User Email

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmail = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        // Build Parameters Array

        Map<String, String> params = new HashMap<String, String>();

        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String sPlanId = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");
        String sPlanName = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_NAME");
        String sDiscountedPlans = parametersMap.get("com.belvotra.BelvoTra.KEY_DISCOUNTED_PLANS");

        // Pet ID is sent empty
        params.put("petid", "");
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", sEmail);
        params.put("planid", sPlanId);
        params.put("planname", sPlanName);
        params.put("discount", sDiscountedPlans);
        params.put("stripesubscriptionid", sStripeSubscriptionId);

        // Define Volley Listener to Handle Response

        Response.Listener<JSONObject> volleyListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO","Web Service Response (Save Pet Plan) = [" + jsonResponse.toString() + "]");

            } // End onResponse()

        }; // End Volley Listener

        // Define Volley Listener to Handle Error Response

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {

                Log.i("INFO", "Error in Web Service Response (Save Pet Plan)... Error Message [" + volleyError.getMessage() + "]");

            } // End onErrorResponse()

        }; // End Volley Error Listener (Interface Class)

        // Generate Volley Request to Invoke Save Pet Plan Web Service

        JsonObjectRequest volleyJsonObjectRequest = new JsonObjectRequest("https://www.carwash-services.example/ws/mobile/savepetplan.php", new JSONObject(params), volleyListener, errorListener){

            // Required Headers

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }

        }; // End Volley Request

        volleyJsonObjectRequest.setShouldCache(false);
        volleyJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        AppManager.getInstance().httpRequestQueue.add(volleyJsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://www.carwash-services.example/ws/mobile/savepetplan.php], Post Parameters [" + params.toString() + "]");

    } // End savePetPlan()

    /*
    * PetWashMemberClubAddBillingStripeFragmentReceiver Broadcast Receiver Class
    */
    public class PetWashMemberClubAddBillingStripeFragmentReceiver extends BroadcastReceiver {

        /**
         * Holds the fragment despite the field's name, and calls its private refreshView, which an
         * inner class is allowed to do.
         */
        private PetWashMemberClubAddBillingStripeFragment theActivity;

        public PetWashMemberClubAddBillingStripeFragmentReceiver(PetWashMemberClubAddBillingStripeFragment anActivity) {
            this.theActivity = anActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "PetWashMemberClubAddBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The action is checked again although the filter already limits it; any other action
            // is ignored.
            if (intent.getAction().equals("com.belvotra.BelvoTra.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                // Redraws so that a freshly fetched customer's saved cards can fill the card label
                // and enable Register.
                theActivity.refreshView();
            }

        } // End onReceive()

    } // End PetWashMemberClubAddBillingStripeFragmentReceiver Class

} // End PetWashMemberClubAddBillingStripeFragment Class
