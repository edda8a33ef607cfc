/*
 * Drives the tabs screen in Robolectric and checks two lists: the More tab's menu and the Messages
 * push-notification history. The rows helper flattens a ListView into one string, so each test can
 * check the order of rows with startsWith and endsWith. The Messages test uses CoreServices to
 * seed notifications and OneSignal to deliver and open them. It then launches the app, follows
 * LoadingActivity to the TabsActivity it starts, and steps that controller through a
 * background-and-foreground cycle to see the list reload.
 */
package com.belvotra.BelvoTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvotra.BelvoTra.activities.TabsActivity;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.CoreServices;

/** The More list of the later menu items, and the Messages list of the push notification history. */
@RunWith(RobolectricTestRunner.class)
public class MoreAndMessagesTest extends TabsScreenTest {

    /**
     * Builds each row with getView and a null convertView, so rows that are off screen are
     * inflated too, not only the visible children. Each row's screen text is followed by '|'. For
     * rows "Settings\n" and "Messages\n" the result is "Settings\n|Messages\n|".
     */
    private static String rows(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text.append(AppDriver.screenText(list.getAdapter().getView(i, null, list))).append('|');
        }
        return text.toString();
    }

    @Test
    public void moreListsTheLaterMenuItemsAndOpensTheFourth() {
        openTabs();
        LinearLayout bar = tabs.findViewById(R.id.bottom_tabs_container);
        // Takes the More tab before tapping it: it is the last child of the bottom bar.
        View moreTab = bar.getChildAt(bar.getChildCount() - 1);
        tapTab("More");
        ListView list = screen().findViewById(R.id.list_more);
        String rows = rows(list);
        // After the three tabs: Settings first, Messages last; Locations (Contact) has no screen.
        assertTrue(rows, rows.startsWith("Settings\n|"));
        assertTrue(rows, rows.endsWith("|Messages\n|"));
        assertFalse(rows, rows.contains("Locations"));

        // Clicks the first child on screen at position 0, which is Settings per the startsWith
        // check above.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor("Settings");
        View settings = screen();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.img_settings_back_button).getVisibility());
        // The More tab's label is the second child of its view, and it keeps the color rgb(150, 0,
        // 0) while Settings, opened from the More list, is showing.
        assertEquals(Color.rgb(150, 0, 0), ((TextView) ((LinearLayout) moreTab).getChildAt(1)).getCurrentTextColor());

        // Settings shows a back button only when opened from More, and tapping it must return to
        // the More list.
        settings.findViewById(R.id.img_settings_back_button).performClick();
        waitFor("More");
    }

    @Test
    public void openedNotificationLandsOnMessagesWithTheHistory() {
        openTabs();
        String deviceId = AppDriver.deviceId();
        // Two notifications for the same app and location, one for this device and one for another
        // device. The history below holds exactly 2 rows, this one and the Welcome row, so the
        // other device's entry is not listed.
        CoreServices.addPushNotification("YOUR_APP_ID", "1001", deviceId, "Free Vacuum", "Vacuums are free today.");
        CoreServices.addPushNotification("YOUR_APP_ID", "1001", "other-device", "Not Yours", "For another device.");

        // The user opens the notification: the system launches the app.
        OneSignal.openNotification(OneSignal.deliverNotification("Free Vacuum", "Vacuums are free today.", null));
        // Opening the notification must broadcast the app's PUSH_NOTIFICATION_RECEIVED action.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.belvotra.BelvoTra.PUSH_NOTIFICATION_RECEIVED".equals(intent.getAction())));
        Activity loading = AppDriver.launchApp();
        // A one-element array lets the lambda store the started intent, because a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        AppDriver.waitUntil("the tabs", () -> (next[0] = shadowOf(loading).getNextStartedActivity()) != null);
        // Builds TabsActivity from the exact intent LoadingActivity started, so whatever that
        // intent carries decides that Messages is the screen that opens.
        ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class, next[0]).setup();
        tabs = controller.get();
        waitFor("Messages");
        View messages = screen();
        assertEquals("Messages", ((TextView) messages.findViewById(R.id.top_toolbar_messages_title)).getText().toString());
        ListView list = messages.findViewById(R.id.list_messages);
        // The history loads asynchronously, so the test waits for the row count before reading any
        // text.
        AppDriver.waitUntil("the history", () -> list.getAdapter().getCount() == 2);
        // The opened notification is the first row and the Welcome row is the last.
        assertTrue(rows(list), rows(list).startsWith("Free Vacuum\nVacuums are free today.\n"));
        assertTrue(rows(list), rows(list).endsWith("|Welcome\nThanks for downloading the Sparkle Car Wash app!\n2024-05-01 09:00:00\n|"));

        // Back in the foreground later, the list follows the history loaded again.
        CoreServices.addPushNotification("YOUR_APP_ID", "", "", "Holiday Hours", "Open 8 to 6 on Monday.");
        // pause, stop, restart, start and resume imitate leaving the app and coming back. The
        // history is reloaded on return, growing to 3 rows because of the entry added with empty
        // location and device ids.
        controller.pause().stop().restart().start().resume();
        AppDriver.waitUntil("the new history", () -> list.getAdapter().getCount() == 3);
        assertTrue(rows(list), rows(list).startsWith("Holiday Hours\n"));
        // Coming back to the foreground must not navigate away from the Messages fragment.
        assertEquals("MessagesFragment", AppDriver.screen(tabs).getClass().getSimpleName());

        // A notification that arrives while Messages shows joins the list.
        CoreServices.addPushNotification("YOUR_APP_ID", "", "", "Storm Closing", "We close at 3 today.");
        // Only delivered, not opened: a notification that arrives while Messages is showing still
        // makes the list reload to 4 rows, newest first.
        OneSignal.deliverNotification("Storm Closing", "We close at 3 today.", null);
        AppDriver.waitUntil("the received notification", () -> list.getAdapter().getCount() == 4);
        assertTrue(rows(list), rows(list).startsWith("Storm Closing\n"));
    }
}
