/*
 * Shows the screen where a member starts a wash-club wash by scanning a kiosk QR code. In
 * onViewCreated it reads the selection from the argument bundle's parameter map and saves the
 * discount-club selection and any extras order reference to the app's shared preferences. It then
 * writes the saved extras reference back into that map. It fills the logo, program name and
 * instructions from app content, gives the scan button a gradient when both configured colours
 * pass a check, animates the views and may speak a configured message. Pressing the button passes
 * the same map to the hosting TabsActivity to show the scan fragment.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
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
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

@SuppressWarnings(value = {"deprecation", "WeakerAccess"})
public class CarWashMemberClubQrCodeAutomaticFragment extends Fragment {

    // Set on attach and cleared on detach; onViewCreated uses it for Picasso and for loading
    // animations, so it relies on attach having run before the view is created.
    Context context;
    FrameLayout frameLayout;

    public CarWashMemberClubQrCodeAutomaticFragment() {
        // Required empty public constructor
    }

    // Both attach overloads store the context, so it is captured whichever variant the platform
    // calls; if both run, the same reference is simply assigned again.
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Context)...");
        onAttachToContext(context);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic, container, false);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onViewCreated...");
        // The arguments must contain a HashMap under this key, or this line throws. The map is not
        // copied: later puts change this same object, which is then handed to the scan fragment.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Each value is cast to String, so a non-String value throws ClassCastException here
        // rather than later.
        final String selectedProgramId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID");
        final String selectedProgramName = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME");
        final String selectedPlanId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");
        final String selectedVehicleId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID");
        final String carWashMemberDiscountClubOrderReferenceId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        // This value must be present, because the "Y" check below calls equals on it directly.
        String carWashMemberDiscountClub = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String carWashMemberDiscountClubPosType = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_POS_TYPE");
        String carWashMemberExtrasOrderReferenceId;
        // The extras reference is optional; a missing or null entry becomes "" so the isEmpty test
        // below can decide whether to store it.
        if (parametersMap.get("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") != null) {
            carWashMemberExtrasOrderReferenceId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID");
        } else {
            carWashMemberExtrasOrderReferenceId = "";
        }

        // The club selection is saved only when the flag is exactly "Y". The six keys go into one
        // editor and one commit, which writes them to disk synchronously before the method
        // continues.
        if (carWashMemberDiscountClub.equals("Y")) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", selectedProgramId);
            editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", selectedProgramName);
            editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", selectedPlanId);
            editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", selectedVehicleId);
            editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", carWashMemberDiscountClubOrderReferenceId);
            editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", carWashMemberDiscountClubPosType);
            editor.commit();
        }

        // A non-empty reference from the arguments overwrites the stored one, and the next
        // statement reads the stored value back into the map. If the arguments carry "ABC", the
        // map ends up with "ABC". If they carry none, the map gets whatever an earlier visit
        // saved, or "" if nothing was ever saved.
        if (!carWashMemberExtrasOrderReferenceId.isEmpty()) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", carWashMemberExtrasOrderReferenceId);
            editor.commit();
        }
        // If there is one, get it from SharedPreferences.
        parametersMap.put("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", sharedPreferences.getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", ""));

        // Load the Car Wash logo in the background
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView carWashLogoImageView = view.findViewById(R.id.img_car_wash_member_club_app_logo);
        // Picasso fetches the image asynchronously and fills the view when it arrives, so the rest
        // of the setup does not wait for it.
        Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImageView);

        TextView carWashMemberClubProgramNameTextView = view.findViewById(R.id.text_car_wash_member_club_program_name);
        // The displayed name comes from the arguments, not from the value just saved to
        // preferences.
        carWashMemberClubProgramNameTextView.setText(selectedProgramName);

        Button scanQrCodeButton = view.findViewById(R.id.button_car_wash_member_club_scan_qr_code);
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener captures parametersMap, so the scan fragment receives the map with
                // the restored extras reference. The cast needs the fragment to be hosted by
                // TabsActivity.
                Log.i("INFO", "Pressed SCAN QR CODE...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Now start a new CarWashMemberClubQrCodeAutomaticScan fragment to scan the barcode on a Car Wash Kiosk
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomaticScan", "", false, parametersMap);
            }
        });

        // Set a gradient for the SCAN button's background
        String buttonEnabledBackgroundColorTopLeftString = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRightString = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        // A colour string counts as usable only if it is non-null, not the literal text "null",
        // non-empty and contains "rgb" somewhere. For example "rgb(10,20,30)" passes, while
        // "#FF0000" fails.
        boolean topLeftColorIsValid = ((buttonEnabledBackgroundColorTopLeftString != null) && (!"null".equals(buttonEnabledBackgroundColorTopLeftString)) && (!buttonEnabledBackgroundColorTopLeftString.isEmpty()) && (buttonEnabledBackgroundColorTopLeftString.indexOf("rgb") >= 0));
        boolean bottomRightColorIsValid = ((buttonEnabledBackgroundColorBottomRightString != null) && (!"null".equals(buttonEnabledBackgroundColorBottomRightString)) && (!buttonEnabledBackgroundColorBottomRightString.isEmpty()) && (buttonEnabledBackgroundColorBottomRightString.indexOf("rgb") >= 0));
        // Both colours must pass the check; if either fails, the button keeps the background from
        // its layout.
        if (topLeftColorIsValid && bottomRightColorIsValid) {
            final int[] colors = new int[]{AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeftString), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRightString)};
            // The gradient runs vertically: the first colour is at the top and the second at the
            // bottom.
            final GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            // The 8 dp corner radius is converted to pixels through AppManager, so the rounding
            // looks the same across screen densities.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            scanQrCodeButton.setBackground(gradientDrawable);
        }

        // Get animations, and get all the views that need animation, and add the animation
        Animation slide_in_top_fade_in = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slide_in_left_fade_in = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slide_in_bottom_fade_in = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView carWashMemberThankYouTextView = view.findViewById(R.id.text_car_wash_member_club_thank_you);
        TextView carWashMemberInstructionsTextView = view.findViewById(R.id.text_car_wash_member_club_instructions);
        String carWashMemberInstructionsString = AppManager.getInstance().appContent.optJSONObject("styles").optString("qrCodeActivationInstructionsWashClub");
        // optString returns an empty string when the key is missing, and in that case these
        // built-in instructions are shown instead.
        if (carWashMemberInstructionsString.isEmpty()) {
            carWashMemberInstructionsString = "Ready to start your wash?\n\nJust press the button below\n" +
                    "when the wash is available\n" +
                    "and scan the QR code\n" +
                    "on the payment kiosk";
        }
        carWashMemberInstructionsTextView.setText(carWashMemberInstructionsString);

        carWashLogoImageView.startAnimation(slide_in_top_fade_in);
        carWashMemberThankYouTextView.startAnimation(slide_in_left_fade_in);

        // The one left-slide Animation object is started on three views, so they move on a shared
        // timeline.
        carWashMemberClubProgramNameTextView.startAnimation(slide_in_left_fade_in);
        carWashMemberInstructionsTextView.startAnimation(slide_in_left_fade_in);

        scanQrCodeButton.startAnimation(slide_in_bottom_fade_in);

        // Speak a message, as configured in the app content
        String speakTextMemberWashRedemptionQrCodeAutomatic = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextMemberWashRedemptionQrCodeAutomatic");
        // Speech is optional: nothing is spoken unless app content supplies non-empty text.
        if (!speakTextMemberWashRedemptionQrCodeAutomatic.isEmpty()) {
            AppManager.getInstance().speakText(speakTextMemberWashRedemptionQrCodeAutomatic);
        }
    }

    @Override
    public void onStart() {
        // Only logs, then hands off to the framework.
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStart...");
        super.onStart();
    }
    @Override
    public void onStop() {
        // Only logs, then hands off to the framework.
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStop...");
        super.onStop();
    }
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onDetach...");
        super.onDetach();
        // Dropping the context after detach keeps the fragment from holding on to the departed
        // activity; code that uses context after this point would see null.
        context = null;
    }
}
