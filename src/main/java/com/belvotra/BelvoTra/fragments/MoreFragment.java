/*
 * Builds the More tab's list from the shared menu items after index 2 and opens the screen for the
 * item tapped. onViewCreated maps each of those items to a fragment id through
 * TabsActivity.getMenuItemFragmentId. It skips items that map to null and keeps ids and titles in
 * two parallel lists. A tap displays the fragment at that position with its title and then marks
 * the more tab as selected.
 */
package com.belvotra.BelvoTra.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.activities.TabsActivity;
import com.belvotra.BelvoTra.utilities.AppManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The More tab: the menu items after the first three, which the tab bar does not show. Each row
 * opens its screen with a back button, with the More tab highlighted.
 */
public class MoreFragment extends Fragment {

    /**
     * Set on attach and cleared on detach. The toolbar styling and the adapter use it.
     */
    Context context;

    // Fragment ids and titles of the rows, in list order
    ArrayList<String> fragmentIds = new ArrayList<String>();
    /**
     * The adapter is built on this very list, so a click position indexes both lists.
     */
    ArrayList<String> titles = new ArrayList<String>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside MoreFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside MoreFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MoreFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MoreFragment onViewCreated...");

        // Top Navigation Toolbar
        TextView title = (TextView) view.findViewById(R.id.top_toolbar_more_title);
        // The title comes from the localized strings, not from arguments.
        title.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_MENU_ITEM_MORE"));

        RelativeLayout toolbar = (RelativeLayout) view.findViewById(R.id.top_toolbar_more);
        // Passes null for the back button because this toolbar has none.
        AppManager.getInstance().configureNavigationBarAppearance(context, toolbar, title, null);

        // The items after the first three, mapped as the tab bar maps its items
        JSONArray menuItems = AppManager.getInstance().menuItems;
        // Clearing first stops the rows from doubling when the view is created again for the same
        // fragment instance.
        fragmentIds.clear();
        titles.clear();

        // Starting at 3 skips the first three items. With three or fewer items the list stays
        // empty. Skipped items shift later rows up: with items 0 to 5 where item 4 maps to null,
        // the rows are items 3 and 5.
        for (int i = 3; i < menuItems.length(); ++i) {

            JSONObject menuItem = menuItems.optJSONObject(i);
            String fragmentId = ((TabsActivity) getActivity()).getMenuItemFragmentId(menuItem);
            if (fragmentId == null) {
                continue;
            }

            fragmentIds.add(fragmentId);
            titles.add(menuItem.optString("featureName"));
        }

        ListView list = (ListView) view.findViewById(R.id.list_more);
        list.setAdapter(new ArrayAdapter<String>(context, R.layout.list_row_more, R.id.text_list_row_more_title, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                Log.i("INFO", "Clicked More Item [" + titles.get(position) + "], Fragment ID [" + fragmentIds.get(position) + "]");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                TabsActivity tabsActivity = (TabsActivity) getActivity();
                // Passes true here with the row's own title, unlike the back button path that
                // opens More.
                tabsActivity.displayFragment(fragmentIds.get(position), titles.get(position), true, null);
                // Runs after the display call, so the more tab stays marked while the item's
                // screen shows.
                tabsActivity.highlightSelectedTab("more");
            }
        });
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside MoreFragment onDetach...");
        super.onDetach();
        context = null;
    }
}
