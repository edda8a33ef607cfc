/*
 * Decides where a fleet car-wash user should go and, if no other screen applies, shows a fleet
 * invitation screen. onViewCreated reads the login flag and any saved fleet wash code from shared
 * preferences, then the fleet, membership and styles sections of the app content, and routes the
 * user to sign-in, their wash code, or a check-in screen. If the user is not yet an active fleet
 * member, it asks for fresh app content tagged with a fleet-refresh source and builds the
 * invitation view. A receiver registered in onStart and unregistered in onStop watches for that
 * refresh and reruns the routing through checkActiveFleetMemberStatus.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.BaseActivity;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;

public class CarWashFleetFragment extends Fragment {

	/**
	 * Set by onAttachToContext from whichever onAttach overload the platform calls, and set to
	 * null in onDetach; the logo load, animations and font setup in onViewCreated read it.
	 */
	Context context;
	/**
	 * A new receiver is created on every onStart, and onStop unregisters that same instance, so
	 * the two calls must stay paired.
	 */
	BroadcastReceiver	broadcastReceiver;
	/**
	 * Assigned only on the invitation branch of onViewCreated, before the Picasso callback that
	 * sets its background can run.
	 */
	FrameLayout frameLayout;
	Button contactUsButton;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashFleetFragment onAttach(Context)...");
		// Both overloads funnel into onAttachToContext, so the field ends up holding the host
		// whichever one runs.
		onAttachToContext(context);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashFleetFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.i("INFO", "Inside CarWashFleetFragment onStart...");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // The receiver keeps a reference to this fragment so it can call
        // checkActiveFleetMemberStatus when the refresh it asked for arrives.
        broadcastReceiver = new CarWashFleetFragmentReceiver(CarWashFleetFragment.this);

        // From API 33, registering for a non-system broadcast takes an export flag;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        	getActivity().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
        	getActivity().registerReceiver(broadcastReceiver, intentFilter);
        }
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.i("INFO", "Inside CarWashFleetFragment onStop...");
		// Unregisters the instance created in the matching onStart; unregistering a receiver that
		// was never registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Log.i("INFO", "Inside CarWashFleetFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    Log.i("INFO", "Inside CarWashFleetFragment onCreateView...");
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View fragmentView = inflater.inflate(R.layout.fragment_car_wash_fleet, container, false);
		return fragmentView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashFleetFragment onViewCreated...");
		try {
	    	// Get current app state
	    	SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
	    	boolean userLoggedIn = sharedPrefs.getBoolean("com.belvotra.BelvoTra.KEY_USER_LOGGED_IN", false);
	        // The arguments bundle must be set with these three keys; the catch below handles only
	        // JSONException, so a missing bundle is not caught here.
	        String fragmentId = this.getArguments().getString("FRAGMENT_ID");
	        String menuItemTitle = this.getArguments().getString("MENU_ITEM_TITLE");
	        boolean includeBackButton = this.getArguments().getBoolean("INCLUDE_BACK_BUTTON");
	        
			// Not signed in: the sign-in screen receives this screen's id, title and back-button
			// flag so it can return here after login. The flag goes in as "Y" or "N" because the
			// map holds only strings.
			if (!userLoggedIn) {
			    HashMap<String, String> bundleHashMap = new HashMap<>();
			    
			    bundleHashMap.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
			    bundleHashMap.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
			    bundleHashMap.put("com.belvotra.BelvoTra.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton == false) ? "N" : "Y");
			    bundleHashMap.put("com.belvotra.BelvoTra.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_FLEET"));
			    
		        ((TabsActivity) this.getActivity()).displayFragment("AccountOverview", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_SIGN_IN"), false, bundleHashMap);
			} else {
				// ...then check whether the Fleet customer already has a Fleet wash code
				String fleetCustomerWashCode = sharedPrefs.getString("com.belvotra.BelvoTra.KEY_WASH_CODE_FLEET", "");
				
				// The empty default means a missing key is treated the same as having no fleet
				// wash code.
				if (!fleetCustomerWashCode.isEmpty()) {
					// The member already has a Fleet wash code, so take them to their wash code display
					((TabsActivity) this.getActivity()).displayFragment("CarWashFleetWashCode", "", false, null);
				} else {
					// getJSONObject throws JSONException if the fleet section is absent, which
					// jumps to the catch and skips all further setup. optString gives "" for a
					// missing key, which is not "Y".
					String activeFleetMemberStatus = AppManager.getInstance().appContent.getJSONObject("carwashfleet").optString("activeMember");
					Log.i("INFO", "Car Wash Active Fleet Member [" + activeFleetMemberStatus + "]");
					
					if (activeFleetMemberStatus.equals("Y")) {
						// Is the "Ignore 'Member Activation Method'" setting enabled?
				        String tempFleetAccountIgnoreMemberActivationMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("fleetAccountIgnoreMemberActivationMethod");
				        // Only the exact text "Y" sets this to 1; a missing or different value
				        // leaves 0, so the activation method is honoured.
				        int fleetAccountIgnoreMemberActivationMethodSetting = 0;
	
				        if (!tempFleetAccountIgnoreMemberActivationMethod.isEmpty() && (tempFleetAccountIgnoreMemberActivationMethod.equals("Y"))) {
				        	fleetAccountIgnoreMemberActivationMethodSetting = 1;
				        } else {
				        	fleetAccountIgnoreMemberActivationMethodSetting = 0;				        	
				        }
					    
						String memberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");
		
						// Routing: "attendant" goes to QR scanning, "lpr" to plate-recognition
						// instructions, and any other method goes to fleet check-in. When the
						// ignore setting is 1 the first two are skipped, so "lpr" with ignore "Y"
						// also goes to check-in.
						if (memberActivationMethod.equals("attendant") && (fleetAccountIgnoreMemberActivationMethodSetting == 0)) {
							((TabsActivity) this.getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
						} else if (memberActivationMethod.equals("lpr") && (fleetAccountIgnoreMemberActivationMethodSetting == 0)) {
				        	((TabsActivity) this.getActivity()).displayFragment("CarWashLprInstructions", "", false, null);
						} else {
							((TabsActivity) this.getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
						}
					} else {
				        ((BaseActivity)this.getActivity()).getAppContent("com.belvotra.BelvoTra.SOURCE_CAR_WASH_FLEET_REFRESH");
				        
				        // Set Fragment Background (image)
				        String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
				        // This ImageView is never added to the layout; it is only Picasso's target
				        // so the callback can take its drawable and use it as the container
				        // background.
				        final ImageView backgroundImage = new ImageView(view.getContext());
				        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_fleet_container);
		
				        // Picasso loads asynchronously and calls back later, so the blur and
				        // background work runs after onViewCreated has returned.
				        Picasso.with(view.getContext())
			            .load(backgroundImageUrl)
			            .into(backgroundImage, new Callback() {
	
							@Override
							public void onSuccess() {
							    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
							    String backgroundImageBlurSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
							    
							    // Blur applies when the setting is absent or exactly "Y"; any
							    // other value, such as "N", sets the image unblurred.
							    if (backgroundImageBlurSetting.isEmpty() || (!backgroundImageBlurSetting.isEmpty() && backgroundImageBlurSetting.equals("Y"))) {
								    try {
									    // Blurs cheaply by shrinking to a quarter, blurring, then
									    // scaling back up four times. For example, 1080x1920
									    // becomes 270x480 and then 1080x1920 again. The int casts
									    // truncate, so a width of 1081 comes back as 1080.
									    float scaleBlurSize = 0.25f;      // Some arbitrarily intermediate variable scale size, to decrease our image
										Drawable tempBackgroundImage = backgroundImage.getDrawable();
										// The cast relies on the drawable Picasso placed in the
										// ImageView being a BitmapDrawable.
										Bitmap imageToBeBlurred = ((BitmapDrawable) tempBackgroundImage).getBitmap();

										int reducedWidth = (int)(imageToBeBlurred.getWidth() * scaleBlurSize);
										int reducedHeight = (int)(imageToBeBlurred.getHeight() * scaleBlurSize);
										// Filtering is off for speed; the blur step that follows
										// softens the blocky result.
										final Bitmap smallBitmap = Bitmap.createScaledBitmap(imageToBeBlurred, reducedWidth, reducedHeight, false);
										
										// Now blur the reduced size image
										final Bitmap blurredSmallBitmap = AppManager.getInstance().blurImage(smallBitmap);
										
										// Reuses the same variable as the enlarging factor; 4.00
										// undoes the earlier 0.25.
										scaleBlurSize = 4.00f;  // Now scale it back up, to create the blur effect
										final Bitmap blurredBitmap = Bitmap.createScaledBitmap(blurredSmallBitmap, (int)(blurredSmallBitmap.getWidth() * scaleBlurSize), (int)(blurredSmallBitmap.getHeight() * scaleBlurSize), false);
										
										backgroundImage.setImageBitmap(blurredBitmap);
										// The container takes the blurred drawable just placed in
										// the ImageView.
										frameLayout.setBackground(backgroundImage.getDrawable());
								    } catch (OutOfMemoryError e) {
										Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
										frameLayout.setBackground(backgroundImage.getDrawable());						    	
								    }
							    } else {
									frameLayout.setBackground(backgroundImage.getDrawable());						    	
							    }
							}
	
							@Override
							public void onError() {
							    Log.i("INFO", "Failed to Load Background Image with Picasso...");
							}
							
				        });
				        
					    // Car Wash Fleet content
				        String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashLogoImageUrl");
				        ImageView carWashLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);
				        // Loads the logo straight into the visible view, with no callback.
				        Picasso.with(context)
				        .load(carWashLogoImageUrl)
				        .into(carWashLogoImageView);
				        
				        String carWashFleetInvitationText = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashFleetInvitationText");
				        TextView carWashFleetInvitationTextView = (TextView) view.findViewById(R.id.text_car_wash_fleet_invitation);
				        carWashFleetInvitationTextView.setText(carWashFleetInvitationText);
		
				        contactUsButton = (Button) view.findViewById(R.id.button_car_wash_fleet_contact_us);
				        
				        // The listener only calls contactSupport, which reads its settings at
				        // click time rather than at setup.
				        contactUsButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {
								Log.i("INFO", "Pressed CONTACT US...");
								contactSupport();
							}
						});
		
				        // Text Color
				        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
				        TextView carWashFleetTitleTextView = (TextView) view.findViewById(R.id.text_car_wash_fleet_title);
		
				        // The colour is applied only when the value contains "rgb"; otherwise the
				        // layout's text colours stay.
				        if (!carWashMembershipTextColor.isEmpty()  && (carWashMembershipTextColor.indexOf("rgb") >= 0)) {
				        	int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
				        	carWashFleetTitleTextView.setTextColor(textColor);
				        	carWashFleetInvitationTextView.setTextColor(textColor);
				        }
		
				        // Button Colors
				        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
				        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
				        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
		
				        boolean validButtonTopLeftGradientColor = false;
				        
				        // Besides null and empty, this rejects the literal text "null", which
				        // optString yields for a JSON null value. A value is only accepted if it
				        // contains "rgb".
				        if ((buttonEnabledBackgroundColorTopLeft != null) && (!buttonEnabledBackgroundColorTopLeft.equals("null")) && (!buttonEnabledBackgroundColorTopLeft.isEmpty()) && (buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0)) {
				        	validButtonTopLeftGradientColor = true;
				        }
				        
				        boolean validButtonBottomRightGradientColor = false;
				        
				        if ((buttonEnabledBackgroundColorBottomRight != null) && (!buttonEnabledBackgroundColorBottomRight.equals("null")) && (!buttonEnabledBackgroundColorBottomRight.isEmpty()) && (buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0)) {
				        	validButtonBottomRightGradientColor = true;
				        }
				        
				        // Precedence: a two-colour gradient when both gradient colours are valid,
				        // otherwise a single styled colour, otherwise the button keeps its layout
				        // background.
				        if (validButtonTopLeftGradientColor && validButtonBottomRightGradientColor) {
				        	int buttonGradientColorTopLeft = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
				        	int buttonGradientColorBottomRight = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
		
				        	int[] buttonColors = new int[] { buttonGradientColorTopLeft, buttonGradientColorBottomRight };
				        	// With TOP_BOTTOM the first colour fills the top edge and the second
				        	// the bottom.
				        	GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonColors);
				        	// Corners of 8 dp are converted to pixels so the radius looks the same
				        	// at any screen density.
				        	gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				        	gd.setShape(GradientDrawable.RECTANGLE);
				        	contactUsButton.setBackground(gd);
				        } else if (!carWashMembershipButtonColor.isEmpty()  && (carWashMembershipButtonColor.indexOf("rgb") >= 0)) {
				        	int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
				            GradientDrawable gd = new GradientDrawable();
				            gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				            gd.setShape(GradientDrawable.RECTANGLE);
				            gd.setColor(buttonColor);
				            contactUsButton.setBackground(gd);
				        }
		
				        // Set entry animations
				       	Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
				       	Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
				       	Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
				       	carWashLogoImageView.startAnimation(slideInTopFadeIn);
				       	carWashFleetTitleTextView.startAnimation(slideInLeftFadeIn);
				       	// The title and invitation share one Animation instance, so they slide in
				       	// together.
				       	carWashFleetInvitationTextView.startAnimation(slideInLeftFadeIn);
				       	contactUsButton.startAnimation(slideInBottomFadeIn);
				       	
				       	// Set localized strings
				       	carWashFleetTitleTextView.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_FLEET_FRAGMENT_TITLE"));
				       	contactUsButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CAR_WASH_FLEET_FRAGMENT_CONTACT_US"));
				       	
				        // Configure the Car Wash App default fonts
				        AppManager.getInstance().configureActionButtonFont(context, contactUsButton);
					}
				}
			}
		} catch(JSONException e) {
			Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
		}
	}

	@Override
	public void onDetach() {
	    Log.i("INFO", "Inside CarWashFleetFragment onDetach...");
		super.onDetach();
		// Drops the reference after detaching so the fragment does not keep the host activity
		// alive.
		context = null;
	}
	
	/**
	 * Any method other than "email", including an empty one, opens the dialer. ACTION_DIAL only
	 * pre-fills the number, so no call is placed and no call permission is needed.
	 */
	private void contactSupport() {
		String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
		Log.i("INFO", "Contact Support [" + contactUsMethod + "]");
		
		if (contactUsMethod.isEmpty() || !contactUsMethod.equals("email")) {
			String phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
			
	        // Open Phone app
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + phoneNumber));
			startActivity(callIntent);
		} else {
	        // Open Email app
			String defaultContactEamilAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
			String fleetAccountContactEmailAddress = AppManager.getInstance().appContent.optJSONObject("styles").optString("fleetAccountContactEmail");
			String contactEmailAddress;
		      	     				
			// The fleet-specific address is used only if it is non-empty and passes the activity's
			// isValidEmail check; otherwise the general contact address is used.
			if (fleetAccountContactEmailAddress.isEmpty() || !((TabsActivity)this.getActivity()).isValidEmail(fleetAccountContactEmailAddress)) {
				contactEmailAddress = defaultContactEamilAddress;
			} else {
				contactEmailAddress = fleetAccountContactEmailAddress;
			}
			
		    Intent emailAppIntent = new Intent(Intent.ACTION_SEND);
		    emailAppIntent.setType("text/email");
		     
		    emailAppIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { contactEmailAddress });
		    // The leading blank lines leave room for the user's message above a footer giving
		    // device maker, model, OS release and a fixed app version string.
		    emailAppIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n" +
		    		"-------------------------------------\n" +
		    		"To help us debug issues:\n" +
		    		android.os.Build.MANUFACTURER +
		    		" " + android.os.Build.MODEL + ", " +
		    		"Android OS " + android.os.Build.VERSION.RELEASE + ", " +
		    		"v1.5.1");

	     	// The chooser lets the user pick which app sends the message instead of going straight
	     	// to a default app.
	     	startActivity(Intent.createChooser(emailAppIntent, "Send Email"));		
		}
	}
	
    /**
     * Runs after a refresh this screen requested. It routes by activation method unless the
     * ignore-activation-method setting is "Y", as onViewCreated does. If
     * activeMember is still not "Y", the invitation screen stays as it is.
     */
    private void checkActiveFleetMemberStatus() {
        // Unlike onViewCreated, this does not check the login flag or a saved wash code again; it
        // relies on the screen having reached the invitation branch, which is where the refresh is
        // requested.
        String activeFleetMember = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("activeMember");
        Log.i("INFO", "Car Wash Active Fleet Member [" + activeFleetMember + "]");
        
        if (activeFleetMember.equals("Y")) {
			// The member just became an Active Fleet Member, so take them to the check-in method screen, based on the Member Activation Method  
    		String memberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");
    		// The same ignore rule as onViewCreated, held as a boolean: only the exact text "Y"
    		// counts.
    		boolean ignoreMemberActivationMethod = "Y".equals(AppManager.getInstance().appContent.optJSONObject("styles").optString("fleetAccountIgnoreMemberActivationMethod"));

			if (memberActivationMethod.equals("attendant") && !ignoreMemberActivationMethod) {
				((TabsActivity) this.getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
			} else if (memberActivationMethod.equals("lpr") && !ignoreMemberActivationMethod) {
	        	((TabsActivity) this.getActivity()).displayFragment("CarWashLprInstructions", "", false, null);
			} else {
				((TabsActivity) this.getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
			}
        }
    }

    // Broadcast Receiver for refreshed app content
    public class CarWashFleetFragmentReceiver extends BroadcastReceiver {

    	/**
    	 * The fragment whose routing is rerun; set once through the constructor.
    	 */
    	private CarWashFleetFragment fragment;

        public CarWashFleetFragmentReceiver(CarWashFleetFragment fragment){
            this.fragment = fragment;
        }
    
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.i("", "CarWashFleetFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

        	// The filter registers only this action, but the check keeps other actions from
        	// triggering routing.
        	if ("com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED".equals(intent.getAction())) {
                // Only content refreshes that carry the fleet-refresh source set in onViewCreated
                // trigger rerouting; refreshes requested by other screens are ignored.
                if ("com.belvotra.BelvoTra.SOURCE_CAR_WASH_FLEET_REFRESH".equals(intent.getStringExtra("com.belvotra.BelvoTra.SOURCE"))) {
                	fragment.checkActiveFleetMemberStatus();
                }
        	}
        }
    }

}
