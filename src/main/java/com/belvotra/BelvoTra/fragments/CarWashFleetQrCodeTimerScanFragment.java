/*
 * Scans a machine's QR code with the camera and sends it, with the fleet program id from the
 * fragment arguments, to a timer activation web service. onViewCreated connects a QR-only barcode
 * detector to a camera source. The detector's processor runs on its own thread: it beeps, cuts the
 * code down to the part after "carwashqrcode_", and hands only the first code to the UI thread.
 * processTimerQrCodeFleet opens a modal status dialog before it queues a Volley POST, because the
 * response listeners write into that dialog's views. Pressing close after a success clears the
 * stored timer program keys and shows fleet check-in; after a failure it returns to the QR code
 * timer screen with the same arguments.
 */
package com.belvotra.BelvoTra.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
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

import androidx.annotation.NonNull;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fleet QR code timer scan, written after its member twin CarWashMemberClubQrCodeTimerScanFragment:
 * scans a machine's QR code with the camera and posts it with the fleet program chosen before to
 * activate the machine on the fleet account. It then shows the result in a modal dialog; after a
 * success the stored QR code timer program is cleared and fleet check-in follows.
 */
public class CarWashFleetQrCodeTimerScanFragment extends Fragment {

    /**
     * Host context, set on attach and cleared in onDetach. It builds the detector, the camera
     * source and the dialog, and its monitor keeps detection handling to one frame at a time.
     */
    Context context;

    /**
     * These three dialog views stay null until displayQrCodeStatusDialog runs. The web service
     * listeners write into them, so the dialog must be built before the request is queued.
     */
    TextView responseMessage;
    TextView qrCodeValue;
    ProgressBar progressBar;
    Button closeDialogButton;

    private SurfaceView cameraView;
    /**
     * Pipeline: the camera source feeds preview frames to the detector, and the detector passes
     * its results to the processor set in onViewCreated. The surface view only shows the preview.
     */
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    /**
     * Created on the first frame that contains a code, reused for each later beep, and released in
     * onDetach.
     */
    private ToneGenerator toneGenerator;

    /**
     * Lets each fragment instance send only one request. It is set once, on the detector thread,
     * when the first code is handed to the UI thread.
     */
    private boolean displayedModalDialog = false;
    /**
     * Becomes true only when the response has "error" set to false. The dialog's close button
     * reads it to choose the next screen.
     */
    boolean timerActivationSuccess = false;

    /**
     * Both attach overloads call onAttachToContext, so context gets set whether the platform calls
     * the Context form, the Activity form or both. Setting it twice to the same host does no harm.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerScanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerScanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerScanFragment onCreateView...");
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_fleet_qr_code_timer_scan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetQrCodeTimerScanFragment onViewCreated...");

        // Retrieve aggregated parameters from the previous screen
        Bundle aggregatedParameters = getArguments();
        // The arguments must hold a HashMap under BUNDLE_PARAMETERS_MAP. This map supplies the
        // program id for the request and is passed back unchanged whenever the user returns to the
        // QR code timer screen.
        final HashMap<String, String> parametersMap = (HashMap<String, String>) aggregatedParameters.getSerializable("BUNDLE_PARAMETERS_MAP");

        // This close button leaves the scan without sending anything and returns to the QR code
        // timer screen with the original arguments.
        Button button = (Button) view.findViewById(R.id.button_close);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashFleetQrCodeTimer", "", false, parametersMap);
            }
        });

        boolean googlePlayServicesAvailable = false;
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            googlePlayServicesAvailable = true;
        }
        String logging = "Inside CarWashFleetQrCodeTimerScanFragment (onCreate)... Google Play Services Available [" + googlePlayServicesAvailable + "]... ";

        cameraView = (SurfaceView) view.findViewById(R.id.live_camera_view);
        qrCodeValue = (TextView) view.findViewById(R.id.text_qrcodevalue);
        // The view stays invisible until camera permission is confirmed. displayCameraPreview
        // makes it visible only after its surface callback is in place.
        cameraView.setVisibility(View.INVISIBLE);

        // Limiting the formats to QR_CODE keeps other barcode types out of receiveDetections.
        barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // setRequestedPreviewSize takes width first and then height, so the screen height is
        // requested as the preview width. A 1080 x 2340 px portrait screen asks for 2340 x 1080,
        // and the camera source then picks the closest size the camera supports.
        cameraSource = new CameraSource.Builder(context, barcodeDetector).setRequestedPreviewSize(height, width).setAutoFocusEnabled(true).build();
        logging = logging + "Camera Window Height [" + height + " px]... Camera Window Width [" + width + " px]... ";

        // Runs on the detector's own thread for each processed frame. Any UI work is therefore
        // posted with runOnUiThread.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }
            @Override
            public void receiveDetections(@NonNull Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> qrCodes = detections.getDetectedItems();
                // Frames with no code are ignored. When a frame holds several codes, valueAt(0)
                // takes the first entry in the sparse array, which is not necessarily the one in
                // the centre of the screen.
                if (qrCodes.size() != 0) {
                    // Locks on the host context, so detections are handled one at a time against
                    // the shared tone generator and the displayedModalDialog flag.
                    synchronized (context) {
                        // Each frame that holds a code beeps through one shared tone generator
                        // at volume 100 (the maximum) for 150 ms. This happens even after the
                        // dialog is shown.
                        if (toneGenerator == null) {
                            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                        }
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                        String sQrCodeValue = qrCodes.valueAt(0).rawValue;
                        Log.i("INFO", "QR Code Detected... Value [" + sQrCodeValue + "]");
                        if (sQrCodeValue.contains("carwashqrcode_")) {
                            String[] tokens = sQrCodeValue.split("carwashqrcode_");
                            sQrCodeValue = tokens[tokens.length - 1];
                            Log.i("INFO", "Extracted Numeric QR Code from URL [" + sQrCodeValue + "]");
                        }
                        // A frame that arrives after the fragment has left its activity is
                        // dropped, and the flag stays unset.
                        if (getActivity() != null) {
                            if (!displayedModalDialog) {
                                final String sQrCodeField = sQrCodeValue;
                                // The flag is set on the detector thread before posting, never
                                // reset in this class. After the first code is posted, later
                                // frames no longer open a dialog or send a request.
                                displayedModalDialog = true;
                                // The dialog and the text view have to be touched on the main
                                // thread, so the work is posted there with a final copy of the
                                // code.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i("INFO","Execute Code on Main Thread");
                                        qrCodeValue.setText("QR Code Detected");
                                        processTimerQrCodeFleet(sQrCodeField);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

        logging = logging + "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        // If the detector's native parts are not yet on the device, it reports no detections. The
        // sticky storage-low broadcast shows whether those parts can be downloaded at all.
        if (!barcodeDetector.isOperational()) {
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");
            IntentFilter lowStorageFilter = new IntentFilter(android.content.Intent.ACTION_DEVICE_STORAGE_LOW);
            boolean hasLowStorage;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Registering a null receiver only returns the current sticky storage-low intent,
                // or null when storage is not low. Nothing stays registered afterwards.
                hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter, Context.RECEIVER_EXPORTED) != null;
            } else {
                hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter) != null;
            }
            logging = logging + "Has Low Storage [" + hasLowStorage + "]... ";
            if (hasLowStorage) {
                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // Called last, so the detector, its processor and the camera source all exist before any
        // preview can start.
        configureCamera();

    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerScanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerScanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerScanFragment onDetach...");
        super.onDetach();
        context = null;
        // Frees the camera source built in onViewCreated. The tone generator is released and set
        // to null so that its native resources end with the fragment.
        cameraSource.release();
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /**
     * Either shows the preview at once or asks for the camera permission. After a grant,
     * onRequestPermissionsResult calls this method again, and this time the first branch runs.
     */
    private void configureCamera() {

        // Check camera access permission
        boolean cameraAccessPermissionGranted = false;
        if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraAccessPermissionGranted = true;
        }

        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + cameraAccessPermissionGranted + "]");

        // If access to camera already granted, display camera preview
        if (cameraAccessPermissionGranted) {
            displayCameraPreview();
        // Otherwise request access to camera
        } else {
            // Request code 50000 is the value onRequestPermissionsResult checks for. If the
            // permission is never granted, the preview stays invisible and nothing is scanned.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 50000);
        }
    }

    /**
     * The callback is added before the view is made visible, because the surface is only created
     * for a visible SurfaceView, and surfaceCreated is where the camera starts.
     */
    private void displayCameraPreview() {
        Log.i("INFO", "Display Camera Preview");
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                Log.i("INFO", "Camera Surface Created...");
                try {
                    // The permission is checked again here because start needs it at the moment
                    // the surface appears. An IOException from start is only printed, and the
                    // preview then stays blank.
                    if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(cameraView.getHolder());
                    }
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            }
            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Leaving the screen destroys the surface and stops the camera. A new surface
                // starts the camera again through surfaceCreated.
                cameraSource.stop();
            }
        });
        cameraView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the status dialog and stores its message, spinner and close button in fields for the
     * listeners. The dialog opens with the spinner showing and the close button hidden. Back and
     * outside touches cannot dismiss it, so close, which appears only after a response or an
     * error, is the only way out.
     */
    private void displayQrCodeStatusDialog() {

        Log.i("INFO", "Display QR Code Status Dialog");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog qrCodeStatusDialog = new AlertDialog.Builder(context).create();
        View qrCodeStatusDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_qr_code_status, null);
        qrCodeStatusDialog.setView(qrCodeStatusDialogView);
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        // Component instances
        responseMessage = (TextView) qrCodeStatusDialogView.findViewById(R.id.qr_code_status_description);
        progressBar = (ProgressBar) qrCodeStatusDialogView.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = (Button) qrCodeStatusDialogView.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(View.GONE);

        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                qrCodeStatusDialog.dismiss();

                if (timerActivationSuccess) {
                    // The stored timer keys are cleared before returning to fleet check-in, so no
                    // stale selection carries over.
                    resetStoredParameters();
                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
                }
                // Otherwise return to the QR code timer screen
                else {
                    // The failure and error paths read the arguments again, so the timer screen
                    // gets back the same parameters it passed in.
                    Bundle aggregatedParameters = getArguments();
                    HashMap<String, String> parametersMap = (HashMap<String, String>) aggregatedParameters.getSerializable("BUNDLE_PARAMETERS_MAP");
                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetQrCodeTimer", "", false, parametersMap);
                }
            }
        });

        qrCodeStatusDialog.show();
    }

    /**
     * Clears what CarWashFleetQrCodeTimerFragment stored for the timer.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");
        // Writing empty strings, rather than removing the keys, is what marks the program id, name
        // and POS type as unset.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_TIMER_PROGRAM_ID", "");
        editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_TIMER_PROGRAM_NAME", "");
        editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_TIMER_POS_TYPE", "");
        editor.commit();
    }

    /**
     * This method is invoked for every call on requestPermissions(String[], int).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");

        // Only code 50000 from configureCamera is handled. An empty grantResults array, as when
        // the request is interrupted, counts as a denial.
        if (requestCode == 50000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for CAMERA Granted");

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("INFO", "Call Configure Camera on Main UI Thread");
                            configureCamera();
                        }
                    });
                } else {
                    Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");
                    configureCamera();
                }
            } else {
                Log.i("INFO", "Permission for CAMERA Denied");
            }
        }
    }

    /**
     * Runs at most once per fragment instance, on the main thread. It opens the status dialog
     * first so that the listeners' view fields exist, then POSTs appid, locationid, email,
     * programid, qrcodeid and localtime as JSON. The outcome changes only timerActivationSuccess
     * and the dialog.
     */
    private void processTimerQrCodeFleet(String detectedQrCodeId) {

        Log.i("INFO", "Process Timer QR Code Fleet... QR Code ID [" + detectedQrCodeId + "]");

        // With -1 retries, Volley's DefaultRetryPolicy has no attempt left after the first
        // failure, so a timeout or network error goes straight to the error listener.
        int DEFAULT_MAX_RETRIES = -1;
        float DEFAULT_BACKOFF_MULT = 1f;
        String webserviceUrl = "https://api.carwash-backend.example/ws/iotdevice/timeractivation/processrequestfleet.php";

        // Display modal dialog prompting user to wait while the system processes their request
        displayQrCodeStatusDialog();

        // Obtain parameters passed from the previous screen
        Bundle aggregatedParameters = getArguments();
        HashMap<String, String> parametersMap = (HashMap<String, String>) aggregatedParameters.getSerializable("BUNDLE_PARAMETERS_MAP");
        // The program id comes from the arguments map, not from preferences. If the key is
        // missing, the value is null and the field is left out of the JSON body.
        String selectedProgramId = parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID");
        // Only the date is sent as localtime, in yyyy-MM-dd form and in the device's default time
        // zone; no time of day is included.
        String localTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        // Read location and user email address from preferences
        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A location or email address that was never stored is sent as an empty string.
        final String locationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        final String emailAddress = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", locationId);
        postParams.put("email", emailAddress);
        postParams.put("programid", selectedProgramId);
        postParams.put("qrcodeid", detectedQrCodeId);
        postParams.put("localtime", localTime);

        Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Volley delivers responses on the main thread, so the dialog views can be updated
                // here directly.
                Log.i("INFO", "Web Service Response (Process Timer QR Code Fleet) = [" + response.toString() + "]");
                try {
                    // getBoolean throws when "error" is absent, which leads to the generic
                    // message.
                    boolean error = response.getBoolean("error");
                    if (!error) {
                        timerActivationSuccess = true;
                    }
                    // optString returns an empty string when responseMessage is missing, and the
                    // dialog then shows no text. The close button appears in every outcome.
                    String responseMsg = response.optString("responseMessage");
                    responseMessage.setText(responseMsg);
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);

                } catch (JSONException je) {
                    Log.i("INFO", "Error Parsing JSON (Process Timer QR Code Fleet)... Message [" + je.getMessage() + "]");
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        Response.ErrorListener webServiceResponseError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Timer QR Code Fleet)... Error Message [" + error.getMessage() + "]");
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Android's JSONObject drops keys whose value is null. Any parameter missing from the map
        // is left out of the body.
        JSONObject postParameters = new JSONObject(postParams);

        // Passing a non-null JSON body makes this JsonObjectRequest constructor send a POST.
        JsonObjectRequest customRequest = new JsonObjectRequest(webserviceUrl, postParameters, webServiceResponseListener, webServiceResponseError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Each request carries the access token from AppManager in a custom header.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Prevent Volley from caching the response
        customRequest.setShouldCache(false);

        // Ensure this request is not submitted more than once
        customRequest.setRetryPolicy(new DefaultRetryPolicy(0, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(customRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webserviceUrl + "], Post Parameters [" + postParams.toString() + "]");
    }

}
