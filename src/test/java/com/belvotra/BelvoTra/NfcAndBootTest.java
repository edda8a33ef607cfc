/*
 * Checks two entry points that run without the user tapping through the app. An NFC tag is routed
 * by the manifest to LoadingActivity, which must send the tag's text to the backend exactly once
 * even when it is resumed several times. A boot broadcast registers geofences from the app content
 * cached in preferences, and the test sees this through the INFO log.
 */
package com.belvotra.BelvoTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.belvotra.BelvoTra.activities.LoadingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class NfcAndBootTest {

    /**
     * The Robolectric application, used to resolve the tag intent and to send the boot broadcast.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // startDevice, unlike the onboarded start used elsewhere, leaves the device before
        // onboarding.
        AppDriver.startDevice();
    }

    @After
    public void tearDown() {
        AppDriver.stopApp();
    }

    @Test
    public void nfcTagReadAtLaunchReachesTheBackendOnce() {
        // An NDEF_DISCOVERED intent holding one text record "BAY-7", limited to this package so
        // that only the app's own activities can resolve it.
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain").setPackage(app.getPackageName())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(NdefRecord.createTextRecord("en", "BAY-7"))});
        // Resolving through the package manager checks that the manifest's intent filter sends
        // this tag to LoadingActivity.
        ResolveInfo handler = app.getPackageManager().resolveActivity(tag, 0);
        assertEquals(LoadingActivity.class.getName(), handler.activityInfo.name);
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class, tag.setClassName(app, handler.activityInfo.name)).setup();
        // Extra pause and resume cycles: the tag must still reach processnfctag once, not once per
        // resume.
        loading.pause().resume().pause().resume();
        AppDriver.waitUntil("the tag sent", () -> BackendStandIn.count("processnfctag") > 0);
        // Following the rest of the launch lets any late duplicate send happen before the count is
        // checked.
        AppDriver.follow(loading.get());
        assertEquals(1, BackendStandIn.count("processnfctag"));
        assertEquals("BAY-7", BackendStandIn.last("processnfctag").param("nfcid"));
    }

    @Test
    public void bootRegistersTheGeofencesOfTheCachedContent() {
        // Cached content with one location. Boot handling reads this key rather than asking the
        // backend.
        AppDriver.prefs().edit().putString("JSON_APP_CONTENT",
                "{\"locations\":[{\"locationId\":\"1001\",\"latitude\":39.799,\"longitude\":-89.644,\"detectionRadiusMeters\":200}]}").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Geofence setup is checked only through the log line it writes, which names location
        // 1001.
        AppDriver.waitUntil("the geofence", () -> ShadowLog.getLogsForTag("INFO").stream()
                .anyMatch(log -> log.msg.equals("Geofence Configured for Location ID [1001]")));
    }
}
