/*
 * Shows a logged-in user a screen with a welcome line, scanning instructions from app content, a
 * QR code image loaded from a URL built from the app ID and the encoded email, and the user ID as
 * text. If the logged-in flag in shared preferences is false, it passes the requested fragment ID,
 * title and back-button flag, plus texts for the sign-up screens, to TabsActivity to show the
 * account overview instead. While started, it forces the window to full brightness and listens for
 * the app-content broadcast; onStop restores the saved brightness and unregisters. When the user
 * ID is missing, refreshView asks BaseActivity for fresh app content tagged with a source string,
 * and the receiver calls refreshView again when a broadcast with that source arrives.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.BaseActivity;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONObject;

public class CarWashScanQrCodeFragment extends Fragment {

    /**
     * Set by both onAttach overloads and cleared in onDetach; Picasso uses it to load the QR code
     * image.
     */
    Context context;
    /**
     * A new receiver is created and registered in each onStart, and onStop unregisters it.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Assigned only in the logged-in branch of onViewCreated, just before refreshView first writes
     * to it.
     */
    TextView qrCodeId;
    /**
     * Holds the window brightness from onStart, before it is forced to 1.0, so that onStop can
     * write the same value back. A negative value, the platform's "no override", is restored as it
     * was.
     */
    float currentScreenBrightness;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onAttach(Context)...");

        // On API 23 and later the platform's onAttach(Context) also calls onAttach(Activity), so
        // both overloads may run; each one stores the same context.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_scan_qr_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onViewCreated...");

        // The same preferences file name is used by the light shows fragment for the email and
        // location.
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        /* Check whether the user is logged in... */
        boolean userLoggedIn = prefs.getBoolean("com.belvotra.BelvoTra.KEY_USER_LOGGED_IN", false);

        // The arguments bundle is read before the login check, so both branches need it to be
        // non-null.
        String fragmentId = getArguments().getString("FRAGMENT_ID");
        String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        if (!userLoggedIn) {
            /* The user isn't logged in so send them to the Account Overview screen... */
            HashMap<String, String> parametersMap = new HashMap<>();
            parametersMap.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            parametersMap.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            // The map carries only strings, so the boolean is sent as "Y" or "N".
            parametersMap.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N"));
            parametersMap.put("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Benefits Await");
            parametersMap.put("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Sign up to enable in-app payments and\nenjoy the convenience and hassle-free\nclean car experience.");
            parametersMap.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            parametersMap.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so you\ncan start making in-app purchases.");
            parametersMap.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");
            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parametersMap);
        } else {
            /* Set The Screen Title Text View (In Top Toolbar)... */
            TextView mTopToolbarCarWashScanQrCodeTitle = ((TextView)view.findViewById(R.id.top_toolbar_car_wash_scan_qr_code_title));
            // This reads the same argument as menuItemTitle above.
            mTopToolbarCarWashScanQrCodeTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            /* Set The Welcome Message... */
            String welcomeMessage = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_WELCOME");
            String firstName = prefs.getString("com.belvotra.BelvoTra.KEY_USER_FIRST_NAME", "");
            // If the localized string is "Welcome" and the first name is "Sam", this gives
            // "Welcome, Sam!". An empty name gives "Welcome!".
            welcomeMessage = (firstName.isEmpty() ? (welcomeMessage) : (welcomeMessage + ", " + firstName)) + "!";
            TextView mCarWashScanQrCodeWelcome = ((TextView)view.findViewById(R.id.text_car_wash_scan_qr_code_welcome));
            mCarWashScanQrCodeWelcome.setText(welcomeMessage);

            /* Set The Instructions... */
            JSONObject carWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
            // optString returns an empty string when the key is absent, which leaves the
            // instructions blank.
            String instructions = carWashMembership.optString("carWashScanQrCodeInstructions");
            TextView mCarWashScanQrCodeInstructions = ((TextView)view.findViewById(R.id.text_car_wash_scan_qr_code_instructions));
            mCarWashScanQrCodeInstructions.setText(instructions);

            /* Get The QR Code... */
            String email = prefs.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
            String url = "https://mobile-services.example/ws/mobile/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(email);
            ImageView mCarWashScanQrCode = (ImageView)view.findViewById(R.id.img_car_wash_scan_qr_code);
            // Picasso fetches the image in the background and puts it into the view when it
            // arrives.
            Picasso.with(this.context).load(url).into(mCarWashScanQrCode);

            /* Set The QR Code ID... */
            qrCodeId = (TextView)view.findViewById(R.id.text_car_wash_scan_qr_code_id);
            refreshView();
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onStart...");

        super.onStart();

        /* Set the brightness to a value which is conducive to scanning the QR code... */

        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();

        /* Save the current screen brightness... */
        currentScreenBrightness = params.screenBrightness;

        /* Set the screen brightness to allow the CarWash Scanner to scan the QR code... */
        params.screenBrightness = 1.0f; /* Brightest Screen Brightness... */
        // Changing the params object has no effect until setAttributes hands it back to the
        // window.
        getActivity().getWindow().setAttributes(params);

        /* Register For The Web Service App Content Received Broadcast Receiver... */
        IntentFilter filter = new IntentFilter() ;
        filter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // Each receiver holds this fragment, so a matching broadcast refreshes this instance.
        broadcastReceiver = new CarWashScanQrCodeFragmentReceiver(this);
        // From API 33 the export flag can be passed explicitly, and apps targeting API 34 must
        // pass it for non-system actions. RECEIVER_NOT_EXPORTED accepts this action only from this
        // app.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(broadcastReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onStop...");

        super.onStop();

        /* Return the screen brightness to its original value... */

        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();

        /* Originally saved screen brightness (from onStart) is restored... */
        params.screenBrightness = currentScreenBrightness;
        // Writes back the value that onStart saved, undoing the forced full brightness.
        getActivity().getWindow().setAttributes(params);

        // The receiver was registered on the activity, so it is unregistered on the same activity.
        // This pairs with each onStart.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onDetach...");

        super.onDetach();
        context = null;
    }

    /**
     * optString turns a JSON null into the text "null", which the second test catches. A missing
     * key yields an empty string and is shown as it is.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh Scan QR Code View...");

        String userId = AppManager.getInstance().appContent.optJSONObject("settings").optString("userId");
        if (userId == null || "null".equals(userId)) {
            /* Call getAppContent For Updated App Content (User ID Will Be Generated On The Backend And Added To App Content)... */
            ((BaseActivity)getActivity()).getAppContent("com.belvotra.BelvoTra.SOURCE_UPDATED_USER_ID");
            // The ID stays blank until that broadcast arrives.
            userId = "";
        }
        qrCodeId.setText(userId);
    }

    /**
     * This is not a Fragment override. It plays a click and then shows the home dashboard with no
     * title, no back button and no parameters.
     */
    public void onBackPressed() {
        Log.i("INFO", "On Back Pressed... [" + this.toString() + "]");

        // getView is used here, so it only works while the fragment's view exists.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        ((TabsActivity)getActivity()).displayFragment("HomeDashboard", "", false, null);
    }

    public class CarWashScanQrCodeFragmentReceiver extends BroadcastReceiver {

        private CarWashScanQrCodeFragment fragment;

        public CarWashScanQrCodeFragmentReceiver(CarWashScanQrCodeFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashScanQrCodeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The filter registers only this action, but the action is still checked here; other
            // actions are ignored.
            if (intent.getAction().equals("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                String source = intent.getExtras().getString("com.belvotra.BelvoTra.SOURCE");
                // The extras must carry a source. Broadcasts from any other source leave the view
                // unchanged.
                if (source.equals("com.belvotra.BelvoTra.SOURCE_UPDATED_USER_ID")) {
                    fragment.refreshView();
                }
            }
        }
    }
}
