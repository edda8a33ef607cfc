/*
 * Screen where a car wash member starts the program they picked on a payment machine, then follows
 * that transaction to its end. Pressing Activate opens a status dialog and posts a notify request
 * to the backend; a reply holding a transaction id starts a timer that polls the transaction
 * status every 1.5 seconds. Each status reply is applied to the dialog on the UI thread, and a
 * final step stops polling and sets exitScreen, so Close then opens the member club summary. The
 * dialog views, the timer, nayaxTransactionId and exitScreen are fields shared by the button
 * handler, the HTTP callbacks and the timer thread, so the dialog must exist before any reply
 * arrives.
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

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubNayaxFragment extends Fragment {

	/**
	 * Host set on attach and cleared on detach; the dialog builder and Picasso use it.
	 */
	Context context;

	FrameLayout frameLayout;

	Button activateMachineButton;

	/**
	 * Label saved before it is replaced by the processing text, so Close can put it back after a
	 * failed activation.
	 */
	CharSequence activateMachineButtonText;

	/**
	 * Empty until a notify reply supplies an id; each status poll sends this value as "id".
	 */
	String nayaxTransactionId = "";

	/**
	 * Null whenever polling is not running; the Close handler reads that null to decide whether
	 * Activate may be enabled again.
	 */
	Timer timer;

	/**
	 * Decides whether Close leaves for the summary screen or keeps the user here.
	 */
	boolean exitScreen = false;

	/**
	 * Dialog views, assigned each time the dialog is built and written by the notify and status
	 * callbacks.
	 */
	TextView transactionStatus;

	ProgressBar progressBar;

	Button closeDialogButton;

	@Override
	public void onAttach(Context context) {

		super.onAttach(context);

		Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onAttach(Context)...");

		this.onAttachToContext(context);
	}

	/**
	 * Both overloads store the host, and the platform's Context version also calls this one when
	 * an activity hosts the fragment, so the same value may be assigned twice.
	 */
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onAttach(Activity)...");

		this.onAttachToContext(activity);
	}

	private void onAttachToContext(Context context) {

		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onCreate...");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onCreateView...");

		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_car_wash_member_club_nayax, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {

		Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onViewCreated...");

	    // Arguments must hold the map under this key; a key missing from the map reads as null.
	    HashMap<String,String> bundleParametersMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		String selectedProgramName = bundleParametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_NAME");
		String selectedProgramPrice = bundleParametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_PRICE");
		// Price and machine id are only logged here; notifyNayax reads the map again for the
		// values it sends.
		String nayaxMachineId = bundleParametersMap.get("com.belvotra.BelvoTra.KEY_NAYAX_MACHINE_ID");

		Log.i("INFO", "Program Name [" + selectedProgramName + "], Price [" + selectedProgramPrice + "], Nayax ID [" + nayaxMachineId + "]");

		// Logo address comes from the shared app content, under the car wash membership settings.
		JSONObject carWashMembershipSettings = AppManager.getInstance().appContent.optJSONObject("carwashmembership");

		String carWashLogoImageUrl = carWashMembershipSettings.optString("carWashLogoImageUrl");

		ImageView imgCarWashMemberClubLogo = (ImageView)v.findViewById(R.id.img_car_wash_member_club_app_logo);

		Picasso.with(context)
				.load(carWashLogoImageUrl)
				.into(imgCarWashMemberClubLogo);

		TextView tvCarWashMemberClubProgramName = (TextView)v.findViewById(R.id.text_car_wash_member_club_program_name);

		TextView tvCarWashMemberClubItemDescription = (TextView)v.findViewById(R.id.text_car_wash_services_item_description);

		tvCarWashMemberClubProgramName.setText(selectedProgramName);

		// The description view shows the program name as well.
		tvCarWashMemberClubItemDescription.setText(selectedProgramName);

		activateMachineButton = (Button)v.findViewById(R.id.button_activate_nayax_machine);
		activateMachineButton.setOnClickListener(new View.OnClickListener() {

			public void onClick (View view) {

				Log.i("INFO", "Pressed ACTIVATE");

				view.playSoundEffect(SoundEffectConstants.CLICK);

				// The button stays disabled until the dialog is closed after a failed activation, so
				// one press starts at most one activation at a time from this screen.
				activateMachineButtonText = activateMachineButton.getText();
				activateMachineButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_PROCESSING"));
				activateMachineButton.setEnabled(false);

				notifyNayax();
			}
		});
	}

	@Override
	public void onStart() {

		Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onStart...");

		super.onStart();

	}

	@Override
	public void onStop() {

		Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onStop...");

		super.onStop();

	}

	@Override
	public void onDetach() {

		Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onDetach...");

		super.onDetach();

		// Help the garbage collector clean up the context
		context = null;

		// Cancel the elapsed status timer
		stopStatusCheckTimer();
	}

	/**
	 * Builds and shows a fresh dialog on each activation and repoints the dialog fields at its
	 * views. It is not cancelable, so Back and outside taps leave it open and only Close dismisses
	 * it; Close stays hidden until a final step or an error.
	 */
	private void displayTransactionStatusDialog () {

		Log.i("INFO", "Display Transaction Status Dialog");

		getView().playSoundEffect(SoundEffectConstants.CLICK);

		AlertDialog.Builder transactionStatusDialogBuilder = new AlertDialog.Builder(context);
		final AlertDialog transactionStatusDialog = transactionStatusDialogBuilder.create();
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View transactionStatusDialogView = inflater.inflate(R.layout.dialog_nayax_transaction_status, null);
		transactionStatusDialog.setView(transactionStatusDialogView);
		transactionStatusDialog.setCancelable(false);
		transactionStatusDialog.setCanceledOnTouchOutside(false);

		transactionStatus = (TextView)transactionStatusDialogView.findViewById(R.id.nayax_transaction_status_description);

		progressBar = (ProgressBar)transactionStatusDialogView.findViewById(R.id.progress_spinner_nayax_transaction_status);
		progressBar.setVisibility(View.VISIBLE);

		closeDialogButton = (Button)transactionStatusDialogView.findViewById(R.id.button_nayax_transaction_status_close);
		closeDialogButton.setVisibility(View.GONE);
		closeDialogButton.setOnClickListener(new View.OnClickListener() {

			public void onClick (View view) {

				Log.i("INFO", "Pressed CLOSE");

				view.playSoundEffect(SoundEffectConstants.CLICK);

				// Close the dialog
				transactionStatusDialog.dismiss();

				// exitScreen is set only by a final status step or a backend error reply; after a
				// parse or network failure Close dismisses the dialog, the user stays on this screen
				// and the Activate button is enabled again unless status polling still runs.
				if (exitScreen == true) {

					// Display the Car Wash Member Club Summary screen
					((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
				} else if (timer == null) {

					activateMachineButton.setText(activateMachineButtonText);
					activateMachineButton.setEnabled(true);
				}
			}
		});

		transactionStatusDialog.show();
	}

	/**
	 * Runs getTransactionStatus on the timer's background thread, first 1.5 seconds after the
	 * transaction id arrives and then every 1.5 seconds. Each poll is queued without waiting for
	 * the previous reply, so requests can overlap. The null check means a timer that already
	 * exists keeps running and no second one is started.
	 */
	private void setupStatusCheckTimer () {

		Log.i("INFO", "Setup Status Check Timer");

		if (timer == null) {

			timer = new Timer();

			TimerTask timerTask = new TimerTask() {

				@Override
				public void run() {

					getTransactionStatus();
				}
			};

			timer.schedule(timerTask, 1500, 1500);
		}
	}

	/**
	 * Timer.cancel drops the tasks still scheduled, and clearing the field lets the Close handler
	 * see that polling has ended.
	 */
	private void stopStatusCheckTimer () {

		Log.i("INFO", "Stop Status Check Timer");

		// Cancel the elapsed timer
		if (timer != null) {

			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Views may only be touched on the UI thread, so the update is posted there; once the fragment
	 * has no activity the reply is dropped.
	 */
	private void processTransactionStatusUpdate (final JSONObject jsonResponse) {

		Log.i("INFO", "Process Transaction Status Update");

		if (getActivity() != null) {

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run () {

					Log.i("INFO", "UI Thread Run Method");

					// optString yields an empty string for a missing key, so a missing or unknown
					// step matches no branch and polling goes on with the dialog unchanged.
					String currentStep = jsonResponse.optString("currentStep");
					String responseMessage = jsonResponse.optString("responseMessage");

					// The two progress steps show the server's message, or fall back to fixed text
					// when it is empty.
					if (currentStep.equals("NOTIFY_SENT")) {

						String appDisplayMessage = responseMessage;

						if (appDisplayMessage.isEmpty()) {

							appDisplayMessage = "Contacting Machine...";
						}

						transactionStatus.setText(appDisplayMessage);

					} else if (currentStep.equals("AUTHORIZATION_RECEIVED")) {

						String appDisplayMessage = responseMessage;

						if (appDisplayMessage.isEmpty()) {

							appDisplayMessage = "Please refer to the machine and select your item(s)...";
						}

						transactionStatus.setText(appDisplayMessage);

					} else if (currentStep.equals("SETTLEMENT_RECEIVED")) {

						exitScreen = true;

						transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");

						progressBar.setVisibility(View.GONE);

						closeDialogButton.setVisibility(View.VISIBLE);

						// Update the Account Balance
						((TabsActivity) getActivity()).getAppContent("com.belvotra.BelvoTra.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

						// Cancel the status check timer
						stopStatusCheckTimer();

					} else if (currentStep.equals("CANCEL_RECEIVED")) {

						exitScreen = true;

						transactionStatus.setText("Transaction cancelled...");

						progressBar.setVisibility(View.GONE);

						closeDialogButton.setVisibility(View.VISIBLE);

						// Cancel the status check timer
						stopStatusCheckTimer();

					} else if (currentStep.equals("REFUND_RECEIVED")) {

						exitScreen = true;

						transactionStatus.setText("Transaction refunded...");

						progressBar.setVisibility(View.GONE);

						closeDialogButton.setVisibility(View.VISIBLE);

						// Cancel the status check timer
						stopStatusCheckTimer();

					} else if (currentStep.equals("SALE_RECEIVED")) {

						exitScreen = true;

						transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");

						progressBar.setVisibility(View.GONE);

						closeDialogButton.setVisibility(View.VISIBLE);

						// Update the Account Balance
						((TabsActivity) getActivity()).getAppContent("com.belvotra.BelvoTra.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

						// Cancel the status check timer
						stopStatusCheckTimer();

					} else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {

						exitScreen = true;

						transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");

						progressBar.setVisibility(View.GONE);

						closeDialogButton.setVisibility(View.VISIBLE);

						// Cancel the status check timer
						stopStatusCheckTimer();
					}
				}
			});
		}
	}

	/**
	 * Builds the dialog first, because both callbacks below write to its views. The request body
	 * holds the app id, the stored location and email (empty strings if they were never saved),
	 * the values from the arguments and the local date.
	 */
	private void notifyNayax () {

		Log.i("INFO", "Notify Nayax");

		displayTransactionStatusDialog();

		HashMap<String,String> bundleParametersMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		String nayaxMachineId = bundleParametersMap.get("com.belvotra.BelvoTra.KEY_NAYAX_MACHINE_ID");
		String carWashProgramId = bundleParametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PROGRAM_ID");
		String selectedPlanId = bundleParametersMap.get("com.belvotra.BelvoTra.KEY_SELECTED_PLAN_ID");
		String vehicleId = bundleParametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_ID");
		String vehiclePlanId = bundleParametersMap.get("com.belvotra.BelvoTra.KEY_VEHICLE_PLAN_ID");

		// Date only, as year-month-day in the device's default time zone.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		String localDate = dateFormat.format(date);

		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String locationId = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
		String userEmail = sharedPreferences.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

		Map<String,String> params = new HashMap<String,String>();
		params.put("appid", AppManager.getInstance().getAppId());
		params.put("locationid", locationId);
		params.put("email", userEmail);
		params.put("nayaxid", nayaxMachineId);
		params.put("programid", carWashProgramId);
		params.put("localtime", localDate);
		params.put("planid", selectedPlanId);
		params.put("vehicleid", vehicleId);
		params.put("vehicleplanid", vehiclePlanId);

		Response.Listener<JSONObject> httpResponseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				Log.i("INFO", "Web Service Response (Notify Nayax) = [" + response.toString() + "]");

				try {

					// getBoolean and getString throw JSONException when a key is missing, which
					// leads to the generic message in the catch block below.
					boolean webServiceError = response.getBoolean("error");

					// A backend error ends the flow, so Close leads to the summary screen.
					if (webServiceError) {

						String errorMessage = response.getString("errorMessage");

						transactionStatus.setText(errorMessage);

						progressBar.setVisibility(View.GONE);

						closeDialogButton.setVisibility(View.VISIBLE);

						// Enable the Exit Screen flag
						exitScreen = true;

					} else {

						// Extract relevant values
						String transactionId = response.getString("transactionId");

						// Initialize values
						nayaxTransactionId = transactionId;

						// Setup the Status Check timer while the fragment is still attached
						if (getActivity() != null) {

							setupStatusCheckTimer();
						}
					}
				}
				catch (JSONException e) {

					Log.i("INFO", "Error Parsing JSON (Notify Nayax)... Message [" + e.getMessage() + "]");

					transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

					progressBar.setVisibility(View.GONE);

					closeDialogButton.setVisibility(View.VISIBLE);
				}
			}
		};

		Response.ErrorListener httpErrorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				// No network response is available on timeouts and connection failures
				Log.i("INFO", "Error in Web Service Response (Notify Nayax)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? error.networkResponse.statusCode : -1) + "], Raw Data [" + (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]");

				// A network failure also leaves exitScreen false, with the same effect on Close.
				transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

				progressBar.setVisibility(View.GONE);

				closeDialogButton.setVisibility(View.VISIBLE);
			}
		};

		// The parameter map is sent as a JSON object body, and the access token goes in a custom
		// header.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.app-backend.example/ws/nayax/notifymember.php", new JSONObject((Map)params), httpResponseListener, httpErrorListener) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {

				Map<String,String> httpRequestHeadersInner = new HashMap<String,String>();
				httpRequestHeadersInner.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
				return httpRequestHeadersInner;
			}
		};

		jsonObjectRequest.setShouldCache(false);
		// A negative retry count makes Volley's DefaultRetryPolicy give up after the first failed
		// attempt, so the notify request is never retried automatically.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
		AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

		Log.i("INFO", "Invoked Web Service at URL [https://www.app-backend.example/ws/nayax/notifymember.php], Post Parameters [" + params.toString() + "]");
	}

	/**
	 * Called from the timer thread with the current transaction id; each reply goes to
	 * processTransactionStatusUpdate.
	 */
	private void getTransactionStatus () {

		Log.i("INFO", "Get Transaction Status");

		Map<String,String> params = new HashMap<String,String>();
		params.put("id", nayaxTransactionId);

		Response.Listener<JSONObject> httpResponseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");

				processTransactionStatusUpdate(response);
			}
		};

		Response.ErrorListener httpErrorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				// No network response is available on timeouts and connection failures
				Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? error.networkResponse.statusCode : -1) + "], Raw Data [" + (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]");

				// A failed poll shows Close but leaves the timer running, so polling goes on and
				// the Activate button stays disabled.
				closeDialogButton.setVisibility(View.VISIBLE);
			}
		};

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.app-backend.example/ws/nayax/gettransactionstatus.php", new JSONObject((Map)params), httpResponseListener, httpErrorListener) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {

				Map<String,String> httpRequestHeadersInner = new HashMap<String,String>();
				httpRequestHeadersInner.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
				return httpRequestHeadersInner;
			}
		};

		jsonObjectRequest.setShouldCache(false);
		// Same policy as the notify request: a failed poll is not retried, and the timer's next
		// tick sends a new one.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
		AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

		Log.i("INFO", "Invoked Web Service at URL [https://www.app-backend.example/ws/nayax/gettransactionstatus.php], Post Parameters [" + params.toString() + "]");
	}
}
