/*
 * Shows the push notification history held in AppManager as a list and keeps it current while the
 * fragment is started. onStart registers a receiver for two broadcasts and onStop unregisters it,
 * so updates arrive only between those calls. refreshView turns each history entry into a title,
 * message and date map for a SimpleAdapter, and it replaces the adapter on each call. A history
 * broadcast calls refreshView directly. A new push notification instead asks BaseActivity to load
 * the history again.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.BaseActivity;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The push notification history that every launch loads into AppManager.pushNotificationHistory,
 * newest first as the server sends it. The list is rebuilt whenever a new history arrives.
 */
public class MessagesFragment extends Fragment {

    Context context;
    /**
     * A new receiver is created on every onStart and unregistered in onStop, so each registration
     * is paired with exactly one unregistration.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Set in onViewCreated, which runs before onStart, so the list already exists when the
     * receiver calls refreshView.
     */
    ListView messagesList;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside MessagesFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside MessagesFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside MessagesFragment onStart...");

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_PUSH_NOTIFICATION_HISTORY_RECEIVED");
        filter.addAction("com.belvotra.BelvoTra.PUSH_NOTIFICATION_RECEIVED");
        broadcastReceiver = new MessagesFragmentReceiver(this);

        // Android 13 (API 33) added the exported flag. RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out, and older versions lack this overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(broadcastReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside MessagesFragment onStop...");
        // Must match the registration made in onStart, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MessagesFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_messages, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MessagesFragment onViewCreated...");

        // Top Navigation Toolbar
        TextView title = (TextView) view.findViewById(R.id.top_toolbar_messages_title);
        // The title comes from the caller's arguments, so this fragment must be created with an
        // argument bundle.
        title.setText(getArguments().getString("MENU_ITEM_TITLE"));

        ImageView backButton = (ImageView) view.findViewById(R.id.img_messages_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back always opens the More screen with no parameters, whatever screen came
                // before.
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
            }
        });
        // A missing INCLUDE_BACK_BUTTON reads as false, which hides the button.
        backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);
        AppManager.getInstance().configureBackButtonImage(context, backButton);

        RelativeLayout toolbar = (RelativeLayout) view.findViewById(R.id.top_toolbar_messages);
        AppManager.getInstance().configureNavigationBarAppearance(context, toolbar, title, backButton);

        messagesList = (ListView) view.findViewById(R.id.list_messages);
        // The empty view shows whenever the adapter has no rows, including before the history
        // first loads.
        messagesList.setEmptyView(view.findViewById(R.id.text_messages_empty));

        refreshView();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside MessagesFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Builds a new adapter from the whole current history on each call rather than updating single
     * rows. Entries keep the array's order.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        // The history stays null until its first answer arrives; the receiver then refreshes.
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        JSONArray history = AppManager.getInstance().pushNotificationHistory;

        // A null history, meaning it has not loaded yet, leaves no rows, so the empty view shows.
        for (int i = 0; history != null && i < history.length(); ++i) {

            JSONObject notification = history.optJSONObject(i);

            HashMap<String, String> row = new HashMap<String, String>();
            // These keys must match the adapter's from array below. Missing fields become empty
            // strings.
            row.put("title", notification.optString("title"));
            row.put("message", notification.optString("message"));
            row.put("dateSent", notification.optString("dateSent"));
            rows.add(row);
        }

        // The from keys and the to ids pair by position: title to the title view, message to the
        // body view and dateSent to the date view. The date is shown as its raw string.
        messagesList.setAdapter(new SimpleAdapter(context, rows, R.layout.list_row_message,
                new String[] { "title", "message", "dateSent" },
                new int[] { R.id.text_list_row_message_title, R.id.text_list_row_message_body, R.id.text_list_row_message_date }));
    }

    /**
     * Rebuilds the list when a new push notification history arrives, and loads the history again
     * when a push notification is received while the list shows.
     */
    public class MessagesFragmentReceiver extends BroadcastReceiver {

        /**
         * Lets the receiver reach the fragment's private refreshView and its activity.
         */
        private MessagesFragment fragment;

        public MessagesFragmentReceiver(MessagesFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "MessagesFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // A new notification does not refresh the list at once; it only requests the history.
            // Any other action reaching here is the history action, since the filter admits only
            // these two.
            if (intent.getAction().equals("com.belvotra.BelvoTra.PUSH_NOTIFICATION_RECEIVED")) {
                ((BaseActivity) fragment.getActivity()).getPushNotificationHistory();
            } else {
                fragment.refreshView();
            }
        }
    }
}
