/*
 * Hosts the app's main screen: a bottom row of tab buttons over a single fragment container, with
 * the chosen fragment shown above the row. On create, it restores app content and menu items from
 * shared preferences if the process was recreated, then refreshView builds the row (Home, up to
 * three configured menu items, then More) and opens the initial fragment. Fragments are built by
 * reflection from an id and the package name, and back presses, swipes and activity results reach
 * the current fragment through reflection. While the activity is started, a broadcast receiver
 * rebuilds the tabs after a location refresh, and each start may show a one-hour-throttled update
 * prompt.
 */
package com.belvotra.BelvoTra.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.belvotra.BelvoTra.utilities.Constants;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabsActivity extends BaseActivity {

    // Bottom Button Bar
    LinearLayout bottomButtonBar;
    View separatorLine;
    /**
     * A new TabsActivityReceiver is assigned in every onStart and unregistered in onStop, so this
     * field always holds the currently registered instance.
     */
    BroadcastReceiver broadcastReceiver;

    // Selected Bottom Tab Index
    Integer selectedTabIndex = 0;
    /**
     * Applied both as the icon color filter and as the label text color of the tab whose index
     * equals selectedTabIndex; every other tab gets notSelectedColor.
     */
    int selectedColor = Color.rgb(150, 0, 0);
    int notSelectedColor = Color.rgb(80, 80, 80);

    // Variables for handling swipe left/right touch events
    private float touchDownX;
    /**
     * Both positions are only written in dispatchTouchEvent and are compared there on ACTION_UP to
     * detect a horizontal swipe.
     */
    private float touchUpX;

    // *****************************************************************************
    //
    // App Lifecycle Overrides
    //
    // *****************************************************************************

    // ----------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tabs);

        Log.i("", "Inside TabsActivity onCreate... savedInstanceState is null [" + (savedInstanceState == null) + "]");

        // Load App Content from Shared Preferences If Activity Was Recreated -------------------------
        if (savedInstanceState != null) {

            try {

                // The same preferences file name is used in onStart and checkAppVersion, so all
                // three reads share one store.
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                String appContentJson = prefs.getString("JSON_APP_CONTENT", "");
                String menuItemsJson = prefs.getString("JSON_MENU_ITEMS", "");

                // Only fills fields that are still null in the singleton, and skips the
                // empty-string default, so in-memory data is never overwritten by the saved copy.
                if (AppManager.getInstance().appContent == null && !appContentJson.isEmpty()) {
                    AppManager.getInstance().appContent = new JSONObject(appContentJson);
                }

                if (AppManager.getInstance().menuItems == null && !menuItemsJson.isEmpty()) {
                    AppManager.getInstance().menuItems = new JSONArray(menuItemsJson);
                }

            } catch (JSONException e) {
                // If either string fails to parse, the field stays null and refreshView below
                // sends the user to LoadingActivity instead of building tabs.
                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            }
        }

        // Bottom Navigation Bar ----------------------
        bottomButtonBar = (LinearLayout) findViewById(R.id.bottom_tabs_container);
        // Both views must be looked up before refreshView runs, because it clears and fills the
        // bar and displayFragment toggles the visibility of both.
        separatorLine = findViewById(R.id.separator_line_bottom_tabs);

        // Generate Tabs -----------------------------
        refreshView();
    }

    // ----------------------------------------------------------
    @Override
    protected void onStart() {

        super.onStart();

        Log.i("", "Inside TabsActivity onStart...");

        // Register broadcast receiver to handle WebService broadcasts
        IntentFilter filter = new IntentFilter();
        // Only menu-item broadcasts are received; the receiver further filters them by their
        // source extra.
        filter.addAction("com.belvotra.BelvoTra.WEB_SERVICE_MENU_ITEMS_RECEIVED");

        // The receiver keeps a reference to this activity so it can call the private refreshView.
        broadcastReceiver = new TabsActivityReceiver(this);

        // From API 33 on, the three-argument overload with an explicit flags value is used; older
        // releases use the plain overload.
        if (Build.VERSION.SDK_INT >= 33) {
            // Require explicitly setting export flag since API 33
            registerReceiver(broadcastReceiver, filter, 2);
        } else {
            registerReceiver(broadcastReceiver, filter);
        }

        // Log App IDs
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Both ids fall back to an empty string when never saved, and are only logged here.
        String currentAppId = prefs.getString("com.belvotra.BelvoTra.KEY_APP_ID", "");
        String currentLocationId = prefs.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

        // checkAppVersion runs on every start, but its own timestamp check keeps the dialog from
        // reappearing within an hour.
        Log.i("", "Network App... Current App ID [" + currentAppId + "], Current Location ID [" + currentLocationId + "]");

        // Prompt the user to update the app if a newer version is available (at most once per hour)
        // ----------------------------------------------------------------------------------------------------------
        checkAppVersion();
    }

    // ----------------------------------------------------------
    @Override
    protected void onStop() {

        // Unregistering here pairs with the registration in onStart, so tab rebuilds from
        // broadcasts only happen while the activity is started.
        Log.i("", "Inside TabsActivity onStop...");

        // Unregister receiver
        unregisterReceiver(broadcastReceiver);

        super.onStop();
    }

    // ----------------------------------------------------------
    @Override
    protected void onPause() {

        super.onPause();

        // onResume reads this flag to open Messages, so clearing it on pause means that redirect
        // happens once per opened notification.
        Log.i("INFO", "Inside TabsActivity onPause...");

        // If push notification was opened, reset this back to NO since user has now seen the messages screen
        AppManager.getInstance().openedPushNotification = false;
    }

    // ----------------------------------------------------------
    @Override
    protected void onRestart() {

        super.onRestart();

        Log.i("INFO", "Inside TabsActivity onRestart...");
    }

    // ----------------------------------------------------------
    @Override
    protected void onResume() {

        super.onResume();

        Log.i("INFO", "Inside TabsActivity onResume...");

        // Navigate to messages fragment if push notification was opened
        if (AppManager.getInstance().openedPushNotification) {

            // Messages is opened with a back button and the More tab is highlighted, since "more"
            // is the id passed to highlightSelectedTab.
            Log.i("INFO", "Navigate to Messages View Since Push Notification Was Opened");

            displayFragment("Messages", AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_MENU_ITEM_MESSAGES"), true, null);
            highlightSelectedTab("more");
        }
    }

    // ----------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Pass the result to the current fragment to take appropriate action
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);

        // The result is forwarded to whatever fragment currently fills the container.
        Log.i("INFO", "Inside TabsActivity onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "], Current Fragment [" + currentFragment.toString() + "]");

        try {

            // Integer.TYPE is the primitive int class, so this matches the signature
            // onActivityResult(int, int, Intent).
            Class noparams[] = {
                Integer.TYPE,
                Integer.TYPE,
                Intent.class,
            };

            // getMethod also finds inherited public methods, so a fragment that does not override
            // this receives the base Fragment version.
            java.lang.reflect.Method method = currentFragment.getClass().getMethod("onActivityResult", noparams);

            Log.i("INFO", "Found Method [" + method.toString() + "]... Invoking It...");

            Object arglist[] = {
                requestCode,
                resultCode,
                data,
            };

            // Autoboxed request and result codes are unboxed by reflection to match the int
            // parameters.
            method.invoke(currentFragment, arglist);

        } catch (Exception ex) {
            // Not all fragments implement this method!
            Log.e("ERROR", "Unable to Find Method [onActivityResult]");
        }
    }
    // ----------------------------------------------------------
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        Log.i("INFO", "Inside TabsActivity onSaveInstanceState...]");
    }
    // ----------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        Log.i("INFO", "Inside TabsActivity onRestoreInstanceState...");
    }
    // ----------------------------------------------------------
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Only the down and up positions matter; move events are ignored, so the path between them
        // is not checked.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();

        } else if (event.getAction() == MotionEvent.ACTION_UP) {

            touchUpX = event.getX();

            // Positive when the finger moved left; for example, a down at 600 and an up at 350
            // gives 250.
            float deltaX = touchDownX - touchUpX;

            // Movements of 200 or less along x, in event coordinates, are not treated as swipes.
            if (Math.abs(deltaX) > 200) {

                // Only left swipes are passed to the fragment; right swipes have no handler here.
                if (deltaX > 0) {

                    // Inform Fragment About Swipe Left
                    Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);

                    if (currentFragment != null) {

                        Log.i("INFO", "Swipe Left Detected... Current Fragment [" + currentFragment.toString() + "], Delta X [" + deltaX + "]");

                        try {

                            // Fragments that have no public swipeLeft method make getMethod throw,
                            // which is caught and logged.
                            java.lang.reflect.Method method = currentFragment.getClass().getMethod("swipeLeft");
                            method.invoke(currentFragment);

                        } catch (Exception ex) {
                            // Not all fragments implement this method!
                            Log.e("ERROR", "Unable to Find Method [swipeLeft]");
                        }
                    }
                }
            }
        }

        // The event is always dispatched normally, so a swipe still reaches the views under the
        // finger as well.
        return super.dispatchTouchEvent( event );
    }

    // ----------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // The value is only logged; the activity does nothing else on a configuration change.
        Log.i("INFO", "Inside TabsActivity onConfigurationChanged... Orientation [" + newConfig.orientation + "] (ORIENTATION_LANDSCAPE = 2, ORIENTATION_PORTRAIT = 1)");
    }
    // ----------------------------------------------------------
    @Override
    public void onBackPressed() {

        // Stays false unless a public onBackPressed was found on the fragment and invoked without
        // throwing.
        boolean fragmentHandledOnBackPressed = false;

        Log.i("INFO", "Inside TabsActivity onBackPressed...");

        // Inform current fragment about onBackPressed so it can handle it!
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);

        if (currentFragment != null) {

            Log.i("INFO", "Current Fragment [" + currentFragment.getClass().getSimpleName() + "]");

            try {

                // A fragment that defines a public onBackPressed takes over the back key
                // completely; the activity's default behavior is then skipped.
                java.lang.reflect.Method method = currentFragment.getClass().getMethod("onBackPressed");

                method.invoke(currentFragment);

                // If the fragment's method itself throws, invoke throws too, this line is skipped,
                // and the default back handling below runs.
                fragmentHandledOnBackPressed = true;

            } catch (Exception ex) {
                // Not all fragments implement this method!
                Log.e("ERROR", "Unable to Find Method [onBackPressed]");
            }
        }

        // If current fragment did not implement this method,
        // then simulate clicking the back button in the Android device
        if (fragmentHandledOnBackPressed == false) {
            // Reached when there is no fragment, no such method, or the call failed.
            super.onBackPressed();
        }
    }
    // ----------------------------------------------------------
    @Override
    protected void onDestroy() {

        super.onDestroy();

        Log.i("INFO", "Inside TabsActivity onDestroy...");
    }

    // *****************************************************************************
    //
    // Getters / Setters
    //
    // *****************************************************************************

    public LinearLayout getBottomButtonBar() {
        // Returns the same bar that refreshView clears and fills.
        return bottomButtonBar;
    }

    // *****************************************************************************
    //
    // Private Methods
    //
    // *****************************************************************************

    // -------------------------------------------------------------------------
    private void checkAppVersion() {

        Log.i("", "Check App Version");

        Context context = getApplicationContext();

        SharedPreferences prefs = context.getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Check if update app prompt should be displayed
        // ---------------------------------------------------------------------------------------
        boolean needsUpgrading = false;
        // 3,600,000 ms is 60 × 60 × 1000, one hour between update prompts.
        Long milliSecondsBetweenPrompts = (long)3600000;

        if (AppManager.getInstance().appContent != null) {

            // The latest version comes from the loaded app content; the installed version is the
            // fixed string on the next line.
            String latestVersion = AppManager.getInstance().appContent.optJSONObject("app").optString("androidVersion");
            String currentVersion = "1.5.1";

            // Dots are removed so each version can be compared as one integer, e.g. "1.5.1"
            // becomes "151".
            latestVersion = latestVersion.replace(".", "");
            currentVersion = currentVersion.replace(".", "");

            // Both strings are cut to the shorter length so the digits line up. With latest "1.6",
            // "151" becomes "15" and is compared with "16", so an update is needed.
            if (currentVersion.length() > latestVersion.length()) {
                currentVersion = currentVersion.substring(0, latestVersion.length());
            }

            // With latest "1.5.10", "1510" is cut to "151", which equals the current version, so
            // no prompt is shown.
            if (latestVersion.length() > currentVersion.length()) {
                latestVersion = latestVersion.substring(0, currentVersion.length());
            }

            // Integer.valueOf throws NumberFormatException if a string has non-digit characters or
            // is empty.
            Integer latestVersionInt = Integer.valueOf(latestVersion);
            Integer currentVersionInt = Integer.valueOf(currentVersion);

            // Only a strictly lower current version triggers the prompt; equal versions do not.
            if (currentVersionInt < latestVersionInt) {
                needsUpgrading = true;
            }

            // App name for the prompt title
            String appName = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");

            // The default of 0 makes the elapsed time huge on first use, so the first outdated
            // check always prompts.
            Long timestampOfLastUpdatePrompt = prefs.getLong("com.belvotra.BelvoTra.KEY_TIMESTAMP_OF_LAST_UPDATE_PROMPT", 0);
            Long currentTimestamp = new Date().getTime();

            Log.i("", "Current App Version [" + currentVersion + "], Latest App Version [" + latestVersion + "], Milliseconds Since Last Prompt [" + (currentTimestamp - timestampOfLastUpdatePrompt) + "], Version Outdated [" + needsUpgrading + "]");

            if (needsUpgrading) {

                // Prompts at most once in any one-hour window, measured from the last time the
                // dialog was shown.
                if ((currentTimestamp - timestampOfLastUpdatePrompt) > milliSecondsBetweenPrompts) {

                    // Built with the activity as context, since a dialog needs a window token.
                    AlertDialog alertDialog = new AlertDialog.Builder(TabsActivity.this).create();

                    alertDialog.setTitle("\"" + appName + "\" Is Out of Date");
                    alertDialog.setMessage("You are currently running version 1.5.1 and the latest version is " + AppManager.getInstance().appContent.optJSONObject("app").optString("androidVersion") + ", so your app may not function as expected.\n\nPlease go to the Google Play Store and click the Update button.");

                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Dismissing with OK is the only path to the store page.
                                TabsActivity.this.displayGooglePlayStoreAppPage();
                            }
                        });

                    alertDialog.show();

                    // Set last timestamp of update prompt
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("com.belvotra.BelvoTra.KEY_TIMESTAMP_OF_LAST_UPDATE_PROMPT", currentTimestamp);
                    // The timestamp is written as soon as the dialog is shown, not when it is
                    // tapped, so the hour starts even if the user ignores it.
                    editor.commit();
                }
            }
        }
    }

    // ----------------------------------------------------------
    private void displayGooglePlayStoreAppPage() {

        // Use the store URL from the app content to access the app page
        String url = AppManager.getInstance().appContent.optJSONObject("app").optString("googlePlayStoreUrl");

        // The store URL comes from the same "app" object as the version fields.
        Log.i("", "Display Google Play Store App Page... URL [" + url + "]");

        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        // An ACTION_VIEW intent lets the system choose which installed app opens the URL.
        browserIntent.setData(Uri.parse(url));
        startActivity(browserIntent);
    }

    // ----------------------------------------------------------
    private void refreshView() {

        // Both app content and menu items must be present before any tab can be built.
        boolean appContentIsLoaded = (AppManager.getInstance().appContent != null);
        boolean menuItemsAreLoaded = (AppManager.getInstance().menuItems != null);

        Log.i("", "Tab Activity Refresh View... App Content Loaded [" + appContentIsLoaded + "], Menu Items Loaded [" + menuItemsAreLoaded + "]");

        // This activity is not finished here; the loading screen is just started on top of it.
        if (!appContentIsLoaded || !menuItemsAreLoaded) {
            // Redirect to loading page which will wait for requested data
            startActivity(new Intent(TabsActivity.this, LoadingActivity.class));
            // Returning early leaves the bar and fragment container unchanged.
            return;
        }

        // Set Bottom Button Click Action
        // --------------------------------------------------------------------
        View.OnClickListener mButtonClicked = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each button's tag is its MenuItem, so its index, title and fragment id come from
                // there.
                selectedTabIndex = ((MenuItem)v.getTag()).getButtonIndex();

                String title = ((MenuItem)v.getTag()).getMenuItemName();
                String fragmentId = ((MenuItem)v.getTag()).getFragmentId();

                Log.i("INFO", "Clicked Menu Item [" + selectedTabIndex + "], ID [" + ((MenuItem) v.getTag()).getMenuItemId() + "], Fragment ID [" + fragmentId + "]");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                LinearLayout llBottomBtnBar = (LinearLayout)findViewById(R.id.bottom_tabs_container);

                // The button index is compared with the child position, so this highlighting is
                // right when the two line up.
                for (int i = 0; i < llBottomBtnBar.getChildCount(); ++i) {

                    LinearLayout tabView = (LinearLayout)llBottomBtnBar.getChildAt(i);

                    // For example, tapping a button with index 2 colors child 2 red and the others
                    // gray.
                    int color = (selectedTabIndex == i) ? selectedColor : notSelectedColor;

                    ((ImageView)tabView.getChildAt(0)).setColorFilter(color);
                    ((TextView)tabView.getChildAt(1)).setTextColor(color);
                }

                // Tab taps open the fragment without a back button or parameters.
                displayFragment(fragmentId, title, false, null);
            }
        };

        // Build Bottom Tabs Configuration
        // --------------------------------------------------------------------
        bottomButtonBar.removeAllViews();

        // Views were cleared just above so a rebuild after a location refresh does not add a
        // second set of buttons.
        String initialFragmentId = null;

        // defaultFeatureId names the menu item whose tab should be open at start; homeFragmentId
        // names the Home tab's fragment.
        String autoOpenFragmentTabId = AppManager.getInstance().appContent.optJSONObject("styles").optString("defaultFeatureId");
        String homeFragmentId = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeFragmentId");

        // Falls back to HomeDashboard when the styles object gives no home fragment.
        if (homeFragmentId == null || homeFragmentId.isEmpty()) {
            homeFragmentId = "HomeDashboard";
        }

        initialFragmentId = homeFragmentId;

        JSONArray menuItems = AppManager.getInstance().menuItems;

        // This first pass only finds the initial tab, and reads the same at most three items that
        // are turned into buttons below.
        for (int i = 0; i < menuItems.length() && i < 3; ++i) {

            JSONObject menuItem = menuItems.optJSONObject(i);
            String featureId = menuItem.optString("id");
            String fragmentId = menuItem.optString("fragmentId");

            if (fragmentId.equals("Contact")) {
                // Contact is replaced here in the same way as in getMenuItemFragmentId, by
                // LocationGroups when there is more than one location group, otherwise Locations.
                fragmentId = (AppManager.getInstance().getLocationGroupCount() > 1) ? "LocationGroups" : "Locations";
            }

            // If several items match, the last match wins because the loop does not break.
            if (autoOpenFragmentTabId != null && !autoOpenFragmentTabId.isEmpty() && autoOpenFragmentTabId.equals(featureId)) {

                // Display initial fragment and highlight correct tab (skip 0 in selectedTabIndex which is reserved for HOME button)
                initialFragmentId = fragmentId;
                // Item i becomes button i + 1, so for item 1 the tab index is 2.
                selectedTabIndex = (i+1);
            }
        }

        // SECOND: Generate Menu Item Tabs
        // ---------------------------------------------------------------------------
        boolean upperCase = "Y".equals(AppManager.getInstance().appContent.optJSONObject("styles").optString("menuItemTitleAllCaps"));

        // The Home label follows the same all-caps style flag as the More label below.
        String labelName = "Home";

        if (upperCase) {
            labelName = "HOME";
        }

        // Home always has button index 0 and the menu item id "home", which also names its
        // drawable in getMenuButton.
        MenuItem homeMenuItem = new MenuItem(0, "home", labelName, homeFragmentId, null);

        LinearLayout homeTabButton = getMenuButton(homeMenuItem);
        homeTabButton.setTag(homeMenuItem);
        homeTabButton.setOnClickListener(mButtonClicked);
        bottomButtonBar.addView(homeTabButton);

        // Starts at 0 and increases once per menu item, so the first item gets index 1.
        int buttonIndex = 0;

        for (int i = 0; i < menuItems.length() && i < 3; ++i) {

            JSONObject menuItem = menuItems.optJSONObject(i);

            // Incremented before the skip below, so a skipped item still uses up its index and
            // later buttons keep index i + 1.
            buttonIndex++;

            Log.i("", "Menu Item... ID [" + menuItem.optString("id") + "], NAME [" + menuItem.optString("featureName") + "], FRAGMENT ID [" + menuItem.optString("fragmentId") + "], IMAGE URL [" + menuItem.optString("imageUrl") + "]");

            String fragmentId = getMenuItemFragmentId(menuItem);
            // Items whose fragment class cannot be found get no button.
            if (fragmentId == null) {
                continue;
            }

            // The fragment id stored here already has the Contact and payment-processor changes
            // from getMenuItemFragmentId.
            MenuItem mi = new MenuItem(buttonIndex, menuItem.optString("id"), menuItem.optString("featureName"), fragmentId, menuItem.optString("imageUrl"));

            LinearLayout tabButton = getMenuButton(mi);
            tabButton.setTag(mi);
            tabButton.setOnClickListener(mButtonClicked);
            bottomButtonBar.addView(tabButton);
        }

        // LAST: Add More Menu Item at End of Row
        // -------------------------------------------------
        String moreLabel = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_MENU_ITEM_MORE");
        if (upperCase) {
            moreLabel = moreLabel.toUpperCase();
        }

        // More takes the index after the last menu item; with three items, this is 4.
        MenuItem moreMenuItem = new MenuItem(++buttonIndex, "more", moreLabel, "More", null);

        LinearLayout moreTabButton = getMenuButton(moreMenuItem);
        moreTabButton.setTag(moreMenuItem);
        moreTabButton.setOnClickListener(mButtonClicked);
        // The row then holds at most five buttons: Home, up to three items, and More.
        bottomButtonBar.addView(moreTabButton);

        // Open Initial Fragment
        // -------------------------------------------------------
        displayFragment(initialFragmentId, "", false, null);
    }

    // *****************************************************************************
    //
    // Broadcast Receiver Class
    //
    // *****************************************************************************
    public class TabsActivityReceiver extends BroadcastReceiver {

        /**
         * Held so onReceive can call refreshView on this specific activity.
         */
        private TabsActivity activity;

        public TabsActivityReceiver(TabsActivity activity){
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Reads the source extra from intent.getExtras() both for logging and for the check
            // below.
            Log.i("", "TabsActivityReceiver Got Intent Action [" + intent.getAction() + "], Source [" + intent.getExtras().getString("com.belvotra.BelvoTra.SOURCE") + "]");

            // Only a menu-items broadcast from the updated-location source triggers a rebuild;
            // other sources are ignored.
            if (intent.getAction().equals("com.belvotra.BelvoTra.WEB_SERVICE_MENU_ITEMS_RECEIVED") && intent.getExtras().getString("com.belvotra.BelvoTra.SOURCE").equals("com.belvotra.BelvoTra.SOURCE_UPDATED_LOCATION_REFRESH")) {
                // Rebuild the tabs after a location refresh
                activity.refreshView();
            }
        }
    }

    // *****************************************************************************
    //
    // Public Methods
    //
    // *****************************************************************************
    public void highlightSelectedTab(String menuItemId) {

        // Highlights by menu item id rather than by index, with More as the fallback.
        Log.i("INFO", "Highlight Selected Tab... Menu Item ID [" + menuItemId + "]");

        // Records whether an earlier tab matched, so More is only chosen when none did.
        boolean isSelected = false;

        for (int i = 0; i < bottomButtonBar.getChildCount(); ++i) {

            LinearLayout tabView = (LinearLayout)bottomButtonBar.getChildAt(i);

            // Every child of the bar must carry a MenuItem tag, as set in refreshView.
            String itemId = ((MenuItem)tabView.getTag()).getMenuItemId();
            int color = notSelectedColor;

            // More is the last button, so it is highlighted only if no earlier id matched. For
            // "home", Home turns red and More stays gray; for an unknown id, More is selected.
            if (menuItemId.equals(itemId) || (!isSelected && itemId.equals("more"))) {
                isSelected = true;
                selectedTabIndex = i;
                color = selectedColor;
            }

            ((ImageView)tabView.getChildAt(0)).setColorFilter(color);
            ((TextView)tabView.getChildAt(1)).setTextColor(color);
        }
    }

    /**
     * The fragment id that a menu item opens, as the tab bar and the More list map it, or null
     * when no fragment class has that name.
     */
    public String getMenuItemFragmentId(JSONObject menuItem) {

        // optString returns an empty string for a missing key, which fails the class check below.
        String fragmentId = menuItem.optString("fragmentId");

        // Replace "Contact" feature with list of locations
        if (fragmentId.equals("Contact")) {
            // Chooses LocationGroups when there is more than one location group, otherwise
            // Locations.
            fragmentId = (AppManager.getInstance().getLocationGroupCount() > 1) ? "LocationGroups" : "Locations";
        }

        // Augment fragment id with payment processor in case of specific menu items
        if ("Balance".equals(fragmentId) || "GiftCard".equals(fragmentId) || "NayaxMachines".equals(fragmentId)) {

            // The payment processor suffix is chosen by a constant, e.g. Balance with STRIPE
            // becomes BalanceStripe.
            if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) {
                fragmentId = fragmentId + "Stripe";
            }

            if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
                fragmentId = fragmentId + "Realex";
            }

            if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
                fragmentId = fragmentId + "Moneris";
            }

            if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.OPENEDGE) {
                fragmentId = fragmentId + "OpenEdge";
            }
        }

        // Ensure that a fragment class exists with this name before showing the tab button
        String fullyQualifiedClassName = getPackageName() + ".fragments." + fragmentId + "Fragment";

        // Loading the class by name checks that the fragment class exists without building an
        // instance.
        try {
            Class.forName(fullyQualifiedClassName);

        } catch (Exception ex) {
            // Skip creation of button if the fragment class is missing
            Log.e("ERROR", "-----------------------\nMissing Fragment Class [" + fullyQualifiedClassName + "]\n-----------------------");
            // Null tells refreshView to skip this menu item.
            return null;
        }

        return fragmentId;
    }

    /**
     * paramsMap may be null; it is passed as the serializable parameters map in the fragment's
     * bundle.
     */
    public void displayFragment(String fragmentId, String menuItemName, boolean showBackBtn, HashMap paramsMap) {

        // Open desired fragment
        Log.i("INFO", "Display Fragment [" + fragmentId + "], Title [" + menuItemName + "], Include Back Button [" + showBackBtn + "]");

        // Show or hide tab row depending on whether the fragment id includes "FullScreen" suffix
        int visibility = (fragmentId.endsWith("FullScreen")) ? View.GONE : View.VISIBLE;

        // The FullScreen check runs on the id as given, before any suffix is added, so separator
        // and bar hide together for ids ending in FullScreen.
        separatorLine.setVisibility(visibility);
        bottomButtonBar.setVisibility(visibility);

        // Augment fragment id with payment processor in case of specific menu items
        if ("Balance".equals(fragmentId) || "GiftCard".equals(fragmentId) || "NayaxMachines".equals(fragmentId)) {

            if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) {
                fragmentId = fragmentId + "Stripe";
            }

            if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
                fragmentId = fragmentId + "Realex";
            }

            if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
                fragmentId = fragmentId + "Moneris";
            }

            if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.OPENEDGE) {
                fragmentId = fragmentId + "OpenEdge";
            }
        }

        // For example, GiftCard with REALEX becomes package + ".fragments.GiftCardRealexFragment".
        String className = getPackageName()+".fragments." + fragmentId + "Fragment";

        try {

            Bundle bundle = new Bundle();
            // The fragment receives the final id, with any processor suffix, under FRAGMENT_ID.
            bundle.putString("FRAGMENT_ID", fragmentId);
            bundle.putString("MENU_ITEM_TITLE", menuItemName);
            bundle.putBoolean("INCLUDE_BACK_BUTTON", showBackBtn);
            bundle.putSerializable("BUNDLE_PARAMETERS_MAP", paramsMap);

            // newInstance needs a public no-argument constructor; any failure here is caught and
            // logged, and the current fragment stays.
            Fragment fragment = (Fragment) Class.forName(className).newInstance();
            fragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // The transaction replaces the container's fragment and is not added to the back
            // stack, so back does not return to the previous tab's fragment.
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            fragmentTransaction.commit();

        } catch (Exception ex) {

            Log.e("ERROR", "Error Creating Class Instance for [" + menuItemName + "], Error [" + ex.getLocalizedMessage() + "], Class Name [" + className + "]");
        }
    }

    // -------------------------------------------------------------------------
    public LinearLayout getMenuButton(MenuItem mi) {

        // Only the button whose index equals selectedTabIndex starts highlighted, so refreshView
        // sets that index before building buttons.
        int color = (mi.getButtonIndex() == selectedTabIndex) ? selectedColor : notSelectedColor;

        int buttonMargin = AppManager.getInstance().getPixelValueFromDpValue(3);
        int padding = AppManager.getInstance().getPixelValueFromDpValue(4);
        int iconSize = AppManager.getInstance().getPixelValueFromDpValue(30);

        LinearLayout button = new LinearLayout(this);
        button.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives every button an equal share of the row.
        button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        button.setBackgroundColor(Color.argb(204, 230, 230, 230));  // 80% opaque light gray
        button.setPadding(buttonMargin, padding * 2, buttonMargin, padding);
        button.setClickable(true);
        button.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView icon = new ImageView(this);

        // Any URL that contains "http" is loaded by Picasso; all other items use a local drawable.
        if (mi.getImageUrl() != null && mi.getImageUrl().indexOf("http") >= 0) {
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Picasso.with(this).load(mi.getImageUrl()).into(icon);

        } else {

            // The drawable is looked up by the menu item id, e.g. "home" or "more".
            int resId = getResources().getIdentifier(mi.getMenuItemId(), "drawable", getPackageName());

            // A zero id means no drawable with that name exists, and the icon is left empty.
            if (resId != 0) {
                icon.setImageResource(resId);
            }
        }

        icon.setColorFilter(color);
        // The icon is a 30 dp square converted to pixels, tinted with the same color as the label.
        icon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize, 3));

        TextView text = new TextView(this);
        text.setText(mi.getMenuItemName());
        text.setPadding(0, padding, 0, 0);
        text.setAllCaps(false);
        text.setGravity(Gravity.CENTER);
        text.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        // Long names stay on one line and end with an ellipsis.
        text.setMaxLines(1);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setTextColor(color);
        text.setBackgroundColor(Color.TRANSPARENT);
        text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        button.addView(icon);
        button.addView(text);

        return button;
    }


    // *****************************************************************************
    //
    // Inner Class
    //
    // *****************************************************************************
    public class MenuItem {

        /**
         * 0 for Home, then 1 upward for each menu item, then the next number for More.
         */
        private int buttonIndex;
        private String menuItemId;
        private String menuItemName;
        private String fragmentId;
        private String imageUrl;

        /**
         * Used as each tab button's view tag, linking the view to its index, id, title, fragment
         * and icon.
         */
        public MenuItem(int buttonIndex, String id, String name, String fragmentId, String imageUrl) {

            this.buttonIndex = buttonIndex;
            this.menuItemId = id;
            this.menuItemName = name;
            this.fragmentId = fragmentId;
            this.imageUrl = imageUrl;
        }

        public int getButtonIndex() {
            return buttonIndex;
        }

        public String getMenuItemId() {
            return menuItemId;
        }

        public String getMenuItemName() {
            return menuItemName;
        }

        public String getFragmentId() {
            return fragmentId;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
