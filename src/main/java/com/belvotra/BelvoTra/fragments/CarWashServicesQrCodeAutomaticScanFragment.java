/*
 * Scans QR codes with the camera and, once a code is read, asks a web service to start the wash
 * purchase described by the fragment's argument map, showing progress in a modal dialog.
 * onViewCreated wires a barcode detector to a camera source, and configureCamera either shows the
 * preview or requests camera permission, whose result re-enters configureCamera. The first
 * accepted code passes a check-in timeout test and then, by POS type, goes to a single request
 * whose reply ends the flow, or to a request that returns a transaction id polled every 1.5
 * seconds until the server reports completion. The dialog's message, spinner and close button are
 * fields shared by all response handlers, and washActivationSuccess decides where the close button
 * navigates.
 */
package com.belvotra.BelvoTra.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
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

public class CarWashServicesQrCodeAutomaticScanFragment extends Fragment {

    /**
     * Host context stored by onAttachToContext; it builds the detector, camera source and dialogs,
     * and it is the lock object for detection handling. It is nulled in onDetach.
     */
    Context context;

    private BarcodeDetector barcodeDetector;

    private SurfaceView cameraView;

    TextView qrCodeValue;

    private CameraSource cameraSource;

    /**
     * Set once the first scanned code is handed to a purchase request; after that every later
     * detection is ignored, so one fragment instance sends at most one purchase.
     */
    private boolean displayedModalDialog = false;

    /**
     * Set when the check-in timeout alert is shown; it also blocks any purchase from this fragment
     * instance, since the purchase branch requires it to be false.
     */
    private boolean displayedTimeoutAlert = false;

    TextView responseMessage;

    ProgressBar progressBar;

    Button closeDialogButton;

    Timer timer;

    /**
     * Read by the status dialog's close button to choose between the post-purchase screen and
     * returning to the automatic purchase screen. Both the single-request path and the polling
     * path set it.
     */
    boolean washActivationSuccess = false;

    /**
     * Transaction id returned by the asynchronous purchase request and sent on every status poll;
     * it stays empty until that request succeeds.
     */
    String sTransactionId = "";

    /**
     * Both onAttach overloads route to onAttachToContext, so context is set whichever of them the
     * platform calls; if both run, the same host is simply stored twice.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onCreateView...");
        // Inflate the layout for this fragment.
        View view = inflater.inflate(R.layout.fragment_car_wash_services_qr_code_automatic_scan, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onViewCreated...");

        // The arguments must hold a serializable map under this key, or the casts and lookups
        // below fail. The same map is passed back when the user closes the scan screen, so the
        // previous screen can restore its selection.
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sOrderReferenceId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_ORDER_REFERENCE_ID");
        String sCarWashProgramId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID");
        String sCarWashProgramName = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME");
        String sPosType = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_POS_TYPE");

        Log.i("INFO", "Order Reference ID [" + sOrderReferenceId + "], Program ID [" + sCarWashProgramId + "], Program Name [" + sCarWashProgramName + "], POS Type [" + sPosType + "]");

        Button closeButton = (Button) view.findViewById(R.id.button_close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CLOSE...");

                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);
            }
        });

        // Only logged through the buffer below; the scan setup continues whether or not Play
        // Services is reported as available.
        int googleApiAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        boolean googleApiAvailable = googleApiAvailability == ConnectionResult.SUCCESS;

        String sLogMessageBuffer = "Inside CarWashServicesQrCodeAutomaticScanFragment (onCreate)... Google Play Services Available [" + googleApiAvailable + "]... ";

        cameraView = view.findViewById(R.id.live_camera_view);

        qrCodeValue = view.findViewById(R.id.text_qrcodevalue);

        // The preview stays hidden until displayCameraPreview has registered its surface callback,
        // so the camera surface only becomes active once permission is known to be granted.
        cameraView.setVisibility(SurfaceView.INVISIBLE);

        // Restricting the detector to QR codes keeps other barcode symbologies from reaching
        // receiveDetections.
        barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int second = displayMetrics.heightPixels;
        int first = displayMetrics.widthPixels;

        // The requested preview size is given the screen height first and the screen width second,
        // for example 2340 then 1080 on a 1080 by 2340 px portrait screen; autofocus is enabled so
        // codes held close can be read.
        cameraSource = new CameraSource.Builder(context, barcodeDetector).setRequestedPreviewSize(second, first).setAutoFocusEnabled(true).build();

        sLogMessageBuffer += "Camera Window Height [" + second+ " px]... Camera Window Width [" + first + " px]... ";

        // receiveDetections is called by the vision library off the main thread for each processed
        // frame, so all UI work and purchase dispatch below is posted to the UI thread.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                // An empty array means this frame held no QR code, and the frame is skipped
                // without touching any state.
                final SparseArray<Barcode> qrcodes = detections.getDetectedItems();

                if (qrcodes.size() != 0) {
                    // Detection handling is serialized on the host context so two frames cannot
                    // run the parsing and dispatch steps at the same time.
                    synchronized (context) {

                        // Only the first detected code in the frame is used; any other codes in
                        // the same frame are ignored.
                        String sQrCodeValue = qrcodes.valueAt(0).rawValue;

                        Log.i("INFO", "QR Code Detected... Value [" + sQrCodeValue + "]");

                        // Handle QR codes that carry a URL instead of a plain numeric code
                        if (sQrCodeValue.contains("carwashqrcode_")) {

                            // A URL-form code is reduced to the text after its last marker, for
                            // example "abc/carwashqrcode_12345" splits into "abc/" and "12345",
                            // and "12345" is kept. A value without the marker is used as read.
                            String[] sQrCodeTokens = sQrCodeValue.split("carwashqrcode_");
                            sQrCodeValue = sQrCodeTokens[sQrCodeTokens.length - 1];

                            Log.i("INFO", "Extracted Numeric QR Code from URL [" + sQrCodeValue +"]");
                        }

                        // The detector can deliver frames after the fragment has left its
                        // activity, and then there is no activity to post to, so the frame is
                        // dropped.
                        if (getActivity() != null) {
                            // This check runs on the detector thread while the flag is set on the
                            // UI thread, so several frames may pass it before the first posted
                            // runnable runs; the repeat check inside the runnable is what ensures
                            // a single purchase.
                            if (! displayedModalDialog) {

                                final String sQrCodeValueConstant = sQrCodeValue;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i("INFO", "Execute Code on Main Thread");

                                        // The tone plays for 150 ms, and the generator is released
                                        // 300 ms later through the text view's message queue, so
                                        // release never cuts the tone short.
                                        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                                        qrCodeValue.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                toneGenerator.release();
                                            }
                                        }, 300);

                                        qrCodeValue.setText("QR Code Detected");

                                        // The timeout is a configuration string in seconds; an
                                        // empty value or zero or less disables the check-in expiry
                                        // test entirely.
                                        String qrCodeTimeoutSeconds = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashQrCodeTimeoutSeconds");

                                        if (!qrCodeTimeoutSeconds.isEmpty() && Double.valueOf(qrCodeTimeoutSeconds) > 0) {

                                            long lQrCodeCheckinTimestamp = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getLong("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", 0);
                                            // Example: a timeout of "300" and a stored check-in
                                            // time of 1,000,000 ms give a threshold of 1,300,000
                                            // ms; a current time of 1,400,000 ms is past it, so
                                            // the alert below is shown.
                                            long lQrCodeTimestampThresholdMilliseconds = (long) (Double.valueOf(qrCodeTimeoutSeconds) * 1000) + lQrCodeCheckinTimestamp;
                                            long lCurrentTimestamp = System.currentTimeMillis();

                                            Log.i("INFO", "QR Timeout Seconds [" + qrCodeTimeoutSeconds + "], Check In Timestamp [" + lQrCodeCheckinTimestamp + "], Timeout Threshold [" + lQrCodeTimestampThresholdMilliseconds + "], Current Timestamp [" + lCurrentTimestamp + "]");

                                            // A stored check-in time of 0, which
                                            // resetStoredParameters writes, means there is no
                                            // pending check-in, so an expiry test against it would
                                            // be meaningless and is skipped.
                                            if (lQrCodeCheckinTimestamp > 0 && lQrCodeTimestampThresholdMilliseconds < lCurrentTimestamp && !displayedTimeoutAlert) {

                                                displayedTimeoutAlert = true;

                                                Log.i("INFO", "Display Timeout Alert");

                                                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                                alertDialog.setTitle("Please Check In Again");
                                                alertDialog.setMessage("\nSince your wash purchase happened some time ago, you will need to check in again so we can verify your location.\n\nYour unredeemed purchase is saved and can be redeemed after you check in again.");
                                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();

                                                        ((TabsActivity)getActivity()).displayFragment("CarWashServices", "", false, null);
                                                    }
                                                });
                                                alertDialog.show();

                                                // Returning here leaves displayedModalDialog false,
                                                // but displayedTimeoutAlert now blocks every later
                                                // detection, so no purchase is sent once the alert
                                                // has appeared.
                                                return;
                                            }
                                        }

                                        // This is the authoritative check on the UI thread:
                                        // setting the flag before dispatch makes every other
                                        // queued runnable skip the purchase.
                                        if (! displayedTimeoutAlert && ! displayedModalDialog) {

                                            displayedModalDialog = true;

                                            String sPosType = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_POS_TYPE");

                                            // Two POS types use the asynchronous trigger-then-poll
                                            // flow; "washddi" and any other type, including
                                            // unknown values, use the single-request flow. A
                                            // missing POS type entry would throw here.
                                            if (sPosType.equals("exacta")) {

                                                processAutomaticWashQrCodePurchaseAsynchronous(sQrCodeValueConstant);
                                            } else if (sPosType.equals("unitec")) {

                                                processAutomaticWashQrCodePurchaseAsynchronous(sQrCodeValueConstant);
                                            } else if (sPosType.equals("washddi")) {

                                                processAutomaticWashQrCodePurchaseSynchronous(sQrCodeValueConstant);
                                            } else {

                                                processAutomaticWashQrCodePurchaseSynchronous(sQrCodeValueConstant);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

        sLogMessageBuffer += "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        // When the detector's native dependencies are not yet available, no codes will be
        // detected; the low-storage case is reported because the dependencies cannot be downloaded
        // without free space.
        if(!barcodeDetector.isOperational()){

            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

            IntentFilter deviceStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);

            boolean hasLowStorage;

            // Registering a null receiver returns the sticky low-storage broadcast if one is
            // currently active, so a non-null result means storage is low. From API 33 on, an
            // export flag is required in this call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                hasLowStorage = getActivity().registerReceiver(null, deviceStorageFilter, Context.RECEIVER_EXPORTED) != null;
            } else {

                hasLowStorage = getActivity().registerReceiver(null, deviceStorageFilter) != null;
            }

            sLogMessageBuffer += "Has Low Storage [" + hasLowStorage + "]... ";

            if(hasLowStorage){
                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // The camera is configured even if the detector is not operational, so the preview still
        // appears.
        configureCamera();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onStop...");
        super.onStop();
    }

    /**
     * Stops polling and frees the camera when the fragment leaves its activity, so no status
     * requests or frame callbacks keep running for a detached screen.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onDetach...");
        super.onDetach();
        context = null;

        cameraSource.release();

        // Stop Transaction Status Timer

        stopTimer();
    }

    /**
     * Uses the application-wide context for the permission check, so the check works without the
     * fragment's own context.
     */
    private void configureCamera() {

        boolean hasCameraPermissionGranted = ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + hasCameraPermissionGranted + "]");

        if (hasCameraPermissionGranted) {
            displayCameraPreview();
        } else {
            // The request code 50000 is matched in onRequestPermissionsResult, which calls this
            // method again once permission is granted.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 50000);
        }
    }

    /**
     * Must only run with camera permission, because surfaceCreated starts the camera source; the
     * permission is checked again there before start.
     */
    private void displayCameraPreview() {

        Log.i("INFO", "Display Camera Preview");

        // The camera source is tied to the surface lifecycle: it starts when the surface is
        // created and stops when it is destroyed, so leaving and returning to the screen restarts
        // the preview.
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

                Log.i("INFO", "Camera Surface Created...");

                try {

                    if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                        Log.i("INFO", "Camera Source Start");

                        cameraSource.start(cameraView.getHolder());
                    }
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

                cameraSource.stop();
            }
        });

        // Making the view visible after the callback is added lets the surface be created with the
        // callback already registered, which triggers surfaceCreated and starts the camera.
        cameraView.setVisibility(SurfaceView.VISIBLE);
    }



    /**
     * Must run before any purchase response arrives, because the response handlers write to the
     * message, spinner and close button fields assigned here; both purchase methods call it first.
     */
    private void displayQrCodeStatusDialog() {

        Log.i("INFO", "Display QR Code Status Dialog");

        getView().playSoundEffect(android.view.SoundEffectConstants.CLICK);

        AlertDialog qrCodeStatusDialog = new AlertDialog.Builder(context).create();

        View qrCodeStatusDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_qr_code_status, null);

        qrCodeStatusDialog.setView(qrCodeStatusDialogView);

        // The dialog cannot be dismissed by back or by touching outside, so the close button,
        // shown only when a result is known, is the only way out.
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        responseMessage = (TextView) qrCodeStatusDialogView.findViewById(R.id.qr_code_status_description);

        progressBar = qrCodeStatusDialogView.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = (Button) qrCodeStatusDialogView.findViewById(R.id.button_qr_code_status_close);
        // Hidden while the request is in flight; each response, error and poll completion path
        // makes it visible again together with hiding the spinner.
        closeDialogButton.setVisibility(View.GONE);

        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed CLOSE");

                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                qrCodeStatusDialog.dismiss();

                // On success the pending purchase is no longer needed, so the user is sent
                // forward; on failure the same argument map is passed back so the purchase can be
                // retried from the automatic purchase screen.
                if (washActivationSuccess) {

                    JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");

                    String sEnableSingleWashClaimTicketNavigation = styles.optString("enableSingleWashClaimTicketNavigation");

                    // Only the exact value "Y" enables navigation to the claim tickets screen; an
                    // empty or any other value falls back to the first bottom tab.
                    if (!sEnableSingleWashClaimTicketNavigation.isEmpty() && sEnableSingleWashClaimTicketNavigation.equals("Y")) {

                        ((TabsActivity)getActivity()).displayFragment("CarWashClaimTickets", "", false, null);
                    } else {

                        // The first child of the bottom button bar carries its menu item as a view
                        // tag; its ids are used to highlight that tab and show its fragment, as if
                        // the user had tapped it.
                        LinearLayout buttonBar = ((TabsActivity)getActivity()).getBottomButtonBar();

                        LinearLayout tab1Layout = (LinearLayout) buttonBar.getChildAt(0);
                        TabsActivity.MenuItem tab1MenuItem = (TabsActivity.MenuItem)tab1Layout.getTag();

                        String sFragmentId = tab1MenuItem.getFragmentId();
                        String sMenuItemId = tab1MenuItem.getMenuItemId();

                        ((TabsActivity)getActivity()).highlightSelectedTab(sMenuItemId);

                        ((TabsActivity)getActivity()).displayFragment(sFragmentId, "", false, null);
                    }

                } else {

                    HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);
                }
            }
        });


        qrCodeStatusDialog.show();
    }


    /**
     * Clears the saved pending purchase once a wash is activated. Writing 0 as the check-in time
     * is what turns off the expiry test in the detection handler, which treats 0 as no check-in.
     * commit writes synchronously.
     */
    private void resetStoredParameters() {

        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences globalSharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = globalSharedPreferences.edit();

        editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
        editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
        editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
        editor.putString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "");
        editor.putLong("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", (long) 0);

        editor.commit();
    }


    /**
     * The null check keeps repeated calls from creating a second timer, so at most one polling
     * loop runs.
     */
    private void startTimer() {

        Log.i("INFO", "Start Timer");

        if (timer == null) {

            timer = new Timer();

            TimerTask timerTask = new TimerTask() {
                public void run() {
                    getTransactionStatus();
                }
            };

            // The first poll runs 1.5 seconds after start, then one every 1.5 seconds on the
            // timer's own thread, until stopTimer cancels it.
            timer.schedule(timerTask, 1500, 1500);
        }
    }


    /**
     * Cancelling and clearing the reference lets a later startTimer create a fresh timer, since a
     * cancelled Timer cannot be scheduled again.
     */
    private void stopTimer() {

        Log.i("INFO", "Stop Timer");

        if (timer != null) {

            timer.cancel();
            timer = null;
        }
    }


    /**
     * Called from each poll response; all UI updates are posted to the UI thread, and nothing
     * happens if the fragment has no activity any more.
     */
    private void processTransactionStatusUpdate(JSONObject jsonResponse) {

        Log.i("INFO", "Process Transaction Status Update");

        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Log.i("INFO", "UI Thread Run Method");

                    String sTransactionComplete = jsonResponse.optString("transactionComplete");
                    String sResponseMessage = jsonResponse.optString("responseMessage");
                    // Missing fields read as empty strings, so an absent flag counts as not
                    // complete or not successful.
                    boolean bWashActivationSuccess = jsonResponse.optString("washActivationSuccess").equals("Y");

                    // The server message is shown on every poll, so interim progress text appears
                    // while the transaction is still running.
                    responseMessage.setText(sResponseMessage);

                    // Only a completed transaction ends polling; until then the spinner stays, the
                    // close button stays hidden, and washActivationSuccess keeps its previous
                    // value.
                    if (sTransactionComplete.equals("Y")) {

                        washActivationSuccess = bWashActivationSuccess;

                        progressBar.setVisibility(View.GONE);

                        closeDialogButton.setVisibility(View.VISIBLE);

                        if (washActivationSuccess) {

                            resetStoredParameters();
                        }

                        stopTimer();
                    }
                }
            });
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        // Only the camera request issued by configureCamera is handled; a denial leaves the
        // preview hidden and nothing further happens.
        if (requestCode == 50000) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Log.i("INFO", "Permission for CAMERA Granted");

                // configureCamera touches views, so it is posted to the UI thread when an activity
                // is available; otherwise it is called directly.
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
     * Sends one purchase request whose reply is final: a success marks the wash activated and
     * clears the stored purchase, and either way the reply's message is shown and the close button
     * appears.
     */
    private void processAutomaticWashQrCodePurchaseSynchronous(String sQrCodeId) {

        Log.i("INFO", "Process Automatic Wash QR Code Purchase (Synchronous)... QR Code ID [" + sQrCodeId + "]");

        displayQrCodeStatusDialog();

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sOrderReferenceId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_ORDER_REFERENCE_ID");
        String sCarWashProgramId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID");
        String sPosType = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_POS_TYPE");

        // Only the device's local date is sent under localtime, for example "2024-05-31"-style
        // year-month-day text, with no time of day.
        String sLocalTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        SharedPreferences globalSharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Missing location or email values are sent as empty strings rather than omitted.
        String sLocationId = globalSharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String sEmailAddress = globalSharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        String sWebServicesURL;

        // Endpoint chosen by POS type: "mobilepos", "washddi" and "quest" each have their own
        // endpoint, and every other type shares a default one.
        if (sPosType.equals("mobilepos")) {

            sWebServicesURL = "https://ws.washservices.example/ws/tunneldevice/processrequestpurchase.php";
        } else if (sPosType.equals("washddi")) {

            sWebServicesURL = "https://ws.washservices.example/ws/washddi/automaticwashactivation/processrequestpurchase.php";
        } else if (sPosType.equals("quest")) {

            sWebServicesURL = "https://ws.washservices.example/ws/quest/automaticwashactivation/processrequestpurchase.php";
        } else {

            sWebServicesURL = "https://ws.washservices.example/ws/iotdevice/automaticwashactivation/processrequestpurchase.php";
        }

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("locationid", sLocationId);
        parameters.put("email", sEmailAddress);
        parameters.put("orderid", sOrderReferenceId);
        parameters.put("programid", sCarWashProgramId);
        parameters.put("qrcodeid", sQrCodeId);
        parameters.put("localtime", sLocalTime);
        parameters.put("postype", sPosType);

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Purchase Synchronous) = [" + jsonResponse.toString() + "]");

                try {

                    // A reply without a boolean "error" field or without "responseMessage" throws
                    // here and ends in the generic error message below.
                    boolean error = jsonResponse.getBoolean("error");

                    if (!error) {

                        // Set before reading the message, so a success reply whose message is
                        // missing still counts as an activation for the close button's navigation.
                        washActivationSuccess = true;

                        resetStoredParameters();

                        // Count completed washes towards the review prompts

                        if (!sCarWashProgramId.contains("vacuum")) {

                            // Program ids containing "vacuum" are not counted; for any other
                            // program each of the three review-prompt counters is raised by one,
                            // starting from 0 when a counter is absent.
                            SharedPreferences.Editor sharedPreferencEditor = globalSharedPreferences.edit();

                            int iYelpReviewsPromptInteractionCount = globalSharedPreferences.getInt("com.belvotra.BelvoTra.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            int iGoogleReviewsPromptInteractionCount = globalSharedPreferences.getInt("com.belvotra.BelvoTra.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);

                            sharedPreferencEditor.putInt("com.belvotra.BelvoTra.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", iYelpReviewsPromptInteractionCount + 1);
                            sharedPreferencEditor.putInt("com.belvotra.BelvoTra.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", iGoogleReviewsPromptInteractionCount + 1);
                            sharedPreferencEditor.putInt("com.belvotra.BelvoTra.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", globalSharedPreferences.getInt("com.belvotra.BelvoTra.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1);

                            sharedPreferencEditor.commit();
                        }
                    }

                    String jsonResponseMessage = jsonResponse.getString("responseMessage");

                    responseMessage.setText(jsonResponseMessage);

                    progressBar.setVisibility(View.GONE);

                    closeDialogButton.setVisibility(View.VISIBLE);

                } catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Purchase Synchronous)... Message [" + e.getMessage() + "]");

                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    progressBar.setVisibility(View.GONE);

                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };


        // Network or HTTP failures show the generic error text; washActivationSuccess stays false,
        // so the close button returns to the automatic purchase screen.
        Response.ErrorListener failure = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Purchase Synchronous)... Error Message [" + error.getMessage() + "]");

                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                progressBar.setVisibility(View.GONE);

                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // The parameter map is posted as a JSON body, and the access token is sent as a header on
        // each request.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sWebServicesURL, new JSONObject(parameters), success, failure) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);

        // Make Sure Only One Request Will Be Sent Out

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sWebServicesURL + "], Post Parameters [" + parameters.toString() + "]");
    }

    /**
     * Starts the purchase and, when the server accepts it, switches to polling: the dialog keeps
     * its spinner until processTransactionStatusUpdate sees a completed transaction.
     */
    private void processAutomaticWashQrCodePurchaseAsynchronous(String sQrCodeId) {

        Log.i("INFO", "Process Automatic Wash QR Code Purchase (Asynchronous)... QR Code ID [" + sQrCodeId + "]");

        displayQrCodeStatusDialog();

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sOrderReferenceId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_ORDER_REFERENCE_ID");
        String sCarWashProgramId = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID");
        String sPosType = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_POS_TYPE");

        String sLocalTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        SharedPreferences globalSharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String sLocationId = globalSharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String sEmailAddress = globalSharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        String sWebServicesURL;

        // Any POS type other than "exacta" uses the second trigger endpoint, though this method is
        // only reached for the two asynchronous POS types.
        if (sPosType.equals("exacta")) {

            sWebServicesURL = "https://ws.washservices.example/ws/exacta/washbaytriggerpurchase.php";
        } else {

            sWebServicesURL = "https://ws.washservices.example/ws/unitec/washbaytriggerpurchase.php";
        }

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("locationid", sLocationId);
        parameters.put("email", sEmailAddress);
        parameters.put("orderid", sOrderReferenceId);
        parameters.put("programid", sCarWashProgramId);
        parameters.put("qrcodeid", sQrCodeId);
        parameters.put("localtime", sLocalTime);
        parameters.put("postype", sPosType);

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Purchase Asynchronous) = [" + jsonResponse.toString() + "]");

                try {

                    // Both fields are read before acting, so a reply missing either one goes to
                    // the parsing error branch without starting the timer.
                    boolean error = jsonResponse.getBoolean("error");

                    String jsonResponseMessage = jsonResponse.getString("responseMessage");

                    responseMessage.setText(jsonResponseMessage);

                    // An error reply ends the flow at once: the spinner is hidden and the close
                    // button shown, with washActivationSuccess left false.
                    if (error) {

                        progressBar.setVisibility(View.GONE);

                        closeDialogButton.setVisibility(View.VISIBLE);
                    } else {

                        // The transaction id must be stored before startTimer, since the first
                        // poll reads it to build its request.
                        sTransactionId = jsonResponse.getString("transactionId");

                        startTimer();
                    }

                } catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Purchase Asynchronous)... Message [" + e.getMessage() + "]");

                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    progressBar.setVisibility(View.GONE);

                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };


        Response.ErrorListener failure = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Purchase Asynchronous)... Error Message [" + error.getMessage() + "]");

                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                progressBar.setVisibility(View.GONE);

                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sWebServicesURL, new JSONObject(parameters), success, failure) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);

        // Make Sure Only One Request Will Be Sent Out

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sWebServicesURL + "], Post Parameters [" + parameters.toString() + "]");
    }



    /**
     * Runs on the timer's thread for each poll and only queues a request; the response is handed
     * to processTransactionStatusUpdate, which moves the UI work to the UI thread.
     */
    private void getTransactionStatus() {

        Log.i("INFO", "Get Transaction Status");

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String sPosType = (String) parametersMap.get("com.belvotra.BelvoTra.KEY_POS_TYPE");

        String sWebServicesURL;

        // The polling endpoint matches the trigger endpoint chosen by POS type in
        // processAutomaticWashQrCodePurchaseAsynchronous.
        if (sPosType.equals("exacta")) {

            sWebServicesURL = "https://ws.washservices.example/ws/exacta/getwashbaytriggertransactionstatus.php";
        } else {

            sWebServicesURL = "https://ws.washservices.example/ws/unitec/gettransactionstatus.php";
        }

        Map<String, String> parameters = new HashMap<String, String>();
        // The only parameter is the stored transaction id; an empty id is sent if no purchase has
        // been accepted.
        parameters.put("id", sTransactionId);

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");

                processTransactionStatusUpdate(jsonResponse);
            }
        };


        // A failed poll is only logged; the timer keeps running and the next poll tries again 1.5
        // seconds later.
        Response.ErrorListener failure = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sWebServicesURL, new JSONObject(parameters), success, failure) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);

        // Make Sure Only One Request Will Be Sent Out

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sWebServicesURL + "], Post Parameters [" + parameters.toString() + "]");
    }

}
