package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.BaseActivity;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class PetWashMemberClubFragment extends Fragment {

    Button continueButton;
    BroadcastReceiver broadcastReceiver;
    Context context;
    FrameLayout frameLayout;

    /**
     * Both overloads store the same context, so the field is set whichever one the platform calls.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    // ----- Receiver -----
    public class PetWashMemberClubFragmentReceiver extends BroadcastReceiver {

        private PetWashMemberClubFragment fragment;
        public PetWashMemberClubFragmentReceiver(PetWashMemberClubFragment fragment) {

            this.fragment = fragment;
        }
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "PetWashMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Other sources share this action, so only the pet wash membership refresh source acts
            // on the screen. A broadcast without extras is ignored.
            if ("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED".equals(intent.getAction())) {

                Bundle extras = intent.getExtras();
                if (extras == null) {
                    return;
                }
                String source = extras.getString("com.belvotra.BelvoTra.SOURCE");

                if ("com.belvotra.BelvoTra.SOURCE_PET_WASH_MEMBERSHIP_REFRESH".equals(source)) {

                    // This is the answer to the getAppContent request made in onViewCreated while
                    // the button was disabled.
                    fragment.checkPurchasedStatus();
                }
            }
        }
    }
    // ----- End of receiver -----

    @Override
    public void onStart() {

        super.onStart();

        Log.i("INFO", "Inside PetWashMemberClubFragment onStart...");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED");

        broadcastReceiver = new PetWashMemberClubFragmentReceiver(this);

        // 33 = Android 13
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            // On Android 13 and later a receiver registered at runtime must say whether other apps
            // may send to it. RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, and
            // older versions use the overload without flags.
            getActivity().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {

            getActivity().registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        Log.i("INFO", "Inside PetWashMemberClubFragment onStop...");

        // This unregisters the receiver that the last onStart registered. Each onStart makes a new
        // receiver, so the two calls must stay paired across start and stop.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Normal start to a fragments...
        Log.i("INFO", "Inside PetWashMemberClubFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup containter, Bundle savedInstanceState) {

        Log.i("INFO", "Inside PetWashMemberClubFragment onCreateView...");

        // Returns a view to onViewCreated()...
        return inflater.inflate(R.layout.fragment_pet_wash_member_club, containter, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside PetWashMemberClubFragment onViewCreated...");

        // This is where we start up and check to see if we need to display the LoginFragment instead of the normal screen, also we
        // link up the UI elements to code in the Java such as buttons OnClickListeners...

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY" , Context.MODE_PRIVATE);
        // If the key was never written this reads false, and the user is treated as not logged in.
        boolean bUserAlreadyLogin = preferences.getBoolean("com.belvotra.BelvoTra.KEY_USER_LOGGED_IN", false);

        // The fragment must be created with arguments. A missing string key gives null and a
        // missing boolean gives false.
        String fragmentIdParameter = getArguments().getString("FRAGMENT_ID");
        String menuItemTitleParameter = getArguments().getString("MENU_ITEM_TITLE");
        boolean bIncludeBackButtonParameter = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        if (!bUserAlreadyLogin) {

            // If the user hasn't already log in or registered then display the account sign up/sign in screen...
            HashMap<String, Object> fragmentParameters = new HashMap<String, Object>();

            // The original fragment id, title and back button flag go to the account screen, so it
            // can return here after sign in. The flag travels as "Y" or "N" because the map holds
            // objects.
            fragmentParameters.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentIdParameter);
            fragmentParameters.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitleParameter);
            fragmentParameters.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", bIncludeBackButtonParameter ? "Y" : "N");
            fragmentParameters.put("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
            fragmentParameters.put("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean pet experience.");
            fragmentParameters.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
            fragmentParameters.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
            fragmentParameters.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");

            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", bIncludeBackButtonParameter, fragmentParameters);

            // Exit...
            return;
        }

        // We can link up the UI elements such as button OnClickListeners...
        this.continueButton = view.findViewById(R.id.button_pet_wash_member_club_continue);

        // We either require the user to purchase a weekly/monthly pet wash membership before they can use it,
        // or they can have it just to track, this check goes in both the normal processing here and in checkPurchasedStatus()...
        final String sPurchasedPetWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");

        // Show on screen...
        Log.i("INFO", "Pet Wash Membership Purchased [" + sPurchasedPetWashMembership + "]");

        // optString gives "" when "purchased" is missing, so anything other than exactly "Y"
        // counts as not purchased. The "carwashmembership" object itself must be present, or the
        // call before this one fails.
        if (sPurchasedPetWashMembership.equals("Y")) {

            // User already has a pet wash membership, don't allow them to purchased another one, instead
            // set the action associated with the button to open up the member club summary screen so
            // they can see their weekly/monthly target and number or washes completed...
            ((TabsActivity) this.getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);

            // Exit...
            return;

        } else {
            // Otherwise, disable the button until we have a positive or negative authorised response...
            this.continueButton.setEnabled(false);

            // Get up to date data to recheck the purchased status...
            ((BaseActivity) this.getActivity()).getAppContent("com.belvotra.BelvoTra.SOURCE_PET_WASH_MEMBERSHIP_REFRESH");
        }

        // ----------------------------------------------------------------

        // Set up the view...

        // ----------------------------------------------------------------

        // Car wash logo image view..
        String sLargeLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        ImageView appLogoImageView = view.findViewById(R.id.img_pet_wash_member_club_app_logo);
        // This uses the context saved in onAttach, which onDetach clears again.
        Picasso.with(this.context).load(sLargeLogoImageUrl).into(appLogoImageView);

        // Invitation text...
        String sInvitationText = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("petWashMemberClubInvitationText");

        TextView overviewTextView = view.findViewById(R.id.text_pet_wash_member_club_overview);
        overviewTextView.setText(sInvitationText);

        // ----------------------------------------------------------------

        // Connect up the button...

        // ----------------------------------------------------------------

        this.continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Log.i("INFO", "Pressed CONTINUE...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // This tests the value captured when the view was created. A later refresh does
                // not change it.
                if (sPurchasedPetWashMembership.equals("Y")) {

                    // User already has a pet wash membership, don't allow them to purchased another one, instead
                    // set the action associated with the button to open up the member club summary screen so
                    // they can see their weekly/monthly target and number or washes completed...
                    ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);

                } else {

                    // Allow the user to purchase a pet wash membership...
                    HashMap<String, Object> fragmentParameters = new HashMap<String, Object>();
                    // This tells the plan screen which fragment opened it.
                    fragmentParameters.put("com.belvotra.BelvoTra.KEY_PREVIOUS_FRAGMENT_ID", "PetWashMemberClub");
                    ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSelectPlan", "", false, fragmentParameters);
                }
            }
        });

        // ----------------------------------------------------------------

        // Set various UI elements such as the text and button colour from the values loaded from the web service...

        // ----------------------------------------------------------------

        String sTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        String sButtonBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

        // Set text colours from the carWashMembershipTextColor value...
        TextView petWashMemberClubTitleTextView = view.findViewById(R.id.text_pet_wash_member_club_title);
        TextView petWashMemberClubOverviewTextView = view.findViewById(R.id.text_pet_wash_member_club_overview);

        /// Button
        String sEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String sEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        // An empty string counts as absent, and so does the text "null", which org.json's
        // optString returns for a JSON null. A value must also contain "rgb" before it is handed
        // to getColorWithRGB.
        boolean bHasEnabledBackgroundColorTopLeft = (sEnabledBackgroundColorTopLeft != null && !"null".equals(sEnabledBackgroundColorTopLeft)
                && !sEnabledBackgroundColorTopLeft.isEmpty() && sEnabledBackgroundColorTopLeft.indexOf("rgb")>=0);

        boolean bHasEnabledBackgroundColorBottomRight = (sEnabledBackgroundColorBottomRight != null && !"null".equals(sEnabledBackgroundColorBottomRight)
                && !sEnabledBackgroundColorBottomRight.isEmpty() && sEnabledBackgroundColorBottomRight.indexOf("rgb")>=0);

        if (!sTextColor.isEmpty() && sTextColor.indexOf("rgb")>=0) {

            int iTextColor = AppManager.getInstance().getColorWithRGB(sTextColor);
            petWashMemberClubTitleTextView.setTextColor(iTextColor);
            petWashMemberClubOverviewTextView.setTextColor(iTextColor);
        }

        // The gradient needs both corner colours. With only one, the single button colour is used.
        // With neither, the background from the layout stays.
        if (bHasEnabledBackgroundColorTopLeft && bHasEnabledBackgroundColorBottomRight) {

            // When the button is active have a background with a "Top to bottom" gradient. The start and
            // end colours of the gradient will be set from buttonEnabledBackgroundColorTopLeft and
            // buttonEnabledBackgroundColorBottomRight...
            int[] colors = {AppManager.getInstance().getColorWithRGB(sEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(sEnabledBackgroundColorBottomRight)};
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            // The 8 dp radius is converted to pixels for the device density, so the corners look
            // the same on every screen.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            this.continueButton.setBackground(gradientDrawable);
        }
        else {

            // Otherwise, just set the button colour using the carWashMembershipButtonColor value...
            if (!sButtonBackgroundColor.isEmpty() && sButtonBackgroundColor.indexOf("rgb")>=0) {

                int iButtonBackgroundColor = AppManager.getInstance().getColorWithRGB(sButtonBackgroundColor);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(iButtonBackgroundColor);

                this.continueButton.setBackground(gradientDrawable);
            }
        }
    }

    @Override
    public void onDetach() {

        // Normal end to a fragment...
        Log.i("INFO", "Inside PetWashMemberClubFragment onDetach...");

        // Always called...
        super.onDetach();

        // This drops the reference so the fragment no longer holds its host after detaching.
        this.context = null;
    }

    /**
     * This runs from the receiver once refreshed app content has arrived. A member goes straight
     * to the summary. Anyone else gets back the button that onViewCreated disabled.
     */
    private void checkPurchasedStatus() {

        // We either require the user to purchase a weekly/monthly pet wash membership before they can use it,
        // or they can have it just to track, this code goes in both the normal processing and here...
        String sPurchasedPetWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");

        Log.i("INFO", "Check Purchased Status... Purchased [" + sPurchasedPetWashMembership + "]");

        if (sPurchasedPetWashMembership.equals("Y")) {

            // User already has a pet wash membership, don't allow them to purchased another one, instead
            // set the action associated with the button to open up the member club summary screen so
            // they can see their weekly/monthly target and number or washes completed...
            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);

        } else {

            // Otherwise, enable the button so the user can continue to purchase a membership...
            this.continueButton.setEnabled(true);
        }
    }
}
