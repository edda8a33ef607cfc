/*
 * Robolectric tests of a member's wash, run from the Club tab with location and camera turned on
 * in setUp. A member signs in, checks in by device position near a location, and picks a program
 * from the list. The program picked decides the next screen: a wash code with a barcode, an
 * automatic or timer QR code scan, or a Nayax machine. The helpers chain in that order:
 * openSummary, then checkInAndChoose, which uses checkInAt and choose. Tests set style flags and
 * backend state before opening the summary, then check the requests, preferences and stored wash
 * counts that result.
 */
package com.belvotra.BelvoTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStandIn;

/** Member wash: check in as a member, choose a program and start the wash (code, QR, timer, Nayax). */
@RunWith(RobolectricTestRunner.class)
public class MemberWashTest extends TabsScreenTest {

    /**
     * Preferences key that holds the current wash code.
     */
    private static final String CODE = "com.belvotra.BelvoTra.KEY_WASH_CODE";

    @Before
    public void setUp() {
        // Runs before each test, so every check-in has a position and scans have the camera.
        AppDriver.locationAndCameraOn();
    }

    /** Launches the app, signs the member in at the Club tab and waits for the member's plan. */
    private void openSummary() {
        launchSignedInAt("Club", "member@example.com", "wash-me-2");
        waitForMemberPlan();
    }

    /** Taps Check In on a check-in screen with the device at that place. */
    private void checkInAt(double latitude, double longitude) {
        tap(R.id.button_car_wash_member_club_check_in);
        // The device position is set after the tap on Check In.
        AppDriver.deviceAt(latitude, longitude);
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
            // Matching on the name followed by "\n" picks rows whose first line is exactly that
            // name, so "Member Wash" cannot match a longer name that starts the same way. Every
            // matching row is clicked, with its position also passed as the id.
            if (((TextView) row).getText().toString().startsWith(programName + "\n")) {
                list.performItemClick(row, i, i);
            }
        }
        AppDriver.waitUntil("the row handled", () -> true);
    }

    /** Scans the QR code, then closes its status dialog and returns its message. */
    private String scanAndClose(String qrCode) {
        // The message is read before Close is tapped, while the status dialog still shows it.
        Button close = scan(qrCode);
        String message = statusMessage();
        tap(close);
        return message;
    }

    private String waitForWashCode() {
        waitFor("CarWashMemberClubWashCode");
        return code(R.id.text_car_wash_member_club_wash_code);
    }

    @Test
    public void memberGetsAWashCodeWithBarcodeThatFinishedClears() throws Exception {
        AppDriver.style("displayMemberWashCodeVehicleInfo", "Y");
        openSummary();
        checkInAndChoose("Member Wash");
        String code = waitForWashCode();
        assertEquals("Member Wash", text(R.id.text_car_wash_member_club_program_name));
        // The barcode image decodes to the same code as the text.
        assertEquals(code, AppDriver.decode(screen().findViewById(R.id.img_car_wash_member_barcode_top_screen)));
        AppDriver.waitUntil("the vehicle", () -> text(R.id.text_car_wash_member_club_license_plate_number).equals("Plate # MEM123 (IL)"));
        assertEquals("Toyota Camry Blue", text(R.id.text_car_wash_member_club_vehicle_make_model_color));
        // The code request carries vehicle plan 7001, program 501 and the member's access token.
        BackendStandIn.Request request = BackendStandIn.last("getcarwashcodemember");
        assertEquals("7001", request.param("vehicleplanid"));
        assertEquals("501", request.param("programid"));
        assertEquals("token-5002", request.accessToken);
        assertEquals(code, AppDriver.prefs().getString(CODE, ""));

        tap(R.id.button_car_wash_member_club_finished);
        answerAlert("Enjoy Your Wash", AlertDialog.BUTTON_POSITIVE);
        waitForMemberPlan();
        // The default "-" is used so that the "" result shows an empty stored value rather than a
        // missing key.
        assertEquals("", AppDriver.prefs().getString(CODE, "-"));
        synchronized (BackendStandIn.lock()) {
            // The finished wash is counted in the backend: the member's first plan shows
            // washesUsed 1.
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
        // A failed check-in is also reported through senddebugmessage.
        AppDriver.waitUntil("the failure report", () -> BackendStandIn.count("senddebugmessage") == 1);
        assertTrue(BackendStandIn.last("senddebugmessage").param("debugmessage").startsWith("Member Check In Failed:"));
        // Check In stays visible and enabled, so the member can try again.
        assertEquals(View.VISIBLE, screen().findViewById(R.id.button_car_wash_member_club_check_in).getVisibility());
        assertTrue(screen().findViewById(R.id.button_car_wash_member_club_check_in).isEnabled());
    }

    @Test
    public void checkInSkipsALocationWithoutCoordinates() throws Exception {
        // The first location has no coordinates; check-in still succeeds at Main Street.
        AppDriver.locationWithoutCoordinatesFirst();
        openSummary();
        checkInAndChoose("Member Wash");
        waitForWashCode();
    }

    @Test
    public void checkInAfterTheMenuAtAnotherLocationChecksTheMenuThere() throws Exception {
        AppDriver.style("memberWashCheckInAfterMenu", "Y");
        synchronized (BackendStandIn.lock()) {
            // The first location is copied by round-tripping it through its JSON text, so the puts
            // on the next line change only the copy.
            JSONObject lakeside = new JSONObject(AppDriver.backendApp().getJSONObject("appContent").getJSONArray("locations").getJSONObject(0).toString());
            lakeside.put("locationId", "1002").put("locationName", "Sparkle Car Wash Lakeside").put("latitude", "39.7620").put("longitude", "-89.6800");
            AppDriver.backendApp().getJSONObject("appContent").getJSONArray("locations").put(lakeside);
        }
        openSummary();
        // No location is chosen yet: the check-in comes first, then the menu, then the check-in after it.
        checkInAndChoose("Member Wash");
        // The first check-in saved Main Street (1001) as the location.
        assertEquals("1001", AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", ""));
        waitFor("CarWashMemberClubPostCheckIn");
        // Checking in again at Lakeside's coordinates sends the menu check for location 1002 and
        // program 501, then switches the saved location and fetches the code for 1002.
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
        // A full URL ending in _4001 and a bare "4002" are both accepted as machine ids.
        assertEquals("Your Member Tunnel is starting at machine 4001. Please pull forward.", scanAndClose("https://www.backend.example/carwashqrcode_4001"));
        waitForMemberPlan();
        assertEquals("7001", BackendStandIn.last("processrequestmember").param("vehicleplanid"));
        // Automatic activation goes through the IoT device path shown here.
        assertEquals("/ws/iotdevice/automaticwashactivation/processrequestmember.php", BackendStandIn.last("processrequestmember").path);

        checkInAndChoose("Member Bay");
        tap(R.id.button_car_wash_member_club_scan_qr_code);
        waitFor("CarWashMemberClubQrCodeAutomaticScan");
        assertEquals("Your wash has started in bay 4002. Please pull forward.", scanAndClose("4002"));
        waitForMemberPlan();
        // The bay start is polled for status at least three times before the started message is
        // shown.
        assertTrue(BackendStandIn.count("getwashbaytriggertransactionstatus") >= 3);
        assertEquals("4002", BackendStandIn.last("washbaytriggermember").param("qrcodeid"));
    }

    @Test
    public void qrCodeTimerScanTurnsTheMachineOn() {
        openSummary();
        checkInAndChoose("Member Self Serve");
        waitFor("CarWashMemberClubQrCodeTimer");
        // The timer program id is kept in preferences while its scan is pending, and is stored
        // empty once a machine is on.
        assertEquals("504", AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", ""));
        tap(R.id.button_car_wash_member_club_scan_qr_code);
        waitFor("CarWashMemberClubQrCodeTimerScan");
        // "hello" names no machine, so the test returns to the timer screen and scans again.
        assertEquals("This QR code does not belong to a machine. Please scan the QR code on the machine.", scanAndClose("hello"));
        waitFor("CarWashMemberClubQrCodeTimer");
        tap(R.id.button_car_wash_member_club_scan_qr_code);
        waitFor("CarWashMemberClubQrCodeTimerScan");
        assertEquals("Machine 5001 is on. Your timer has started.", scanAndClose("5001"));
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
        // The status text goes through contacting, authorizing and the closing thank-you, in that
        // order, and each is awaited in turn.
        AppDriver.waitUntil("the machine contacted", () -> status.getText().toString().equals("Contacting Machine..."));
        AppDriver.waitUntil("the authorization", () -> status.getText().toString().equals("Please refer to the machine and select your item(s)..."));
        AppDriver.waitUntil("the sale", () -> status.getText().toString().equals("Thank you for stopping by today. We look forward to seeing you soon!"));
        assertEquals("NX-7001", BackendStandIn.last("notifymember").param("nayaxid"));
        tap(alert().findViewById(R.id.button_nayax_transaction_status_close));
        waitForMemberPlan();
    }

    @Test
    public void theCodeThatReachesThePlansLimitSaysSoAndTheNextIsRefused() throws Exception {
        AppDriver.style("washClubLimitReachedMessageEnabled", "Y");
        AppDriver.style("washClubLimitReachedMessageText", "This was the last wash of your plan this month.");
        synchronized (BackendStandIn.lock()) {
            // Starting at 29 used washes, this wash is the 30th, which the member hits as the
            // plan's limit. The next attempt is refused with the 30-wash message.
            BackendStandIn.state().user("YOUR_APP_ID", "member@example.com").getJSONArray("vehiclePlans").getJSONObject(0).put("washesUsed", 29);
        }
        openSummary();
        checkInAndChoose("Member Wash");
        waitForWashCode();
        // The expected text joins the alert's title and the configured limit message.
        answerAlert("Wash Code Alert This was the last wash of your plan this month.", AlertDialog.BUTTON_NEUTRAL);
        tap(R.id.button_car_wash_member_club_finished);
        answerAlert("Enjoy Your Wash", AlertDialog.BUTTON_POSITIVE);
        waitForMemberPlan();

        checkInAndChoose("Member Wash");
        waitFor("CarWashMemberClubWashCode");
        answerAlert("Oops! You have used all 30 washes of your Basic Unlimited plan this month.", AlertDialog.BUTTON_NEGATIVE);
        waitForMemberPlan();
    }
}
