/*
 * Shows the fleet car wash question of whether the vehicle has accessories that could be damaged,
 * styled from the shared app content JSON held by AppManager. The context field is set by
 * whichever onAttach overload runs and cleared in onDetach. In between, onViewCreated loads the
 * background, logo and restrictions images with Picasso, wires the help text and the yes and no
 * buttons, applies optional colors and starts entry animations. The background is blurred only
 * after Picasso reports success, inside its callback. Both buttons add a Y or N flag to the
 * parameters map passed in the fragment's arguments and hand it to TabsActivity to show the
 * program selection screen.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashFleetRestrictionsFragment extends Fragment {

    /**
     * Host context saved on attach and cleared on detach; the logo load, the help dialog and the
     * animations all use it, so they depend on the fragment being attached.
     */
    Context context;

    /**
     * Kept as a field so the asynchronous Picasso callback can still set its background after
     * onViewCreated has returned.
     */
    FrameLayout frameLayout;

    // 1
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    // 2 (onAttach(Context) was added in API 23. The following is provided for API < 23
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Both onAttach overloads funnel here, so the field is set whichever one the platform calls.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    // 3
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onCreate...");
    }

    // 4
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_fleet_restrictions, container, false);
    }

    // 5
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onViewCreated...");

        try {
            // getJSONObject throws when styles is missing, sending control to the catch below;
            // optString with a null default yields null rather than an empty string when the URL
            // key is absent.
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);

            // This ImageView is never added to the layout; it only receives the downloaded image
            // so that its drawable can be reused as the container background.
            final ImageView imageView = new ImageView(view.getContext());

            frameLayout = view.findViewById(R.id.fragment_car_wash_fleet_restrictions_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // optString without a default returns an empty string for a missing key, so an
                    // absent setting counts as blur on, as does Y; any other value, such as N,
                    // skips the blur.
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    if(viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {

                        try {
                            // Apply native blurring
                            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                            Bitmap bitmap = drawable.getBitmap();

                            // Shrinking to a quarter in each dimension means the blur runs on one
                            // sixteenth of the pixels; the int casts truncate, so a 1001 by 2001
                            // image becomes 250 by 500.
                            bitmap = Bitmap.createScaledBitmap(
                                    bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);

                            bitmap = AppManager.getInstance().blurImage(bitmap);

                            // Scaling back up by four, with filtering off, restores roughly the
                            // original size: in the example, 250 by 500 becomes 1000 by 2000.
                            bitmap = Bitmap.createScaledBitmap(
                                    bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);

                            imageView.setImageBitmap(bitmap);

                            // The container takes the drawable only after setImageBitmap has
                            // replaced the original with the blurred bitmap.
                            frameLayout.setBackground(imageView.getDrawable());

                        } catch(OutOfMemoryError e) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            // If memory runs out in any step, the container falls back to whatever
                            // drawable the ImageView holds, which is the unblurred download unless
                            // setImageBitmap already ran.
                            frameLayout.setBackground(imageView.getDrawable());

                        }
                    } else
                        frameLayout.setBackground(imageView.getDrawable());
                }

                @Override
                public void onError() {
                    // Nothing is changed on failure, so the container keeps the background its
                    // layout defines.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Car Wash Logo Image
            JSONObject carWashFleet = AppManager.getInstance().appContent.optJSONObject("carwashfleet");
            // Unlike styles, a missing carwashfleet object is tolerated here and simply leaves the
            // logo URL null.
            String carWashLogoImageUrl = (carWashFleet != null) ? carWashFleet.optString("carWashLogoImageUrl", null) : null;

            ImageView imgCarWashFleetAppLogo = view.findViewById(R.id.img_car_wash_fleet_app_logo);

            Picasso.with(context).load(carWashLogoImageUrl).into(imgCarWashFleetAppLogo);

            String carWashRestrictionsImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashRestrictionsImageUrl");

            // The image is requested only for a non-empty value containing http anywhere in it;
            // otherwise the view keeps what the layout gives it.
            if(!carWashRestrictionsImageUrl.isEmpty() && carWashRestrictionsImageUrl.indexOf("http") >= 0) {
                Log.i("INFO", "Got Car Wash Restrictions Image URL [" + carWashRestrictionsImageUrl + "]");

                ImageView imgCarWashFleetRestrictions = view.findViewById(R.id.img_car_wash_fleet_restrictions);

                imgCarWashFleetRestrictions.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // Load without using Picasso's memory cache
                //
                Picasso.with(view.getContext()).load(carWashRestrictionsImageUrl).memoryPolicy(MemoryPolicy.NO_CACHE).into(imgCarWashFleetRestrictions);
            }

            TextView textCarWashFleetRestrictionsHelp = view.findViewById(R.id.text_car_wash_fleet_restrictions_help);

            textCarWashFleetRestrictionsHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed CLICK FOR HELP...");

                    ImageView imageView = new ImageView(AppManager.getInstance());

                    imageView.setImageResource(R.drawable.ruler_6_inches);

                    // Builds with the saved context field, so this listener relies on the fragment
                    // still being attached when the help text is tapped.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                    alertDialog.setTitle("Vehicle Accessories Warning");
                    alertDialog.setMessage("Anything that exceeds 6 inches beyond the main body of the vehicle, including taller rear spoilers, wide mirrors, truck hitches, are at risk.\n\nWhen in doubt, leave it out, otherwise you may be liable for damage to our wash equipment caused by vehicle accessories.");
                    // The ruler_6_inches drawable is shown inside the dialog below the warning
                    // message.
                    alertDialog.setView(imageView);

                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.show();
                }
            });

            Button carWashFleetRestrictionsYesButton = view.findViewById(R.id.button_car_wash_fleet_restrictions_yes);

            carWashFleetRestrictionsYesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed YES...");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Get the Parameters Map from the previous Fragment and add the Has Restrictions Key
                    //
                    @SuppressWarnings("unchecked") HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    // YES records Y under this key; both buttons expect the arguments to carry
                    // BUNDLE_PARAMETERS_MAP from the previous screen.
                    parametersMap.put("com.belvotra.BelvoTra.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS", "Y");

                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetSelectProgram", "", false, parametersMap);

                    return;
                }
            });

            Button carWashFleetRestrictionsNoButton = view.findViewById(R.id.button_car_wash_fleet_restrictions_no);

            carWashFleetRestrictionsNoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed NO...");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Get the Parameters Map from the previous Fragment and add the Has Restrictions Key
                    //
                    @SuppressWarnings("unchecked") HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    // Same flow as YES but with N, leading to the same program selection screen,
                    // so that screen tells the two answers apart only by this value.
                    parametersMap.put("com.belvotra.BelvoTra.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS", "N");

                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetSelectProgram", "", false, parametersMap);

                    return;
                }
            });

            TextView textCarWashFleetRestrictionsQuestion = view.findViewById(R.id.text_car_wash_fleet_restrictions_question);
            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // Colors are applied only when the value contains rgb; otherwise the layout's own
            // colors stay.
            if(!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0)
                textCarWashFleetRestrictionsQuestion.setTextColor(AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor));

            if(!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {

                int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                GradientDrawable gradientDrawable = new GradientDrawable();
                // Rounded rectangle whose corner radius comes from getPixelValueFromDpValue(8),
                // filled with the configured button color.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(buttonColor);

                // Both buttons are given this single drawable instance.
                carWashFleetRestrictionsYesButton.setBackground(gradientDrawable);
                carWashFleetRestrictionsNoButton.setBackground(gradientDrawable);
            }

            // Animations
            //
            Animation topFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation leftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation bottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // Looked up again here because the earlier reference exists only inside the http
            // branch above.
            ImageView imgCarWashFleetRestrictions = view.findViewById(R.id.img_car_wash_fleet_restrictions);

            imgCarWashFleetAppLogo.startAnimation(topFadeInAnimation);
            textCarWashFleetRestrictionsQuestion.startAnimation(leftFadeInAnimation);
            // One Animation object drives the question, the restrictions image and the help text,
            // so they slide in together; the two buttons likewise share the bottom animation.
            imgCarWashFleetRestrictions.startAnimation(leftFadeInAnimation) ;
            textCarWashFleetRestrictionsHelp.startAnimation(leftFadeInAnimation);
            carWashFleetRestrictionsYesButton.startAnimation(bottomFadeInAnimation);
            carWashFleetRestrictionsNoButton.startAnimation(bottomFadeInAnimation);

        } catch (JSONException e) {
            // A missing "styles" entry throws before any listener is attached. The help text and
            // both buttons then do nothing when pressed. Missing image URL entries are skipped.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    // 6
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onDetach...");

        super.onDetach();
        // Cleared after super.onDetach so the fragment keeps no reference to the host once
        // detached.
        this.context = null;
    }
}
