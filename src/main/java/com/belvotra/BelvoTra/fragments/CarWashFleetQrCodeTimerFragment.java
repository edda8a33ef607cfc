/*
 * Shows the car wash fleet QR code timer screen: it reads the chosen program from the fragment
 * arguments, saves it to shared preferences, and fills in the logo, the program name and a scan
 * button. The attach callbacks keep the host context, which is used for image loading and
 * animations, and onDetach clears it. The button passes the same argument map on to the host
 * TabsActivity, which opens the scan fragment.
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

public class CarWashFleetQrCodeTimerFragment extends Fragment {
	
    /**
     * Host context, set while attached and null after onDetach.
     */
    Context context;
	FrameLayout frameLayout;

	
	/**
	 * onAttach(Context) runs on API 23 and above, and onAttach(Activity) on older platforms. Both
	 * go through onAttachToContext, so a second call just stores the same value again.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashFleetQrCodeTimerFragment onAttach(Context)...");
		onAttachToContext(context);
	}

	@SuppressWarnings("deprecation")
	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashFleetQrCodeTimerFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}

    private void onAttachToContext(Context context) {
    	this.context = context;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashFleetQrCodeTimerFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashFleetQrCodeTimerFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_fleet_qr_code_timer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashFleetQrCodeTimerFragment onViewCreated...");

		// read the parameters passed to this fragment
        @SuppressWarnings("unchecked")
		final HashMap<String, String> parametersMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The caller must supply a HashMap under BUNDLE_PARAMETERS_MAP. A missing key gives null
        // here, and passing null to putString removes that preference rather than storing a value.
        final String selectedProgramId = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID");
        final String selectedProgramName = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME");
        final String posType = parametersMap.get("com.belvotra.BelvoTra.KEY_POS_TYPE");

        // store selected program to shared preferences for QR Code timer
    	SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		SharedPreferences.Editor qrCodeEditor = sharedPreferences.edit();
		// These three keys let the QR code timer flow recover the selected program outside this
		// fragment's arguments.
		qrCodeEditor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_TIMER_PROGRAM_ID", selectedProgramId);
		qrCodeEditor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_TIMER_PROGRAM_NAME", selectedProgramName);
		qrCodeEditor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_TIMER_POS_TYPE", posType);
		// commit writes synchronously, so the values are saved before the view is shown and before
		// scan can be pressed.
		qrCodeEditor.commit();

		// get the logo image URL from json object
		String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("carWashLogoImageUrl");

        // set content values to widgets
    	ImageView imgAppLogo = (ImageView)view.findViewById(R.id.img_car_wash_fleet_app_logo);
    	// The image loads asynchronously and appears in the view when ready, while the rest of
    	// this method carries on.
    	Picasso.with(context).load(carWashLogoImageUrl).into(imgAppLogo);

    	TextView textProgramName = (TextView)view.findViewById(R.id.text_car_wash_fleet_program_name);
    	textProgramName.setText(selectedProgramName);
    	
    	Button buttonScanQrCode = (Button)view.findViewById(R.id.button_car_wash_fleet_scan_qr_code);
    	buttonScanQrCode.setOnClickListener(new View.OnClickListener() {

			// Casting getActivity() assumes the host is a TabsActivity, and the map is forwarded
			// unchanged so the scan screen gets the same program parameters.
			@Override
			public void onClick(View v) {
				Log.i("INFO", "Pressed SCAN QR CODE...");
				v.playSoundEffect(SoundEffectConstants.CLICK);

				((TabsActivity)getActivity()).displayFragment("CarWashFleetQrCodeTimerScan", "", false, parametersMap);
			}
    		
    	});
    	
    	// set fade animations
		Animation fadeInSlideInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
		Animation fadeInSlideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
		Animation fadeInSlideInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
    	
    	TextView textthankYou = (TextView)view.findViewById(R.id.text_car_wash_fleet_thank_you);
    	TextView textinstructions = (TextView)view.findViewById(R.id.text_car_wash_fleet_instructions);
    	
	    imgAppLogo.startAnimation(fadeInSlideInTop);
	    // One left-slide Animation instance is shared by three views, so they slide in together
	    // after the logo's top slide starts.
	    textthankYou.startAnimation(fadeInSlideInLeft);
	    textProgramName.startAnimation(fadeInSlideInLeft);
	    textinstructions.startAnimation(fadeInSlideInLeft);
	    buttonScanQrCode.startAnimation(fadeInSlideInBottom);
    }

	@Override
    public void onStart() {
		Log.i("INFO", "Inside CarWashFleetQrCodeTimerFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
		Log.i("INFO", "Inside CarWashFleetQrCodeTimerFragment onStop...");
        super.onStop();
    }

	@Override
	public void onDetach() {
		Log.i("INFO", "Inside CarWashFleetQrCodeTimerFragment onDetach...");
		super.onDetach();
        // Dropping the context here means code that runs after detach must not rely on it.
        context = null;
	}

}
