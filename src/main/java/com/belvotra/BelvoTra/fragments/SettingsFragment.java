/*
 * Builds the settings screen and keeps it in step with the signed-in state in shared preferences
 * and the app content JSON held by AppManager. Once the views are found and their labels are set
 * in onViewCreated, refreshView decides which rows show and wires their taps, mostly to
 * TabsActivity.displayFragment. Signing out clears the stored account values, redraws the screen
 * and asks the host activity to reload app content. Flipping the push switch posts the new value
 * through the shared Volley queue; on success the activity reloads app content, and on failure the
 * screen is redrawn from the stored setting.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {

    /**
     * Set by both onAttach overloads and cleared in onDetach; the sign-out dialog builder and the
     * AppManager styling calls use it, so they need the fragment to be attached.
     */
    Context context;
    // UI Elements
    FrameLayout frameLayout;
    /**
     * Found in onViewCreated and shown or hidden by refreshView, so refreshView must not run
     * before onViewCreated has filled these fields.
     */
    RelativeLayout accountHeaderContainer;
    TextView firstName;
    TextView emailAddress;
    RelativeLayout rowSignUpSignIn;
    RelativeLayout rowPhoneNumber;
    RelativeLayout rowUpdateCard;
    RelativeLayout rowChangePassword;
    RelativeLayout rowDeleteAccount;
    RelativeLayout rowManageDevices;
    TextView phoneNumber;
    Switch pushNotificationsSwitch;
    RelativeLayout rowTextMessages;
    Switch textMessagesSwitch;
    RelativeLayout rowContactSupport;
    Button signOutButton;

    /***************************
    LIFECYCLE CALLBACKS
     ***************************/

    @Override
    public void onAttach(Context context) {
        // Newer platform versions deliver the Context overload, which stores the context through
        // the same helper as the Activity overload.
        super.onAttach(context);
        Log.i("INFO", "Inside SettingsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform versions only call this Activity overload, so it stores the context too; an
     * Activity is a Context, so the shared helper takes it.
     */
    @SuppressWarnings("deprecation") @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside SettingsFragment onAttach(Activity)...");
        this.onAttachToContext(activity);
    }

    /**
     * Single place that stores the attached context, whichever onAttach overload ran.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside SettingsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside SettingsFragment onCreateView...");

        // Passing false for attachToRoot leaves the container to the framework, which adds the
        // returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside SettingsFragment onViewCreated...");

        // Top Navigation Toolbar
        TextView title = (TextView) view.findViewById(R.id.top_toolbar_settings_title);
        // Toolbar and row labels come from AppManager.getLocalizedString by key rather than from
        // layout text, so every label follows the app's localized strings.
        title.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_MENU_ITEM_SETTINGS"));

        ImageView backButton = (ImageView) view.findViewById(R.id.img_settings_back_button);
        // Back always returns to the "More" screen through TabsActivity, whatever screen showed
        // this one.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
            }
        });

        // The fragment expects an arguments bundle; a missing INCLUDE_BACK_BUTTON key reads as
        // false, which hides the back arrow.
        Bundle args = getArguments();
        boolean includeBackButton = args.getBoolean("INCLUDE_BACK_BUTTON");
        backButton.setVisibility(includeBackButton ? View.VISIBLE : View.GONE);

        // Styling runs after visibility is set and uses the attached context, so it relies on
        // onAttach having run.
        AppManager.getInstance().configureBackButtonImage(context, backButton);

        RelativeLayout toolbar = (RelativeLayout) view.findViewById(R.id.top_toolbar_settings);
        AppManager.getInstance().configureNavigationBarAppearance(context, toolbar, title, backButton);

        // Account Header Section
        accountHeaderContainer = (RelativeLayout) view.findViewById(R.id.settings_account_header_container);
        firstName = (TextView) view.findViewById(R.id.text_settings_account_header_firstname);
        emailAddress = (TextView) view.findViewById(R.id.text_settings_account_header_email);

        // Body Section
        rowSignUpSignIn = (RelativeLayout) view.findViewById(R.id.settings_row_account_sign_up_sign_in);

        // Row 1
        rowPhoneNumber = (RelativeLayout) view.findViewById(R.id.settings_row_account_phone_number);

        // Row 2
        rowUpdateCard = (RelativeLayout) view.findViewById(R.id.settings_row_update_card);

        // Row 3
        rowChangePassword = (RelativeLayout) view.findViewById(R.id.settings_row_change_password);

        // Row 4
        rowDeleteAccount = (RelativeLayout) view.findViewById(R.id.settings_row_delete_account);

        // Row 5
        rowManageDevices = (RelativeLayout) view.findViewById(R.id.settings_row_manage_devices);

        // The phone label is stored in a field because refreshView later swaps its text between
        // the prompt and the saved number.
        phoneNumber = (TextView) view.findViewById(R.id.text_settings_account_phone_number);

        // Row 6
        pushNotificationsSwitch = (Switch) view.findViewById(R.id.switch_settings_row_push_notifications);

        // Row 7
        rowTextMessages = (RelativeLayout) view.findViewById(R.id.settings_row_text_messages);
        // Stored like the other rows, although refreshView always hides the text message row.
        textMessagesSwitch = (Switch) view.findViewById(R.id.switch_settings_row_text_messages);

        // Row 8
        rowContactSupport = (RelativeLayout) view.findViewById(R.id.settings_row_contact_support);

        signOutButton = (Button) view.findViewById(R.id.button_settings_sign_out);

        String appVersion = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_VERSION");
        TextView version = (TextView) view.findViewById(R.id.text_settings_version);
        // The version number is written into this label by hand, and the support email footer
        // carries its own copy, so both strings must change together.
        version.setText(appVersion + " 1.5.1\nPowered by Acme Apps");

        TextView accountSectionTitle = (TextView) view.findViewById(R.id.text_settings_account_section_title);
        TextView phoneNumberText = (TextView) view.findViewById(R.id.text_settings_account_phone_number);
        TextView updateCard = (TextView) view.findViewById(R.id.text_settings_update_card);
        TextView changePassword = (TextView) view.findViewById(R.id.text_settings_change_password);
        TextView manageDevices = (TextView) view.findViewById(R.id.text_settings_manage_devices);
        TextView notificationSectionTitle = (TextView) view.findViewById(R.id.text_settings_notifications_section_title);
        TextView pushNotificationsText = (TextView) view.findViewById(R.id.text_settings_push_notifications);
        TextView helpSectionTitle = (TextView) view.findViewById(R.id.text_settings_help_section_title);
        TextView contactSupportText = (TextView) view.findViewById(R.id.text_settings_contact_support);
        TextView signUpSignInText = (TextView) view.findViewById(R.id.text_settings_account_sign_up_sign_in);

        accountSectionTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_ACCOUNT"));
        phoneNumberText.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER"));
        updateCard.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD"));
        changePassword.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD"));
        manageDevices.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES"));
        notificationSectionTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS"));
        pushNotificationsText.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS"));
        helpSectionTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_HELP"));
        contactSupportText.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT"));
        signUpSignInText.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SIGN_UP_OR_SIGN_IN"));
        signOutButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_SIGN_OUT"));
        // The sign-out button label is set before its font is styled here.
        AppManager.getInstance().configureActionButtonFont(context, signOutButton);

        // Runs last, once every field above is filled, because refreshView reads all of them.
        refreshView();
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside SettingsFragment onDetach...");

        super.onDetach();
        // Clearing the context after detaching means later callbacks that read it, such as the
        // sign-out dialog builder, get null.
        context = null;
    }

    /***************************
    SIGN OUT
     ***************************/

    private void signOut() {

        Log.i("INFO", "Sign Out...");

        // Writes to the same preferences file that refreshView reads, so the redraw below sees the
        // signed-out state.
        final SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("com.belvotra.BelvoTra.KEY_USER_LOGGED_IN", false);
        editor.putBoolean("com.belvotra.BelvoTra.KEY_DEVICE_MANAGER_LOGGED_IN", false);
        // The name, email and access token are overwritten with empty strings rather than
        // removed, so later reads get "" and not their defaults.
        editor.putString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
        editor.putString("com.belvotra.BelvoTra.KEY_USER_FIRST_NAME", "");
        editor.putString("com.belvotra.BelvoTra.KEY_ACCESS_TOKEN", "");
        // commit writes synchronously, so the values are stored before refreshView reads them on
        // the next line.
        editor.commit();

        // Refresh View
        refreshView();

        // After the local state is cleared, the host activity is asked to reload app content with
        // a sign-out source tag; the cast requires the host to be a BaseActivity.
        BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.getAppContent("com.belvotra.BelvoTra.SOURCE_SIGN_OUT_REFRESH");
    }

    /***************************
    VIEW RENDERING
     ***************************/

    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        // Every JSONException in this method lands in the catch at the end, so any views not yet
        // updated when one is thrown keep their previous state.
        try {

            // The signed-in flag and email are read from shared preferences, while the feature
            // switches and settings come from AppManager.appContent.
            final SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            // A missing flag counts as signed out, so a first run shows the sign-up row and hides
            // the account rows.
            boolean userLoggedIn = prefs.getBoolean("com.belvotra.BelvoTra.KEY_USER_LOGGED_IN", false);
            String userEmailAddress = prefs.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

            if (userLoggedIn) {

                // Account Header Section.
                accountHeaderContainer.setVisibility(View.VISIBLE);
                // The "Welcome" default only applies when the key was never written; after
                // sign-out the key holds "", so the name shows blank.
                String userFirstName = prefs.getString("com.belvotra.BelvoTra.KEY_USER_FIRST_NAME", "Welcome");
                firstName.setText(userFirstName);
                emailAddress.setText(userEmailAddress);

            } else {
                accountHeaderContainer.setVisibility(View.GONE);
            }

            // Signed in: account rows show and get their tap handlers, and the sign-up row is
            // hidden.
            if (userLoggedIn) {

                // Account Sign Up / Sign In Section.
                rowSignUpSignIn.setVisibility(View.GONE);

                // Account Phone Number Section.
                String includeSmsVerificationSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeSmsVerification");
                String hideSettingsPhoneNumber = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideSettingsPhoneNumber");
                // The phone row is hidden if either style flag is exactly "Y"; for example,
                // includeSmsVerification "N" with hideSettingsPhoneNumber "Y" still hides it.
                if ( (!includeSmsVerificationSetting.isEmpty() && includeSmsVerificationSetting.equals("Y")) ||
                        (!hideSettingsPhoneNumber.isEmpty() && hideSettingsPhoneNumber.equals("Y")) ) {

                    rowPhoneNumber.setVisibility(View.GONE);

                } else {

                    rowPhoneNumber.setVisibility(View.VISIBLE);

                    // Set Phone Number Text
                    String enterPhoneNumberText = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER");
                   // getJSONObject and getString throw when "settings" or "phoneNumber" is
                   // missing, which skips straight to the catch and leaves the rest of the screen
                   // untouched.
                   String phoneNumberStr = AppManager.getInstance().appContent.getJSONObject("settings").getString("phoneNumber");
                    // An empty value or the text "null" shows the localized prompt; otherwise the
                    // number is prefixed, so "5551234" shows as "Phone 5551234".
                    if (phoneNumberStr.isEmpty() || "null".equals(phoneNumberStr)) {
                        phoneNumberStr = enterPhoneNumberText;
                    } else {
                        phoneNumberStr = "Phone " + phoneNumberStr;
                    }

                    phoneNumber.setText(phoneNumberStr);

                    // Handlers are set again on each refresh, which replaces the earlier listener
                    // rather than stacking a second one.
                    rowPhoneNumber.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            Log.i("INFO", "Pressed PHONE NUMBER");
                            view.playSoundEffect(SoundEffectConstants.CLICK);

                            ((TabsActivity)getActivity()).displayFragment("PhoneNumber", "Update Phone Number", true, null);
                        }
                    });
                }

                // Update Card Section
                int updateCardRowVisibility = View.GONE;

                    // The update card row shows only when Constants.PAYMENT_PROCESSOR is STRIPE;
                    // its tap handler is still set, but a GONE row can't be tapped.
                    if ((Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE)) {
                        updateCardRowVisibility = View.VISIBLE;
                    }

                rowUpdateCard.setVisibility(updateCardRowVisibility);

                // Always opens the Stripe card screen, matching the only processor that makes this
                // row visible.
                rowUpdateCard.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed UPDATE CARD");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                            ((TabsActivity) getActivity()).displayFragment("UpdateCardStripe", "Update Card", true, null);

                    }
                });

                // Change Password Section.
                rowChangePassword.setVisibility(View.VISIBLE);

                // Change password and delete account show whenever a user is signed in, with no
                // style flag controlling them.
                rowChangePassword.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed CHANGE PASSWORD");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        ((TabsActivity) getActivity()).displayFragment("ChangePassword", "Change Password", true, null);
                    }
                });

                // Delete Account Section.
                rowDeleteAccount.setVisibility(View.VISIBLE);

                rowDeleteAccount.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed DELETE ACCOUNT");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        ((TabsActivity) getActivity()).displayFragment("DeleteAccount", "Delete Account", true, null);
                    }
                });

            } else { // No Account.

                // Account Sign Up / Sign In Section.
                rowSignUpSignIn.setVisibility(View.VISIBLE);

                // Account Phone Number Section.
                rowPhoneNumber.setVisibility(View.GONE);

                // Update Card Section.
                rowUpdateCard.setVisibility(View.GONE);

                // Change Password Section.
                rowChangePassword.setVisibility(View.GONE);

                // Delete Account Section.
                rowDeleteAccount.setVisibility(View.GONE);

                // Signed out: only the sign-up/sign-in row shows, and its tap hands this
                // fragment's own arguments to the account screen.
                rowSignUpSignIn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed SIGN UP or SIGN IN");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // Reads the same arguments bundle that set the back arrow, so the next
                        // screen learns which screen led to sign-in.
                        Bundle args = getArguments();
                        String preLoginFragmentId = args.getString("FRAGMENT_ID");
                        String preLoginMenuItemTitle = args.getString("MENU_ITEM_TITLE");
                        boolean preLoginIncludeBackButton = args.getBoolean("INCLUDE_BACK_BUTTON");

                        HashMap<String, String> extras = new HashMap<String, String>();
                        extras.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
                        extras.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
                        // The back-button flag travels as "Y" or "N" because the extras map only
                        // holds strings.
                        extras.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (preLoginIncludeBackButton ? "Y" : "N"));

                        // Titles and descriptions are localized here and passed on, so the account
                        // screens show the settings-specific sign-in wording.
                        extras.put("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_YOUR_ACCOUNT"));
                        extras.put("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN"));
                        extras.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SIGN_UP"));
                        extras.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN"));
                        extras.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN"));
                        
                        // The account screen opens with the same back-button setting this fragment
                        // was given.
                        String accountOverviewFragmentId = "AccountOverview";

                        ((TabsActivity) getActivity()).displayFragment(accountOverviewFragmentId, "Welcome", preLoginIncludeBackButton, extras);
                    }
                });
            }

            // Manage Devices Section.
            String includeDeviceManagerSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeDeviceManager");
            // Manage devices is decided outside the signed-in check, so it follows only the
            // includeDeviceManager flag: visible only for exactly "Y".
            int manageDevicesRowVisibility = View.GONE;
            if (!includeDeviceManagerSetting.isEmpty() && includeDeviceManagerSetting.equals("Y")) {
                manageDevicesRowVisibility = View.VISIBLE;
            }

            rowManageDevices.setVisibility(manageDevicesRowVisibility);

            rowManageDevices.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed MANAGE DEVICES");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    ((TabsActivity) getActivity()).displayFragment("Devices", "Manage Devices", true, null);
                }
            });

            // getString throws if "enablePushNotifications" is missing, which skips the switch,
            // the support row and the sign-out button setup.
            String enablePushNotifications = AppManager.getInstance().appContent.getJSONObject("settings").getString("enablePushNotifications");
            // The switch is checked only for exactly "Y"; any other value, "N" included, leaves it
            // off.
            pushNotificationsSwitch.setChecked("Y".equals(enablePushNotifications));
            // The listener is attached after setChecked, so the initial state isn't sent to the
            // server; if an earlier listener is still attached, setChecked fires it first.
            pushNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    Log.i("INFO", "Push Notifications Enabled [" + isChecked + "]");

                    // The server gets "Y" or "N", the same form refreshView reads back from app
                    // content.
                    String enabled = "N";
                    if (isChecked) {
                        enabled = "Y";
                    }

                    updatePushNotificationSetting(enabled);
                }
            });

            // The text message row is always hidden, so its switch gets no listener here.
            rowTextMessages.setVisibility(View.GONE);

            rowContactSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed CONTACT SUPPORT");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // The support target is read at tap time, so a content reload changes it
                    // without another refresh.
                    String supportUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("settingsContactSupportUrl");
                    if ( (!supportUrl.isEmpty()) && (supportUrl.indexOf("http") >= 0) ) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(supportUrl));
                        startActivity(browserIntent);

                    } else {
                        // Otherwise an email intent goes through a chooser, addressed to
                        // AppManager's support address.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("text/email");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{AppManager.getInstance().getSupportEmailAddress()});
                        // Blank lines leave room for the user's message above a footer with device
                        // maker, model, OS release and the app version.
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ", Android OS " + android.os.Build.VERSION.RELEASE + ", v1.5.1");

                        startActivity(Intent.createChooser(emailIntent, "Send Email"));
                    }
                }
            });

            // The sign-out button shows only when signed in and leads to a confirmation dialog
            // before anything is cleared.
            if (userLoggedIn) {

                signOutButton.setVisibility(View.VISIBLE);
                signOutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed SIGN OUT");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        String signOutText = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_SIGN_OUT");

                        // Confirm the Sign Out operation.
                        final AlertDialog dialog = new AlertDialog.Builder(context).create();
                        // The dialog uses the stored context, so it needs the fragment to be
                        // attached when tapped.
                        dialog.setTitle(signOutText + "?");
                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CANCEL"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                        // Only the positive button calls signOut; cancel just dismisses.
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_YES"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        dialog.dismiss();

                                        // Dismissed first, then signOut clears preferences and
                                        // redraws this same screen.
                                        signOut();
                                    }
                                }
                        );

                        dialog.show();
                    }
                });

            } else {
                signOutButton.setVisibility(View.GONE);
            }

        } catch (JSONException jex) {
            // Logs and returns; nothing is retried, and the screen stays as far as it got.
            Log.e("ERROR", "Exception Occurred... Message [" + jex.getMessage() + "]" );
        }
    }

    /***************************
    WEB SERVICE INTERACTION
     ***************************/

    private void updatePushNotificationSetting(String enabled) {

        // Sends "Y" or "N" for this device; the switch already shows the new value before the
        // server answers.
        Log.i("INFO", "Update Push Notification Setting... Enabled [" + enabled + "]");

        AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // The device id, not the user's email, identifies whose push setting changes, so this
        // works while signed out.
        String appDeviceId = AppManager.getInstance().getAppDeviceId();

        // Build the post parameters.
        Map<String, String> params = new HashMap<String, String>();
        // These three string values become the JSON body of the request below.
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("deviceid", appDeviceId);
        params.put("enabled", enabled);

        // Handle the HTTP response from the web service call.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Update Push Notification Setting) = [" + response.toString() + "]");

                try {

                    // getBoolean throws if "error" is absent, which lands in the catch and skips
                    // the reload.
                    boolean error = response.getBoolean("error");
                    if (!error) {

                        // The activity may be gone by the time the response arrives, so a null
                        // activity skips the reload.
                        TabsActivity tabsActivity = (TabsActivity) getActivity();
                        if (tabsActivity != null) {
                            tabsActivity.getAppContent("com.belvotra.BelvoTra.SOURCE_UPDATE_PUSH_NOTIFICATION_SETTING");
                        }
                    }

                } catch (JSONException jex) {
                    Log.i("INFO", "Error Parsing JSON (Update Push Notification Setting)... Message [" + jex.getMessage() + "]");
                }
            }
        };

        // Handle an error from the web service call.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Push Notification Setting)... Error Message [" + error.getMessage() + "]");
                // Restore the switch to the stored setting without sending another request.
                pushNotificationsSwitch.setOnCheckedChangeListener(null);
                // With the listener cleared, refreshView sets the switch back to the value in app
                // content and then attaches a fresh listener.
                refreshView();
            }
        };

        String serviceUrl = "https://www.acmeapps.example/ws/mobile/updatepushnotificationsetting.php";
        // Volley's JsonObjectRequest sends a POST when given a body, and calls one listener on
        // success and the other on error.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(serviceUrl, new JSONObject(params), responseListener, errorListener) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<String, String>();
                // The access token is read when Volley builds the headers, so the value current at
                // send time is used.
                String authenticatedIdentifier = AppManager.getInstance().getAccessToken();
                headers.put("X-Beacon-Mobile-Access-Token", authenticatedIdentifier);
                return headers;
            }
        };

        // Caching is off so each toggle reaches the server rather than a cached answer.
        jsonObjReq.setShouldCache(false);
        // The arguments are Volley's initial timeout in milliseconds, maximum retries and backoff
        // multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                1.0F
        ));

        // The request runs on the shared queue, and its listeners are called back on the main
        // thread.
        AppManager.getInstance().httpRequestQueue.add(jsonObjReq);

        Log.i("INFO", "Invoked Web Service at URL [" + serviceUrl + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Same request shape as the push setting, but it names the account by the stored email instead
     * of the device id.
     */
    private void updateTextMessageSetting(String enabled) {

        Log.i("INFO", "Update Text Message Setting... Enabled [" + enabled + "]");

        final SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // An empty email is sent when no one is signed in, since sign-out stores "".
        String emailAddress = prefs.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        // Build the post parameters.
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", emailAddress);
        params.put("enabled", enabled);

        // Handle the HTTP response from the web service call.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Update Text Message Setting) = [" + response.toString() + "]");

                try {

                    // A missing "error" field throws and is logged in the catch below.
                    boolean error = response.getBoolean("error");
                    if (!error) {

                        TabsActivity tabsActivity = (TabsActivity) getActivity();
                        // On success the activity reloads app content under the text message
                        // source tag.
                        tabsActivity.getAppContent("com.belvotra.BelvoTra.SOURCE_UPDATE_TEXT_MESSAGE_SETTING");
                    }

                } catch (JSONException jex) {
                    Log.i("INFO", "Error Parsing JSON (Update Text Message Setting)... Message [" + jex.getMessage() + "]");
                }
            }
        };

        // Handle an error from the web service call.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logs; the switch is not restored here as it is for push notifications.
                Log.i("INFO", "Error in Web Service Response (Update Text Message Setting)... Error Message [" + error.getMessage() + "]");
            }
        };

        String serviceUrl = "https://www.acmeapps.example/ws/mobile/updatetextmessagesetting.php";
        // The access token header is added the same way as in the push setting request.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(serviceUrl, new JSONObject(params), responseListener, errorListener) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<String, String>();
                String authenticatedIdentifier = AppManager.getInstance().getAccessToken();
                headers.put("X-Beacon-Mobile-Access-Token", authenticatedIdentifier);
                return headers;
            }
        };

        // Same no-cache, fixed retry policy as the push setting request.
        jsonObjReq.setShouldCache(false);
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                1.0F
        ));

        // Queued on the same shared AppManager queue as the push setting request.
        AppManager.getInstance().httpRequestQueue.add(jsonObjReq);

        Log.i("INFO", "Invoked Web Service at URL [" + serviceUrl + "], Post Parameters [" + params.toString() + "]");
    }
}
