/*
 * Runs the account screen inside TabsActivity. onViewCreated reads the gate's parameter map from
 * the arguments, fills three panels (overview, sign-up form, sign-in form) and shows one of them
 * through showPanel, which also sets the toolbar title and back button. Each form checks its
 * fields, then hands a parameter map and a service address to submitAccount, which posts them with
 * the access token header. On success, submitAccount stores the login keys and asks BaseActivity
 * for an app content reload tagged SOURCE_SIGN_IN_REFRESH. The receiver, live from onStart to
 * onStop, waits for that tagged reload and calls displayPreLoginFragment, which returns through
 * TabsActivity.displayFragment.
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
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account screen that every sign-in gate opens: an overview with the gate's title and
 * description, a sign-up form (first name, email, password) and a sign-in form (email, password).
 * On success it stores the login keys, reloads the app content and, once that arrives, returns to
 * the screen that opened it (KEY_PRE_LOGIN_FRAGMENT_ID) with that screen's title and back button.
 */
public class AccountOverviewFragment extends Fragment {

    /**
     * Set on attach and cleared in onDetach. The web service listeners test it for null to drop
     * responses that come after the fragment has left its activity.
     */
    Context context;
    BroadcastReceiver broadcastReceiver;

    // Parameters handed over by the gate
    HashMap<String, Object> parameters;

    // UI Elements
    TextView toolbarTitle;
    ImageView backButton;
    LinearLayout overviewContainer;
    LinearLayout signUpContainer;
    LinearLayout signInContainer;
    EditText signUpFirstName;
    EditText signUpEmail;
    EditText signUpPassword;
    EditText signInEmail;
    EditText signInPassword;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside AccountOverviewFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Where the framework's onAttach(Context) itself calls onAttach(Activity), both overloads run
     * and store the same object. On older platforms only this one is called.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside AccountOverviewFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside AccountOverviewFragment onStart...");

        // The app content reloaded after a sign-up or sign-in leads back to the pre-login screen.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // A new receiver is made on each start and kept in the field, so onStop unregisters the
        // one registered here.
        broadcastReceiver = new AccountOverviewFragmentReceiver(this);

        // From Android 13 the not-exported flag is passed, which keeps broadcasts from other apps
        // out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(broadcastReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside AccountOverviewFragment onStop...");
        // Because the receiver is removed on stop, a reload that arrives while the fragment is
        // stopped does not lead back to the pre-login screen.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside AccountOverviewFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_account_overview, container, false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside AccountOverviewFragment onViewCreated...");

        // Needs the arguments bundle to be set. A missing map falls back to an empty one, in which
        // case every getParameter call returns its default.
        parameters = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        if (parameters == null) {
            parameters = new HashMap<String, Object>();
        }

        // Top Navigation Toolbar
        toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_account_overview_title);
        backButton = (ImageView) view.findViewById(R.id.img_account_overview_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // From a form back to the overview; from the overview back to the More list
                if (overviewContainer.getVisibility() != View.VISIBLE) {
                    showPanel(overviewContainer);
                } else {
                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            }
        });
        AppManager.getInstance().configureBackButtonImage(context, backButton);

        RelativeLayout toolbar = (RelativeLayout) view.findViewById(R.id.top_toolbar_account_overview);
        AppManager.getInstance().configureNavigationBarAppearance(context, toolbar, toolbarTitle, backButton);

        overviewContainer = (LinearLayout) view.findViewById(R.id.account_overview_container);
        signUpContainer = (LinearLayout) view.findViewById(R.id.account_sign_up_container);
        signInContainer = (LinearLayout) view.findViewById(R.id.account_sign_in_container);

        // Overview Section
        TextView overviewTitle = (TextView) view.findViewById(R.id.text_account_overview_title);
        TextView overviewDescription = (TextView) view.findViewById(R.id.text_account_overview_description);
        // A gate's parameter takes priority over the localized default. A parameter that is not a
        // String is shown through its toString.
        overviewTitle.setText(getParameter("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_YOUR_ACCOUNT")));
        overviewDescription.setText(getParameter("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN")));
        AppManager.getInstance().configureHeaderFont(context, overviewTitle);

        Button showSignUpButton = (Button) view.findViewById(R.id.button_account_overview_sign_up);
        showSignUpButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_JOIN_NOW"));
        showSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CREATE NEW ACCOUNT");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                showPanel(signUpContainer);
            }
        });

        Button showSignInButton = (Button) view.findViewById(R.id.button_account_overview_sign_in);
        showSignInButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SIGN_IN"));
        showSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed SIGN IN");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                showPanel(signInContainer);
            }
        });

        // Sign Up Section
        TextView signUpDescription = (TextView) view.findViewById(R.id.text_account_sign_up_description);
        signUpDescription.setText(getParameter("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN")));
        signUpFirstName = (EditText) view.findViewById(R.id.edit_account_sign_up_first_name);
        signUpEmail = (EditText) view.findViewById(R.id.edit_account_sign_up_email);
        signUpPassword = (EditText) view.findViewById(R.id.edit_account_sign_up_password);
        signUpFirstName.setHint(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_FIRST_NAME"));
        signUpEmail.setHint(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_EMAIL_ADDRESS"));
        signUpPassword.setHint(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_PASSWORD"));

        Button signUpButton = (Button) view.findViewById(R.id.button_account_sign_up);
        signUpButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SIGN_ME_UP"));
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed SIGN ME UP");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // First name and email are trimmed but the password is kept as typed, so spaces in
                // it count.
                String firstName = signUpFirstName.getText().toString().trim();
                String email = signUpEmail.getText().toString().trim();
                String password = signUpPassword.getText().toString();

                // Checking happens before any request. An empty first name or password, or an
                // email that BaseActivity's isValidEmail rejects, shows a single alert covering
                // all three fields and sends nothing.
                if (firstName.isEmpty() || password.isEmpty() || !((BaseActivity) getActivity()).isValidEmail(email)) {
                    displayAlert("Please enter your first name, a valid email address and a password to create your account.");
                    return;
                }

                Map<String, String> params = new HashMap<String, String>();
                params.put("appid", AppManager.getInstance().getAppId());
                params.put("deviceid", AppManager.getInstance().getAppDeviceId());
                params.put("firstname", firstName);
                params.put("email", email);
                params.put("password", password);
                // The sign-up map differs from the sign-in map only by firstname. Both carry the
                // app and device ids and share submitAccount's response handling.
                submitAccount("https://api.loyalty-service.example/ws/mobile/createuseraccount.php", params);
            }
        });

        // Sign In Section
        TextView signInDescription = (TextView) view.findViewById(R.id.text_account_sign_in_description);
        signInDescription.setText(getParameter("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN")));
        signInEmail = (EditText) view.findViewById(R.id.edit_account_sign_in_email);
        signInPassword = (EditText) view.findViewById(R.id.edit_account_sign_in_password);
        signInEmail.setHint(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_EMAIL_ADDRESS"));
        signInPassword.setHint(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_PASSWORD"));

        Button signInButton = (Button) view.findViewById(R.id.button_account_sign_in);
        signInButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SIGN_IN"));
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed SIGN IN (Submit)");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                String email = signInEmail.getText().toString().trim();
                String password = signInPassword.getText().toString();

                // The same checks as sign-up without the first name. A password of only spaces
                // passes here because it is not trimmed.
                if (password.isEmpty() || !((BaseActivity) getActivity()).isValidEmail(email)) {
                    displayAlert("Please enter a valid email address and your password to sign in.");
                    return;
                }

                Map<String, String> params = new HashMap<String, String>();
                params.put("appid", AppManager.getInstance().getAppId());
                params.put("deviceid", AppManager.getInstance().getAppDeviceId());
                params.put("email", email);
                params.put("password", password);
                submitAccount("https://api.loyalty-service.example/ws/mobile/authenticateuser.php", params);
            }
        });

        AppManager.getInstance().configureActionButtonFont(context, showSignUpButton);
        AppManager.getInstance().configureActionButtonFont(context, showSignInButton);
        AppManager.getInstance().configureActionButtonFont(context, signUpButton);
        AppManager.getInstance().configureActionButtonFont(context, signInButton);

        // A gate that names no overview (the fleet's sign-in) opens on the sign-in form
        showPanel(parameters.containsKey("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_TITLE") ? overviewContainer : signInContainer);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside AccountOverviewFragment onDetach...");
        super.onDetach();
        // Cleared after super.onDetach. A response that arrives later returns early in onResponse,
        // and a later error skips its alert.
        context = null;
    }

    /***************************
    VIEW RENDERING
     ***************************/

    private String getParameter(String key, String defaultValue) {
        // A key mapped to null and a missing key both give the default.
        Object value = parameters.get(key);
        return (value == null) ? defaultValue : value.toString();
    }

    private void showPanel(LinearLayout panel) {
        // After each call exactly one of the three panels is visible, chosen by comparing the
        // argument with the three fields by reference.
        overviewContainer.setVisibility(panel == overviewContainer ? View.VISIBLE : View.GONE);
        signUpContainer.setVisibility(panel == signUpContainer ? View.VISIBLE : View.GONE);
        signInContainer.setVisibility(panel == signInContainer ? View.VISIBLE : View.GONE);

        if (panel == signUpContainer) {
            toolbarTitle.setText(getParameter("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SIGN_UP")));
        } else if (panel == signInContainer) {
            toolbarTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SIGN_IN"));
        } else {
            // The overview title comes from the fragment arguments, not the parameter map, so a
            // gate cannot override it through its parameters.
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));
        }

        // The overview keeps the back button its gate asked for; the forms always lead back to it
        backButton.setVisibility((panel != overviewContainer || getArguments().getBoolean("INCLUDE_BACK_BUTTON")) ? View.VISIBLE : View.GONE);
    }

    private void displayAlert(String message) {
        // Built on the attached context, which is why both web service listeners check that
        // context is set before calling this.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void displayPreLoginFragment() {
        // Example: a gate passing a fragment id, a title and "Y" returns to that screen with a
        // back button. Without these keys, the id and title are empty strings, and any value other
        // than "Y" hides the back button.
        String fragmentId = getParameter("com.belvotra.BelvoTra.KEY_PRE_LOGIN_FRAGMENT_ID", "");
        String menuItemTitle = getParameter("com.belvotra.BelvoTra.KEY_PRE_LOGIN_MENU_ITEM_TITLE", "");
        boolean includeBackButton = "Y".equals(getParameter("com.belvotra.BelvoTra.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", "N"));

        Log.i("INFO", "Display Pre-Login Fragment [" + fragmentId + "]");

        ((TabsActivity) getActivity()).displayFragment(fragmentId, menuItemTitle, includeBackButton, null);
    }

    /***************************
    WEB SERVICE INTERACTION
     ***************************/

    private void submitAccount(final String serviceUrl, Map<String, String> params) {

        // Handle the HTTP response from the web service call.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Account) = [" + response.toString() + "]");

                if (context == null) {
                    return;
                }

                try {

                    // getBoolean throws when "error" is missing or not a boolean. The catch below
                    // only logs, so such a reply leaves the user on the form with no alert.
                    boolean error = response.getBoolean("error");
                    if (error) {
                        // A refusal shows the server's own message; a reply without "message"
                        // gives an empty alert.
                        displayAlert(response.optString("message"));
                        return;
                    }

                    SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("com.belvotra.BelvoTra.KEY_USER_LOGGED_IN", true);
                    // Each getString throws if its key is absent, and this happens before commit,
                    // so a partial reply stores none of the four values.
                    editor.putString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", response.getString("email"));
                    editor.putString("com.belvotra.BelvoTra.KEY_USER_FIRST_NAME", response.getString("firstName"));
                    editor.putString("com.belvotra.BelvoTra.KEY_ACCESS_TOKEN", response.getString("accessToken"));
                    // commit writes synchronously, so the logged-in flag, email, first name and
                    // token are stored before the reload is requested.
                    editor.commit();

                    // The receiver returns to the pre-login screen once the user's content arrives
                    ((BaseActivity) getActivity()).getAppContent("com.belvotra.BelvoTra.SOURCE_SIGN_IN_REFRESH");

                } catch (JSONException jex) {
                    Log.i("INFO", "Error Parsing JSON (Account)... Message [" + jex.getMessage() + "]");
                }
            }
        };

        // Handle an error from the web service call.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Account)... Error Message [" + error.getMessage() + "]");
                if (context != null) {
                    displayAlert("We could not reach our server. Please check your Internet connection and try again.");
                }
            }
        };

        // With a body this constructor sends a POST. getHeaders returns a map holding only the
        // access token header, read from AppManager when Volley asks for the headers rather than
        // when the button is tapped.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(serviceUrl, new JSONObject(params), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Caching is turned off so that each submit reaches the server instead of reusing an
        // earlier reply.
        jsonObjReq.setShouldCache(false);
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        AppManager.getInstance().httpRequestQueue.add(jsonObjReq);

        Log.i("INFO", "Invoked Web Service at URL [" + serviceUrl + "]");
    }

    /**
     * Returns to the pre-login screen when the app content reloaded after the sign-in arrives.
     */
    public class AccountOverviewFragmentReceiver extends BroadcastReceiver {

        /**
         * Kept so the receiver can call back into the fragment that registered it.
         */
        private AccountOverviewFragment fragment;

        public AccountOverviewFragmentReceiver(AccountOverviewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "AccountOverviewFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Only reloads tagged SOURCE_SIGN_IN_REFRESH lead back to the pre-login screen; app
            // content reloads started elsewhere pass through unhandled.
            if ("com.belvotra.BelvoTra.SOURCE_SIGN_IN_REFRESH".equals(intent.getStringExtra("com.belvotra.BelvoTra.SOURCE"))) {
                fragment.displayPreLoginFragment();
            }
        }
    }
}
