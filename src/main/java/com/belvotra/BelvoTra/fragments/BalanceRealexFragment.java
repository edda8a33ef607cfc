/*
 * Shows the signed-in user's virtual card balance and a horizontal row of reload-amount buttons,
 * and passes the chosen amount and bonus to a payment page. onViewCreated sends signed-out users
 * to an account overview and returns early; otherwise it loads an optionally blurred background,
 * binds the view fields, wires the pay button and starts entry animations. onStart registers the
 * receiver, clears the selection, asks the host activity for fresh app content, and calls
 * refreshView straight away when signed in. refreshView runs again whenever the receiver sees
 * content for the balance-refresh source, and whenever a reload button is tapped. refreshView
 * reads the view fields set in onViewCreated and the two selection fields, and rebuilds every
 * button from the current app content.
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

public class BalanceRealexFragment extends Fragment
{
    /**
     * A new instance is created and registered in each onStart and unregistered in onStop, so one
     * is registered only while the fragment is started.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * These view references are assigned in onViewCreated and used later by refreshView and the
     * pay-button handler; the signed-out path returns before assigning them.
     */
    FrameLayout frameLayout;
    TextView virtualCardBalance;
    HorizontalScrollView reloadButtonScrollview;
    LinearLayout reloadButtonContainer;
    TextView paymentAmount;
    Button payButton;

    /**
     * Null means no reload amount is chosen. It decides which button is highlighted, the payment
     * text and colour, and whether the pay button is enabled.
     */
    String selectedReloadAmount = null;
    /**
     * The empty string means the chosen amount has no bonus; the pay handler sends "0" in that
     * case.
     */
    String selectedBonusAmount = "";

    /**
     * Held from attach until detach; used for the animations, the credit dialog and every view
     * that refreshView builds in code.
     */
    Context context;

    /**
     * Both onAttach overloads pass their argument to onAttachToContext, so the context is stored
     * whichever one the platform calls.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceRealexFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside BalanceRealexFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside BalanceRealexFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside BalanceRealexFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_balance_realex, container, false);

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside BalanceRealexFragment onViewCreated...");

        try
        {
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean userLoggedIn = sharedPreferences.getBoolean("com.belvotra.BelvoTra.KEY_USER_LOGGED_IN", false);

            // These arguments are read before the login check so the signed-out branch can forward
            // them to the account overview under its pre-login keys.
            String fragmentId = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // For a signed-out user the account overview is shown instead, with this screen's id,
            // title and back-button flag plus display text. The boolean is stored as "Y"/"N"
            // because the map holds only strings. The early return leaves every view field unset.
            if(!userLoggedIn)
            {
                HashMap<String,String> preLoginData = new HashMap<>();

                preLoginData.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                preLoginData.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                preLoginData.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N"));
                preLoginData.put("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");
                preLoginData.put("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
                preLoginData.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                preLoginData.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
                preLoginData.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");

                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, preLoginData);

                return;
            }

            // getJSONObject and getString throw JSONException when "styles" or the key is missing.
            // The catch at the end of the method then skips all remaining setup, including the pay
            // button and animations.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout. It only serves as Picasso's target, so
            // the loaded drawable can be read back and used as the container background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_balance_realex_container);

            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // The condition reduces to "empty or Y": a missing or empty setting blurs, and
                    // any other value shows the image unblurred.
                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y")))
                    {
                        try
                        {
                            BitmapDrawable drawable = (BitmapDrawable) backgroundImage.getDrawable();
                            Bitmap bitmap = drawable.getBitmap();
                            // The image is shrunk to a quarter, blurred, then scaled back up by 4,
                            // so the blur works on one sixteenth of the pixels. For example,
                            // 1080x1920 becomes 270x480, then 1080x1920. The int casts truncate,
                            // so a 1081-wide image comes back 1080 wide.
                            double scale = 0.25;
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale), false);
                            Bitmap blurredScaledBitmap = AppManager.getInstance().blurImage(scaledBitmap);
                            double scaleBackUp = 1.0 / scale;
                            Bitmap bitmapScaledUp = Bitmap.createScaledBitmap(blurredScaledBitmap, (int)(blurredScaledBitmap.getWidth() * scaleBackUp), (int)(blurredScaledBitmap.getHeight() * scaleBackUp), false);
                            backgroundImage.setImageBitmap(bitmapScaledUp);

                            Drawable finalDrawable = backgroundImage.getDrawable();
                            frameLayout.setBackground(finalDrawable);
                        }
                        catch(OutOfMemoryError outOfMemoryError)
                        {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + outOfMemoryError.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else
                    {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }

                }

                // On failure the container keeps whatever background the layout gives it.
                @Override
                public void onError()
                {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            String virtualCardName = AppManager.getInstance().appContent.getJSONObject("balance").getString("virtualCardName");

            TextView virtualCardNameTextView = view.findViewById(R.id.text_virtual_card_name);
            virtualCardNameTextView.setText(virtualCardName);

            virtualCardBalance = view.findViewById(R.id.text_virtual_card_balance);

            reloadButtonScrollview = view.findViewById(R.id.reload_buttons_scrollview);
            reloadButtonContainer = view.findViewById(R.id.reload_buttons_container);

            paymentAmount = view.findViewById(R.id.text_balance_realex_payment_amount);

            payButton = view.findViewById(R.id.button_balance_realex_pay);

            payButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // A missing selection is sent as "0", and an empty bonus is also sent as "0",
                    // so the payment page always receives numeric strings.
                    String reloadAmount = ((selectedReloadAmount == null) ? "0" : selectedReloadAmount);
                    String bonusAmount = ((selectedBonusAmount.isEmpty()) ? "0" : selectedBonusAmount);

                    HashMap<String,String> paymentInfo = new HashMap<>();
                    paymentInfo.put("com.belvotra.BelvoTra.KEY_BALANCE_RELOAD_AMOUNT", reloadAmount);
                    paymentInfo.put("com.belvotra.BelvoTra.KEY_BALANCE_RELOAD_BONUS_AMOUNT", bonusAmount);

                    ((TabsActivity)getActivity()).displayFragment("BalanceRealexHostedPaymentPage", "", false, paymentInfo);
                }
            });

            // Uses the context stored in onAttach, which runs before onViewCreated.
            Animation animationSlideInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation animationSlideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation animationSlideInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            RelativeLayout virtualCardContainer = view.findViewById(R.id.virtual_card_container);

            RelativeLayout balanceRealexBottomContainer = view.findViewById(R.id.balance_realex_bottom_container);

            TextView textViewVirtualCardCallToAction = view.findViewById(R.id.text_virtual_card_call_to_action);

            // The call-to-action text and the reload scroll view share one slide-in-left animation
            // instance.
            virtualCardContainer.startAnimation(animationSlideInTop);
            textViewVirtualCardCallToAction.startAnimation(animationSlideInLeft);
            reloadButtonScrollview.startAnimation(animationSlideInLeft);
            balanceRealexBottomContainer.startAnimation(animationSlideInBottom);
        }
        catch(JSONException exception)
        {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }

    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside BalanceRealexFragment onStart...");
        super.onStart();

        // Register BroadcastReceiver for Intent Actions and register Receiver
        IntentFilter intentFilter = new IntentFilter();
        // Only the app-content-received broadcast is listened for; onReceive narrows further by
        // source.
        intentFilter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED");

        broadcastReceiver = new BalanceRealexFragmentReceiver(this);

        // The overload that takes a flag, and RECEIVER_NOT_EXPORTED, exist only from API 33. Older
        // releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33)
        {
            getActivity().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            getActivity().registerReceiver(broadcastReceiver, intentFilter);
        }

        // Reset Selected Reload Amount
        this.selectedReloadAmount = null;
        this.selectedBonusAmount = "";

        // Update App Content from Web Service
        ((BaseActivity)getActivity()).getAppContent("com.belvotra.BelvoTra.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

        // Refresh View if the user is already logged in
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = sharedPreferences.getBoolean("com.belvotra.BelvoTra.KEY_USER_LOGGED_IN", false);

        if(userLoggedIn)
        {
            // This first refresh uses the app content already held in memory, so the balance
            // appears before the web-service reply arrives.
            this.refreshView();
        }
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside BalanceRealexFragment onStop...");
        super.onStop();

        // Pairs with the registration in onStart; the next onStart registers a fresh receiver.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside BalanceRealexFragment onDetach...");
        super.onDetach();

        this.context = null;
    }

    /**
     * Rebuilds the balance, reload buttons, payment text and pay-button state from the current app
     * content and the two selection fields. It may also show a one-time credit dialog. It is
     * called from onStart, from each reload-button tap and from the receiver.
     */
    private void refreshView()
    {
        Log.i("INFO", "Refresh View...");

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean downloadCreditAlertDisplayed = sharedPreferences.getBoolean("com.belvotra.BelvoTra.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);
        // optString yields "" when the key is missing, which the isEmpty check below treats as no
        // credit. Double.valueOf throws NumberFormatException for non-numeric text.
        String downloadCredit = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");

        //------------------------------------------------------------------------------------------------//

        if(!downloadCredit.isEmpty() && (Double.valueOf(downloadCredit) > 0D) && !downloadCreditAlertDisplayed)
        {
            String firstName = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_FIRST_NAME", "");
            // With no stored first name the localized generic title is used; otherwise, for a
            // first name like "Sam", the title is "Congratulations, Sam!".
            String title = (firstName.isEmpty() ? AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CONGRATULATIONS") : "Congratulations, " + firstName + "!");
            String message = "You just earned a FREE " + currencySymbol + downloadCredit + " credit on your " + AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName") + " for signing up and being a valued customer!";

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            AlertDialog alert = builder.create();
            alert.setTitle(title);
            alert.setMessage(message);
            alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });

            alert.show();

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("com.belvotra.BelvoTra.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            // commit writes synchronously, so the flag is saved before this method continues.
            editor.commit();
        }

        //------------------------------------------------------------------------------------------------//

        String virtualCardBalanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        virtualCardBalance.setText(currencySymbol + virtualCardBalanceAmount);

        // removeAllViews and the rebuild below reset the row's contents, so the horizontal scroll
        // offset is saved here and restored after the loop.
        int horizontalScrollViewScrollPosition = reloadButtonScrollview.getScrollX();

        reloadButtonContainer.removeAllViews();

        int viewMargin = 5;
        int padding = 10;

        // Dp values are converted to pixels for padding and side margins; the 300 width further
        // down is passed as raw pixels.
        int paddingDps = AppManager.getInstance().getPixelValueFromDpValue(padding);
        int paddingMarginsDps = AppManager.getInstance().getPixelValueFromDpValue(viewMargin);

        // Runs of commas are collapsed before splitting; for example "10,,,20" becomes "10,20".
        // split also drops trailing empty entries.
        String reloadAmounts = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts").replace(",,,", ",").replace(",,", ",");
        String[] reloadAmountsList = reloadAmounts.split(",");

        for(String reloadAmount : reloadAmountsList)
        {
            String bonusAmount = "";

            // An entry has the form "amount+bonus". For "25.00+5" the bonus is "5" (after the last
            // '+') and the amount is "25.00" (before the first '+'). For "25.00+" the '+' is the
            // last character, so the bonus stays empty.
            if(reloadAmount.lastIndexOf("+") >= 0  && ((reloadAmount.lastIndexOf("+") + 1) < reloadAmount.length()))
            {
                bonusAmount = reloadAmount.substring(reloadAmount.lastIndexOf("+") + 1);
            }

            if(reloadAmount.indexOf("+") >= 0)
            {
                reloadAmount = reloadAmount.substring(0, reloadAmount.indexOf("+"));
            }

            LinearLayout levelContainer = new LinearLayout(context);
            levelContainer.setOrientation(LinearLayout.VERTICAL);

            Drawable regularImage = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);

            // Override Regular Image Path w/ Pressed Image Path if Amount is Selected
            if((this.selectedReloadAmount != null) && reloadAmount.equals(this.selectedReloadAmount))
            {
                regularImage = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
            }

            // Each button gets weight 1, fills the row's height and has equal left and right
            // margins from the converted margin value.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            layoutParams.setMargins(paddingMarginsDps, 0, paddingMarginsDps, 0);
            levelContainer.setLayoutParams(layoutParams);
            levelContainer.setBackground(regularImage);
            levelContainer.setPadding(paddingDps, paddingDps, paddingDps, paddingDps);
            levelContainer.setClickable(true);
            levelContainer.setGravity(Gravity.CENTER);

            // Final copies let the click listener capture this iteration's amount and bonus.
            final String finalReloadLevel = reloadAmount;
            final String finalBonusAmount = bonusAmount;

            levelContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Selected Reload Amount [" + finalReloadLevel + "], Bonus Amount [" + finalBonusAmount + "]");
                    // A tap stores the selection and rebuilds the whole row, which moves the
                    // highlight and enables the pay button.
                    selectedReloadAmount = finalReloadLevel;
                    selectedBonusAmount = finalBonusAmount;
                    refreshView();
                }
            });

            TextView amountText = new TextView(context);
            // Removing ".00" shows "25.00" as "25"; other decimals such as "12.50" are shown
            // unchanged.
            amountText.setText(currencySymbol + reloadAmount.replace(".00", ""));
            amountText.setPadding(0, 0, 0, 0);
            amountText.setAllCaps(false);
            amountText.setGravity(Gravity.CENTER);
            amountText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            amountText.setTextSize(18);
            amountText.setTextColor(Color.rgb(255, 255, 255));
            amountText.setBackgroundColor(Color.TRANSPARENT);
            amountText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            levelContainer.addView(amountText);

            // The bonus line is added only for entries that had text after a '+'.
            if(!bonusAmount.isEmpty())
            {
                TextView bonusAmountText = new TextView(context);
                bonusAmountText.setText("+ " + currencySymbol + bonusAmount + " BONUS");
                bonusAmountText.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                bonusAmountText.setAllCaps(false);
                bonusAmountText.setGravity(Gravity.CENTER);
                bonusAmountText.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                bonusAmountText.setTextSize(11);
                bonusAmountText.setTextColor(Color.rgb(255, 255, 255));
                bonusAmountText.setBackgroundColor(Color.TRANSPARENT);
                bonusAmountText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                levelContainer.addView(bonusAmountText);
            }

            reloadButtonContainer.addView(levelContainer);
        }

        // Restores the offset saved before the rebuild, so tapping a button does not jump the row
        // back to the start.
        reloadButtonScrollview.setScrollX(horizontalScrollViewScrollPosition);

        // Yellow marks the "Select reload amount above" prompt; white is used once an amount is
        // chosen.
        int selectedAmountTextColor = ((this.selectedReloadAmount != null) ? Color.rgb(255, 255, 255) : Color.rgb(255, 255, 0));
        // For selection "25.00", bonus "5" and symbol "$", this produces "$25 (+ $5 BONUS)"; with
        // no bonus it produces "$25".
        String selectedAmountText = ((this.selectedReloadAmount != null) ? (selectedBonusAmount.isEmpty() ? (currencySymbol + this.selectedReloadAmount.replace(".00", "")) : (currencySymbol + this.selectedReloadAmount.replace(".00", "") + " (+ " + currencySymbol + selectedBonusAmount + " BONUS)")) : "Select reload amount above");
        paymentAmount.setText(selectedAmountText);
        paymentAmount.setTextColor(selectedAmountTextColor);

        // The pay button is enabled only once a reload amount is chosen. Its background switches
        // between the disabled image and the enabled action image.
        boolean paymentReady = ((this.selectedReloadAmount != null) ? true : false);
        Drawable payButtonImageDisabled  = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        Drawable payButtonImageEnabled = (paymentReady ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_car_wash_membership_action, null) : payButtonImageDisabled);

        payButton.setEnabled(paymentReady);
        payButton.setBackground(payButtonImageEnabled);
    }

    /**
     * Inner receiver that holds a reference to the fragment so broadcasts can trigger its
     * refreshView.
     */
    public class BalanceRealexFragmentReceiver extends BroadcastReceiver
    {

        private BalanceRealexFragment fragment;

        public BalanceRealexFragmentReceiver(BalanceRealexFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("", "BalanceRealexFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Matches the single action added to the filter in onStart.
            if(intent.getAction().equals("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED"))
            {
                Bundle bundle = intent.getExtras();
                // The broadcast must carry the source extra; it is compared to decide whether this
                // fragment should react.
                String source = bundle.getString("com.belvotra.BelvoTra.SOURCE");

                // Only content requested with the balance-refresh source, as in onStart, rebuilds
                // this view; broadcasts from other sources are ignored.
                if(source.equals("com.belvotra.BelvoTra.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH"))
                {
                    this.fragment.refreshView();
                }
            }
        }
    }
}
