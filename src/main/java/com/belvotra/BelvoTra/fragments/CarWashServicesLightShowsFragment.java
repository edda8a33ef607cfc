/*
 * Shows a car wash logo and a list of light shows, fetched through Volley from a web service for
 * the saved location and user email. onViewCreated loads the logo from app content, shows a
 * "Loading..." message and queues the request, then animates the logo, the call-to-action text and
 * the list. On success the JSON array is stored, and refreshLightShows rebuilds the LightShow
 * objects and a new LightShowArrayAdapter, or shows a no-shows message; on error only the message
 * text changes. Tapping a row adds the show ID to the parameters map from the fragment arguments.
 * Depending on a style flag in app content, it then opens a check-in fragment or a payment
 * fragment chosen by the configured payment processor.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.belvotra.BelvoTra.utilities.Constants;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashServicesLightShowsFragment extends Fragment {

    /**
     * Set by both onAttach overloads and nulled in onDetach. While it is null, the list code falls
     * back to the activity or the AppManager instance.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * The last successful response. Only the success callback assigns it.
     */
    JSONArray jsonLightShows;
    /**
     * Cleared and refilled on each refresh. The adapter is built over this same list.
     */
    ArrayList<LightShow> lightShows = new ArrayList<>();
    TextView infoMessage;
    ListView listView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_services_light_shows, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onViewCreated...");

        JSONObject carWashServices = AppManager.getInstance().appContent.optJSONObject("carwashservices");
        String logoUrl = carWashServices.optString("carWashLogoImageUrl");
        ImageView logo = (ImageView)view.findViewById(R.id.img_car_wash_services_app_logo);
        // Picasso loads the logo in the background. An empty optString result for a missing URL
        // leaves the image unset.
        Picasso.with(this.context).load(logoUrl).into(logo);

        infoMessage = view.findViewById(R.id.text_car_wash_services_light_shows_info_message);
        listView = view.findViewById(R.id.listview_light_shows);

        // The request is queued asynchronously, so the animations below start while the list is
        // still hidden behind the loading message.
        getLightShows();

        /* Animation */
        Animation animationTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation animationLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation animationBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        TextView callToAction = view.findViewById(R.id.text_car_wash_services_light_shows_call_to_action);

        logo.startAnimation(animationTopFadeIn);
        callToAction.startAnimation(animationLeftFadeIn);
        listView.startAnimation(animationBottomFadeIn);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onDetach...");

        super.onDetach();
        context = null;
    }

    /**
     * Runs only from the success callback, after jsonLightShows has been set.
     */
    private void refreshLightShows() {
        Log.i("INFO", "Refresh Light Shows...");

        lightShows.clear();

        int numLightShows = jsonLightShows.length();
        for (int i = 0; i < numLightShows; i++) {
            // optJSONObject gives null for an entry that is not an object. optString gives an
            // empty string for each missing field.
            JSONObject lightShowEntry = jsonLightShows.optJSONObject(i);

            String lightShowId = lightShowEntry.optString("lightShowId");
            String showName = lightShowEntry.optString("showName");
            String showDescription = lightShowEntry.optString("showDescription");
            String showImageUrl = lightShowEntry.optString("showImageUrl");

            lightShows.add(new LightShow(lightShowId, showName, showDescription, showImageUrl));
        }

        /* Create The List Adapter... */
        Context tempContext = (context != null) ? context : (getActivity() == null) ? AppManager.getInstance() : getActivity();
        LightShowArrayAdapter lightShowArrayAdapter = new LightShowArrayAdapter(tempContext, R.layout.list_row_light_show, lightShows);
        listView.setAdapter(lightShowArrayAdapter);
        lightShowArrayAdapter.notifyDataSetChanged();

        /* Refresh List Or Show No Light Shows Available Message... */
        boolean isEmpty = lightShows.isEmpty();
        // The success callback has already made the list visible. Only an empty result hides it
        // again and shows the message.
        if (isEmpty) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Light Shows Available");
        }

    }

    private void getLightShows() {
        Log.i("INFO", "Get Light Shows...");

        // The list stays hidden until a response arrives. The message doubles as a loading
        // indicator and as the error text.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        /* Get Location ID and User Email... */
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Both values default to empty strings. The location ID goes into the URL unencoded, while
        // the email is escaped with Uri.encode.
        String locationId = prefs.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");
        String email = prefs.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        /* Build Web Service URL... */
        String url = "https://mobile-services.example/ws/mobile/getlightshows.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(email);

        /* Instantiate Web Service To Get Light Shows... */
        Response.Listener<JSONArray> webServiceSuccess = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Light Shows) = [" + response.toString() + "]");

                // Volley delivers listener callbacks on the main thread, so the views can be
                // changed here directly.
                jsonLightShows = response;
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshLightShows();
            }
        };
        Response.ErrorListener webServiceError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Light Shows)... Error Message [" + error.getMessage() + "]");

                // The list stays hidden and only the message text changes. Nothing triggers
                // another request.
                infoMessage.setText("Error Retrieving\nLight Shows");
            }
        };
        JsonArrayRequest webServiceRequest = new JsonArrayRequest(Request.Method.GET, url, null, webServiceSuccess, webServiceError) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Volley calls getHeaders when it sends the request, so the token is read from
                // AppManager at that point, not when the request is built.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }};

        /* Set Web Service Request Properties And Invoke The Web Service... */
        webServiceRequest.setShouldCache(false);
        // A timeout of 0 ms is handed to the connection, which for HttpURLConnection means no time
        // limit. With a maximum retry count of -1, no retry attempt is left after the first
        // failure.
        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding the request to the app-wide queue returns at once; one of the two listeners runs
        // later.
        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Holds the four string fields read from one JSON entry. It is filled once through the
     * constructor and has only getters.
     */
    public class LightShow {
        private String lightShowId;
        private String showName;
        private String showDescription;
        private String showImageUrl;

        public LightShow(String lightShowId, String showName, String showDescription, String showImageUrl) {
            this.lightShowId = lightShowId;
            this.showName = showName;
            this.showDescription = showDescription;
            this.showImageUrl = showImageUrl;
        }

        public String getLightShowId() { return lightShowId; }
        public String getShowName() { return showName; }
        public String getShowDescription() { return showDescription; }
        public String getShowImageUrl() { return showImageUrl; }
    }

    /* Displays The Light Shows... */
    public class LightShowArrayAdapter extends ArrayAdapter<LightShow> {
        private final Context context;
        private final int resourceId;
        private final List<LightShow> values;

        public LightShowArrayAdapter(Context context, int resourceId, List<LightShow> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Here, context is the adapter's own field, not the fragment's. The fallbacks apply
            // only if it was built with null.
            Context tempContext = (context != null) ? context : (getActivity() == null) ? AppManager.getInstance() : getActivity();
            LayoutInflater inflater = (LayoutInflater)tempContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is not reused. A new row is inflated on each call.
            View rowView = inflater.inflate(resourceId, parent, false);

            LightShow lightShowEntry = values.get(position);

            // Declared final so the click listener below can capture it.
            final String sLightShowId = lightShowEntry.getLightShowId();
            String showName = lightShowEntry.getShowName();
            String showDescription = lightShowEntry.getShowDescription();
            String showImageUrl = lightShowEntry.getShowImageUrl();

            Log.i("INFO", "Created Light Show Row... Light Show ID [" + sLightShowId + "], Show Name [" + showName +
                    "], Show Description [" + showDescription +  "], Show Image URL [" + showImageUrl + "]");

            /* Set The Image... */

            ImageView mImgLightShowImage = (ImageView)rowView.findViewById(R.id.img_light_show_image);

            /* Build A Rounded Image With 8dp Corner Radius... */
            Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(AppManager.getInstance().getPixelValueFromDpValue(8))
                    .oval(false)
                    .build();

            mImgLightShowImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The placeholder shows until the image loads. The rounded transformation is applied
            // to the loaded image.
            Picasso.with(this.context).load(showImageUrl)
                    .placeholder(R.drawable.light_show_loading)
                    .transform(transformation)
                    .into(mImgLightShowImage);

            /* Set The Show Name... */

            TextView mTextLightShowName = (TextView) rowView.findViewById(R.id.text_light_show_name);
            mTextLightShowName.setText(showName);

            /* Set The Show Description... */

            TextView mTxtLightShowDescription = (TextView) rowView.findViewById(R.id.text_light_show_description);
            mTxtLightShowDescription.setText(showDescription);

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Light Show... ID [" + sLightShowId + "]");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // The parameters map must be present in the arguments. The selected show ID is
                    // added to it before it is passed to the next fragment.
                    HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    parametersMap.put("com.belvotra.BelvoTra.KEY_LIGHT_SHOW_ID", sLightShowId);

                    /* In some styles, it is prefered to check in the customer after a menu selection is made, but before the payment screen... */
                    String singleWashCheckInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInAfterMenu");
                    // Only the exact value "Y" selects check-in. An empty value or any other value
                    // goes to payment.
                    if (!singleWashCheckInAfterMenu.isEmpty() && singleWashCheckInAfterMenu.equals("Y")) {

                        /* Before rendering the Payment screen, we need to check the customer in with Uniqoo... */
                        ((TabsActivity)getActivity()).displayFragment("CarWashServicesCheckIn", "", false, parametersMap);
                    } else {
                        /* Display the supported payment screen... */
                        String singleWashPaymentFragment = ((Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) ? "CarWashServicesPaymentRealex" : "CarWashServicesPaymentStripe");
                        // The second test only overrides the first for MONERIS. So REALEX gives
                        // Realex, MONERIS gives Moneris, and any other processor gives Stripe.
                        singleWashPaymentFragment = ((Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) ? "CarWashServicesPaymentMoneris" : singleWashPaymentFragment);
                        ((TabsActivity)getActivity()).displayFragment(singleWashPaymentFragment, "", false, parametersMap);
                    }
                }
            });

            return rowView;
        }
    }
}
