/*
 * Shows a fleet customer a wash code, an optional barcode image and instructions for a chosen car
 * wash program, and returns to the fleet check-in view when they finish. On view creation it
 * starts from defaults, lets bundle arguments override them, and lets a code saved in shared
 * preferences override both; with no saved code it asks the web service for one, saves the reply
 * and redraws through refreshView. When a pre-authorization transaction ID is present, a timer
 * polls that transaction's status every 1.5 seconds. A completed status shows the charged amount,
 * stops the timer and enables the Finished button. Finishing clears the saved values, so the next
 * visit requests a fresh code.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashFleetWashCodeFragment extends Fragment {

	/**
	 * Set on attach and cleared to null in onDetach, so code that runs late, such as network
	 * callbacks, may find it null.
	 */
	Context context;
	/**
	 * Window brightness captured in onStart so onStop can put it back after it may have been
	 * forced to full.
	 */
	float currentScreenBrightness;
	
	// Indicates the alphanumeric wash code value to be displayed.
	String sWashCode;
	// Indicates the barcode or QR code value.
	String sBarcodeValue;
	
	// Indicates a UTC timestamp for its creation time, used to display a creation alert if it is > ~ 6 hours old.
	long washCodeTimestampUTC;
	
	// Indicates a type of POS, which selects the instructions shown to the user.
	String sPosType;
	
	// Indicates the type of barcode to display.
	String sBarcodeType;
	
	// If the barcode percent width is less than 0.9, the barcode is resized to that fraction of the screen width.
	String sBarcodePercentWidth;
	
	/**
	 * Service, program and display name of the selected wash, taken from the arguments or restored
	 * from preferences; the program ID "vacuum" changes how Finished behaves.
	 */
	String sCarWashServiceId;
	String sCarWashProgramId;
	String sCarWashProgramName;
	
	/**
	 * Non-null only while status polling is active; processTransactionStatusUpdate also reads this
	 * to ignore replies that arrive after polling stopped.
	 */
	Timer timer;
	/**
	 * A non-empty value marks a pending pre-authorized transaction: it starts polling, disables
	 * the Finished button in refreshView and is sent as the "id" in each status request.
	 */
	String sPreAuthorizationTransactionId;
	
	/**
	 * View references found in onViewCreated and reused by refreshView, checkSmallScreenLayout and
	 * the polling completion handler, so those must only run after the view exists.
	 */
	TextView programName;
	TextView washCodeValue;
	TextView washCodeTimestamp;
	TextView thankYou;
	TextView companyNameText;
	Button finishedButton;
	ImageView barcodeImageViewTopScreen;
	
	/**
	 * Both attach overloads pass to onAttachToContext, so the field is set whichever one the
	 * platform calls.
	 */
	@Override
	public void onAttach(Context context) {
		
		super.onAttach(context);
		
		Log.i("INFO", "Inside CarWashFleetWashCodeFragment onAttach(Context)...");
		this.onAttachToContext(context);
	}
	
	/**
	 * Kept for platforms that only call the Activity overload; it assigns the same field as the
	 * Context overload.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		
	    super.onAttach(activity);
	    
	    Log.i("INFO", "Inside CarWashFleetWashCodeFragment onAttach(Activity)...");
	    
	    this.onAttachToContext(activity);
	}

	private void onAttachToContext(Context context) {
		
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    Log.i("INFO", "Inside CarWashFleetWashCodeFragment onCreate...");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.i("INFO", "Inside CarWashFleetWashCodeFragment onCreateView...");
		// Inflated without attaching to the container, so the fragment system adds the view
		// itself.
		return inflater.inflate(R.layout.fragment_car_wash_fleet_wash_code, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		Log.i("INFO", "Inside CarWashFleetWashCodeFragment onViewCreated...");
		
		// Display the Car Wash logo.
		String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("carWashLogoImageUrl");
		// The logo loads asynchronously through Picasso; it uses the "carwashfleet" section of the
		// app content.
		ImageView imageView = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);
		Picasso.with(context).load(carWashLogoImageUrl).into(imageView);
		
		// Customize the program name value.
		programName = (TextView) view.findViewById(R.id.text_car_wash_fleet_program_name);
		
		// Default variable values.
		sWashCode = ".....";
		// Defaults used when neither arguments nor a saved code supply a value; "....." shows in
		// place of the code until a reply arrives.
		sBarcodeValue = "";
		sPreAuthorizationTransactionId = "";
		washCodeTimestampUTC = 0;
		sPosType = "";
		sBarcodeType = "code39";
		sBarcodePercentWidth = "0.9";
				
		// Restore the stored wash code if the app is re-opened.
		String washCode;
		// Locals hold the saved values so they can be applied as a group, and only if a saved code
		// exists.
		String barcodeValue;
		long timeStampUTC;
		
		String carWashProgramId;
		String carWashProgramName;
		String carWashServiceId;
		String transactionId;
		
		String posType;
		String barcodeType;
		String barcodePercentWidth;
		
		// The arguments carry a serialized map; when it is null, the fields keep the defaults
		// above unless a saved code replaces them.
		HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		
		if (parametersMap != null) {
			
			sCarWashServiceId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_SERVICE_ID");
			sCarWashProgramId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID");
			sCarWashProgramName = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME");
			
			// Each optional key falls back to the same default as above when absent, so a missing
			// barcode type still renders as code39 at 0.9 width.
			sPosType = parametersMap.get("com.belvotra.BelvoTra.KEY_POS_TYPE") == null ? "" : (String) parametersMap.get("com.belvotra.BelvoTra.KEY_POS_TYPE");
			sBarcodeType = parametersMap.get("com.belvotra.BelvoTra.KEY_BARCODE_TYPE") == null ? "code39" : (String) parametersMap.get("com.belvotra.BelvoTra.KEY_BARCODE_TYPE");
			sBarcodePercentWidth = parametersMap.get("com.belvotra.BelvoTra.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : (String) parametersMap.get("com.belvotra.BelvoTra.KEY_BARCODE_PERCENT_WIDTH");
		}
				
		// Reads the same ten keys that the success handler writes and resetStoredParameters
		// clears.
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		washCode = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_WASH_CODE_FLEET", "");
		barcodeValue = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_WASH_BARCODE_FLEET", "");
		timeStampUTC = sharedPreferences.getLong("com.belvotra.BelvoTra.KEY_WASH_CODE_FLEET_TIMESTAMP", 0);
		carWashServiceId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_SELECTED_SERVICE_ID", "");
		carWashProgramId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID", "");
		carWashProgramName = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME", "");
		transactionId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_TRANSACTION_ID", "");
		posType = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_WASH_CODE_FLEET_POS_TYPE", "");
		barcodeType = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_WASH_CODE_FLEET_BARCODE_TYPE", "code39");
		barcodePercentWidth = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", "0.9");
		
		// A non-empty saved code wins over the arguments for every field, including POS type and
		// barcode settings, so reopening the app shows the code issued earlier rather than the new
		// selection.
		if (washCode.isEmpty() == false) {
			
			Log.i("INFO", "Restoring Wash Code View... Wash Code [" + washCode + "], Program ID [" + carWashProgramId + "], Program Name [" + carWashProgramName + "]");
			
			sWashCode = washCode;
			sBarcodeValue = barcodeValue;
			washCodeTimestampUTC = timeStampUTC;
			sCarWashServiceId = carWashServiceId;
			sCarWashProgramId = carWashProgramId;
			sCarWashProgramName = carWashProgramName;
			sPreAuthorizationTransactionId = transactionId;
			
			sPosType = posType;
			sBarcodeType = barcodeType;
			sBarcodePercentWidth = barcodePercentWidth;
			
			// A saved transaction ID means the earlier wash was still awaiting completion, so
			// polling resumes right away.
			if (sPreAuthorizationTransactionId.isEmpty() == false) {
				
				setupStatusCheckTimer();
			}
		}
		
		// Customize the thank you message.
		thankYou = (TextView) view.findViewById(R.id.text_car_wash_fleet_thank_you);
				
		// Customize the wash code value.
		washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_fleet_wash_code);
		
		// Display the wash code timestamp.
		washCodeTimestamp = (TextView) view.findViewById(R.id.text_car_wash_fleet_wash_code_timestamp);
		
		// Display an extra barcode image at the top of the screen.
		barcodeImageViewTopScreen = (ImageView) view.findViewById(R.id.img_car_wash_fleet_barcode_top_screen);
		// The barcode image is shown only when the style value is exactly "Y"; any other value, or
		// an empty one, hides it with GONE so it takes no space.
		String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
		int barcodeVisibility = (displayWashBarcode.isEmpty() == false && displayWashBarcode.equals("Y") ? View.VISIBLE : View.GONE);
		barcodeImageViewTopScreen.setVisibility(barcodeVisibility);
				
		// Customize the instructions value.
		TextView instructions = (TextView) view.findViewById(R.id.text_car_wash_fleet_instructions);
		
		// Time-charge text is set first; a recognised POS type below replaces it with that POS's
		// own instructions.
		if (parametersMap != null && ((String) parametersMap.get("com.belvotra.BelvoTra.KEY_TIME_CHARGE")).equals("Y") == true) {
			
			instructions.setText("Please have the cashier scan this code");
		}
		
		// Five POS types are recognised; each sets its own instructions and enlarges the code text
		// to 30 dp converted to pixels. An empty or unknown type keeps the layout's text and size.
		if (sPosType.isEmpty() == false && "drb".equals(sPosType)) {
			
			instructions.setText("Scan or enter this wash code");
			
			int textSize = AppManager.getInstance().getPixelValueFromDpValue(30);
			washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		else if (sPosType.isEmpty() == false && "ics".equals(sPosType)) {
			
			// The ics text can be overridden from the styles content, with a built-in fallback
			// when that value is empty.
			String addMoneyInstructions = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
			
			if (addMoneyInstructions.isEmpty() == true) {
				
				addMoneyInstructions = "Scan barcode at top of screen or select enter wash code button to manually enter this code";
			}
			
			instructions.setText(addMoneyInstructions);
			
			int textSize = AppManager.getInstance().getPixelValueFromDpValue(30);
			washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		else if (sPosType.isEmpty() == false && "washify".equals(sPosType)) {
			
			instructions.setText("Scan barcode at top of screen or enter this wash code");
			
			int textSize = AppManager.getInstance().getPixelValueFromDpValue(30);
			washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		else if (sPosType.isEmpty() == false && "unitec".equals(sPosType)) {
			
			instructions.setText("Scan barcode at top of screen");
			
			int textSize = AppManager.getInstance().getPixelValueFromDpValue(30);
			washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
			
		else if (sPosType.isEmpty() == false && "hamilton".equals(sPosType)) {
			
			instructions.setText("Please scan or enter code at kiosk");
			
			int textSize = AppManager.getInstance().getPixelValueFromDpValue(30);
			washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		
		// Customize the company name prefix.
		String companyName = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("companyName");
		companyNameText = (TextView) view.findViewById(R.id.text_car_wash_fleet_company_name);
		
		// With no company name the label reads just "Fleet Account"; otherwise the name follows it
		// in parentheses.
		String companyNameSalutation = companyName.isEmpty() ? "Fleet Account" : "Fleet Account (" + companyName + ")";
		companyNameText.setText(companyNameSalutation);
		
		// Take some action when the user is finished with their wash service.
		finishedButton = (Button) view.findViewById(R.id.button_car_wash_fleet_finished);
		// The vacuum program skips the confirmation and resets at once; every other program asks
		// first, and only "Yes" clears the saved code.
		finishedButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View mainView) {
				
				Log.i("INFO", "Pressed FINISHED...");
				mainView.playSoundEffect(SoundEffectConstants.CLICK);
				
				// Exact match on "vacuum", unlike the substring test used when counting review
				// prompts.
				if ("vacuum".equals(sCarWashProgramId) == true) {
					
					resetStoredParameters();
					
					((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
				}
				else {
					
					// Title and message come from the styles content, each falling back to
					// built-in text when empty.
					AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					
					String alertTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
					String alertTitleText = (alertTitle.isEmpty() == true ? "Finished Your Wash?" : alertTitle);
					
					String alertMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
					String alertMessageText = (alertMessage.isEmpty() == true ? "Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code." : alertMessage);
					
					alertDialog.setTitle(alertTitleText);
					alertDialog.setMessage(alertMessageText);
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							
							dialog.dismiss();
						}
					});
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							
							// Redirect to the Car Wash Fleet Check In view.
							dialog.dismiss();
							displayNextView();
						}
					});					
					alertDialog.show();
				}
			}
		});
		
		// Runs after every view reference above is assigned, because refreshView writes to them
		// all.
		refreshView();
		
		// Tests the local value read from preferences, not sWashCode, so a request is sent only
		// when nothing was saved.
		if (washCode.isEmpty() == true) {
			
			getCarWashCodeFleet(sCarWashProgramId, sCarWashServiceId);
		}
		
		// Ensure the "thank you ..." text displays correctly on small screen devices.
		final RelativeLayout contentContainer = (RelativeLayout) view.findViewById(R.id.container_car_wash_fleet_wash_code);
		// Positions are only known after layout, so the small-screen check waits for the first
		// global layout and then removes the listener so it runs once.
		contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				
				CarWashFleetWashCodeFragment.this.checkSmallScreenLayout();
					
				contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
		
		// Looked up again by ID for the animations; these are the same views held in the thankYou
		// field and the local instructions.
		TextView thankYouText = (TextView) view.findViewById(R.id.text_car_wash_fleet_thank_you);
		TextView instructionsText = (TextView) view.findViewById(R.id.text_car_wash_fleet_instructions);
			
		// Configure the "finished" button gradient.
		String buttonAccentColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
		String buttonAccentColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
			
		String buttonAccentColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
			
		// A color counts as set only when it is non-null, not the literal text "null", non-empty
		// and contains "rgb". Both gradient ends must pass, or the single accent color is tried
		// instead.
		boolean isTopLeftSet = (buttonAccentColorTopLeft != null && "null" .equals(buttonAccentColorTopLeft) == false && buttonAccentColorTopLeft.isEmpty() == false);
		boolean isBottomRightSet = (buttonAccentColorBottomRight != null && "null" .equals(buttonAccentColorBottomRight) == false && buttonAccentColorBottomRight.isEmpty() == false);
						
		isTopLeftSet = isTopLeftSet && (buttonAccentColorTopLeft.indexOf("rgb") >= 0);
		isBottomRightSet = isBottomRightSet && (buttonAccentColorBottomRight.indexOf("rgb") >= 0);
					
		if (isTopLeftSet == true && isBottomRightSet == true) {
				
			int startColorLong = AppManager.getInstance().getColorWithRGB(buttonAccentColorTopLeft);
			int endColorLong = AppManager.getInstance().getColorWithRGB(buttonAccentColorBottomRight);
				
			int[] colors = {startColorLong, endColorLong};
			
			// The gradient runs vertically, from the top-left color at the top to the bottom-right
			// color at the bottom, with 8 dp corners.
			GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
			gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
			gradientDrawable.setShape(GradientDrawable.RECTANGLE);
			
			finishedButton.setBackground(gradientDrawable);
		}
		else if (buttonAccentColor.isEmpty() == false && buttonAccentColor.indexOf("rgb") >= 0) {
	            			
            // Fallback: one flat color with the same 8 dp corners. If neither check passes, the
            // button keeps its layout background.
            int rgbColorLong = AppManager.getInstance().getColorWithRGB(buttonAccentColor);
            			
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(rgbColorLong);
            			
            finishedButton.setBackground(gradientDrawable);
		}	
		
		// Apply slide in animations.
		Animation slideDown = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
		// The logo slides in from the top, the text from the left and the button from the bottom.
		Animation slideRight = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
		Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
				
		imageView.startAnimation(slideDown);

		thankYouText.startAnimation(slideRight);
		programName.startAnimation(slideRight);
		instructionsText.startAnimation(slideRight);
		finishedButton.startAnimation(slideUp);
		
		// Applied last, after the background and animation have been set.
		AppManager.getInstance().configureActionButtonFont(context, finishedButton);
	}
	
	@Override
	public void onStart() {
		
	    Log.i("INFO", "Inside CarWashFleetWashCodeFragment onStart...");
	    super.onStart();
	    
	    // Increase screen brightness to ease the scanning process.
		WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes(); 
		// Saved every time, even when brightness is left alone, so onStop always restores whatever
		// was there before.
		currentScreenBrightness = layoutParams.screenBrightness;
				
		String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
		
		if (displayWashBarcode.isEmpty() == false && displayWashBarcode.equals("Y") == true) {
			
			// Full brightness is forced only when the barcode is displayed, the same "Y" test used
			// for its visibility.
			layoutParams.screenBrightness = (float) 1.0; 
			getActivity().getWindow().setAttributes((android.view.WindowManager.LayoutParams) layoutParams); 
		}
	}

	@Override
	public void onStop() {
		
	    Log.i("INFO", "Inside CarWashFleetWashCodeFragment onStop...");
	    super.onStop();
	    
	    // Restore screen brightness to default level.
		WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes(); 
		// Puts back the value captured in onStart; the pair must stay balanced or the window stays
		// at full brightness.
		layoutParams.screenBrightness = currentScreenBrightness; 
		getActivity().getWindow().setAttributes((android.view.WindowManager.LayoutParams) layoutParams);
	}

	@Override
	public void onDetach() {
		
	    Log.i("INFO", "Inside CarWashFleetWashCodeFragment onDetach...");
	    // Polling is stopped here so timer ticks stop sending status requests once the fragment
	    // has no activity.
	    super.onDetach();
	    
	    // Reset context variables.
	    context = null;
	    
	    stopStatusCheckTimer();
	}
	
	/**
	 * Redraws program name, code, barcode, button state and timestamp from the fields. It runs at
	 * view creation and after each new code arrives, so it must be called on the main thread.
	 */
	private void refreshView() {
		
		Log.i("INFO", "Refresh View...");
		
		programName.setText(sCarWashProgramName);
		washCodeValue.setText(sWashCode);
		
		// Display the barcode if the appropriate style variable has been set (Y).
		String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
		
		// Needs both the "Y" style and a non-empty barcode value; before the first reply the value
		// is empty, so no image is requested.
		if (displayWashBarcode.isEmpty() == false && displayWashBarcode.equals("Y") == true && sBarcodeValue.isEmpty() == false) {
			
			try {
				
				// Only the barcode value is URL-encoded; the barcode type goes into the query as
				// it is.
				String barcodeImage = "https://www.washapp.example/lib/barcode/barcode.php?text=" + URLEncoder.encode(sBarcodeValue, "UTF-8") + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
				
				// QR codes use a different image request built from the app ID and the encoded value.
				if (sBarcodeType.equals("qrcode") == true) {
					
					// QR codes use a separate endpoint keyed by app ID and encoded value, and
					// ignore the size parameters.
					barcodeImage = "https://www.washapp.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + URLEncoder.encode(sBarcodeValue, "UTF-8");
				}
					
				Log.i("INFO", "Barcode Image URL [" + barcodeImage + "]");
			
				// A placeholder shows until the image arrives; the callback runs after loading, so
				// any resize happens only once the image is in place.
				Picasso.with(context).load(barcodeImage).placeholder(R.drawable.barcode_image_loading).into(barcodeImageViewTopScreen, new Callback() {
					
					@Override
					public void onSuccess() {
						
						Log.i("INFO", "Barcode Image Load Callback Success");
							
						// A width below 0.9 sets the image to that share of screen width. For
						// example, 0.5 on a 1080 px wide window gives 540 px; QR codes get the
						// same height so they stay square.
						if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
							
							DisplayMetrics displayMetrics = new DisplayMetrics();
							getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
						    int windowWidth = displayMetrics.widthPixels;
						    
						    int updatedWidth = (int) (Double.valueOf(sBarcodePercentWidth) * windowWidth);
						    
						    Log.i("INFO", "Barcode Image... Window Width [" + windowWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + updatedWidth + "]");
						    
						    barcodeImageViewTopScreen.getLayoutParams().width = updatedWidth;
						    
						    if (sBarcodeType.equals("qrcode") == true) {
						    	
						    	barcodeImageViewTopScreen.getLayoutParams().height = updatedWidth;
						    }
						    
						    barcodeImageViewTopScreen.requestLayout();
						}
					}
		        	
					@Override
		            public void onError() {
						
						Log.i("INFO", "Barcode Image Load Callback Error");
		            } 
				});
			}
			catch (Exception exception) {
				
				// Catches encoding failures while building the URL; the image is then simply not
				// requested.
				Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
			}
		}
			
		Log.i("INFO", "Display Barcode [" + displayWashBarcode + "], Barcode Value [" + sBarcodeValue + "]");
		
		// Customize the finished button text based on POS processing.
		boolean finishedButtonEnabled = false;
		
		// With a pending transaction, the button is disabled and relabelled until polling reports
		// completion; with none, it stays enabled as Finished.
		if (sPreAuthorizationTransactionId.isEmpty() == false) {
			
			HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		
			// The time-charge flag from the arguments picks the label; with a null map the label
			// is "Start Cleaning".
			if (parametersMap != null && ((String) parametersMap.get("com.belvotra.BelvoTra.KEY_TIME_CHARGE")).equals("Y") == true) {
							
				finishedButton.setText("Show Phone to Cashier");
			}
			else {
		
				finishedButton.setText("Start Cleaning");
			}
		}
		else {
			
			finishedButtonEnabled = true;
		}
		
		finishedButton.setEnabled(finishedButtonEnabled);
		
		// Zero means no known creation time, as when no code has been issued yet, so the timestamp
		// line is hidden.
		if (washCodeTimestampUTC > 0) {
		
			washCodeTimestamp.setVisibility((View.VISIBLE));
			
			// Shows day, short month, year and 12-hour time with AM/PM, in the device's default
			// locale and time zone.
			SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
			String timestampString = formatter.format(new Date(Long.valueOf(washCodeTimestampUTC)));
			
			washCodeTimestamp.setText("Created on " + timestampString);
			
			double millis = System.currentTimeMillis();
			
			// Six hours is 21,600,000 ms. A code made 6 h 1 min ago triggers the alert and one
			// made 5 h 59 min ago does not; a freshly issued code never does, because its
			// timestamp is the current time.
			if (millis > (washCodeTimestampUTC + (6 * 60 * 60 * 1000) ) ) {
			
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setTitle("Old Wash Code Alert");
				alertDialog.setMessage("The wash code displayed on this screen was generated on " + timestampString + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");
			      
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int which) {
			        	 
			        	 dialog.dismiss();			        	 
			         }
			      });
			      
				alertDialog.show();
			}
			
			Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + millis + "]");
			
		}
		else {
			
			washCodeTimestamp.setVisibility((View.GONE));
		}
	}

	/**
	 * getTop and getBottom are offsets within each view's parent, read after the first layout
	 * pass. When the code's bottom edge lies below the company name's top edge, the two overlap,
	 * so the thank-you and company lines are hidden.
	 */
	private void checkSmallScreenLayout() {
		
		Log.i("INFO", "Check Small Screen Layout...");
		
		int companyNameTextTopY = companyNameText.getTop();
		int washCodeBottomY = washCodeValue.getBottom();
		
		Log.i("INFO", "Global Layout Complete... Company Name Text Top Y [" + companyNameTextTopY + "], Wash Code Bottom Y [" + washCodeBottomY + "]");
			
		// The visibility test makes a second call a no-op once the lines are hidden.
		if (washCodeBottomY > companyNameTextTopY && companyNameText.getVisibility() == View.VISIBLE) {
				
			thankYou.setVisibility(View.GONE);
			companyNameText.setVisibility(View.GONE);
		}
	}
	
	private void resetStoredParameters() {
		
		Log.i("INFO", "Reset Stored Parameters");
		
		// Clear the previously stored wash code values.
		Context context = AppManager.getInstance();
		// Clearing the code to an empty string is what makes the next onViewCreated ignore the
		// other saved values and request a new code.
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_FLEET", "");
		editor.putString("com.belvotra.BelvoTra.KEY_WASH_BARCODE_FLEET", "");
		editor.putLong("com.belvotra.BelvoTra.KEY_WASH_CODE_FLEET_TIMESTAMP", 0);
		editor.putString("com.belvotra.BelvoTra.KEY_SELECTED_SERVICE_ID", "");
		editor.putString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID", "");
		editor.putString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME", "");
		editor.putString("com.belvotra.BelvoTra.KEY_TRANSACTION_ID", "");
		
		editor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_FLEET_POS_TYPE", "");
		editor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_FLEET_BARCODE_TYPE", "");
		editor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", "");
		// commit writes synchronously, so the cleared values are in place before navigation opens
		// the next fragment.
		editor.commit();
	}
	
	/**
	 * Shows the server's message or a generic network message. Cancel returns to check-in, while
	 * Contact Support opens email or the dialer.
	 */
	private void displayWashCodeErrorAlert(String message) {
		
		Log.i("INFO", "Display Wash Code Error Alert [" + message + "]");
		
		// Context falls back from the attached context to the activity. An error response can
		// arrive after onDetach has set the context to null; with no activity it is only logged.
		Context dialogContext = context == null ? getActivity() : context;
		if (dialogContext == null) {
			
			return;
		}
		
		AlertDialog alertDialog = new AlertDialog.Builder(dialogContext).create();
		
		alertDialog.setTitle("Oops!");
		alertDialog.setMessage(message);
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
				
				// The dialog can outlive the fragment's attachment, so navigation is skipped when
				// there is no activity.
				if (getActivity() != null) {
					
					((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
				}
			}
		});
		
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
				
				contactSupport();
			}
		});
		
		alertDialog.show();
	}
	
	private void contactSupport() {
		
		// "email" exactly selects the email path; any other value, including empty, dials the
		// configured phone number.
		String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
		
		Log.i("INFO", "Contact Support [" + contactUsMethod + "]");
		
		if (contactUsMethod.isEmpty() == false && contactUsMethod.equals("email") == true) {
			
			String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
			
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			String osRelease = Build.VERSION.RELEASE;
			String versionString = "v1.5.1";
			
			Intent supportIntent = new Intent(Intent.ACTION_SEND);
			supportIntent.setType("text/email");
			supportIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
			// The leading blank lines leave room for the user's message above the device details
			// line.
			supportIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + manufacturer + " " + model + ", Android OS " + osRelease + ", " + versionString);
			
			// Allow the user to select which email app to be used for sending the message.
			startActivity(Intent.createChooser(supportIntent, "Send Email"));
		}
		else {
		
			String phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
			
			// ACTION_DIAL only fills in the number in the dialer; the user still places the call.
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + phoneNumber));
			
			startActivity(callIntent);
		}
	}
	
	/**
	 * The null check makes this idempotent: the restore path and the success handler can both call
	 * it without starting two timers.
	 */
	private void setupStatusCheckTimer() {
		
		Log.i("INFO", "Setup Status Check Timer");
		
		if (timer == null) {

			timer = new Timer();
			
			// The task runs on the Timer's own background thread, not the main thread; it only
			// queues a network request.
			TimerTask updateCoordinatesTask = new TimerTask() {
				
				@Override
				public void run() {

					CarWashFleetWashCodeFragment.this.getTransactionStatus();
				}
			};
			
			int delay = 1500; // Number of milliseconds before the task is to be first executed.
			int interval = 1500; // Number of milliseconds between successive task executions.
			
			// Fixed-delay scheduling: first run after 1500 ms, then 1500 ms after each run starts.
			// Requests are not awaited, so replies can overlap.
			timer.schedule(updateCoordinatesTask, delay, interval);
		}
	}
	
	private void stopStatusCheckTimer() {
		
		Log.i("INFO", "Stop Status Check Timer");
		
		if (timer != null) {

			// Cancel stops future runs; nulling the field lets setupStatusCheckTimer create a new
			// timer later and marks polling as stopped for status replies.
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Status replies are handed to the main thread, because the dialog and button updates must run
	 * there; with no activity the reply is dropped.
	 */
	private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
		
		Log.i("INFO", "Process Transaction Status Update");
		
		if (getActivity() != null) {
		
			getActivity().runOnUiThread(new Runnable() {
			    
				@Override
			    public void run() {
			            
			    	Log.i("INFO", "UI Thread Run Method");
			    	
			    	String transactionComplete = jsonResponse.optString("transactionComplete");
			    	
			    	// Only "Y" ends polling. Any other value, or a missing field, leaves the timer
			    	// running for the next tick. Responses arriving after polling stopped are ignored.
			    	if (timer != null && transactionComplete.equals("Y") == true) {
			    		
			    		String totalAmount = jsonResponse.optString("totalAmount");
			    		// Amount text is prefixed with the app's currency symbol, so "12.50" shows
			    		// as the symbol followed by 12.50.
			    		String completeMessage = "Your company's fleet account has been charged " + AppManager.getInstance().getCurrencySymbol() + totalAmount + " for your total wash time. Thank you for your visit!";
			    		
			    		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			    		alertDialog.setTitle("Transaction Complete!");
			    		alertDialog.setMessage(completeMessage);
			    		
			    		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
					         public void onClick(DialogInterface dialog, int which) {
					        	 
					        	 dialog.dismiss();
					        	 
					        	 displayNextView();
					         }
					      });
					      
			    		alertDialog.show();
			    		
			    		// Stopping here, on the main thread, sets timer to null, so a second "Y"
			    		// reply processed later fails the check above and shows no second dialog.
			    		stopStatusCheckTimer();
			    		
			    		finishedButton.setText("Finished");
						finishedButton.setEnabled(true);
			    	}
			    }
			});
		}
	}

	/**
	 * Clears the saved code before navigating, so returning to this fragment requests a fresh code
	 * instead of restoring the used one.
	 */
	private void displayNextView() {
		
		Log.i("INFO", "Display Next View");
		
		resetStoredParameters();
		
		((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
	}
	
	/*
		Inputs:		Wash Program ID (service), Wash Service ID (product)
		Web Service:	getcarwashcodefleet.php
		
		Outputs:	Wash Code, Barcode Value, Transaction ID
	*/
	private void getCarWashCodeFleet(final String programId, final String serviceId) {
		
		// Each call requests a newly issued code; the caller only does this when no saved code
		// exists.
		Log.i("INFO", "Get Car Wash Code... Program ID [" + programId + "], Service ID [" + serviceId + "]");
		
		// Get the user's stored email address and location ID.
		Context context = AppManager.getInstance();
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

		// Email and location ID come from preferences and default to empty strings when absent.
		final String emailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
		final String locationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		// Sends only the local calendar date, in yyyy-MM-dd form, in the default time zone.
		String dateString = formatter.format(new Date());
		
		HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		String preauthAmount = "";
		
		// The pre-authorization amount is optional and is sent as an empty value when absent.
		if (parametersMap != null && parametersMap.get("com.belvotra.BelvoTra.KEY_PRE_AUTHORIZATION_AMOUNT") != null) {
			
			preauthAmount = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_PRE_AUTHORIZATION_AMOUNT");
		}
		
		// Only the email is encoded; the other values go into the query as they are.
		String URL = "https://www.washapp.example/ws/mobile/getcarwashcodefleet.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(emailAddress) + "&programid=" + programId + "&serviceid=" + serviceId + "&localtime=" + dateString + "&preauthamount=" + preauthAmount;
		
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
		        
			@Override
		    public void onResponse(JSONObject response) {
		        
				Log.i("INFO", "Web Service Response (Get Car Wash Code Fleet) = [" + response.toString() + "]");
			    
		        try {
		        		    
		        	// A missing "error" field throws JSONException, which is only logged, so the
		        	// user sees no alert and the code stays as "....." on screen.
		        	boolean error = response.getBoolean("error");
		        	
		        	if (error == false) {
		        		
		        		// getString throws if any of the three fields is missing, so the view and
		        		// preferences are updated only when all three are present.
		        		final String washCode = response.getString("washCode");
		        		final String barcodeValue = response.getString("barcodeValue");
		        		final String transactionId = response.getString("transactionId");
		        		
		        		// With no activity the fields are still set and refreshView runs directly
		        		// on the current thread.
		        		if (getActivity() != null) {
						
		        			getActivity().runOnUiThread(new Runnable() {
						    
		        				@Override
						        public void run() {
						            		
		        					Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "], Transaction ID [" + transactionId + "]");
								          
		        					// Update the view.
		        					sWashCode = washCode;
		        					sBarcodeValue = barcodeValue;
		        					
		        					sPreAuthorizationTransactionId = transactionId;
		        					
		        					washCodeTimestampUTC = System.currentTimeMillis();
		        					
		        					refreshView();
						        }
						    });
		        		}
		        		else {
		        			
		        			Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
		        			
		        			// Update the view.
		        			sWashCode = washCode;
							sBarcodeValue = barcodeValue;
							
							sPreAuthorizationTransactionId = transactionId;
							
							washCodeTimestampUTC = System.currentTimeMillis();
							
							refreshView();
		        		}
		        		
		        		// Volley delivers responses on the main thread, where runOnUiThread runs
		        		// its task at once. So the fields read from here on already hold the new
		        		// response's values. Polling starts only while attached.
		        		if (sPreAuthorizationTransactionId.isEmpty() == false && getActivity() != null) {
		        			
		        			setupStatusCheckTimer();
		        		}
		        		
		        		// Store the wash code to be displayed if the app is reloaded.
		        		Context context = AppManager.getInstance();
		        		SharedPreferences sharedPreferences = context.getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		        		SharedPreferences.Editor editor = sharedPreferences.edit();

		        		editor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_FLEET", washCode);
		        		editor.putString("com.belvotra.BelvoTra.KEY_WASH_BARCODE_FLEET", barcodeValue);
		        		editor.putLong("com.belvotra.BelvoTra.KEY_WASH_CODE_FLEET_TIMESTAMP", washCodeTimestampUTC);
		        		editor.putString("com.belvotra.BelvoTra.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
		        		editor.putString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
		        		editor.putString("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
		        		editor.putString("com.belvotra.BelvoTra.KEY_TRANSACTION_ID", sPreAuthorizationTransactionId);

		        		editor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_FLEET_POS_TYPE", sPosType);
		        		editor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_FLEET_BARCODE_TYPE", sBarcodeType);
		        		editor.putString("com.belvotra.BelvoTra.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
		        		
		        		// Each issued code, except vacuum programs, adds one to each review prompt
		        		// counters. This uses a substring match, while the Finished button matches
		        		// "vacuum" exactly.
		        		if (sCarWashProgramId.contains("vacuum") == false) {
		        			
		        			editor.putInt("com.belvotra.BelvoTra.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", sharedPreferences.getInt("com.belvotra.BelvoTra.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1);
			        		editor.putInt("com.belvotra.BelvoTra.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", sharedPreferences.getInt("com.belvotra.BelvoTra.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0) + 1);
			        		editor.putInt("com.belvotra.BelvoTra.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", sharedPreferences.getInt("com.belvotra.BelvoTra.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1);
		        		}
		        		
		        		// A single commit writes the code, settings and counters together.
		        		editor.commit();
		        	}
		        	else {
		        		
		        		String errorMessage = response.getString("errorMessage");

		        		// A server-reported error shows its own message through the error dialog.
		        		displayWashCodeErrorAlert(errorMessage);
		        	}
		        }
		        catch (JSONException exception) {
		        	
		        	Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
		        }
		    }
		};
		
		// Network or HTTP failures show a fixed message; nothing is saved, so the code stays as
		// "....." on screen.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
		        
			@Override
		    public void onErrorResponse(VolleyError error) {
		        
				Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Fleet)... Error Message [" + error.getMessage() + "]");
				
				displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
			}
		};
		
		// A null body makes Volley send a GET; the access token goes in a custom header on this
		// request and on status requests.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(URL, null, successListener, errorListener) {
			
	        @Override
	        public Map<String, String> getHeaders() throws AuthFailureError {
	            
	        	Map<String, String> headers = new HashMap<>();
	        	headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
	            
	        	return headers;
	        }
	    };
		
	    // Set the request to not be cached at the Volley level to ensure the data is current.
	    jsonObjectRequest.setShouldCache(false);
	    
	    // Set the request's timeout policy.  The policy does not retry.
	    DefaultRetryPolicy policy = new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	    jsonObjectRequest.setRetryPolicy(policy);
	    
	    // Add the new request to the request queue and process.
	    AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
	    
	    Log.i("INFO", "Invoked Web Service at URL [" + URL + "]");
	}
	
	/**
	 * Called from the timer thread for each tick. It sends the current transaction ID, and each
	 * reply is passed to processTransactionStatusUpdate.
	 */
	private void getTransactionStatus() {
		
		Log.i("INFO", "Get Transaction Status");
				
		String URL = "https://www.washapp.example/ws/exacta/gettransactionstatus.php";
		
		Map<String, String> params = new HashMap<String, String>();
        
        // The ID is read at call time, so each poll sends the current value.
        params.put("id", sPreAuthorizationTransactionId);
        
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
		        
			@Override
		    public void onResponse(JSONObject response) {
		        
				Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");
				processTransactionStatusUpdate(response);
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
		        
			@Override
		    public void onErrorResponse(VolleyError error) {
		        
				// Failures are only logged; the timer keeps polling, so a transient error just
				// skips one tick.
				Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
			}
		};
		
		// A non-null JSON body makes Volley send a POST with {"id": transactionId}.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(URL, new JSONObject(params), successListener, errorListener) {
			
	        @Override
	        public Map<String, String> getHeaders() throws AuthFailureError {
	            
	        	Map<String, String> headers = new HashMap<String, String>();
	            headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
	            
	        	return headers;
	        }
	    };
		
	    // Set the request to not be cached at the Volley level to ensure the data is current.
	    jsonObjectRequest.setShouldCache(false);
	    
	    // Set the request's timeout policy.  The policy does not retry.
	    DefaultRetryPolicy policy = new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	    jsonObjectRequest.setRetryPolicy(policy);
	    
	    // Add the new request to the request queue and process.
	    AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
	    
	    Log.i("INFO", "Invoked Web Service at URL [" + URL + "], Post Parameters [" + params.toString() + "]");
	}
}
