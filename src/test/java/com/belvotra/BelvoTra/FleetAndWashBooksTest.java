package com.belvotra.BelvoTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendStandIn;

/** Fleet account washes (invitation, check-in, restrictions, programs, wash code, QR timer) and wash books. */
@RunWith(RobolectricTestRunner.class)
public class FleetAndWashBooksTest extends TabsScreenTest {

    /**
     * Runs before every test, so each one begins from the same tabs screen.
     */
    @Before
    public void setUp() {
        openTabs();
    }

    /**
     * Runs after every test. AppDriver.settle advances the clock 300 ms at a time and passes only
     * when two checks in a row see the same backend request count.
     */
    @After
    public void settle() {
        AppDriver.settle();
    }

    /**
     * Clicks the view with that id on the current screen, then blocks until the named screen is
     * shown. An id that is missing from the current screen makes findViewById return null, and the
     * click throws a NullPointerException.
     */
    private void tap(int id, String nextScreen) {
        screen().findViewById(id).performClick();
        waitFor(nextScreen);
    }

    /**
     * Returns the adapter's items as strings, in adapter order. Tests compare the whole list, so
     * both the order and the count matter. An empty adapter gives an empty list.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    /** Taps the row with that text in the screen's list, and waits for the next screen. */
    private void pick(int listId, String row, String nextScreen) {
        // The row is found by its text rather than its position, so the test keeps working if the
        // list is reordered.
        tapRow(listId, row);
        waitFor(nextScreen);
    }

    /** Waits for a showing alert of that title. */
    private AlertDialog alert(String title) {
        // The condition calls alert() again on each pass, because the latest dialog can change
        // while waiting. It passes only for a dialog that is showing and has exactly this title;
        // otherwise AppDriver.waitUntil fails after 20 seconds.
        AppDriver.waitUntil("the alert " + title, () -> alert() != null && alert().isShowing() && title.equals(shadowOf(alert()).getTitle().toString()));
        return alert();
    }

    /**
     * Returns the message Robolectric's shadow recorded for the dialog, as plain text.
     */
    private static String message(AlertDialog alert) {
        return shadowOf(alert).getMessage().toString();
    }

    /** Signs in as the fleet member, checks in and answers the restrictions question. */
    private void memberAtPrograms(boolean hasRestrictions) {
        // The member account reaches the check-in screen. "Yes" to restrictions later narrows the
        // program list to the self-serve bay and vacuum; "no" keeps all three.
        openMoreSignedIn("Fleet", "member@example.com", "wash-me-2", "CarWashFleetCheckIn");
        tap(R.id.button_car_wash_fleet_check_in, "CarWashFleetRestrictions");
        tap(hasRestrictions ? R.id.button_car_wash_fleet_restrictions_yes : R.id.button_car_wash_fleet_restrictions_no, "CarWashFleetSelectProgram");
    }

    @Test
    public void nonMemberSeesTheInvitationAndContactsTheFleetDesk() {
        openMoreSignedIn("Fleet", "driver@example.com", "wash-me-1", "CarWashFleet");
        AppDriver.waitUntil("the invitation", () -> AppDriver.screenText(screen()).contains("Ask your fleet manager for an invitation"));
        assertEquals("Fleet Wash Program", text(R.id.text_car_wash_fleet_title));

        screen().findViewById(R.id.button_car_wash_fleet_contact_us).performClick();
        // This reads and removes the next intent started from the tabs activity without launching
        // it. If nothing was started it returns null, and the next line fails.
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("fleet@sparkle-wash.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /**
     * The xhdpi qualifier gives 2 px per dp, which the text-size assertion below relies on.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void memberChecksInAndGetsAFleetWashCodeThatFinishedClears() {
        openMoreSignedIn("Fleet", "member@example.com", "wash-me-2", "CarWashFleetCheckIn");
        assertEquals("Fleet Account (Lee Deliveries)", text(R.id.text_car_wash_fleet_company_name));
        assertEquals("Sparkle Car Wash Main Street", text(R.id.text_car_wash_fleet_check_in_location));
        tap(R.id.button_car_wash_fleet_check_in, "CarWashFleetRestrictions");
        screen().findViewById(R.id.text_car_wash_fleet_restrictions_help).performClick();
        alert("Vehicle Accessories Warning").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        tap(R.id.button_car_wash_fleet_restrictions_no, "CarWashFleetSelectProgram");
        // With no restrictions, all three fleet programs are listed, in this order.
        assertEquals(List.of("Fleet Express Tunnel", "Fleet Self Serve Bay", "Fleet Vacuum"), rows(screen().findViewById(R.id.listview_car_wash_fleet_programs)));

        pick(R.id.listview_car_wash_fleet_programs, "Fleet Express Tunnel", "CarWashFleetWashCode");
        String washCode = code(R.id.text_car_wash_fleet_wash_code);
        // The parameters are joined with "|" so that one assertion checks all five. The trailing
        // empty field means the tunnel is sent with no preauthorization amount, unlike the
        // self-serve bay's 20.00.
        BackendStandIn.Request request = BackendStandIn.last("getcarwashcodefleet");
        assertEquals("311|611|1001|member@example.com|", request.param("programid") + "|" + request.param("serviceid") + "|"
                + request.param("locationid") + "|" + request.param("email") + "|" + request.param("preauthamount"));
        synchronized (BackendStandIn.lock()) {
            assertTrue(BackendStandIn.state().washCodes.containsKey(washCode));
        }
        assertEquals("Fleet Express Tunnel", text(R.id.text_car_wash_fleet_program_name));
        assertEquals("Enter this code at the keypad of the wash bay.", text(R.id.text_car_wash_fleet_instructions));
        // 30 dp on an xhdpi screen, 2 px a dp.
        assertEquals(60f, ((TextView) screen().findViewById(R.id.text_car_wash_fleet_wash_code)).getTextSize(), 0f);
        assertTrue(text(R.id.text_car_wash_fleet_wash_code_timestamp).startsWith("Created on "));
        assertTrue(screen().findViewById(R.id.button_car_wash_fleet_finished).isEnabled());

        // The flow is Finished, then the "Enjoy Your Wash" alert, then its positive button, which
        // returns the user to check-in.
        screen().findViewById(R.id.button_car_wash_fleet_finished).performClick();
        AlertDialog finished = alert("Enjoy Your Wash");
        finished.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("CarWashFleetCheckIn");

        // The code is cleared: the Fleet entry leads to check-in, not back to the code.
        openMore("Fleet", "CarWashFleetCheckIn");
        // The count is still 1, which shows that reopening Fleet did not request another wash
        // code.
        assertEquals(1, BackendStandIn.count("getcarwashcodefleet"));
    }

    @Test
    public void restrictedVehiclePreAuthorizesAndPollsToTheChargedTotal() {
        // Answering yes to restrictions removes Fleet Express Tunnel from the list.
        memberAtPrograms(true);
        assertEquals(List.of("Fleet Self Serve Bay", "Fleet Vacuum"), rows(screen().findViewById(R.id.listview_car_wash_fleet_programs)));

        pick(R.id.listview_car_wash_fleet_programs, "Fleet Self Serve Bay", "CarWashFleetWashCode");
        code(R.id.text_car_wash_fleet_wash_code);
        // The self-serve bay is preauthorized at 20.00. The button then reads "Start Cleaning" and
        // stays disabled while the transaction is open.
        assertEquals("20.00", BackendStandIn.last("getcarwashcodefleet").param("preauthamount"));
        Button finished = screen().findViewById(R.id.button_car_wash_fleet_finished);
        assertEquals("Start Cleaning", finished.getText().toString());
        assertFalse(finished.isEnabled());

        // The app polls the transaction status while this wait runs. The alert reports the charged
        // total of $7.50, and only then is the finish button enabled.
        AlertDialog complete = alert("Transaction Complete!");
        assertEquals("Your company's fleet account has been charged $7.50 for your total wash time. Thank you for your visit!", message(complete));
        BackendStandIn.Request status = BackendStandIn.last("gettransactionstatus");
        assertEquals("/ws/exacta/gettransactionstatus.php", status.path);
        // The status id is the message shown if this assertion fails. The FT prefix is what the
        // backend gives fleet transactions.
        assertTrue(status.param("id"), status.param("id").startsWith("FT"));
        assertTrue(finished.isEnabled());
        complete.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor("CarWashFleetCheckIn");
    }

    @Test
    public void fleetQrTimerStartsTheScannedMachineAfterAWrongCode() {
        // Only the camera permission is granted, because the QR scan screen needs it and location
        // is not used here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        memberAtPrograms(false);
        pick(R.id.listview_car_wash_fleet_programs, "Fleet Vacuum", "CarWashFleetQrCodeTimer");
        assertEquals("Fleet Vacuum", text(R.id.text_car_wash_fleet_program_name));

        // A code that is no machine's is refused, and Close goes back to the timer screen.
        tap(R.id.button_car_wash_fleet_scan_qr_code, "CarWashFleetQrCodeTimerScan");
        // "HELLO" is not a machine URL. The button returned is the scan screen's Close, which
        // takes the user back to the timer.
        Button close = scan("HELLO");
        assertEquals("This QR code does not belong to a machine. Please scan the QR code on the machine.", statusMessage());
        close.performClick();
        waitFor("CarWashFleetQrCodeTimer");

        tap(R.id.button_car_wash_fleet_scan_qr_code, "CarWashFleetQrCodeTimerScan");
        // The part after "carwashqrcode_" in the URL, here 4711, is sent as qrcodeid, together
        // with the vacuum's program id 313.
        close = scan("https://www.backend.example/carwashqrcode_4711");
        BackendStandIn.Request request = BackendStandIn.last("processrequestfleet");
        assertEquals("4711|313|member@example.com", request.param("qrcodeid") + "|" + request.param("programid") + "|" + request.param("email"));
        assertEquals("Machine 4711 is on. Its time is charged to your company's fleet account.", statusMessage());
        close.performClick();
        waitFor("CarWashFleetCheckIn");
        // After a machine starts and Close is tapped, the stored QR timer program id is cleared.
        // The default of "" means an absent key and a cleared one both pass.
        assertEquals("", AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_QR_CODE_TIMER_PROGRAM_ID", ""));
    }

    // The wash code screen reads the device's wall clock: instrumented, its System.currentTimeMillis
    // is Robolectric's clock, which the test moves as time passing would.
    @Test
    @Config(instrumentedPackages = "com.belvotra.BelvoTra.fragments.CarWashFleetWashCodeFragment")
    public void fleetWashCodeOlderThanSixHoursAlerts() {
        // The tunnel is offered only without restrictions, so the test answers "no".
        memberAtPrograms(false);
        pick(R.id.listview_car_wash_fleet_programs, "Fleet Express Tunnel", "CarWashFleetWashCode");
        String washCode = code(R.id.text_car_wash_fleet_wash_code);
        // The test leaves the code screen, so that Fleet is opened again after the clock moves.
        openMore("Settings", "Settings");

        // Seven hours pass; the Fleet entry shows the stored code again, with the alert.
        ShadowSystemClock.advanceBy(Duration.ofHours(7));
        // This clears Robolectric's record of earlier dialogs, so that an alert shown before the
        // reopen cannot satisfy the wait below.
        ShadowAlertDialog.reset();
        openMore("Fleet", "CarWashFleetWashCode");
        // The stored code is shown again, and the count of 1 below shows that no new code was
        // requested.
        assertEquals(washCode, text(R.id.text_car_wash_fleet_wash_code));
        AlertDialog old = alert("Old Wash Code Alert");
        assertTrue(message(old), message(old).startsWith("The wash code displayed on this screen was generated on "));
        assertEquals(1, BackendStandIn.count("getcarwashcodefleet"));
    }

    @Test
    public void washBookWashCodeUsesUpAWashAndFinishedReturnsToTheBooks() throws Exception {
        // The driver has no fleet membership, which is why Fleet shows the plain screen. Wash
        // Books is reached from there.
        openMoreSignedIn("Fleet", "driver@example.com", "wash-me-1", "CarWashFleet");
        openMore("Wash Books", "CarWashBooks");
        assertEquals(List.of("Express", "Ultimate"), rows(screen().findViewById(R.id.listview_car_wash_books_washes)));

        pick(R.id.listview_car_wash_books_washes, "Ultimate", "CarWashBooksWashCode");
        code(R.id.text_car_wash_books_wash_code);
        BackendStandIn.Request request = BackendStandIn.last("getcarwashcodewashbook");
        // The three parameters are joined for one check. The Ultimate book's wash is 702, on
        // program 303.
        assertEquals("702|303|driver@example.com", request.param("washid") + "|" + request.param("programid") + "|" + request.param("email"));
        assertEquals("Ultimate", text(R.id.text_car_wash_books_program_name));
        // The code's QR code image, made square at half the screen's width; the image loader hands
        // its result over after a short delay of the device's clock.
        View qrCode = screen().findViewById(R.id.img_car_wash_books_barcode_top_screen);
        // Each check advances the device clock by 100 ms, so the image loader's delayed delivery
        // happens. The width stays at 0 until the image has been sized.
        AppDriver.waitUntil("the QR code image", () -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            return qrCode.getLayoutParams().width > 0;
        });
        assertEquals(qrCode.getLayoutParams().width, qrCode.getLayoutParams().height);
        synchronized (BackendStandIn.lock()) {
            // Index 1 is the Ultimate book, matching the row order above. It has no washes left
            // after this code.
            assertEquals(0, BackendStandIn.state().user("YOUR_APP_ID", "driver@example.com").getJSONArray("washBooks").getJSONObject(1).getInt("washesRemaining"));
        }

        // While the code is stored, Wash Books goes straight back to it.
        openMore("Wash Books", "CarWashBooksWashCode");
        screen().findViewById(R.id.button_car_wash_books_finished).performClick();
        alert("Enjoy Your Wash").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("CarWashBooks");

        // The book is used up: the backend refuses another code for it.
        pick(R.id.listview_car_wash_books_washes, "Ultimate", "CarWashBooksWashCode");
        // The second request reaches the backend and is refused. That makes two
        // getcarwashcodewashbook calls, and the app shows the "Oops!" alert.
        assertEquals("There are no washes left in this wash book.", message(alert("Oops!")));
        assertEquals(2, BackendStandIn.count("getcarwashcodewashbook"));
    }
}
