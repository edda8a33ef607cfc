/*
 * Shows the signed-in user's referral code with copy and share actions, or sends a signed-out user
 * to the AccountOverview sign-in flow. onViewCreated reads styling and referral data from the
 * shared AppManager appContent JSON, wires every button, and then calls refreshView. refreshView
 * fills the code text and rebuilds the invite-message fields that the click handlers read later.
 * When the code equals ".....", refreshView asks the BaseActivity to fetch app content again. The
 * receiver registered between onStart and onStop then calls refreshView once a broadcast with the
 * matching source arrives.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.BaseActivity;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.belvotra.BelvoTra.utilities.Constants;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferralCodeFragment extends Fragment
{
    /**
     * Created anew in each onStart and unregistered in onStop, so onStop must unregister the same
     * instance that the preceding onStart registered.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Set on attach and cleared in onDetach. The toast, the gift-box image load and the AppManager
     * toolbar configuration all read it, so handlers that run after detach see null here.
     */
    Context context;

    /**
     * Kept as a field so the Picasso success callback, which runs after onViewCreated has
     * returned, can still reach the container and set its background.
     */
    FrameLayout frameLayout;

    /**
     * Assigned in onViewCreated before refreshView runs. refreshView writes into it both on first
     * display and when the receiver calls it again later.
     */
    TextView referralCode;
    /**
     * Read from appContent before refreshView runs, so every invite message and the clipboard
     * label include the app name.
     */
    String   sAppName;

    /**
     * Rebuilt by each refreshView call and read only when a button is tapped, so taps after a
     * content refresh send the newer referral code.
     */
    String emailInviteMessage, smsInviteMessage, facebookInviteMessage, twitterInviteMessage, whatsAppInviteMessage;

    /**
     * The framework's onAttach(Context) can in turn call onAttach(Activity), so onAttachToContext
     * may run twice with the same host. Repeating the assignment does no harm.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside ReferralCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform versions call only this overload, so it also stores the host as the context.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside ReferralCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Log.i("INFO", "Inside ReferralCodeFragment onStart...");

        // Listens only for the app-content-received action. The receiver itself then filters on
        // the source extra.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED");

        broadcastReceiver = new ReferralCodeFragmentReceiver(this); // Set broadcast receiver

        // From API 33 a runtime-registered receiver can carry an export flag.
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            getActivity().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            getActivity().registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside ReferralCodeFragment onStop...");
        // Pairs with the registration in onStart. Broadcasts sent while the fragment is stopped
        // never reach this receiver, and onStart does not call refreshView itself.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside ReferralCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside ReferralCodeFragment onCreateView...");
        // Passes false so the view is not attached here; the fragment manager adds the returned
        // view to the container itself.
        return inflater.inflate(R.layout.fragment_referral_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Setup the View for this fragment
        Log.i("INFO", "Inside ReferralCodeFragment onViewCreated...");
        // Any JSONException from a getJSONObject or getString read below skips all remaining
        // setup, including refreshView. The code text and invite messages then stay unset.
        try
        {
            SharedPreferences sharedPreferences                 = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // Defaults to false when the key has never been written, so a fresh install always
            // takes the sign-in path.
            boolean           bLoggedIn                         = sharedPreferences.getBoolean("com.belvotra.BelvoTra.KEY_USER_LOGGED_IN", false);
            // The arguments describe which screen to show after login. Their values are forwarded
            // to the sign-in flow so it can return here.
            String            sFragmentForDisplayPostLogin      = getArguments().getString("FRAGMENT_ID");
            String            sToolbarTitlePostLogin            = getArguments().getString("MENU_ITEM_TITLE");
            boolean           bIncludeBackButtonForPostLoginView= getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            // When signed out, none of this fragment's own views are wired. The activity replaces
            // the fragment with AccountOverview and passes along the texts for the
            // referral-specific sign-in screens.
            if (!bLoggedIn)
            {
                // Go to Sign In Page
                HashMap<String, String> extras = new HashMap<>();
                extras.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_FRAGMENT_ID", sFragmentForDisplayPostLogin);
                extras.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_MENU_ITEM_TITLE", sToolbarTitlePostLogin);
                // The extras map holds only strings, so the boolean is carried as "Y" or "N".
                extras.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (bIncludeBackButtonForPostLoginView) ? "Y" : "N");
                extras.put("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_YOUR_BONUS_AWAITS"));
                extras.put("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE"));
                extras.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_MEMBER_SIGN_UP"));
                extras.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE"));
                extras.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB"));
                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", bIncludeBackButtonForPostLoginView, extras);
            }
            else
            {
                // Set the Background Image programmatically
                final String url                   = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
                // This ImageView is never added to the layout. It serves only as a Picasso target,
                // so the decoded drawable can become the container's background.
                final ImageView backgroundImageView= new ImageView(view.getContext());
                frameLayout                        = (FrameLayout) view.findViewById(R.id.fragment_referral_code_container);

                // The load runs asynchronously. If it fails, only a log line is written and the
                // layout's own background stays.
                Picasso.with(view.getContext()).load(url).into(backgroundImageView, new Callback()
                {
                    @Override
                    public void onSuccess() 
                    {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL ["+url+"]");
                        frameLayout.setBackground(backgroundImageView.getDrawable());
                    }

                    @Override
                    public void onError()
                    {
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

                // Apply the Font Color from Parameters
                String sFontColorRGB = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");
                // optString yields "" for a missing key, and only a value containing "rgb" is
                // handed to getColorWithRGB. A value such as "#FFFFFF" has no "rgb", so the text
                // falls back to black.
                int    iFontColor    = (sFontColorRGB.isEmpty() || sFontColorRGB.indexOf("rgb") < 0) ? Constants.COLOR_BLACK : AppManager.getInstance().getColorWithRGB(sFontColorRGB);

                // Display the Navigation Back Bar
                TextView      navigationTitle = (TextView)      view.findViewById(R.id.top_toolbar_referral_code_title);
                // The toolbar shows the menu title passed in the arguments, the same value
                // forwarded to sign-in on the other branch.
                navigationTitle.setText(sToolbarTitlePostLogin);

                ImageView imgBackButton        = (ImageView)  view.findViewById(R.id.img_referral_code_back_button);
                        imgBackButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) 
                            {
                                Log.i("INFO", "Pressed BACK");
                                v.playSoundEffect(SoundEffectConstants.CLICK);
                                ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                            }
                        });
                        // Visibility follows the same INCLUDE_BACK_BUTTON argument that was read
                        // earlier. When hidden, GONE also removes the button from the toolbar
                        // layout.
                        imgBackButton.setVisibility((getArguments().getBoolean("INCLUDE_BACK_BUTTON")) ? View.VISIBLE : View.GONE);
                        // Uses the attached context, which has been set by this point in the view
                        // lifecycle.
                        AppManager.getInstance().configureBackButtonImage(context, imgBackButton);

                RelativeLayout topToolbarLayout = (RelativeLayout) view.findViewById(R.id.top_toolbar_referral_code);
                AppManager.getInstance().configureNavigationBarAppearance(context, topToolbarLayout, navigationTitle, imgBackButton);

                // Display the Gift Box Image
                ImageView imgGiftBox = (ImageView) view.findViewById(R.id.img_referral_code_gift_box);
                String sReferralBonusImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("referralBonusImageUrl");
                // The image is replaced only when the styles give a value containing "http".
                // Otherwise the layout's default gift image remains.
                if (!sReferralBonusImageUrl.isEmpty() && sReferralBonusImageUrl.indexOf("http") >= 0)
                {
                    // The placeholder drawable shows while the remote image downloads.
                    Picasso.with(context).load(sReferralBonusImageUrl).placeholder(R.drawable.referral_bonus_loading).into(imgGiftBox);
                }

                // Display the Referral Incentive Description
                JSONObject jsonObjectParameters             = AppManager.getInstance().appContent.getJSONObject("referralcode");
                // getString throws when referralIncentiveDescription is missing, which ends setup
                // through the catch below.
                String     sServerSideReferralIncentiveDesc = jsonObjectParameters.getString("referralIncentiveDescription");
                TextView   txtIncentiveDescription          = (TextView) view.findViewById(R.id.text_referral_incentive_description);
                           txtIncentiveDescription.setText(sServerSideReferralIncentiveDesc);
                           txtIncentiveDescription.setTextColor(iFontColor);

                TextView txtReferralHistory = (TextView) view.findViewById(R.id.text_referral_history);
                         // Opens the completed-referrals screen without a back button, through the
                         // hosting TabsActivity.
                         txtReferralHistory.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                               Log.i("INFO", "Pressed VIEW REFERRAL HISTORY");
                               v.playSoundEffect(SoundEffectConstants.CLICK);
                               ((TabsActivity) getActivity()).displayFragment("ReferralHistory", "Completed Referrals", false, null);
                            }
                         });

                // Setup the Share Buttons
                sAppName = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");

                // Assigned before refreshView, which writes the code into this view.
                referralCode = (TextView) view.findViewById(R.id.text_referral_code);
                referralCode.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) 
                            {
                                Log.i("INFO", "Touched Referral Code...");

                                // The code is read from appContent at tap time rather than from
                                // the view, so it reflects the latest fetched content.
                                JSONObject jsonObjectParameters = AppManager.getInstance().appContent.optJSONObject("referralcode");
                                String     sReferralCode        = jsonObjectParameters.optString("referralCode");
                                // While the code is still ".....", a tap copies nothing and shows
                                // no toast.
                                if (!sReferralCode.equals(".....")) {
                                    ClipboardManager clipboard = (ClipboardManager) AppManager.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                                    // The clip label is the app name followed by " Referral Code",
                                    // for example "MyApp Referral Code".
                                    ClipData clip = ClipData.newPlainText(sAppName+" Referral Code", sReferralCode);
                                    clipboard.setPrimaryClip(clip);

                                    Toast toast = Toast.makeText(context, "Copied Referral Code to Clipboard!", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        });

                referralCode.setTextColor(iFontColor);

                ImageButton btnEmailInvite = (ImageButton) view.findViewById(R.id.button_referral_email_invite);
                            btnEmailInvite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                Log.i("INFO", "Pressed EMAIL INVITE");
                                v.playSoundEffect(SoundEffectConstants.CLICK);

                                // Builds a generic send intent. The subject is a localized prefix
                                // followed by the app name and "!".
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                       intent.setType("text/email");
                                       intent.putExtra(Intent.EXTRA_SUBJECT, AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT") + sAppName + "!");
                                       // Html.fromHtml turns the <strong> and <br /> tags built in
                                       // refreshView into styled text for the mail body.
                                       intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailInviteMessage));
                                // The chooser lets the user pick a mail app each time instead of
                                // going straight to a default app.
                                startActivity(Intent.createChooser(intent, "Send Email"));
                            }
                        });

                ImageButton btnFacebookInvite = (ImageButton) view.findViewById(R.id.button_referral_facebook_invite);
                            btnFacebookInvite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                Log.i("INFO", "Pressed FACEBOOK INVITE");
                                v.playSoundEffect(SoundEffectConstants.CLICK);

                                // Preferred location of the user
                                SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                                // Defaults to "" when no preferred location has been stored.
                                String sPreferredLocationId = preferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

                                // Stays null when no location matches. In that case the plain
                                // Facebook homepage is opened instead of a share link.
                                String sRedirectUrl = null;
                                JSONArray jsonArrayWineCases = AppManager.getInstance().appContent.optJSONArray("locations");

                                // Stops at the first location whose locationId equals the stored
                                // id.
                                for (int x = 0; x < jsonArrayWineCases.length(); x++)
                                {
                                    JSONObject jsonObjectWineCase = jsonArrayWineCases.optJSONObject(x);
                                    if (sPreferredLocationId.equals(jsonObjectWineCase.optString("locationId")))
                                    {
                                        sRedirectUrl = jsonObjectWineCase.optString("locationWebAddress");
                                        break;
                                    }
                                }

                                // Share the location's web address when one is known
                                String sFacebookURL = "https://www.facebook.com";

                                // The address is percent-encoded so that its own characters cannot
                                // break the u= parameter. For example ":" becomes "%3A" and "/"
                                // becomes "%2F".
                                try
                                {
                                    if (sRedirectUrl != null)
                                        sFacebookURL = "https://www.facebook.com/sharer/sharer.php?u=" + URLEncoder.encode(sRedirectUrl, "UTF-8");
                                }
                                catch (Exception e)
                                {
                                    // If encoding fails, the homepage fallback set above is
                                    // opened.
                                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                                }

                                Log.i("INFO", "Facebook URL for Sharing [" + sFacebookURL + "]");

                                // ACTION_VIEW opens whichever browser or app handles the URL.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(sFacebookURL));
                                startActivity(intent);
                            }
                        });

                ImageButton btnTwitterInvite = (ImageButton) view.findViewById(R.id.button_referral_twitter_invite);
                            btnTwitterInvite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                Log.i("INFO", "Pressed TWITTER INVITE");
                                v.playSoundEffect(SoundEffectConstants.CLICK);

                                // Used only if encoding the message throws.
                                String sTwitterURL = "https://www.twitter.com";

                                try
                                {
                                    // URLEncoder uses form encoding, so spaces in the message
                                    // become "+" in the text parameter.
                                    sTwitterURL = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(twitterInviteMessage, "UTF-8");
                                }
                                catch (Exception e)
                                {
                                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                                }

                                Log.i("INFO", "Twitter URL for Sharing [" + sTwitterURL + "]");

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(sTwitterURL));
                                startActivity(intent);
                            }
                        });

                ImageButton btnWhatsAppInvite = (ImageButton) view.findViewById(R.id.button_referral_whatsapp_invite);
                            btnWhatsAppInvite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                Log.i("INFO", "Pressed WHATSAPP INVITE");
                                v.playSoundEffect(SoundEffectConstants.CLICK);

                                String sWhatsAppURL = "https://www.whatsapp.com/";

                                try
                                {
                                    // The wa.me link with only a text parameter lets the user
                                    // choose the WhatsApp recipient.
                                    sWhatsAppURL = "https://wa.me/?text="+URLEncoder.encode(whatsAppInviteMessage, "UTF-8");
                                }
                                catch (Exception e)
                                {
                                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                                }

                                Log.i("INFO", "WhatsApp URL for Sharing [" + sWhatsAppURL + "]");

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(sWhatsAppURL));
                                startActivity(intent);
                            }
                        });

                TextView txtTitlePromoCode       = (TextView) view.findViewById(R.id.text_referral_code_title);
                TextView txtViewReferralHistory  = (TextView) view.findViewById(R.id.text_referral_history);
                TextView txtSendPromoCode        = (TextView) view.findViewById(R.id.text_referral_share_title);

                String sServerSideTitle          = AppManager.getInstance().appContent.optJSONObject("styles").optString("referralCodeTitle");
                // A non-empty referralCodeTitle from the server styles wins. An empty or missing
                // one falls back to the localized title.
                txtTitlePromoCode.setText((sServerSideTitle.isEmpty()) ? AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_REFERRAL_CODE_FRAGMENT_TITLE") : sServerSideTitle);

                txtViewReferralHistory.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY"));
                txtSendPromoCode.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE"));

                txtTitlePromoCode.setTextColor(iFontColor);
                txtSendPromoCode.setTextColor(iFontColor);

                // Runs last because it needs both referralCode and sAppName to be set.
                refreshView();
            }
        }
        catch (JSONException e) 
        {
            // Only JSON read failures are caught here. Other exceptions propagate out of
            // onViewCreated.
            Log.e("ERROR", "Exception ["+e.getClass().getSimpleName()+"] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside ReferralCodeFragment onDetach...");
        super.onDetach();
        // Cleared so the fragment stops holding the host after detach.
        context = null;
    }

    @Override
    public void onRequestPermissionsResult(int iRequestCode, String[] permissionsToGrant, int[] resultPerPermissionRequested)
    {
        super.onRequestPermissionsResult(iRequestCode, permissionsToGrant, resultPerPermissionRequested);

        Log.i("INFO", "Got Request Permission Result");

        // Only results for request code 40000 are handled; all others are ignored.
        if (iRequestCode == 40000)
        {
            // An empty result array, for example a cancelled request, counts as a denial. Only the
            // first permission's result is checked.
            if (resultPerPermissionRequested.length > 0 && resultPerPermissionRequested[0] == PackageManager.PERMISSION_GRANTED)
            {
                Log.i("INFO", "Permission for SEND SMS Granted");

                // Permission Granted - now send SMS
                sendSmsButtonPressed();
            }
            else
            {
                Log.i("INFO", "Permission for SEND SMS Denied");
            }
        }
    }

    private void refreshView()
    {
        Log.i("INFO", "Refresh View");

        // Shared with onViewCreated: the same referralcode object supplies the code, the bonus
        // amount and, through the receiver, later refreshes.
        JSONObject jsonObjectParameters = AppManager.getInstance().appContent.optJSONObject("referralcode");
        String     sReferralCode        = jsonObjectParameters.optString("referralCode");

        referralCode.setText(sReferralCode);
        // The value "....." triggers a content fetch tagged with the refresh source. When the
        // matching broadcast arrives, the receiver runs this method again with the new content.
        if (sReferralCode.equals("....."))
        {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            baseActivity.getAppContent("com.belvotra.BelvoTra.SOURCE_REFERRAL_CODE_REFRESH");
        }

        String sReferralBonusUSD = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralBonusUSD");
        String sAppStoreURL      = AppManager.getInstance().appContent.optJSONObject("app").optString("appStoreUrl");
        String sGooglePlayURL    = AppManager.getInstance().appContent.optJSONObject("app").optString("googlePlayStoreUrl");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String            sFirstName        = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_FIRST_NAME", "");

        String sLanguageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
        // The currency symbol comes from AppManager and is placed directly before the bonus
        // amount. For example "$" and "5" give "FREE $5 credit".
        String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();

        // With no stored first name the message starts "Just gave you"; with a name it starts with
        // the name and "just gave you". The body is HTML because the email handler passes it
        // through Html.fromHtml.
        emailInviteMessage  = ((sFirstName.isEmpty()) ? "Just" : sFirstName + " just") + " gave you a FREE " + sCurrencySymbol + sReferralBonusUSD + " credit on " + sAppName + "! To claim your free gift, just download the app (see links below) and be sure to enter the referral code <strong>'" + sReferralCode + "'</strong> on the payment screen inside the app.<br /><br />iOS Download: " + sAppStoreURL + "<br />Android Download: " + sGooglePlayURL;
        smsInviteMessage    = "Here is a FREE " + sCurrencySymbol + sReferralBonusUSD + " credit on " + sAppName + "! Just enter my referral code '" + sReferralCode + "' on the payment screen inside the app to claim your award. The iOS download link is: " + sAppStoreURL + " and the Android download link is: " + sGooglePlayURL;
        facebookInviteMessage  = "Here is a FREE " + sCurrencySymbol + sReferralBonusUSD + " credit on " + sAppName + "! Just enter my referral code '" + sReferralCode + "' on the payment screen inside the app to claim your award. The iOS download link is: " + sAppStoreURL + " and the Android download link is: " + sGooglePlayURL;
        twitterInviteMessage   = "Here is a FREE " + sCurrencySymbol + sReferralBonusUSD + " credit on " + sAppName + "! Just enter '" + sReferralCode + "' as your referral code in iOS " + sAppStoreURL + " or Android " + sGooglePlayURL;
        whatsAppInviteMessage  = "Here is a FREE " + sCurrencySymbol + sReferralBonusUSD + " credit on " + sAppName + "! Just enter '" + sReferralCode + "' as your referral code in iOS " + sAppStoreURL + " or Android " + sGooglePlayURL;

        // Italian versions of the invite messages
        if ("it".equals(sLanguageCode))
        {
            emailInviteMessage = ((sFirstName.isEmpty()) ? "Ti ha appena" : sFirstName + " ti ha appena") + " donato €" + sReferralBonusUSD + " di credito GRATUITO da usare con l'APP " + sAppName + "! Per riscattare il credito gratuito, scarica l'APP (tramite i link sottostanti) e assicurati di inserire il codice passaparola <strong>'" + sReferralCode + "'</strong> in fase di pagamento all'interno dell'APP.<br /><br />iOS APP: " + sAppStoreURL + "<br />Android APP: " + sGooglePlayURL;
            whatsAppInviteMessage = "Hai appena ricevuto €" + sReferralBonusUSD + " di credito GRATUITO da usare con l'APP " + sAppName + "! Per riscattare il credito gratuito, scarica l'APP e assicurati di inserire il codice passaparola '" + sReferralCode + "' in fase di pagamento all'interno dell'APP iOS " + sAppStoreURL + " o Android " + sGooglePlayURL;
        }
    }

    private void sendSmsButtonPressed()
    {
        Log.i("INFO", "Send SMS Button Pressed");

        // The smsto: URI has no number, so the messaging app opens with the body filled in and
        // lets the user pick recipients.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
               intent.setData(Uri.parse("smsto:"));
               intent.putExtra("sms_body", smsInviteMessage);

        // startActivity runs only when some activity resolves the intent. With no SMS handler, the
        // tap does nothing at all.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            startActivity(intent);
        }
    }

    /**
     * An inner class that also keeps an explicit fragment reference. It calls refreshView only on
     * that fragment.
     */
    public class ReferralCodeFragmentReceiver extends BroadcastReceiver
    {
        private ReferralCodeFragment refFragment;

        public ReferralCodeFragmentReceiver(ReferralCodeFragment fragment)
        {
            refFragment = fragment;
        }

        @Override
        public void onReceive(Context paramContext, Intent intent)
        {
            Log.i("", "ReferralCodeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if (intent.getAction().equals("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED"))
            {
                // App-content broadcasts from other sources are ignored, so only fetches started
                // by refreshView trigger a redraw here.
                if (intent.getExtras().getString("com.belvotra.BelvoTra.SOURCE").equals("com.belvotra.BelvoTra.SOURCE_REFERRAL_CODE_REFRESH"))
                {
                    refFragment.refreshView();
                }
            }
        }
    }
}
