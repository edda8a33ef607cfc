/*
 * Shows a signed-in user's virtual card balance and a scrolling row of reload-amount buttons, then
 * passes the chosen amount and bonus to the payment screen. When the view is created, a signed-out
 * user is redirected to the account overview with the arguments needed to return here. A signed-in
 * user instead gets a background image that is blurred unless configured otherwise, plus the card
 * name, field lookups and entry animations. onStart registers a broadcast receiver, clears the
 * selection, asks the activity for the customer record and fresh app content, then calls
 * refreshView. refreshView runs again when the matching content broadcast arrives and each time a
 * reload button is tapped, while onStop unregisters the receiver that onStart registered.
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
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.BaseActivity;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;

@SuppressWarnings("deprecation")
public class BalanceMonerisFragment extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach; refreshView and the animation
     * loading build their views and dialog from it.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * A new receiver is created in every onStart and unregistered in onStop, so each start is
     * paired with exactly one stop.
     */
    BroadcastReceiver broadcastReceiver;

    TextView virtualCardBalance;
    /**
     * Null means no reload amount is chosen; this drives the button highlight, the summary text
     * and whether the payment button is enabled, and onStart resets it.
     */
    String selectedReloadAmount = null;
    /**
     * Empty means the chosen amount carries no bonus; it is always set together with
     * selectedReloadAmount.
     */
    String selectedBonusAmount = "";
    HorizontalScrollView reloadButtonScrollview;
    LinearLayout reloadButtonContainer;

    TextView paymentAmount;
    Button selectPaymentMethodButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceMonerisFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside BalanceMonerisFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context){
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BalanceMonerisFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceMonerisFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_balance_moneris, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceMonerisFragment onViewCreated...");

        // Any missing key read with getJSONObject or getString below throws JSONException, which
        // skips the rest of the setup and is only logged.
        try {
            // Redirect to Account Overview View Controller if User Not Signed In
            boolean userLoggedIn = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY",
                    Context.MODE_PRIVATE).getBoolean("com.belvotra.BelvoTra.KEY_USER_LOGGED_IN", false);

            // The arguments are read before the login check so they can be handed to the sign-in
            // flow as pre-login values; the boolean is stored as "Y" or "N" because the map holds
            // strings.
            String fragmentID = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            if(!userLoggedIn){
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentID);
                parameters.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                parameters.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton?"Y":"N");

                parameters.put("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");
                parameters.put("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
                parameters.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                parameters.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");

                parameters.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");

                // Redirect to Account Overview...
                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parameters);

            }
            else {
                String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
                // This ImageView is never added to the layout; it only serves as Picasso's target,
                // and its drawable then becomes the container's background.
                final ImageView backgroundImage = new ImageView(view.getContext());
                frameLayout = view.findViewById(R.id.fragment_balance_moneris_container);
                Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                        
                        // Blur unless a value other than "Y" is set
                        String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                        // Blurring is skipped only for a non-empty value other than "Y": "N" gives
                        // the plain image, while "Y" or a missing key (optString returns "") gives
                        // the blurred one.
                        if (!viewBackgroundImageBlur.isEmpty() && !viewBackgroundImageBlur.equals("Y")) {
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } else {
                            try {
                                // Blur Background Image
                                Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                                // Scale Image Down before Blur to Optimize Processing
                                float scale = (float) 0.25;
                                // Blurring a quarter-size copy cuts the work; for example a
                                // 1200x800 image is blurred at 300x200 and then scaled by 4 back
                                // to 1200x800, while a 1201-pixel width truncates to 300 and
                                // returns as 1200.
                                int width = (int) (bitmap.getWidth() * scale);
                                int height = (int) (bitmap.getHeight() * scale);
                                Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

                                Bitmap blurredBitmap = AppManager.getInstance().blurImage(smallBitmap);

                                // Scale Image Back Up if Appropriate
                                float revertScale = (float) (1 / scale);
                                // With a scale of 0.25 the revert factor is 4, so this branch
                                // always runs; it only matters if scale is set to 1.
                                if (revertScale != 1) {
                                    width = (int) (blurredBitmap.getWidth() * revertScale);
                                    height = (int) (blurredBitmap.getHeight() * revertScale);
                                    blurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, width, height, false);
                                }

                                backgroundImage.setImageBitmap(blurredBitmap);

                                frameLayout.setBackground(backgroundImage.getDrawable());
                            } catch (OutOfMemoryError e) {
                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }
                    }

                    @Override
                    public void onError() {
                        // On failure no background is set, so the container keeps the one from its
                        // layout.
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

                String virtualCardName = AppManager.getInstance().appContent.getJSONObject("balance").getString("virtualCardName");
                TextView virtualCardNameLabel = view.findViewById(R.id.text_virtual_card_name);
                virtualCardNameLabel.setText(virtualCardName);
                
                // These views are kept in fields because refreshView runs later from onStart, the
                // receiver and the reload-button clicks.
                virtualCardBalance = view.findViewById(R.id.text_virtual_card_balance);

                reloadButtonScrollview = view.findViewById(R.id.reload_buttons_scrollview);
                reloadButtonContainer = view.findViewById(R.id.reload_buttons_container);

                paymentAmount = view.findViewById(R.id.text_balance_moneris_payment_amount);
                selectPaymentMethodButton = view.findViewById(R.id.button_balance_moneris_select_payment_method);
                selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // The "0" fallbacks mean the payment fragment always receives both keys,
                        // even if nothing has been selected.
                        String selectedAmount = selectedReloadAmount != null ? selectedReloadAmount : "0";
                        String bonusAmount = !selectedBonusAmount.isEmpty() ? selectedBonusAmount : "0";

                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put("com.belvotra.BelvoTra.KEY_BALANCE_RELOAD_AMOUNT", selectedAmount);
                        parameters.put("com.belvotra.BelvoTra.KEY_BALANCE_RELOAD_BONUS_AMOUNT", bonusAmount);

                        ((TabsActivity)getActivity()).displayFragment("BalanceMonerisPayment", "Payment Details", true, parameters);
                    }
                });

                // The animations are loaded with the context stored on attach; the single left
                // animation is shared by two views, so they slide in together.
                Animation topAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                Animation leftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                Animation bottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

                RelativeLayout virtualCardContainer = view.findViewById(R.id.virtual_card_container);
                RelativeLayout bottomContainer = view.findViewById(R.id.balance_moneris_bottom_container);
                TextView callToAction = view.findViewById(R.id.text_virtual_card_call_to_action);

                virtualCardContainer.startAnimation(topAnimation);
                callToAction.startAnimation(leftAnimation);
                reloadButtonScrollview.startAnimation(leftAnimation);
                bottomContainer.startAnimation(bottomAnimation);

            }
        }
        catch(JSONException e){
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside BalanceMonerisFragment onStart...");
        super.onStart();

        // Setup Broadcast Receiver
        IntentFilter filter = new IntentFilter();
        // The filter only matches the app-content action, and the receiver further checks the
        // SOURCE extra before refreshing.
        filter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new BalanceMonerisFragmentReceiver(this);
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // are not delivered to it.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(broadcastReceiver, filter);
        }

        // Clearing the selection means each return to this screen starts with nothing chosen, and
        // the refreshView below then shows the payment button disabled.
        selectedReloadAmount = null;
        selectedBonusAmount = "";

        boolean userLoggedIn = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY",
                Context.MODE_PRIVATE).getBoolean("com.belvotra.BelvoTra.KEY_USER_LOGGED_IN", false);

        // The customer is requested only while AppManager holds none and the user is logged in, so
        // repeated starts do not fetch it again.
        if(AppManager.getInstance().monerisCustomer == null && userLoggedIn) {
            // Get Moneris Customer
            ((BaseActivity)getActivity()).monerisGetCustomer();
        }

        // Refresh AppContent to Get Most Up To Date Information
        ((BaseActivity) getActivity()).getAppContent("com.belvotra.BelvoTra.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

        // refreshView first shows the content already held, and only for a signed-in user, because
        // the view fields it uses are assigned only on the signed-in branch of onViewCreated.
        if (userLoggedIn) {
            refreshView();
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside BalanceMonerisFragment onStop...");
        super.onStop();

        // Remove Broadcast Receiver
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach(){
        Log.i("INFO", "Inside BalanceMonerisFragment onDetach...");
        super.onDetach();

        // Clearing the context drops the reference to the detached activity.
        context = null;
    }

    // Class: BalanceMonerisFragmentReceiver
    public class BalanceMonerisFragmentReceiver extends BroadcastReceiver {

        private BalanceMonerisFragment fragment;

        /**
         * The fragment is passed in explicitly and the receiver calls refreshView on it when a
         * broadcast arrives.
         */
        public BalanceMonerisFragmentReceiver(BalanceMonerisFragment fragment){

            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "BalanceMonerisFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The action and source checks limit refreshes to the content request that onStart
            // made, ignoring content fetched for other reasons.
            if (intent.getAction().equals("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                String source = intent.getExtras().getString("com.belvotra.BelvoTra.SOURCE");
                if (source.equals("com.belvotra.BelvoTra.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH")) {
                    fragment.refreshView();
                }
            }
        }
    }

    /**
     * Rebuilds the balance text, the reload buttons, the selection summary and the payment button
     * state from the "balance" section of appContent and the current selection; it clears the
     * button container first, so repeated calls do not stack duplicate buttons.
     */
    private void refreshView(){
        Log.i("INFO", "Refresh View...");

        boolean reloadAmountSelected = selectedReloadAmount != null ? true : false;

        Drawable processPaymentButtonDisabled = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        // The enabled drawable is loaded only when an amount is selected; otherwise both variables
        // refer to the disabled drawable.
        Drawable processPaymentButtonEnabled = reloadAmountSelected ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null) : processPaymentButtonDisabled;

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean downloadCreditAlertDisplayed = sharedPref.getBoolean("com.belvotra.BelvoTra.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);

        String downloadCredit = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");;

        // The credit alert appears only for a positive credit that has not been shown before; with
        // a credit of "5.00" and a symbol of "$" it reads "You just earned a FREE $5.00 credit on
        // your" followed by the card name.
        if(Double.valueOf(downloadCredit) > 0 && !downloadCreditAlertDisplayed){
            // Display Status Popup
            String firstName = sharedPref.getString("com.belvotra.BelvoTra.KEY_USER_FIRST_NAME", "");
            String welcomeMessage = firstName.isEmpty() ? AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CONGRATULATIONS") : "Congratulations, " + firstName + "!";
            String description = "You just earned a FREE " + currencySymbol + downloadCredit + " credit on your " + AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName") + " for signing up and being a valued customer!";

            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(welcomeMessage);
            alertDialog.setMessage(description);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();

            // Store Flag to Not Display the Alert Again
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("com.belvotra.BelvoTra.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            // The flag is written with commit, which saves it at once, so later refreshes, such as
            // the one from the receiver, do not show the alert again.
            editor.commit();
        }

        String balanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");;

        virtualCardBalance.setText(currencySymbol + balanceAmount);

        // Get Current ScrollView Position
        int scrollPos = reloadButtonScrollview.getScrollX();

        reloadButtonContainer.removeAllViews();
        String reloadAmounts = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts");;
        // Runs of empty entries are collapsed before splitting; for example "10,,,20" and
        // "10,,,,20" both become "10,20".
        reloadAmounts = reloadAmounts.replace(",,,", ",").replace(",,", ",");

        int paddingPixels = AppManager.getInstance().getPixelValueFromDpValue(10);
        int marginPixels = AppManager.getInstance().getPixelValueFromDpValue(5);

        // Each entry is either "amount" or "amount+bonus".
        for (String reloadAmount : reloadAmounts.split(",")) {

            // Entries look like "amount+bonus"
            String bonusAmount = "";
            // The bonus is the text after the last "+", taken only if something follows it, and
            // the amount is the text before the first "+"; "25.00+5" gives amount "25.00" and
            // bonus "5", while "25.00+" gives amount "25.00" and no bonus.
            if(reloadAmount.lastIndexOf("+") >= 0 && reloadAmount.lastIndexOf("+") + 1 < reloadAmount.length()){
                bonusAmount = reloadAmount.substring(reloadAmount.lastIndexOf("+") + 1);
            }
            if(reloadAmount.indexOf("+") >= 0){
                reloadAmount = reloadAmount.substring(0, reloadAmount.indexOf("+"));
            }

            LinearLayout reloadButtonLayout = new LinearLayout(context);
            reloadButtonLayout.setOrientation(LinearLayout.VERTICAL);
            Drawable reloadButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
            // The highlight uses string equality with the selected amount, so two entries with the
            // same amount text are both highlighted.
            if(selectedReloadAmount != null && reloadAmount.equals(selectedReloadAmount)){
                reloadButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
            }
            // The width of 300 is in raw pixels, not dp, while the margins and padding are
            // converted from dp.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(300,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1.0f);
            layoutParams.setMargins(marginPixels, 0, marginPixels, 0);
            reloadButtonLayout.setLayoutParams(layoutParams);
            reloadButtonLayout.setBackground(reloadButtonBackground);
            reloadButtonLayout.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
            reloadButtonLayout.setClickable(true);
            reloadButtonLayout.setGravity(Gravity.CENTER);

            // Final copies are taken so the click listener keeps the values of this entry.
            final String finalReloadAmount = reloadAmount;
            final String finalBonusAmount = bonusAmount;
            reloadButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Reload Amount [" + finalReloadAmount + "], Bonus Amount [" + finalBonusAmount + "]");
                    selectedReloadAmount = finalReloadAmount;
                    selectedBonusAmount = finalBonusAmount;
                    // A click stores this entry's amount and bonus and rebuilds the whole view,
                    // which moves the highlight and enables the payment button.
                    refreshView();
                }
            });

            TextView amount = new TextView(context);
            // A whole-dollar ".00" is removed for display, so "25.00" shows as "$25" while "25.50"
            // is shown unchanged.
            amount.setText(currencySymbol + reloadAmount.replace(".00", ""));
            amount.setPadding(0,0,0,0);
            amount.setAllCaps(false);
            amount.setGravity(Gravity.CENTER);
            amount.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            amount.setTextSize(18);
            amount.setTextColor(Color.rgb(255, 255, 255));
            amount.setBackgroundColor(Color.TRANSPARENT);
            amount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f));
            reloadButtonLayout.addView(amount);

            if(!bonusAmount.isEmpty()){
                TextView bonus = new TextView(context);
                bonus.setText("+ " + currencySymbol + bonusAmount + " FREE");
                bonus.setPadding(0,AppManager.getInstance().getPixelValueFromDpValue(2),0,0);
                bonus.setAllCaps(false);
                bonus.setGravity(Gravity.CENTER);
                bonus.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                bonus.setTextSize(11);
                bonus.setTextColor(Color.rgb(255, 255, 255));
                bonus.setBackgroundColor(Color.TRANSPARENT);
                bonus.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f));
                reloadButtonLayout.addView(bonus);
            }

            reloadButtonContainer.addView(reloadButtonLayout);
        }

        // Reset ScrollView Position
        reloadButtonScrollview.setScrollX(scrollPos);

        // The prompt is yellow while nothing is selected and white once an amount is chosen.
        int textColor = selectedReloadAmount != null ? Color.rgb(255, 255, 255) : Color.rgb(255, 255, 0);

        String selectedAmount = "Select reload amount above";
        if(selectedReloadAmount != null){
            String bonusDisplay = selectedBonusAmount.isEmpty() ? "" : " (+ " + currencySymbol + selectedBonusAmount + " FREE)";
            // For amount "25.00" with bonus "5" and a "$" symbol, the summary reads "$25 (+ $5
            // FREE)".
            selectedAmount = currencySymbol + selectedReloadAmount.replace(".00", "") + bonusDisplay;
        }
        paymentAmount.setText(selectedAmount);
        paymentAmount.setTextColor(textColor);

        // The payment button is enabled only when a reload amount is selected, and its background
        // follows the same state.
        selectPaymentMethodButton.setEnabled(reloadAmountSelected);
        selectPaymentMethodButton.setBackground(reloadAmountSelected ? processPaymentButtonEnabled : processPaymentButtonDisabled);
    }
}
