package com.belvotra.BelvoTra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.belvotra.BelvoTra.activities.LoadingActivity;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

/** Test helper: plays the device and the user around the running app under Robolectric. */
public final class AppDriver {

    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new WeakHashMap<>();

    private AppDriver() {
    }

    /** Starts the backend stand-in afresh and gives the device a network with internet. */
    public static void startDevice() {
        BackendStandIn.start();
        BackendStandIn.reset();
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    /** Starts the device as startDevice does, with the app's onboarding done before. */
    public static void startOnboardedDevice() {
        startDevice();
        prefs().edit().putBoolean("com.belvotra.BelvoTra.KEY_USER_COMPLETED_ONBOARDING", true).commit();
    }

    /** Lets the device find the user (GPS and network location both on: "high accuracy") and the app use the camera. */
    public static void locationAndCameraOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    public static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The device's location fix, as the GPS reports it. */
    public static void deviceAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(fix);
        waitUntil("the fix handled", () -> true);
    }

    /** The app's entry in the backend's content, to change under the backend's lock. */
    public static JSONObject backendApp() throws Exception {
        return BackendStandIn.state().content.getJSONObject("apps").getJSONObject("YOUR_APP_ID");
    }

    /** Sets a style of the app in the backend's content. */
    public static void style(String name, String value) throws Exception {
        synchronized (BackendStandIn.lock()) {
            backendApp().getJSONObject("appContent").getJSONObject("styles").put(name, value);
        }
    }

    /** Puts a coming-soon location without latitude or longitude before the others in the backend's content. */
    public static void locationWithoutCoordinatesFirst() throws Exception {
        synchronized (BackendStandIn.lock()) {
            JSONArray locations = backendApp().getJSONObject("appContent").getJSONArray("locations");
            JSONObject mainStreet = locations.getJSONObject(0);
            locations.put(0, new JSONObject().put("locationId", "1009").put("locationName", "Sparkle Car Wash Coming Soon").put("comingSoon", "Y"));
            locations.put(mainStreet);
        }
    }

    /** Ends the app with the test: its answers still on the way are dropped, as with its process gone. */
    public static void stopApp() {
        RequestQueue queue = AppManager.getInstance().httpRequestQueue;
        queue.cancelAll(request -> true);
        queue.stop();
    }

    /** The device id the backend gave this install; created beside the content loads, it may come after the tabs open. */
    public static String deviceId() {
        waitUntil("the device created", () -> !prefs().getString("com.belvotra.BelvoTra.KEY_DEVICE_ID", "").isEmpty());
        return prefs().getString("com.belvotra.BelvoTra.KEY_DEVICE_ID", "");
    }

    public static SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", 0);
    }

    /** Runs the main looper until the condition holds, as the device would while answers arrive. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // the device's clock runs too
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the requests still under way (content refreshes, images) come back before the test
     * ends, so that none is delivered into the next test.
     */
    public static void settle() {
        int[] seen = { -1 };
        waitUntil("the app to settle", () -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(300));
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            int count = BackendStandIn.requests().size();
            boolean quiet = (count == seen[0]);
            seen[0] = count;
            return quiet;
        });
    }

    /**
     * The launcher's intent for the app's launcher activity of that name (its class name, or
     * the part after the last dot).
     */
    public static Intent launcherIntent(String name) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.name.equals(name) || info.activityInfo.name.endsWith("." + name)) {
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        return intent;
    }

    /** Launches the app's LoadingActivity. */
    public static Activity launchApp() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class));
    }

    /** Launches an activity as Android does for the given intent. */
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            CONTROLLERS.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the activity starts another one, and launches that one; the first then stops as on Android (destroyed if it finished). */
    public static Activity follow(Activity from) {
        Intent[] next = new Intent[1];
        waitUntil("an activity started by " + from.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        ActivityController<? extends Activity> controller = CONTROLLERS.remove(from);
        if (controller != null) {
            controller.pause();
        }
        Activity started = launch(next[0]);
        if (controller != null) {
            controller.stop();
            if (from.isFinishing()) {
                controller.destroy();
            }
        }
        // Answers that each open the same screen open it once on top; Android drops what was
        // queued for a receiver that is gone, Robolectric delivers it: both leave one screen.
        shadowOf(Looper.getMainLooper()).idle();
        while (next[0].filterEquals(shadowOf(from).peekNextStartedActivity())) {
            shadowOf(from).getNextStartedActivity();
        }
        return started;
    }

    /**
     * Signs in through the app as a user would, from a gated screen of the tabs that opens the
     * account screen (AccountOverview): shows its sign-in form, types the email and password,
     * taps Sign In and waits until the pre-login screen is back.
     */
    public static void signIn(Activity tabs, String email, String password) {
        waitUntil("the account screen", () -> screen(tabs) != null && screen(tabs).getClass().getSimpleName().equals("AccountOverviewFragment"));
        View view = screen(tabs).getView();
        view.findViewById(R.id.button_account_overview_sign_in).performClick();
        ((TextView) view.findViewById(R.id.edit_account_sign_in_email)).setText(email);
        ((TextView) view.findViewById(R.id.edit_account_sign_in_password)).setText(password);
        view.findViewById(R.id.button_account_sign_in).performClick();
        waitUntil("the pre-login screen after signing in", () -> !screen(tabs).getClass().getSimpleName().equals("AccountOverviewFragment"));
    }

    /** The fragment the tabs show. */
    public static android.app.Fragment screen(Activity tabs) {
        return tabs.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The text of the QR code or barcode an image view shows, once it is loaded. The image loader
     * hands its results over in batches after a short delay, so the device's clock runs on while it waits.
     */
    public static String decode(ImageView image) throws Exception {
        waitUntil("the image", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 200;
        });
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /** The texts of the visible text views on the screen, one a line. */
    public static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
