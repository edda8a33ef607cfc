/*
 * Saves the chosen member timer wash to shared preferences as soon as the view is built, then
 * shows the program name, the member club logo and the QR activation instructions. Its scan button
 * passes the incoming parameters map on to the QR scan screen. The stored values come from that
 * map, which the arguments must hold, and they are written before the user can press the button.
 * The context field set on attach is what Picasso loads the logo with.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * Shows the chosen program of a member timer wash and opens the QR scan screen. It first stores
 * the wash in the KEY_MEMBER_QR_CODE_TIMER_* preferences, which the check-ins read to return here
 * and the scan screen clears; the single-wash twin is CarWashServicesQrCodeTimerFragment.
 */
public class CarWashMemberClubQrCodeTimerFragment extends Fragment {

	/**
	 * Host set on attach and cleared on detach; it is only valid between those two calls.
	 */
	Context context;

	/**
	 * Both attach overloads set the field, so it is filled whether the platform calls the Context
	 * form, the Activity form or both.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onAttach(Context)...");

		this.context = context;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onAttach(Activity)...");

		this.context = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onCreateView...");

		return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_timer, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onViewCreated...");

		final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		String programId = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID");
		String programName = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME");
		String orderReferenceId = parametersMap.get("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
		// The order reference and transaction ids may be missing from the map, so they get null
		// checks below.
		String transactionId = parametersMap.get("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID");

		SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
		editor.putString("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", programId);
		editor.putString("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", programName);
		// Plan and vehicle ids are read straight from the map and stored as they are, with no null
		// check.
		editor.putString("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID"));
		editor.putString("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID"));
		// Missing ids are stored as empty strings instead of null, so the key is still written
		// with a value.
		editor.putString("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", (orderReferenceId == null) ? "" : orderReferenceId);
		editor.putString("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", (transactionId == null) ? "" : transactionId);
		// commit writes synchronously, so the saved wash is on disk before the screen finishes
		// building and before any scan can start.
		editor.commit();

		ImageView appLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
		// The logo URL comes from carwashmembership.carWashLogoImageUrl, and Picasso loads it with
		// the context captured on attach.
		Picasso.with(context).load(AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl")).into(appLogoImageView);

		TextView programNameTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);
		programNameTextView.setText(programName);

		TextView instructionsTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_instructions);
		// The instruction text is the member club variant from the content's styles object.
		instructionsTextView.setText(AppManager.getInstance().appContent.optJSONObject("styles").optString("qrCodeActivationInstructionsWashClub"));

		Button scanQrCodeButton = (Button) view.findViewById(R.id.button_car_wash_member_club_scan_qr_code);
		scanQrCodeButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("INFO", "Pressed SCAN QR CODE...");
				v.playSoundEffect(SoundEffectConstants.CLICK);
				((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimerScan", "", false, parametersMap);
			}
		});
	}

	@Override
	public void onDetach() {
		Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onDetach...");
		super.onDetach();

		// Dropping the reference keeps the fragment from holding its activity after detach; code
		// that runs later would see null.
		context = null;
	}
}
