/*
 * Runs a machine activation flow for a member-club program: the activate button opens a blocking
 * status dialog and posts the member, location, machine, program, plan and pet identifiers to a
 * notify web service. A successful reply stores a transaction id and starts a timer that polls a
 * status service every 1.5 seconds. Each poll result is mapped on the UI thread to dialog text
 * until a terminal step stops the timer and reveals the close button. The dialog views, the timer,
 * the transaction id and the exitScreen flag are fields shared by the click handler, the Volley
 * callbacks and the timer thread.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PetWashMemberClubNayaxFragment extends Fragment{

    /**
     * Host context saved at attach time and cleared in onDetach; the dialog builder and the logo
     * image load both use it, so they only work while the fragment is attached.
     */
    Context context;
    Button activateMachineButton;
    /**
     * Original button label, saved so the close button can restore it after a failed or abandoned
     * activation.
     */
    CharSequence activateButtonText;

    /**
     * Empty until the notify response supplies an id; every status poll sends whatever value this
     * holds.
     */
    String nayaxTransactionId = "";
    /**
     * Null means no polling is active; the close handler treats a non-null timer as a transaction
     * still in progress and leaves the activate button disabled.
     */
    Timer timer;
    /**
     * Set each time the status dialog is built, so the callbacks always write to the dialog that
     * is currently open.
     */
    TextView transactionStatus;
    ProgressBar progressBar;
    Button closeDialogButton;
    /**
     * Once true, closing the dialog leaves this screen for the summary fragment instead of
     * re-enabling the activate button.
     */
    boolean exitScreen = false;
    FrameLayout frameLayout;

    /**
     * Both attach overloads go through one setter, so the context is stored whichever one the
     * platform calls; on levels that call both, it is just assigned twice with the same object.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context){
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onCreateView...");
        View fragmentView = inflater.inflate(R.layout.fragment_pet_wash_member_club_nayax, container, false);
        return fragmentView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onViewCreated...");
        // Precondition: the arguments must carry a serializable HashMap under this key, or this
        // line throws; notifyNayax reads the same map again rather than caching it.
        final HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String programName = (String)parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME");
        String programPrice = (String)parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_PRICE");
        // Price and machine id are only logged here; the machine id is read again when the request
        // is built.
        String machineId = (String)parametersMap.get("com.belvotra.BelvoTra.KEY_NAYAX_MACHINE_ID");
        Log.i("INFO", "Program Name ["+programName+"], Price ["+programPrice+"], Nayax ID ["+machineId+"]");

        // The logo URL comes from the shared app content, which must already hold this JSON
        // section when the view is created.
        String appLogoUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView appLogoImageView = (ImageView)view.findViewById(R.id.img_pet_wash_member_club_app_logo);
        Picasso.with(context).load(appLogoUrl).into(appLogoImageView);

        TextView programNameTextView = (TextView)view.findViewById(R.id.text_pet_wash_member_club_program_name);
        TextView programDescriptionTextView = (TextView)view.findViewById(R.id.text_pet_wash_services_item_description);

        programNameTextView.setText(programName);
        // The description view is filled with the program name as well, so both views show the
        // same text.
        programDescriptionTextView.setText(programName);

        activateMachineButton = (Button)view.findViewById(R.id.button_activate_nayax_machine);
        activateButtonText = activateMachineButton.getText();
        // Disabling the button before calling notifyNayax keeps a second tap from sending another
        // activation while the first is pending.
        activateMachineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                Log.i("INFO", "Pressed ACTIVATE");
                buttonView.playSoundEffect(SoundEffectConstants.CLICK);
                activateMachineButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_PROCESSING"));
                activateMachineButton.setEnabled(false);
                notifyNayax();
            }
        });

    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onStop...");
        super.onStop();
    }

    /**
     * Stopping the timer here ends polling once the fragment leaves its host, so no further status
     * requests are queued after detach.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onDetach...");
        super.onDetach();
        context = null;
        stopStatusCheckTimer();
    }

    /**
     * Builds a dialog the user cannot cancel by back or outside touch, so the close button, which
     * starts hidden, is the only way out; it becomes visible once a terminal step or an error has
     * been reached.
     */
    private void displayTransactionStatusDialog(){
        Log.i("INFO", "Display Transaction Status Dialog");
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        final AlertDialog transactionStatusDialog = new AlertDialog.Builder(context).create();
        LayoutInflater transactionStatusDialogInflater = getActivity().getLayoutInflater();
        View transactionStatusDialogView = transactionStatusDialogInflater.inflate(R.layout.dialog_nayax_transaction_status, null);
        transactionStatusDialog.setView(transactionStatusDialogView);
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);
        transactionStatus = (TextView)transactionStatusDialogView.findViewById(R.id.nayax_transaction_status_description);
        progressBar = (ProgressBar)transactionStatusDialogView.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = (Button)transactionStatusDialogView.findViewById(R.id.button_nayax_transaction_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View buttonView){
                Log.i("INFO", "Pressed CLOSE");
                buttonView.playSoundEffect(SoundEffectConstants.CLICK);
                transactionStatusDialog.dismiss();
                // Three outcomes: a finished or rejected transaction goes to the summary screen;
                // an unfinished one with no polling restores the button for a retry; with a live
                // timer only the dialog closes and the button stays disabled.
                if(exitScreen){
                    ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
                } else if(timer == null){
                    activateMachineButton.setText(activateButtonText);
                    activateMachineButton.setEnabled(true);
                }
            }
        });

        transactionStatusDialog.show();
    }

    /**
     * The null check keeps a repeat call from starting a second timer, which would double the poll
     * rate.
     */
    private void setupStatusCheckTimer(){
        Log.i("INFO", "Setup Status Check Timer");
        if(timer == null){
            timer = new Timer();
            // Poll the transaction status every 1.5 seconds
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };

            // First poll runs 1.5 seconds after the notify reply, then every 1.5 seconds, so about
            // 40 status requests a minute until a terminal step or detach cancels the timer.
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    /**
     * Cancelling and nulling together keep the timer field an accurate signal of whether polling
     * is active, which the close handler and setupStatusCheckTimer both depend on.
     */
    private void stopStatusCheckTimer(){
        Log.i("INFO", "Stop Status Check Timer");
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Called from the Volley response listener for each poll; if the fragment is no longer
     * attached, getActivity is null and the update is dropped.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse){
        Log.i("INFO", "Process Transaction Status Update");
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");
                    // optString yields an empty string when a key is missing, so a reply without
                    // currentStep matches no branch and the dialog stays as it is while polling
                    // goes on.
                    String currentStep = jsonResponse.optString("currentStep");
                    String statusMessage = jsonResponse.optString("responseMessage");

                    // The two in-progress steps only change the text and keep polling; a server
                    // message takes priority, with a fixed fallback when it is empty.
                    if (currentStep.equals("NOTIFY_SENT")) {
                        statusMessage = (statusMessage.isEmpty()) ? "Contacting Machine..." : statusMessage;
                        transactionStatus.setText(statusMessage);
                    } else if (currentStep.equals("AUTHORIZATION_RECEIVED")) {
                        statusMessage = (statusMessage.isEmpty()) ? "Please refer to the machine and select your item(s)..." : statusMessage;
                        transactionStatus.setText(statusMessage);
                    } else if (currentStep.equals("SETTLEMENT_RECEIVED")) {
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        ((TabsActivity)getActivity()).getAppContent("com.belvotra.BelvoTra.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("CANCEL_RECEIVED")) {
                        exitScreen = true;
                        transactionStatus.setText("Transaction cancelled...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("REFUND_RECEIVED")) {
                        exitScreen = true;
                        transactionStatus.setText("Transaction refunded...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("SALE_RECEIVED")) {
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        ((TabsActivity)getActivity()).getAppContent("com.belvotra.BelvoTra.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                        stopStatusCheckTimer();
                    }else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                    }

                }
            });
        }
    }

    /**
     * Opens the dialog first so its views exist before the request's callbacks write to them.
     */
    private void notifyNayax(){
        Log.i("INFO", "Notify Nayax");
        displayTransactionStatusDialog();
        HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String machineId = (String)parametersMap.get("com.belvotra.BelvoTra.KEY_NAYAX_MACHINE_ID");
        String programId = (String)parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID");
        String planId = (String)parametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");
        String petId = (String)parametersMap.get("com.belvotra.BelvoTra.KEY_PET_ID");
        // Only the calendar date in the device's default time zone is sent, with no time of day.
        String localTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Location and email come from stored preferences and default to empty strings if never
        // saved, so the request is still sent without them.
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = prefs.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String email = prefs.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        String webServiceUrl = "https://www.service-host.example/ws/nayax/notifymemberpet.php";
        // Values from the argument map may be null; they are placed in the map as read, without
        // checks.
        Map<String,String> params = new HashMap();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", locationId);
        params.put("email", email);
        params.put("nayaxid", machineId);
        params.put("programid", programId);
        params.put("localtime", localTime);
        params.put("planid", planId);
        params.put("petid", petId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Notify Nayax Pet) = [" + jsonResponse.toString() + "]");
                try {
                    // A reply with error set to true is final: the server message is shown and
                    // exitScreen is set, so closing goes to the summary screen instead of allowing
                    // a retry.
                    boolean responseError = jsonResponse.getBoolean("error");
                    if (responseError) {
                        String responseErrorMessage = jsonResponse.getString("errorMessage");
                        transactionStatus.setText(responseErrorMessage);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        exitScreen = true;
                    } else {
                        // Storing the id before starting the timer ensures the first poll, 1.5
                        // seconds later, already sends it.
                        String nayaxTransId = jsonResponse.getString("transactionId");
                        nayaxTransactionId = nayaxTransId;
                        setupStatusCheckTimer();
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Notify Nayax Pet)... Message [" + e.getMessage() + "]");
                    transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // Network or HTTP failures behave like the parse failure: the message is shown and the
        // close button allows a retry from this screen.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Notify Nayax Pet)... Error Message [" + error.getMessage() + "]");
                transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        JSONObject jsonPostParameters = new JSONObject(params);
        // Passing a JSON body makes Volley send a POST with that body; the reply is parsed into a
        // JSONObject before either listener runs.
        JsonObjectRequest webServiceRequest = new JsonObjectRequest(webServiceUrl, jsonPostParameters, responseListener, errorListener);
        // Caching is turned off so each activation reaches the server instead of being answered
        // from an earlier stored reply.
        webServiceRequest.setShouldCache(false);
        // Replaces Volley's default retry policy, so this request's timeout and retry behavior
        // come from these arguments.
        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);
        Log.i("INFO", "Invoked Web Service at URL ["+webServiceUrl+"], Post Parameters ["+params.toString()+"]");
    }

    /**
     * Runs on the timer thread on every tick; it only queues the request, and the response later
     * flows into processTransactionStatusUpdate.
     */
    private void getTransactionStatus(){
        Log.i("INFO", "Get Transaction Status");

        String webServiceUrl = "https://www.service-host.example/ws/nayax/gettransactionstatus.php";
        Map<String,String> params = new HashMap();
        params.put("id", nayaxTransactionId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");
                processTransactionStatusUpdate(jsonResponse);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // The log includes the HTTP status code and raw body when the error carries a
                // network response, and blanks otherwise.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? error.networkResponse.statusCode : "") + "], Raw Data ["+(error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "")+"]");
                // A failed poll only reveals the close button; the timer keeps running, so later
                // polls can still move the dialog forward, and closing now leaves the activate
                // button disabled.
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        JSONObject jsonPostParameters = new JSONObject(params);
        JsonObjectRequest webServiceRequest = new JsonObjectRequest(webServiceUrl, jsonPostParameters, responseListener, errorListener);
        webServiceRequest.setShouldCache(false);
        // Same cache and retry settings as the notify request, so each tick sends exactly one
        // request and repeats come only from the timer.
        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);
        Log.i("INFO", "Invoked Web Service at URL ["+webServiceUrl+"], Post Parameters ["+params.toString()+"]");
    }
}
