/*
 * Scans a QR code with the device camera and asks a web service to activate a wash machine for a
 * club member, showing progress and the result in a modal dialog. onViewCreated builds a QR-only
 * barcode detector and a camera source, and configureCamera either shows the preview or requests
 * the camera permission and runs again from the permission callback. The detector's processor runs
 * off the main thread, takes the first code, strips any URL prefix and posts the rest to the UI
 * thread. For two POS types, an asynchronous request returns a transaction id that a Timer polls
 * every 1.5 seconds until the status reports completion. For every other POS type, one synchronous
 * request returns the final result. Fields hold the dialog views, the success flag that decides
 * where the dialog's close button navigates, and the timer and transaction id shared by the
 * polling steps; onDetach releases the camera and tone generator and stops polling.
 */
package com.belvotra.BelvoTra.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted by TabsActivity, whose displayFragment is used for every navigation away from this
 * screen; the fragment expects a serializable HashMap under BUNDLE_PARAMETERS_MAP in its
 * arguments.
 */
public class CarWashMemberClubQrCodeAutomaticScanFragment extends Fragment {

	private BarcodeDetector barcodeDetector;
	private CameraSource cameraSource;
	private SurfaceView cameraView;
	TextView qrCodeValue;
	/**
	 * Set as soon as the first detection is accepted, so each fragment instance opens at most one
	 * status dialog and sends at most one activation request.
	 */
	private boolean displayedModalDialog = false;
	/**
	 * Set in the attach callbacks and cleared in onDetach; it is also the lock object for
	 * detection handling.
	 */
	Context context;
	/**
	 * The three dialog view fields below are assigned by displayQrCodeStatusDialog and written
	 * later by the response handlers, so the dialog must exist before any request is sent.
	 */
	TextView responseMessage;
	ProgressBar progressBar;
	Button closeDialogButton;
	/**
	 * Non-null only while transaction status polling is active; startTimer and stopTimer keep it
	 * that way.
	 */
	Timer timer;
	/**
	 * Chooses the close button's target: the summary screen when true, the QR code automatic
	 * screen when false.
	 */
	boolean washActivationSuccess = false;
	/**
	 * Holds the id returned by the asynchronous activation request; each status poll sends it, and
	 * it stays empty until that response arrives.
	 */
	String sTransactionId = "";
	ToneGenerator toneGenerator;

	public CarWashMemberClubQrCodeAutomaticScanFragment() {
		// The tone generator is created at construction on the music stream at full volume and is
		// released in onDetach.
		toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Context)...");
		// On newer platform levels the Context overload also calls the Activity overload, so this
		// assignment can run twice with the same object; older levels call only the Activity
		// overload.
		onAttachToContext(context);
	}

	@SuppressWarnings( "deprecation" )
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context){
		// Every barcode, dialog and toast call later in this class uses this stored context.
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreate...");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{			
		Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreateView...");
		
		View rootView = inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic_scan, container, false);
		
		return rootView;
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
	{	
		Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onViewCreated...");
		
		// Shared by the close button handler and the scan dispatch below; the POS type key in this
		// map decides which activation path runs.
		final HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		
		Button closeButton = (Button) view.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Leaves the scanner without sending anything, showing the QR code automatic
				// fragment again with the same argument map.
				Log.i("INFO", "Pressed CLOSE...");
				view.playSoundEffect(SoundEffectConstants.CLICK);
			     
			    ((TabsActivity)CarWashMemberClubQrCodeAutomaticScanFragment.this.getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);   
			}
		});
        
        // Check Whether Google Play Services Are Available
    	boolean hasGooglePlayServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    	
    	String sLog = "Inside CarWashMemberClubQrCodeAutomaticScanFragment (onCreate)... ";
    	sLog += "Google Play Services Available [" + hasGooglePlayServices + "]... ";
    	
    	// The preview surface stays invisible until displayCameraPreview has attached its callback
    	// and makes it visible.
    	cameraView = (SurfaceView) view.findViewById(R.id.live_camera_view);
    	qrCodeValue = (TextView) view.findViewById(R.id.text_qrcodevalue);
    	
    	cameraView.setVisibility(View.INVISIBLE);
    	
    	// Set the Barcode Formats You Want the Detector to Look For (if None Set, Will Look for All)
    	barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();
    	
    	// Calculate Dynamic Size of Camera Preview
    	DisplayMetrics displayMetrics = new DisplayMetrics();
    	// The full display size in pixels is used as the requested preview size.
    	getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    	int height = displayMetrics.heightPixels ;
    	int width = displayMetrics.widthPixels ;
    	
    	// The display height is passed as the requested width and the display width as the
    	// requested height, so a 1080x2340 portrait screen asks for a 2340x1080 preview; the
    	// camera source then uses a supported size close to that.
    	cameraSource = new CameraSource.Builder(context, barcodeDetector)
    		.setRequestedPreviewSize(height, width)
    		.setAutoFocusEnabled(true)
    		.build();
    	
    	sLog += "Camera Window Height [" + height + " px]... Camera Window Width [" + width + " px]... ";
    			
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() 
        {

			@Override
			public void release() {
				
			}

			@Override
			public void receiveDetections(Detector.Detections<Barcode> detections)
			{
				// The processor runs on the detector's own thread, so any UI work below is posted
				// to the main thread.
				final SparseArray<Barcode> barcodes = detections.getDetectedItems();
				
				// Frames with no detected code are ignored.
				if (barcodes.size() != 0)
				{
					// Serializes detection handling so two frames cannot both pass the dialog
					// check before the flag is set.
					synchronized(context)
					{					
						// Beep on QR Code Scanned
						toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP,150); //150 is duration in ms
						
						// Only the first detected barcode in a frame is used.
						String sQrCodeId = barcodes.valueAt(0).rawValue;
						Log.i("INFO", "QR Code Detected... Value [" + sQrCodeId + "]");
						
						// Everything after the last marker is kept as the code id. For example, a
						// raw value ending in "/carwashqrcode_4821" becomes "4821", and a value
						// without the marker is sent unchanged.
						if (sQrCodeId.contains("carwashqrcode_"))
						{
							// Extract Numeric QR Code
							String[] parts = sQrCodeId.split("carwashqrcode_");
							sQrCodeId = parts[parts.length-1];
							Log.i("INFO", "Extracted Numeric QR Code from URL [" + sQrCodeId + "]");
						}
						
						// This flag is set on the detector thread before the task is posted and is
						// never cleared in this class. After the first accepted scan, later detections
						// still beep but never open a second dialog or send a second activation.
						if (CarWashMemberClubQrCodeAutomaticScanFragment.this.getActivity() != null && displayedModalDialog == false)
						{
							// The flag is set here, before posting to the UI thread, so frames
							// that arrive while the post is pending are already rejected.
							displayedModalDialog = true;
							final String sQrCodeValue = sQrCodeId;
							
							// Call Code on Main Thread 
				  	  		CarWashMemberClubQrCodeAutomaticScanFragment.this.getActivity().runOnUiThread(new Runnable() {
				  	  			@Override 
				  	  			public void run() 
				  	  			{
				  	  				Log.i("INFO", "Execute Code on Main Thread");
				  	  				qrCodeValue.setText("QR Code Detected");
				  	  				
				  	  				// This repeats the assignment on the main thread; the flag is
				  	  				// already true at this point.
				  	  				displayedModalDialog = true;
				  	  				
				  	  				// Two POS type values use the asynchronous path that polls for
				  	  				// a transaction status. Every other value, including the one
				  	  				// with its own branch, uses the single synchronous request.
				  	  				String sPosType = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_POS_TYPE");
				  	  				
				  	  				if (sPosType.equals("exacta"))
				  	  				{
				  	  					// Exacta Implementation - Asynchronous
				  	  					processAutomaticWashQrCodeMemberAsynchronous(sQrCodeValue);
				  	  				}
				  	  				else if (sPosType.equals("unitec"))
				  	  				{
				  	  					// Unitec Implementation - Asynchronous
				  	  					processAutomaticWashQrCodeMemberAsynchronous(sQrCodeValue);
				  	  				}
				  	  				else if (sPosType.equals("washddi"))
			    					{
				  	  					// WashDDI Implementation - Synchronous
			    						processAutomaticWashQrCodeMemberSynchronous(sQrCodeValue);        	 
			    					}
				  	  				else 
				  	  				{
				  	  					// Default Implementation - Synchronous
			    						processAutomaticWashQrCodeMemberSynchronous(sQrCodeValue);		        	 
			    					}
				  	  				
							  }    
				  	  		});  
						}
					}
				}
			}
        });
        
    	// The detector reports not operational while its detection dependencies are not yet
    	// available, and no detections arrive until they are.
    	boolean isOperational = barcodeDetector.isOperational();
    	sLog += "Barcode Detector Is Operational [" + isOperational + "]... ";
    	
    	if (!isOperational)
    	{
    		 Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");
    		 
    		// Check for Low Storage Before Downloading Barcode Detector Dependencies
	        IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
	        
	        boolean hasLowStorage;    
			// Passing a null receiver only reads the sticky low-storage broadcast; a non-null
			// result means the device currently reports low storage. From API 33 the overload that
			// takes an export flag is used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter, Context.RECEIVER_EXPORTED) != null;
			} else {
				hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter) != null;
			}

	         sLog += "Has Low Storage [" + hasLowStorage + "]... ";
	         
	         if (hasLowStorage)
	         {
	        	 // Low storage is reported only to the user and the log, and the camera setup
	        	 // below still runs.
	        	 Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
	        	 Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
	         }
    	}
        
        // Configure Camera
        configureCamera();
    }
	
	@Override
	 public void onStart() 
	{		
		Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onStart...");
		super.onStart();
	}
	
	@Override
	 public void onStop() 
	{		
		Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onStop...");
		super.onStop();
	}
	
	@Override
	public void onDetach() 
	{
		Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onDetach...");
		super.onDetach();
		
		// The camera source and tone generator are freed here, and the timer is stopped so no
		// status poll starts after the fragment has left its activity.
		context = null;
		cameraSource.release();
		toneGenerator.release();
		
		// Stop Transaction Status Timer
		stopTimer();
	}
	
	private void configureCamera()
	{
		// The permission check uses the application-level instance rather than the fragment's
		// context.
		boolean cameraPermissionGranted = ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
		
		Log.i("INFO", "Configure Camera... Camera Permission Granted [" + cameraPermissionGranted + "]");
		
		// When the permission is missing, the preview is not shown now; onRequestPermissionsResult
		// calls this method again after the user grants it.
		if (cameraPermissionGranted)
    	{
			// Display Camera Preview
			displayCameraPreview();
    	}
		else
    	{
			// Request User to Give (CAMERA) Permission
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 50000);
    	}
	}
	
	private void displayCameraPreview()
	{
		Log.i("INFO", "Display Camera Preview");
		
		// The callback is added before the view is made visible, because the surface is created
		// only once the view becomes visible, and that creation is what starts the camera.
		cameraView.getHolder().addCallback(new SurfaceHolder.Callback() 
		{
		    @Override
		    public void surfaceCreated(SurfaceHolder holder) 
		    {
		    	Log.i("INFO", "Camera Surface Created...");
		    	 
		       try {
		    	   
		       		// The permission is checked again because the camera source can only be
		       		// started with the camera permission granted.
		       		if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
				 	{
				              cameraSource.start(cameraView.getHolder());
				 	}
		          
		       } catch (IOException ie) {
		            // A start failure is only printed; the preview stays blank and no detections
		            // arrive.
		            ie.printStackTrace();
		       }
		 	}

		    @Override
		    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
		    {
		    	Log.i("INFO", "Camera Surface Changed...");
			}

		    @Override
		    public void surfaceDestroyed(SurfaceHolder holder) 
		    {
		    	Log.i("INFO", "Camera Surface Destroyed...");
		        // Stopping on surface destruction lets the camera be started again when the
		        // surface is recreated; full release happens in onDetach.
		        cameraSource.stop();
		    }
		});
		
		cameraView.setVisibility(View.VISIBLE);
	}
	
	private void displayQrCodeStatusDialog()
	{
		Log.i("INFO", "Display QR Code Status Dialog");
		
		// The view can be null if the fragment's view is gone, so the click sound is skipped in
		// that case.
		if (getView() != null)
		{
			 getView().playSoundEffect(SoundEffectConstants.CLICK);
		}
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
		final AlertDialog qrCodeStatusDialog = alertDialogBuilder.create();

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_qr_code_status, null);
		qrCodeStatusDialog.setView(dialogView);
		// The dialog cannot be dismissed by back or an outside touch, so the close button, which
		// stays hidden until a result arrives, is its only exit.
		qrCodeStatusDialog.setCancelable(false);
		qrCodeStatusDialog.setCanceledOnTouchOutside(false);
		// These view references are stored in fields so the network callbacks and the status
		// update can write into this dialog.
		responseMessage = (TextView) dialogView.findViewById(R.id.qr_code_status_description);
		progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_spinner_qr_code_status);
		progressBar.setVisibility(View.VISIBLE);
		closeDialogButton = (Button) dialogView.findViewById(R.id.button_qr_code_status_close);
		closeDialogButton.setVisibility(View.GONE);
	      
		closeDialogButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Log.i("INFO", "Pressed CLOSE");
				
				// Play Sound Effect
				view.playSoundEffect(SoundEffectConstants.CLICK);
				
				qrCodeStatusDialog.dismiss();		
				
				// The field is read at click time, so it reflects whichever response set it last.
				if (washActivationSuccess)
				{
					// Load Car Wash Member Club Summary Fragment
					((TabsActivity)CarWashMemberClubQrCodeAutomaticScanFragment.this.getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);   
				}
				else
				{
					// Reload Car Wash Member Club QR Code Automatic Page
					HashMap<String, String> parametersMap = (HashMap<String, String>) CarWashMemberClubQrCodeAutomaticScanFragment.this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
					
					// Load Car Wash Member Club QR Code Automatic Fragment
					((TabsActivity)CarWashMemberClubQrCodeAutomaticScanFragment.this.getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap); 
				}
			}
		});

		// Display Modal Alert
		qrCodeStatusDialog.show();	
	}
	
	private void resetStoredParameters()
    {
    	Log.i("INFO", "Reset Stored Parameters");
    	
        // Clear Stored QR Code Automatic Program Id, Plan Id, Vehicle Id, Order Reference Ids, and POS Type
        // on Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The keys are overwritten with empty strings rather than removed, so readers see ""
        // instead of a missing value.
        editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
        editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
        editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
        editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
        editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");
        editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");              
        // Commit writes synchronously, so the cleared values are stored before the method returns.
        editor.commit();	
    }
	
	private void startTimer()
	{
		Log.i("INFO", "Start Timer");
	
		// The null check keeps a second timer from starting if this is called again while polling
		// is already running.
		if (timer == null)
		{
			timer = new Timer(); 

			TimerTask task = new TimerTask() 
			{
			    @Override
			    public void run() 
			    {	
			    	// Invoke Get Transaction Status Web Service
			    	getTransactionStatus();         
			    }
			};
			
			// The first poll runs 1.5 seconds after start and then every 1.5 seconds on the
			// timer's own thread; for example, at 1.5 s, 3.0 s and 4.5 s.
			timer.schedule(task, 1500L, 1500L);
		}
	}
	
	private void stopTimer()
    {
		Log.i("INFO", "Stop Timer");
		
		if (timer != null)
		{
			// Cancel drops all scheduled runs but lets a run already in progress finish; nulling
			// the field lets startTimer create a fresh timer later.
			timer.cancel();
			timer = null;
		}
    }
	
	private void processTransactionStatusUpdate(final JSONObject jsonResponse)
    {
		Log.i("INFO", "Process Transaction Status Update");
		
		// Call Code on Main Thread 
    	if (CarWashMemberClubQrCodeAutomaticScanFragment.this.getActivity() != null)
    	{
	    	CarWashMemberClubQrCodeAutomaticScanFragment.this.getActivity().runOnUiThread(new Runnable() 
			{
				@Override 
				public void run() 
				{  
					// Execute Code on UI Thread
					Log.i("INFO", "UI Thread Run Method");
					
					// optString returns an empty string for a missing key, so a reply without
					// transactionComplete counts as still pending and polling continues.
					String transactionComplete = jsonResponse.optString("transactionComplete");
					String responseMessageText = jsonResponse.optString("responseMessage");
					// This local shadows the field of the same name; the field is written only
					// once the transaction is complete.
					boolean washActivationSuccess = jsonResponse.optString("washActivationSuccess").equals("Y");
					
					// The dialog text is updated on every poll, including pending ones, so interim
					// server messages are shown while the spinner keeps running.
					responseMessage.setText(responseMessageText);
					
					if (transactionComplete.equals("Y"))
					{
						// Store Transaction Success Status
					    CarWashMemberClubQrCodeAutomaticScanFragment.this.washActivationSuccess = washActivationSuccess;
					    
					    // Hide Spinner and Display Close Button
						progressBar.setVisibility(View.GONE);
						closeDialogButton.setVisibility(View.VISIBLE);
									
						// Stored program, plan, vehicle, order and POS keys are cleared only after
						// a successful activation.
						if (CarWashMemberClubQrCodeAutomaticScanFragment.this.washActivationSuccess)
						{
							resetStoredParameters();
						}
						
						stopTimer();
					}
				}
		    });
    	}
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		Log.i("INFO", "Got Request Permission Result");
		
		if (requestCode == 50000)
		{
			// An empty result array, which occurs when the request is interrupted, is treated the
			// same as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				Log.i("INFO", "Permission for CAMERA Granted");
				
				if (getActivity() != null)
		    	{
					// Call Configure Camera on Main UI Thread
		    		getActivity().runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							Log.i("INFO", "Call Configure Camera on Main UI Thread");
							
							// Running configureCamera again now finds the permission granted and
							// shows the preview.
							configureCamera();
						}
					});
		    	}
				else
		    	{
		    		Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");
		    		
					// Configure Camera
					configureCamera();
		    	}
			}
			else
			{
				// After a denial the preview stays invisible and nothing is scanned until the
				// screen is opened again.
				Log.i("INFO", "Permission for CAMERA Denied");
			}
		}
	}
	
	/***********************************
	 Service Method
	***********************************/
   private void processAutomaticWashQrCodeMemberSynchronous(String qrCodeId)
   {
	   // Shows the status dialog, builds one POST from the fragment arguments and stored
	   // preferences, and takes the server's reply as the final outcome.
	   Log.i("INFO", "Process Automatic Wash QR Code Member (Synchronous)... QR Code ID [" + qrCodeId + "]");
	   
	   // Display QR Code Status Dialog
	   displayQrCodeStatusDialog();
	   
	   // Construct POST Request
	   // Parameters Needed: Account Email, Location Id, Car Wash Program Id, Plan Id (if Unlimited), QR Code Id, POS Type
	   String url = "";		
	   Map<String, String> params = new HashMap<String, String>();
	   	
	   // Set Member Parameters
	   HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
	   String sCarWashProgramId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID");
	   String sCarWashPlanId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");
	   String sCarWashVehiclePlanId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_PLAN_ID");
	   String sCarWashVehicleId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID");
	   String sVehiclePlanEmailAddress = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_PLAN_EMAIL_ADDRESS");
	   String sCarWashDiscountClubName = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
	   // A missing order reference id is sent as an empty string instead of null; the extras order
	   // id below follows the same rule.
	   String sCarWashDiscountClubOrderReferenceId = (parametersMap.get("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") == null) ? ("") : ((String) parametersMap.get("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID"));
	   String sPosType = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_POS_TYPE");
	   String sExtrasOrderReferenceId = (parametersMap.get("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") == null) ? ("") : ((String) parametersMap.get("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID"));
	   
	   // The localtime value carries only the calendar date as a four-digit year, month and day in
	   // the default locale, with no time of day.
	   String sLocalTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	   
	   // Get Shared Preferences Parameters
	   SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
	   String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
	   String sAccountEmailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
	   // optString gives an empty string when the style key is absent, and that case is mapped to
	   // "N". For example, "Y" together with a non-empty vehicle plan email sends that email; any
	   // other combination sends the signed-in account's email.
	   String sAppLinkedAccountsEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled").isEmpty() ? "N" : AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled");
	   // Note - Only Use Account E-Mail Address Assigned to Vehicle Plan if Linked Accounts are Enabled, and a Vehicle Plan Email Address Exists; Otherwise, Use Default Account E-Mail Address //
	   String sAccountEmailAddressFinal = (sAppLinkedAccountsEnabled.equals("Y") && sVehiclePlanEmailAddress != null && !sVehiclePlanEmailAddress.isEmpty()) ? (sVehiclePlanEmailAddress) : (sAccountEmailAddress);
	   
	   // Retrieve App Device Id //
	   String sDeviceId = AppManager.getInstance().getAppDeviceId();
	   
	   // Determine Domain URL to Invoke
	   String sDomainUrl = "https://www.washservices.example/ws/iotdevice/automaticwashactivation/processrequestmember.php";
	   
	   // Three POS type values each select their own endpoint; any other value keeps the default
	   // endpoint set above.
	   if (sPosType.equals("mobilepos"))
	   {
		   sDomainUrl = "https://www.washservices.example/ws/tunneldevice/processrequestmember.php"; // Tunnel Device Endpoint for Mobile POS //
	   }
	   else if (sPosType.equals("washddi"))
	   {
		   sDomainUrl = "https://www.washservices.example/ws/washddi/automaticwashactivation/processrequestmember.php"; // WashDDI Specific API Call //
	   }
	   else if (sPosType.equals("quest"))
	   {
		   sDomainUrl = "https://www.washservices.example/ws/quest/automaticwashactivation/processrequestmember.php"; // Quest Specific API Call //
	   }
	   
	   url = sDomainUrl;
	   		
       params.put("appid", AppManager.getInstance().getAppId());
       params.put("locationid", sLocationId);
	   params.put("email", sAccountEmailAddressFinal);
	   params.put("programid", sCarWashProgramId);
	   params.put("qrcodeid", qrCodeId);
	   params.put("localtime", sLocalTime); 
	   params.put("planid", sCarWashPlanId);
	   params.put("vehicleid", sCarWashVehicleId);
	   params.put("discountclub", sCarWashDiscountClubName);
	   params.put("discountcluborderid", sCarWashDiscountClubOrderReferenceId);
	   params.put("vehicleplanid", sCarWashVehiclePlanId);
	   params.put("postype", sPosType);
	   params.put("extrasorderid", sExtrasOrderReferenceId);
       params.put("deviceid", sDeviceId);
	   
	   // Request a JSON Object Response from the Provided URL
	   JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(params), new Response.Listener<JSONObject>() {
		   
	    	@Override
	        public void onResponse(JSONObject response) {
	            
				Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member (Synchronous)) = [" + response.toString() +"]");
	            
	            try
	            {	
	            	// Validation of Response Object Here
	            	boolean error = response.getBoolean("error");
	            	
	            	if (error == false)
            		{
            			// The success flag and the cleared preferences are set before the message
            			// is read, so they are already in place when the close button is pressed.
            			washActivationSuccess = true;
            			
            			// Reset Stored Parameters
            			resetStoredParameters();
            			
            			// Program ids containing "vacuum" do not count toward the review-prompt
            			// interaction counters. Each other successful activation adds exactly 1 to
            			// each counter.
            			if (!sCarWashProgramId.contains("vacuum"))
            			{
            				 // Store Preferences to Manage In-App Review Prompt Behavior on Shared Preferences
	        	            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
	        	            
			            	int interactionCountForYelpReviewPrompt = sharedPreferences.getInt("com.belvotra.BelvoTra.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0); // Default of 0 Interactions for Yelp Review Prompt
			            	interactionCountForYelpReviewPrompt += 1;
					            
			            	int interactionCountForGoogleReviewsPrompt = sharedPreferences.getInt("com.belvotra.BelvoTra.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0); // Default of 0 Interactions for Google Reviews Prompt
			            	interactionCountForGoogleReviewsPrompt += 1;
			            	
	        	            SharedPreferences.Editor editor = sharedPreferences.edit();
	        	            // Set Yelp Review Prompt Interaction Count //
	        	            editor.putInt("com.belvotra.BelvoTra.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", interactionCountForYelpReviewPrompt);
	        	            // Set Google Reviews Prompt Interaction Count //
	        	            editor.putInt("com.belvotra.BelvoTra.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", interactionCountForGoogleReviewsPrompt);
	        	            editor.putInt("com.belvotra.BelvoTra.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", sharedPreferences.getInt("com.belvotra.BelvoTra.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1);
	        	            editor.commit();
            			}
            		}
	            	
	            	// The server's message is shown for both success and error replies, and the
	            	// close button then becomes the only way out of the dialog.
	            	String sMessage = response.getString("responseMessage");
	        		responseMessage.setText(sMessage);
	        		
	        		progressBar.setVisibility(View.GONE);
					closeDialogButton.setVisibility(View.VISIBLE);
	            }
	            catch (JSONException ex) {
					 Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member (Synchronous))... Message [" + ex.getMessage() + "]");
					 
					 String sMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";
					 responseMessage.setText(sMessage);
					 
					 progressBar.setVisibility(View.GONE);
					 closeDialogButton.setVisibility(View.VISIBLE);
				 }
	        }
	    }, new Response.ErrorListener() {
	    	@Override
	        public void onErrorResponse(VolleyError error) {
	    		// Network and HTTP failures leave washActivationSuccess false, so closing the
	    		// dialog returns to the QR code automatic screen.
	    		Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member (Synchronous))... Error Message [" + error.getMessage() + "]");
	    		
	    		String sMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";
	    		responseMessage.setText(sMessage);
	    		
	    		progressBar.setVisibility(View.GONE);
				closeDialogButton.setVisibility(View.VISIBLE);
			}
	    }) {
	    	 
	    	 @Override
	         public Map<String, String> getHeaders() throws AuthFailureError {
	             HashMap<String, String> headers = new HashMap<String, String>();
	             // The access token is read from the app manager each time headers are built, so
	             // the current token is sent with each attempt.
	             headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
	             return headers;
	         }
	 	};
	 	
	 	// Cache Control
	   request.setShouldCache(false);
	 	
	   // Retry Policy: Initial Timeout of 0 ms, Max Retries of -1, and Back-Off Multiplier of 1
	   request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
	   
	   // Volley delivers the listener callbacks on the main thread, so they can write to the
	   // dialog views directly.
	   AppManager.getInstance().httpRequestQueue.add(request);
	   
	   Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
	}
   
   /***********************************
	Service Method
   ***********************************/
   private void processAutomaticWashQrCodeMemberAsynchronous(String qrCodeId)
   {
	   // Shows the status dialog and sends the activation request; a successful reply only starts
	   // the polling, and the final result comes from processTransactionStatusUpdate.
	   Log.i("INFO", "Process Automatic Wash QR Code Member (Asynchronous)... QR Code ID [" + qrCodeId + "]");
	   
	   // Display QR Code Status Dialog
	   displayQrCodeStatusDialog();
	   
	   // Construct POST Request
	   // Parameters Needed: Account Email, Location Id, Car Wash Program Id, Plan Id (if Unlimited), QR Code Id, POS Type
	   String url = "";		
	   Map<String, String> params = new HashMap<String, String>();
	   	
	   // Set Member Parameters
	   HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
	   String sCarWashProgramId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID");
	   String sCarWashPlanId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");
	   String sCarWashVehiclePlanId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_PLAN_ID");
	   String sCarWashVehicleId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID");
	   String sCarWashDiscountClubName = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
	   String sCarWashDiscountClubOrderReferenceId = (parametersMap.get("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") == null) ? ("") : ((String) parametersMap.get("com.belvotra.BelvoTra.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID"));
	   String sPosType = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_POS_TYPE");
	   
	   String sLocalTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	   
	   // Get Shared Preferences Parameters
	   SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
	   String sLocationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
	   // Unlike the synchronous path, this path always sends the stored account email and sends no
	   // extras order id.
	   String sEmailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");
	   
	   // Retrieve App Device Id //
	   String sDeviceId = AppManager.getInstance().getAppDeviceId(); 
	   
	   // The two branches send the same parameters and differ only in the endpoint; any POS type
	   // other than the first value uses the second endpoint.
	   if (sPosType.equals("exacta"))
	   {
		   // Exacta Implementation - Asynchronous
       
          url = "https://www.washservices.example/ws/exacta/washbaytriggermember.php";
		
          params.put("appid", AppManager.getInstance().getAppId());
          params.put("locationid", sLocationId);
		  params.put("email", sEmailAddress);
		  params.put("programid", sCarWashProgramId);
		  params.put("qrcodeid", qrCodeId);
		  params.put("localtime", sLocalTime); 
		  params.put("planid", sCarWashPlanId);
		  params.put("vehicleid", sCarWashVehicleId);
		  params.put("discountclub", sCarWashDiscountClubName);
		  params.put("discountcluborderid", sCarWashDiscountClubOrderReferenceId);
		  params.put("vehicleplanid", sCarWashVehiclePlanId);
		  params.put("postype", sPosType);
          params.put("deviceid", sDeviceId);
	   }
	   else
	   {	
		   // Unitec Implementation - Asynchronous
		   
		   url = "https://www.washservices.example/ws/unitec/washbaytriggermember.php";
			
           params.put("appid", AppManager.getInstance().getAppId());
           params.put("locationid", sLocationId);
		   params.put("email", sEmailAddress);
		   params.put("programid", sCarWashProgramId);
		   params.put("qrcodeid", qrCodeId);
		   params.put("localtime", sLocalTime); 
		   params.put("planid", sCarWashPlanId);
		   params.put("vehicleid", sCarWashVehicleId);
		   params.put("discountclub", sCarWashDiscountClubName);
		   params.put("discountcluborderid", sCarWashDiscountClubOrderReferenceId);
		   params.put("vehicleplanid", sCarWashVehiclePlanId);
		   params.put("postype", sPosType);
           params.put("deviceid", sDeviceId);
	   }
	   
	   // Request a JSON Object Response from the Provided URL
	   JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(params), new Response.Listener<JSONObject>() {
		   
	    	@Override
	        public void onResponse(JSONObject response) {
	            
				Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member (Asynchronous)) = [" + response.toString() +"]");
	            
	            try
	            {	
	            	// Validation of Response Object Here
	            	boolean error = response.getBoolean("error");
	            	
	            	// The message is shown before branching, so on success it stays visible with
	            	// the spinner while polling runs.
	            	String sMessage = response.getString("responseMessage");
	        		responseMessage.setText(sMessage);
	            	
	            	// On an error reply no transaction id is read and no polling starts, so the
	            	// dialog ends here.
	            	if (error)
            		{
	            		// Hide Spinner and Display Close Button
						progressBar.setVisibility(View.GONE);
						closeDialogButton.setVisibility(View.VISIBLE);
            		}
	            	else
	            	{
	            		// A missing transactionId throws and leads to the generic error message,
	            		// with no polling started.
	            		String sTransactionId = response.getString("transactionId");
	            		
	            		// Store Transaction Id
	            		CarWashMemberClubQrCodeAutomaticScanFragment.this.sTransactionId = sTransactionId;
              			
	            		// Start Polling for Transaction Status (Every 1.5 Seconds)
	            		startTimer();
	            	}
	            }
	            catch (JSONException ex) {
					 Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member (Asynchronous))... Message [" + ex.getMessage() + "]");
					 
					 String sMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";
					 responseMessage.setText(sMessage);
					 
					 // Hide Spinner and Display Close Button
					 progressBar.setVisibility(View.GONE);
					 closeDialogButton.setVisibility(View.VISIBLE);
				 }
	        }
	    }, new Response.ErrorListener() {
	    	@Override
	        public void onErrorResponse(VolleyError error) {
	    		Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member (Asynchronous))... Error Message [" + error.getMessage() + "]");
	    		
	    		String sMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";
	    		responseMessage.setText(sMessage);
	    		
	    		// Hide Spinner and Display Close Button
				progressBar.setVisibility(View.GONE);
				closeDialogButton.setVisibility(View.VISIBLE);
			}
	    }) {
	    	 
	    	 @Override
	         public Map<String, String> getHeaders() throws AuthFailureError {
	             HashMap<String, String> headers = new HashMap<String, String>();
	             headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
	             return headers;
	         }
	 	};
	 	
	 	// Cache Control
	 	request.setShouldCache(false);
	 	
	 	// Retry Policy: Initial Timeout of 0 ms, Max Retries of -1, and Back-Off Multiplier of 1
	 	request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
	   
	 	AppManager.getInstance().httpRequestQueue.add(request);
	 	
	 	Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
   }
   
   /***********************************
	   Service Method
   ***********************************/
   private void getTransactionStatus()
   {
	   // Runs on the timer thread for each tick; it only queues the request, and the response
	   // handling is moved to the UI thread by processTransactionStatusUpdate.
	   Log.i("INFO", "Get Transaction Status");
	   
	   // Construct POST Request
	   // Parameters Needed: Transaction Id
	   String url = "";		
	   Map<String, String> params = new HashMap<String, String>();
	  
	   // Set Member Parameters
	   HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
	   String sPosType = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_POS_TYPE");
	   
	   // The status endpoint is chosen with the same POS type rule as the asynchronous activation
	   // request.
	   if (sPosType.equals("exacta"))
	   {  
	       // Exacta Implementation
		   url = "https://www.washservices.example/ws/exacta/getwashbaytriggertransactionstatus.php";
	   }
	   else
	   {
	       // Unitec Implementation - Asynchronous
		   url = "https://www.washservices.example/ws/unitec/gettransactionstatus.php";
	   }
	   
       // The only parameter is the id stored by the asynchronous activation response.
       params.put("id", sTransactionId);
	   
	   // Request a JSON Object Response from the Provided URL
	   JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(params), new Response.Listener<JSONObject>() {
		   
	    	@Override
	        public void onResponse(JSONObject response) {
	            
				Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() +"]");
	            
	            // Each reply is handed on, whether pending or complete; only a complete one stops
	            // the timer.
	            processTransactionStatusUpdate(response);
	        }
	    }, new Response.ErrorListener() {
	    	@Override
	        public void onErrorResponse(VolleyError error) {
	    		// A failed poll is only logged; the timer keeps running, so the next tick sends
	    		// the request again.
	    		Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
			}
	    }) {
	    	 
	    	 @Override
	         public Map<String, String> getHeaders() throws AuthFailureError {
	             HashMap<String, String> headers = new HashMap<String, String>();
	             headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
	             return headers;
	         }
	 	};
	 	
	 	// Cache Control
	 	request.setShouldCache(false);
	 	
	 	// Retry Policy: Initial Timeout of 0 ms, Max Retries of -1, and Back-Off Multiplier of 1
	 	request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
	   
	 	AppManager.getInstance().httpRequestQueue.add(request);
	 	
	 	Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
   }
}
