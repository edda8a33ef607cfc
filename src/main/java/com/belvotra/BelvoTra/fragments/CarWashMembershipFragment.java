/*
 * Decides which member screen to show each time the view is created: a logged-out user goes to
 * account overview, a stored wash code goes to the wash code screen, a purchased membership goes
 * to the summary, and a finished onboarding goes to plan choice. Otherwise it builds the intro
 * page from the shared app content. When the membership is not purchased, it disables continuing
 * and asks the activity for fresh app content. A receiver, registered only between onStart and
 * onStop, listens for that content's broadcast and calls checkPurchasedStatus.
 * checkPurchasedStatus either moves to the summary or allows continuing again.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.BaseActivity;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes the member tab to one of several screens: account overview when logged out, the wash code
 * screen, the member summary, plan choice, or this intro page with the primary plan's monthly price.
 */
public class CarWashMembershipFragment extends Fragment {

    /**
     * Assigned only in the logged-in branch, so it stays null for a logged-out user. Its disabled
     * state also marks that a refresh is still awaited: it is disabled when the refresh is sent
     * and re-enabled in checkPurchasedStatus.
     */
    Button continueButton;

    /**
     * A new receiver is created on every start, and onStop must unregister that same instance.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Set on attach and cleared on detach; used to load the logo and the animations.
     */
    Context context;

    /**
     * Stays null until the logged-in intro branch assigns it; the background image callback later
     * draws into it.
     */
    FrameLayout frameLayout;

    /**
     * Written in onStop and consumed in onStart, so at most one repeat request follows each stop.
     */
    boolean refreshMissedWhileStopped;

    /**
     * Both attach overloads store the context, so it is set whichever overload the platform calls;
     * storing the same value twice has no effect.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Deprecated overload, kept for platform levels that call only the Activity form.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMembershipFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /**
     * The receiver is registered before any repeated refresh request, so the answering broadcast
     * always finds a listener.
     */
    @Override
    public void onStart() {
        super.onStart();

        Log.i("INFO", "Inside CarWashMembershipFragment onStart...");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new CarWashMembershipFragmentReceiver(this);
        // From API level 33 the flag form is used and the receiver is marked not exported, so
        // broadcasts from other apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(broadcastReceiver, filter);
        }
        // The flag is reset before the request, so a later start does not send the request again
        // unless another stop sets the flag.
        if (refreshMissedWhileStopped) {
            refreshMissedWhileStopped = false;
            ((BaseActivity) getActivity()).getAppContent("com.belvotra.BelvoTra.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside CarWashMembershipFragment onStop...");
        // While stopped, the refresh broadcast is not received, so a pending refresh is
        // requested again on the next start.
        refreshMissedWhileStopped = continueButton != null && !continueButton.isEnabled();
        // Runs after the pending-refresh check so that check still sees the button state; this
        // call pairs with the registration in onStart.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipFragment onCreate...");
    }

    /**
     * Only inflates the layout; onViewCreated fills it, or replaces the screen before it is ever
     * shown.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipFragment onCreateView...");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_membership, container, false);
    }

    /**
     * Each branch is tried in a fixed order: login flag, stored wash code, purchased flag, then
     * onboarding flag. The intro page is built only when none of these route away. A missing key
     * in the app content throws JSONException, which stops the remaining setup, leaves the layout
     * partly filled, and is only logged.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipFragment onViewCreated...");
        try {
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean userLoggedIn = sharedPreferences.getBoolean("com.belvotra.BelvoTra.KEY_USER_LOGGED_IN", false);

            // getArguments() must return a bundle; a NullPointerException here is not caught by
            // the JSONException handler.
            String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
            String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            if (!userLoggedIn) {
                // All values are strings, so the back-button choice is encoded as "Y" or "N".
                HashMap launchExtras = new HashMap();
                launchExtras.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
                launchExtras.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
                launchExtras.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", preLoginIncludeBackButton ? "Y" : "N");

                launchExtras.put("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
                launchExtras.put("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");

                launchExtras.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
                launchExtras.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");

                launchExtras.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");

                ((TabsActivity) getActivity()).displayFragment("AccountOverview","Welcome", preLoginIncludeBackButton, launchExtras);
            } else {
                // User is Logged In...

                continueButton = view.findViewById(R.id.button_car_wash_membership_continue);

                // The default "" means no code is stored. Any non-empty code wins over the
                // purchase status checked below.
                String washCode = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_WASH_CODE", "");
                if (!washCode.isEmpty()) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, null);
                    return;
                }
                JSONObject carwashmembership = AppManager.getInstance().appContent.getJSONObject("carwashmembership");
                // optString gives "" when the key is absent, so missing data counts as not
                // purchased.
                String purchased = carwashmembership.optString("purchased");
                Log.i("INFO", "Car Wash Membership Purchased [" + purchased + "]");
                if (purchased.equals("Y")) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                    return;
                } else {
                    // Check to make sure member car wash status has not changed...

                    continueButton.setEnabled(false);

                    // Always get App Content Again...
                    ((BaseActivity) getActivity()).getAppContent("com.belvotra.BelvoTra.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");

                    // The refresh request has already been sent when this routes to plan choice.
                    boolean completedCarWashMembershipOnboarding = sharedPreferences.getBoolean("com.belvotra.BelvoTra.KEY_USER_COMPLETED_CAR_WASH_MEMBERSHIP_ONBOARDING", false);
                    if (completedCarWashMembershipOnboarding) {
                        // User Has Completed Car Wash Membership Onboarding and Since Member Hasn't Purchased...
                        // Go Right to Plan Choice and Payment...
                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, null);
                        return;
                    }
                }
                // The ImageView is never added to the layout. It only serves as Picasso's target,
                // and its drawable is then copied into the container's background.
                JSONObject styles = AppManager.getInstance().appContent.getJSONObject("styles");
                String viewBackgroundImage = styles.getString("viewBackgroundImageUrl");
                ImageView background = new ImageView(view.getContext());
                frameLayout = view.findViewById(R.id.fragment_car_wash_membership_container);
                Picasso.with(view.getContext())
                        .load(viewBackgroundImage)
                        .into(background, new Callback() {
                            @Override
                            public void onSuccess() {
                                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImage + "]");
                                String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                                // Blur applies when the flag is empty or "Y"; any other value, for
                                // example "N", shows the image unblurred.
                                if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                                    try {
                                        Bitmap image = ((BitmapDrawable) background.getDrawable()).getBitmap();
                                        // The image is shrunk to a quarter, blurred, and enlarged
                                        // four times. For example, 1080x1920 becomes 270x480 and
                                        // then 1080x1920 again, so the blur works on one sixteenth
                                        // of the pixels. Truncation can lose a few pixels: a width
                                        // of 1081 becomes 270 and then 1080.
                                        double scaleFactor = (0.25);
                                        int scaleWidth = (int) (image.getWidth() * scaleFactor);
                                        int scaleHeight = (int) (image.getHeight() * scaleFactor);
                                        Bitmap scaledImage = Bitmap.createScaledBitmap(image, scaleWidth, scaleHeight, false);

                                        Bitmap blurredImage = AppManager.getInstance().blurImage(scaledImage);

                                        scaleFactor = (4.00);
                                        scaleWidth = (int) (blurredImage.getWidth() * scaleFactor);
                                        scaleHeight = (int) (blurredImage.getHeight() * scaleFactor);
                                        Bitmap displayImage = Bitmap.createScaledBitmap(blurredImage, scaleWidth, scaleHeight, false);
                                        background.setImageBitmap(displayImage);

                                        Drawable drawable = background.getDrawable();
                                        frameLayout.setBackground(drawable);

                                    } catch (OutOfMemoryError err) {
                                        // When memory runs out while scaling or blurring, the
                                        // unblurred download is used instead.
                                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + err.getMessage() + "]");
                                        frameLayout.setBackground(background.getDrawable());
                                    }
                                } else {
                                    frameLayout.setBackground(background.getDrawable());
                                }
                            }

                            @Override
                            public void onError() {
                                // On failure the container keeps the background defined in the
                                // layout.
                                Log.i("INFO", "Failed to Load Background Image with Picasso...");
                            }
                        });


                // Like the other required keys, a missing logo URL throws and skips everything
                // below, including the continue handler.
                String appLogoUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
                ImageView appLogoImageView = view.findViewById(R.id.img_car_wash_membership_app_logo);
                Picasso.with(context)
                        .load(appLogoUrl)
                        .into(appLogoImageView);

                String welcomeText1 = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashWelcomeText1");
                TextView welcomeText1TextView = view.findViewById(R.id.text_car_wash_membership_welcome_1);
                welcomeText1TextView.setText(welcomeText1);

                // Only the first subscription with primaryPlan "Y" is used. If none is marked,
                // price stays "" and the text shows the currency symbol with no amount.
                String price = "";
                JSONArray subscriptions = AppManager.getInstance().appContent.getJSONArray("subscriptions");
                for (int i = 0; i < subscriptions.length(); i++) {
                    JSONObject subscription = subscriptions.getJSONObject(i);
                    String primaryPlan = subscription.optString("primaryPlan");
                    if ("Y".equals(primaryPlan)) {
                        price = subscription.optString("monthlyAmountUSD");
                        break;
                    }
                }

                // Every ".00" is removed. "25.00" becomes "25" and "100.00" becomes "100", while
                // "19.99" is unchanged.
                price = price.replace(".00", "");
                TextView priceTextView = view.findViewById(R.id.text_car_wash_membership_pricing);
                // With a symbol of "$" and an amount of "25.00", the text reads "Just $25 Per
                // Month".
                priceTextView.setText("Just " + AppManager.getInstance().getCurrencySymbol() + price + " Per Month");

                // Until checkPurchasedStatus re-enables the button, it was disabled above, so this
                // listener does not fire.
                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed CONTINUE...");

                        swipeLeft();
                    }
                });

                String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
                String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

                // A color string is applied only if it contains "rgb"; otherwise the layout's
                // color is kept.
                if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
                    int color = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
                    welcomeText1TextView.setTextColor(color);
                }

                if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                    int color = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    // An 8 dp corner radius is converted to pixels for the drawable.
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(color);

                    continueButton.setBackground(gradientDrawable);
                }

                // The left-slide animation is one instance started on both the welcome text and
                // the price, so the two move together.
                Animation slideInFromTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                Animation slideInFromLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                Animation slideInFromBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
                appLogoImageView.startAnimation(slideInFromTopFadeIn);
                welcomeText1TextView.startAnimation(slideInFromLeftFadeIn);
                priceTextView.startAnimation(slideInFromLeftFadeIn);
                continueButton.startAnimation(slideInFromBottomFadeIn);
            }
        } catch (JSONException err) {
            Log.e("ERROR", "Exception [" + err.getClass().getSimpleName() + "] Occurred... Message [" + err.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMembershipFragment onDetach...");
        super.onDetach();
        // Cleared so the fragment no longer holds the host once detached.
        this.context = null;
    }

    /**
     * Called from the continue button after the refresh has re-enabled it. It plays the click
     * sound on the fragment's view and then shows plan choice.
     */
    public void swipeLeft() {
        Log.i("INFO","Swipe Left... [" + this.toString() + "]");
        View mainView = this.getView();
        mainView.playSoundEffect(SoundEffectConstants.CLICK);
        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, null);
    }

    /**
     * Reacts only when both the action and the source extra match. Content refreshes that other
     * screens request under a different source are ignored.
     */
    public class CarWashMembershipFragmentReceiver extends BroadcastReceiver {

        private CarWashMembershipFragment fragment;
        public CarWashMembershipFragmentReceiver(CarWashMembershipFragment fragment) {
            super();
            this.fragment = fragment;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashMembershipFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            if ("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED".equals(intent.getAction())) {
                String source = intent.getStringExtra("com.belvotra.BelvoTra.SOURCE");
                if ("com.belvotra.BelvoTra.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH".equals(source)) {
                    fragment.checkPurchasedStatus();
                }
            }
        }
    }

    /**
     * Runs after the refreshed app content arrives. A purchase that completed elsewhere moves
     * straight to the member summary; otherwise continuing is allowed again.
     */
    private void checkPurchasedStatus() {
        // Reads the content the activity has just refreshed. It expects the carwashmembership
        // object to be present, because optJSONObject returns null when it is missing.
        String purchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        Log.i("INFO", "Check Purchased Status... Purchased [" + purchased + "]");
        if (purchased.equals("Y")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
        } else {
            // Re-enabling the button also clears the pending-refresh marker that onStop reads.
            continueButton.setEnabled(true);
        }
    }
}
