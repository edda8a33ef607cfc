/*
 * Shows license plate recognition instructions for a car wash membership, but only to a logged-in
 * user. onViewCreated reads the login flag from shared preferences. Without it, the fragment
 * forwards its own id, title and back-button setting, plus custom sign-up texts, to the
 * AccountOverview screen and stops. Otherwise it wires the back button, builds a welcome line from
 * a localized string and the saved first name, and fills the description from the app content
 * JSON.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;

import java.util.HashMap;

public class CarWashLprInstructionsFragment extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach; passed to configureBackButtonImage
     * during view setup.
     */
    Context context;

    // 1
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    // 2 (onAttach(Context) was added in API 23. The following is provided for API < 23
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    // 3
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onCreate...");
    }

    // 4
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashLprInstructionsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_lpr_instructions, container, false);
   }

    // 5
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onViewCreated...");

        // The same preferences file holds both the login flag and the first name read further
        // down.
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        boolean userLoggedIn = preferences.getBoolean("com.belvotra.BelvoTra.KEY_USER_LOGGED_IN", false);

        // Get the Fragment Id and Menu Item Title of the calling Fragment
        //
        String fragmentId = getArguments().getString("FRAGMENT_ID");
        // getArguments() must be non-null and carry these entries; a missing INCLUDE_BACK_BUTTON
        // reads as false.
        String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // Check and see if the user is logged in
        //
        if(!userLoggedIn) {

            // The user is not logged in...Navigate to the Account Overview Fragment
            //
            // Pass along the calling Fragment info
            //
            HashMap<String, String> parametersMap = new HashMap<>();

            // The pre-login keys record how to reopen this screen after login; the boolean becomes
            // Y or N because the map holds only strings.
            parametersMap.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            parametersMap.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            parametersMap.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N"));

            // Customize the strings displayed by the Account Overview Fragment
            //
            parametersMap.put("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Benefits Await");
            parametersMap.put("com.belvotra.BelvoTra.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Sign up to enable in-app payments and\nenjoy the convenience and hassle-free\nclean car experience.");
            parametersMap.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            parametersMap.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so you\ncan start making in-app purchases.");
            parametersMap.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");

            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parametersMap);

            // Returning here skips all of the view setup below.
            return;
        }

        ImageView imgCarWashLprBackButton = view.findViewById(R.id.img_car_wash_lpr_back_button);

        imgCarWashLprBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");

                // Back always goes to CarWashMemberClubSummary with no parameters, whatever screen
                // opened this one.
                v.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
            }
        });

        AppManager.getInstance().configureBackButtonImage(context, imgCarWashLprBackButton);

        String welcome = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_WELCOME");
        String userFirstName = preferences.getString("com.belvotra.BelvoTra.KEY_USER_FIRST_NAME", "");

        // If the localized text is Welcome, an empty first name gives Welcome! and a saved name
        // Sam gives Welcome, Sam!
        if(userFirstName.isEmpty())
            welcome += "!";
        else
            welcome += (", " + userFirstName + "!");

        TextView textCarWashLprInstructionsWelcome = view.findViewById(R.id.text_car_wash_lpr_instructions_welcome);

        textCarWashLprInstructionsWelcome.setText(welcome);

        // optString without a default gives an empty description when the key is missing, but the
        // carwashmembership object itself must exist.
        String carWashLprInstructions = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLprInstructions");

        TextView textCarWashLprInstructionsDescription = view.findViewById(R.id.text_car_wash_lpr_instructions_description);

        textCarWashLprInstructionsDescription.setText(carWashLprInstructions);

        TextView topToolbarCarWashLprInstructionsTitle = view.findViewById(R.id.top_toolbar_car_wash_lpr_instructions_title);

        topToolbarCarWashLprInstructionsTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_TITLE"));
    }

    /**
     * onStart and onStop only log around the superclass calls.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onStart...");
        super.onStart();

    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onStop...");
        super.onStop();
    }

    // 6
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onDetach...");

        super.onDetach();
        // Cleared after detaching so no host reference is held once the fragment is detached.
        this.context = null;
    }
}
