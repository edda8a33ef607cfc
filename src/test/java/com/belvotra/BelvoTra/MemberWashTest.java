package com.belvotra.BelvoTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvotra.BelvoTra.activities.LoadingActivity;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import backend.BackendStandIn;

/** Member wash: check in as a member, choose a program and start the wash (code, QR, timer, Nayax). */
@RunWith(RobolectricTestRunner.class)
public class MemberWashTest {

    private static final String CODE = "com.belvotra.BelvoTra.KEY_WASH_CODE";

    private Activity tabs;

    @Before
    public void setUp() {
        AppDriver.startDevice();
        AppDriver.prefs().edit().putBoolean("com.belvotra.BelvoTra.KEY_USER_COMPLETED_ONBOARDING", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // Location mode "high accuracy": GPS and network location both on.
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The app's entry of the backend's content, to change under the backend's lock. */
    private static JSONObject app() throws Exception {
        return BackendStandIn.state().content.getJSONObject("apps").getJSONObject("YOUR_APP_ID");
    }

    private static void style(String name, String value) throws Exception {
        synchronized (BackendStandIn.lock()) {
            app().getJSONObject("appContent").getJSONObject("styles").put(name, value);
        }
    }

    /** Launches the app, signs the member in at the Club tab and waits for the member's plan. */
    private void openSummary() {
        tabs = AppDriver.follow(AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class)));
        AppDriver.waitUntil("the menu items", () -> BackendStandIn.count("getmenuitems") >= 1);
        LinearLayout bar = tabs.findViewById(R.id.bottom_tabs_container);
        tap(bar.getChildAt(2));
        AppDriver.signIn(tabs, "member@example.com", "wash-me-2");
        waitForPlan();
    }

    private void waitForPlan() {
        waitFor("CarWashMemberClubSummary");
        AppDriver.waitUntil("the member's plan", () -> screen().findViewById(R.id.button_car_wash_member_club_check_in_to_wash).getVisibility() == View.VISIBLE);
    }

    private View screen() {
        return AppDriver.screen(tabs).getView();
    }

    private void waitFor(String fragment) {
        AppDriver.waitUntil(fragment, () -> AppDriver.screen(tabs).getClass().getSimpleName().equals(fragment + "Fragment") && screen() != null);
    }

    private void tap(View view) {
        view.performClick();
        AppDriver.waitUntil("the tap handled", () -> true);
    }

    private void tap(int id) {
        tap(screen().findViewById(id));
    }

    private String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    private AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String alertText() {
        return alert() == null ? "" : shadowOf(alert()).getTitle() + " " + shadowOf(alert()).getMessage();
    }

    private void answerAlert(String start, int button) {
        AppDriver.waitUntil("the alert " + start, () -> alert() != null && alert().isShowing() && alertText().startsWith(start));
        tap(alert().getButton(button));
    }

    /** The device's location fix, as the GPS reports it. */
    private void deviceAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(fix);
        AppDriver.waitUntil("the fix handled", () -> true);
    }

    /** Taps Check In on a check-in screen with the device at that place. */
    private void checkInAt(double latitude, double longitude) {
        tap(R.id.button_car_wash_member_club_check_in);
        deviceAt(latitude, longitude);
    }

    /** From the summary: check in at Main Street and tap the program of that name. */
    private void checkInAndChoose(String programName) {
        tap(R.id.button_car_wash_member_club_check_in_to_wash);
        waitFor("CarWashMemberClubCheckIn");
        checkInAt(39.7990, -89.6440);
        tap(R.id.button_car_wash_member_club_check_in_yes);
        choose(programName);
    }

    private void choose(String programName) {
        waitFor("CarWashMemberClubSelectService");
        assertEquals("Sparkle Car Wash Main Street", text(R.id.text_car_wash_member_club_select_service_location_name));
        ListView list = screen().findViewById(R.id.list_car_wash_member_club_programs);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row).getText().toString().startsWith(programName + "\n")) {
                list.performItemClick(row, i, i);
            }
        }
        AppDriver.waitUntil("the row handled", () -> true);
    }

    /** Holds a QR code in front of the camera of the scan screen and waits for the answer. */
    private String scan(String qrCode) {
        assertTrue(BarcodeDetector.scanQrCode(qrCode));
        View close = alert().findViewById(R.id.button_qr_code_status_close);
        AppDriver.waitUntil("the activation's answer", () -> close.getVisibility() == View.VISIBLE);
        String message = ((TextView) alert().findViewById(R.id.qr_code_status_description)).getText().toString();
        tap(close);
        return message;
    }

    /**
     * The text of the barcode an image view shows, once it is loaded. The image loader hands its
     * results over in batches after a short delay, so the device's clock runs on while it waits.
     */
    private String decode(ImageView image) throws Exception {
        AppDriver.waitUntil("the barcode", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 200;
        });
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    private String waitForWashCode() {
        waitFor("CarWashMemberClubWashCode");
        AppDriver.waitUntil("the wash code", () -> !text(R.id.text_car_wash_member_club_wash_code).equals("....."));
        return text(R.id.text_car_wash_member_club_wash_code);
    }

    @Test
    public void memberGetsAWashCodeWithBarcodeThatFinishedClears() throws Exception {
        style("displayMemberWashCodeVehicleInfo", "Y");
        openSummary();
        checkInAndChoose("Member Wash");
        String code = waitForWashCode();
        assertEquals("Member Wash", text(R.id.text_car_wash_member_club_program_name));
        assertEquals(code, decode(screen().findViewById(R.id.img_car_wash_member_barcode_top_screen)));
        AppDriver.waitUntil("the vehicle", () -> text(R.id.text_car_wash_member_club_license_plate_number).equals("Plate # MEM123 (IL)"));
        assertEquals("Toyota Camry Blue", text(R.id.text_car_wash_member_club_vehicle_make_model_color));
        BackendStandIn.Request request = BackendStandIn.last("getcarwashcodemember");
        assertEquals("7001", request.param("vehicleplanid"));
        assertEquals("501", request.param("programid"));
        assertEquals("token-5002", request.accessToken);
        assertEquals(code, AppDriver.prefs().getString(CODE, ""));

        tap(R.id.button_car_wash_member_club_finished);
        answerAlert("Enjoy Your Wash", AlertDialog.BUTTON_POSITIVE);
        waitForPlan();
        assertEquals("", AppDriver.prefs().getString(CODE, "-"));
        synchronized (BackendStandIn.lock()) {
            assertEquals(1, BackendStandIn.state().user("YOUR_APP_ID", "member@example.com").getJSONArray("vehiclePlans").getJSONObject(0).getInt("washesUsed"));
        }
    }

    @Test
    public void checkInOutOfRangeIsRefused() {
        openSummary();
        tap(R.id.button_car_wash_member_club_check_in_to_wash);
        waitFor("CarWashMemberClubCheckIn");
        checkInAt(39.9000, -89.6440);
        assertEquals("Sorry! You need to be at the car wash to check in.", alertText());
        AppDriver.waitUntil("the failure report", () -> BackendStandIn.count("senddebugmessage") == 1);
        assertTrue(BackendStandIn.last("senddebugmessage").param("debugmessage").startsWith("Member Check In Failed:"));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.button_car_wash_member_club_check_in).getVisibility());
        assertTrue(screen().findViewById(R.id.button_car_wash_member_club_check_in).isEnabled());
    }

    @Test
    public void checkInAfterTheMenuAtAnotherLocationChecksTheMenuThere() throws Exception {
        style("memberWashCheckInAfterMenu", "Y");
        synchronized (BackendStandIn.lock()) {
            JSONObject lakeside = new JSONObject(app().getJSONObject("appContent").getJSONArray("locations").getJSONObject(0).toString());
            lakeside.put("locationId", "1002").put("locationName", "Sparkle Car Wash Lakeside").put("latitude", "39.7620").put("longitude", "-89.6800");
            app().getJSONObject("appContent").getJSONArray("locations").put(lakeside);
        }
        openSummary();
        // No location is chosen yet: the check-in comes first, then the menu, then the check-in after it.
        checkInAndChoose("Member Wash");
        assertEquals("1001", AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", ""));
        waitFor("CarWashMemberClubPostCheckIn");
        checkInAt(39.7620, -89.6800);
        tap(R.id.button_car_wash_member_club_check_in_yes);
        waitForWashCode();
        BackendStandIn.Request check = BackendStandIn.last("processcarwashmenulocationchangeextras");
        assertEquals("1002", check.param("locationid"));
        assertEquals("501", check.param("programid"));
        assertEquals("1002", AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", ""));
        assertEquals("1002", BackendStandIn.last("getcarwashcodemember").param("locationid"));
    }

    @Test
    public void qrCodeAutomaticScanStartsTheMachineAtOnceOrAfterPolling() {
        openSummary();
        checkInAndChoose("Member Tunnel");
        waitFor("CarWashMemberClubQrCodeAutomatic");
        tap(R.id.button_car_wash_member_club_scan_qr_code);
        waitFor("CarWashMemberClubQrCodeAutomaticScan");
        assertEquals("Your Member Tunnel is starting at machine 4001. Please pull forward.", scan("https://www.backend.example/carwashqrcode_4001"));
        waitForPlan();
        assertEquals("7001", BackendStandIn.last("processrequestmember").param("vehicleplanid"));
        assertEquals("/ws/iotdevice/automaticwashactivation/processrequestmember.php", BackendStandIn.last("processrequestmember").path);

        checkInAndChoose("Member Bay");
        tap(R.id.button_car_wash_member_club_scan_qr_code);
        waitFor("CarWashMemberClubQrCodeAutomaticScan");
        assertEquals("Your wash has started in bay 4002. Please pull forward.", scan("4002"));
        waitForPlan();
        assertTrue(BackendStandIn.count("getwashbaytriggertransactionstatus") >= 3);
        assertEquals("4002", BackendStandIn.last("washbaytriggermember").param("qrcodeid"));
    }

    @Test
    public void qrCodeTimerScanTurnsTheMachineOn() {
        openSummary();
        checkInAndChoose("Member Self Serve");
        waitFor("CarWashMemberClubQrCodeTimer");
        assertEquals("504", AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", ""));
        tap(R.id.button_car_wash_member_club_scan_qr_code);
        waitFor("CarWashMemberClubQrCodeTimerScan");
        assertEquals("This QR code does not belong to a machine. Please scan the QR code on the machine.", scan("hello"));
        waitFor("CarWashMemberClubQrCodeTimer");
        tap(R.id.button_car_wash_member_club_scan_qr_code);
        waitFor("CarWashMemberClubQrCodeTimerScan");
        assertEquals("Machine 5001 is on. Your timer has started.", scan("5001"));
        assertEquals("", AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "-"));
        assertEquals("7001", BackendStandIn.last("processrequestmember").param("vehicleplanid"));
    }

    @Test
    public void nayaxMachineStepsToASale() {
        openSummary();
        checkInAndChoose("Member Vacuum");
        waitFor("CarWashMemberClubNayax");
        tap(R.id.button_activate_nayax_machine);
        TextView status = alert().findViewById(R.id.nayax_transaction_status_description);
        AppDriver.waitUntil("the machine contacted", () -> status.getText().toString().equals("Contacting Machine..."));
        AppDriver.waitUntil("the authorization", () -> status.getText().toString().equals("Please refer to the machine and select your item(s)..."));
        AppDriver.waitUntil("the sale", () -> status.getText().toString().equals("Thank you for stopping by today. We look forward to seeing you soon!"));
        assertEquals("NX-7001", BackendStandIn.last("notifymember").param("nayaxid"));
        tap(alert().findViewById(R.id.button_nayax_transaction_status_close));
        waitForPlan();
    }

    @Test
    public void theCodeThatReachesThePlansLimitSaysSoAndTheNextIsRefused() throws Exception {
        style("washClubLimitReachedMessageEnabled", "Y");
        style("washClubLimitReachedMessageText", "This was the last wash of your plan this month.");
        synchronized (BackendStandIn.lock()) {
            BackendStandIn.state().user("YOUR_APP_ID", "member@example.com").getJSONArray("vehiclePlans").getJSONObject(0).put("washesUsed", 29);
        }
        openSummary();
        checkInAndChoose("Member Wash");
        waitForWashCode();
        answerAlert("Wash Code Alert This was the last wash of your plan this month.", AlertDialog.BUTTON_NEUTRAL);
        tap(R.id.button_car_wash_member_club_finished);
        answerAlert("Enjoy Your Wash", AlertDialog.BUTTON_POSITIVE);
        waitForPlan();

        checkInAndChoose("Member Wash");
        waitFor("CarWashMemberClubWashCode");
        answerAlert("Oops! You have used all 30 washes of your Basic Unlimited plan this month.", AlertDialog.BUTTON_NEGATIVE);
        waitForPlan();
    }
}
