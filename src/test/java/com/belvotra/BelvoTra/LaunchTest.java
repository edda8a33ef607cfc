/*
 * Robolectric tests of app start-up. They launch the app through AppDriver and check the screens
 * it reaches, along with the requests that BackendStandIn records and lets tests count and read
 * back by service name. Each test runs between AppDriver.startOnboardedDevice() in setUp and
 * AppDriver.stopApp() in tearDown. The tests cover a first launch into the tabs, a repeat launch
 * that reuses the created device, and the new-version prompt.
 */
package com.belvotra.BelvoTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvotra.BelvoTra.activities.TabsActivity;
import com.github.lzyzsd.circleprogress.DonutProgress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        AppDriver.startOnboardedDevice();
    }

    @After
    public void tearDown() {
        AppDriver.stopApp();
    }

    @Test
    public void launchLoadsContentAndOpensTheTabs() {
        // A device whose location was chosen before: each content answer moves the donut.
        AppDriver.prefs().edit().putString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "1001").commit();
        Activity loading = AppDriver.launchApp();
        // follow returns the activity the loading screen hands over to, so by the next line the
        // loading donut should read 100.
        Activity tabs = AppDriver.follow(loading);
        assertTrue(tabs instanceof TabsActivity);
        assertEquals(100, ((DonutProgress) loading.findViewById(R.id.donut_progress_loading)).getProgress());
        // Device creation is awaited before it is counted; the exact count of 1 on the next line
        // then shows it was requested only once.
        AppDriver.waitUntil("the device created", () -> BackendStandIn.count("createappuserdevice") > 0);
        assertEquals(1, BackendStandIn.count("createappuserdevice"));
        LinearLayout bar = tabs.findViewById(R.id.bottom_tabs_container);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Each tab is a LinearLayout whose child at index 1 is its label. A '|' follows every
            // label, so the five tabs read "Home|Wash|Club|Refer|More|".
            labels.append(((TextView) ((LinearLayout) bar.getChildAt(i)).getChildAt(1)).getText()).append('|');
        }
        assertEquals("Home|Wash|Club|Refer|More|", labels.toString());
        // The content names the home screen: the tabs open on the single wash, behind its sign-in.
        AppDriver.signIn(tabs, "driver@example.com", "wash-me-1");
        // screen(tabs) gives the screen now shown, matched here by the simple name of its class.
        AppDriver.waitUntil("the single wash's services", () -> AppDriver.screen(tabs).getClass().getSimpleName().equals("CarWashServicesSelectServiceFragment"));
    }

    @Test
    public void secondLaunchReusesTheDeviceAndLogsAccess() {
        AppDriver.follow(AppDriver.launchApp());
        String deviceId = AppDriver.deviceId();
        // The one location is picked and saved, and the content reloaded for it.
        assertEquals("1001", AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", ""));
        // At least two content loads are expected: the one at launch and the reload for location
        // 1001. The latest load carries that location id.
        AppDriver.waitUntil("the content reloaded", () -> BackendStandIn.count("getappcontent") >= 2);
        assertEquals("1001", BackendStandIn.last("getappcontent").param("locationid"));
        AppDriver.follow(AppDriver.launchApp());
        // The second launch still leaves a single device creation, and its access log carries the
        // device id saved by the first launch.
        assertEquals(1, BackendStandIn.count("createappuserdevice"));
        AppDriver.waitUntil("access logged", () -> BackendStandIn.count("logaccess") == 1);
        assertEquals(deviceId, BackendStandIn.last("logaccess").param("deviceid"));
    }

    @Test
    public void newerVersionPromptsOncePerHour() throws Exception {
        // The served content is changed while holding BackendStandIn.lock(), the same lock the
        // tests hold when they read backend state.
        synchronized (BackendStandIn.lock()) {
            BackendStandIn.state().content.getJSONObject("apps").getJSONObject("YOUR_APP_ID").getJSONObject("appContent").getJSONObject("app").put("androidVersion", "1.6.0");
        }
        AppDriver.follow(AppDriver.launchApp());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        ShadowAlertDialog.reset();
        AppDriver.follow(AppDriver.launchApp());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
