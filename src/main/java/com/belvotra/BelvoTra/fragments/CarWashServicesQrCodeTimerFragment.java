/*
 * Shows a car wash order screen. It takes the order details passed in the fragment arguments,
 * saves them to the app's shared preferences under QR-code-timer keys, and shows the car wash logo
 * and the program name. Pressing the scan button asks the hosting TabsActivity to display the scan
 * fragment, handing on the same parameter map. The context field is set when the fragment attaches
 * and cleared when it detaches; onViewCreated relies on it to load the logo and the animations, so
 * attach must have run first.
 */
package com.belvotra.BelvoTra.fragments;

import android.annotation.SuppressLint;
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

import org.json.JSONObject;

import java.util.HashMap;

public class CarWashServicesQrCodeTimerFragment extends Fragment {

	/**
	 * Holds the host set by either onAttach overload; it is null before attach and after onDetach.
	 */
	Context context;
	FrameLayout frameLayout;

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Context)...");

		onAttachToContext(context);
	}

	/**
	 * Both overloads store the same reference, so it does not matter which one the platform calls
	 * or whether both run.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Activity)...");

		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context) {
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreateView...");

		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_timer, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");

		Bundle bundle = getArguments();
		// Requires arguments containing a HashMap under this key; a missing bundle or map throws a
		// NullPointerException here.
		HashMap<String,String> parametersMap = (HashMap<String,String>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
		String orderReferenceId = parametersMap.get("com.belvotra.BelvoTra.KEY_ORDER_REFERENCE_ID");
		String programId = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID");
		String programName = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME");
		String transactionId = parametersMap.get("com.belvotra.BelvoTra.KEY_TRANSACTION_ID");
		String posType = parametersMap.get("com.belvotra.BelvoTra.KEY_POS_TYPE");

		SharedPreferences AppPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		SharedPreferences.Editor AppPreferencesEditor = AppPreferences.edit();
		// Passing a null value to putString removes that key instead of storing an entry.
		AppPreferencesEditor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", orderReferenceId);
		AppPreferencesEditor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_TIMER_PROGRAM_ID", programId);
		AppPreferencesEditor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_TIMER_PROGRAM_NAME", programName);
		AppPreferencesEditor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", transactionId);
		AppPreferencesEditor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_TIMER_POS_TYPE", posType);
		// commit writes synchronously, so the saved order details are persisted before the scan
		// button can be pressed.
		AppPreferencesEditor.commit();

		// If the app content has no carwashservices object, optJSONObject returns null and the
		// next line throws.
		JSONObject carWashServicesJSONObject = AppManager.getInstance().appContent.optJSONObject("carwashservices");
		String carWashImageUrl = carWashServicesJSONObject.optString("carWashLogoImageUrl");

		final ImageView appLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
		Picasso.with(context).load(carWashImageUrl).into(appLogoImageView);

		final TextView programNameTextView = (TextView) view.findViewById(R.id.text_car_wash_services_program_name);
		programNameTextView.setText(programName);

		final Button scanQrCodeButton = (Button) view.findViewById(R.id.button_car_wash_services_scan_qr_code);
		// The listener forwards the same parametersMap it read above, so the scan fragment
		// receives identical order details.
		scanQrCodeButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("INFO", "Pressed SCAN QR CODE...");
				v.playSoundEffect(SoundEffectConstants.CLICK); // Play Key Click sound.
				((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeTimerScan", "", false, parametersMap);
			}
		});

		// Slide-in/Top animation...
		final Animation appLogoAnimationSlideInTopFadeIn = AnimationUtils.loadAnimation(context,R.anim.slide_in_top_fade_in);
		// Slide-in/Left animation...
		final Animation viewAnimationSlideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
		// Slide-in/Bottom animation...
		final Animation buttonAnimationSlideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

		TextView thankYouTextView = (TextView)view.findViewById(R.id.text_car_wash_services_thank_you);

		TextView instructionsTextView = (TextView) view.findViewById(R.id.text_car_wash_services_instructions);

		appLogoImageView.startAnimation(appLogoAnimationSlideInTopFadeIn);
		thankYouTextView.startAnimation(viewAnimationSlideInLeftFadeIn);
		// One Animation instance drives the thank-you text, the program name and the instructions,
		// so the three views slide in together in step.
		programNameTextView.startAnimation(viewAnimationSlideInLeftFadeIn);
		instructionsTextView.startAnimation(viewAnimationSlideInLeftFadeIn);
		scanQrCodeButton.startAnimation(buttonAnimationSlideInBottomFadeIn);
	}

	@Override
	public void onStart() {
		Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStart...");

		super.onStart();
	}

	@Override
	public void onStop() {
		Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStop...");

		super.onStop();
	}

	@Override
	public void onDetach() {
		Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onDetach...");

		super.onDetach();

		// Clearing the reference stops the fragment from keeping the detached activity reachable.
		context = null;
	}
}
