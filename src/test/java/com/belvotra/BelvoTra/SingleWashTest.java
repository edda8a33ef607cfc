/*
 * Covers the single-wash purchase on the Wash tab: checking in at a location, choosing a program,
 * paying, and the screen each activation method leads to. program edits program fields in the
 * backend's content under its lock before the launch. choose, waitForPayment and pay must run in
 * that order and together make up buy. Tests start with the payment flags off to see declines,
 * then turn Stripe.paymentsSucceed and BackendStandIn.paymentsSucceed on to let the order
 * complete. Each result is checked on screen, in the preferences and in the requests
 * BackendStandIn recorded.
 */
package com.belvotra.BelvoTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.stripe.android.Stripe;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStandIn;

/** Single wash: check in, choose a program, pay, and get the wash going. */
@RunWith(RobolectricTestRunner.class)
public class SingleWashTest extends TabsScreenTest {

    @Before
    public void setUp() {
        AppDriver.locationAndCameraOn();
    }

    @After
    public void tearDown() {
        AppDriver.settle();
    }

    /** Sets fields of a program in the backend's content. */
    private static void program(String programId, String... namesAndValues) throws Exception {
        // Held for the whole edit so the backend never reads a program that is only half changed.
        synchronized (BackendStandIn.lock()) {
            JSONArray programs = AppDriver.backendApp().getJSONArray("programs");
            boolean found = false;
            // Edits every program with that id, not just the first. namesAndValues is read in
            // pairs: program("301", "activationMethod", "lpr") sets one field, and an odd count
            // throws at j + 1.
            for (int i = 0; i < programs.length(); i++) {
                if (programs.getJSONObject(i).getString("programId").equals(programId)) {
                    for (int j = 0; j < namesAndValues.length; j += 2) {
                        programs.getJSONObject(i).put(namesAndValues[j], namesAndValues[j + 1]);
                    }
                    found = true;
                }
            }
            // Fails when no program matched, so a wrong id does not go unnoticed.
            assertTrue("no program " + programId, found);
        }
    }

    /** Taps the program of that name in the location's menu. */
    private void choose(String programName) {
        waitFor("CarWashServicesSelectService");
        ListView list = screen().findViewById(R.id.listview_car_wash_services);
        // Each row is inflated fresh and matched on its name. The first match is clicked and the
        // loop stops; with no match nothing is clicked, and the next wait fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.text_car_wash_service_name)).getText().toString().equals(programName)) {
                list.performItemClick(row, i, i);
                break;
            }
        }
        AppDriver.waitUntil("the row handled", () -> true);
    }

    /** Waits on the payment screen until its pay button can be tapped. */
    private void waitForPayment() {
        waitFor("CarWashServicesPaymentStripe");
        // The pay button is enabled only once the payment screen has loaded what it needs.
        AppDriver.waitUntil("the pay button", () -> screen().findViewById(R.id.button_car_wash_services_pay).isEnabled());
    }

    /** Taps Pay and confirms the alerts that follow, in that order. */
    private void pay(String... alerts) {
        tap(R.id.button_car_wash_services_pay);
        // Each alert is found by how its text starts and closed with its neutral button, in the
        // given order. With no alerts, pay only taps the button.
        for (String start : alerts) {
            answerAlert(start, AlertDialog.BUTTON_NEUTRAL);
        }
    }

    /** Chooses the program and pays for it, confirming the alerts on the way. */
    private void buy(String programName, String... alerts) {
        choose(programName);
        waitForPayment();
        pay(alerts);
    }

    @Test
    public void checkInAtTheLocationThenChooseAProgram() throws Exception {
        // This style puts the check-in step in front of the program menu.
        AppDriver.style("enforceSingleWashLocationCheck", "Y");
        launchSignedInAt("Wash", "driver@example.com", "wash-me-1");
        waitFor("CarWashServices");
        assertEquals("Pull up to the pay station, then check in to start your wash.", text(R.id.text_car_wash_services_check_in_info_message));

        tap(R.id.button_car_wash_services_check_in);
        // The check-in button is disabled while the location is being found.
        assertFalse(screen().findViewById(R.id.button_car_wash_services_check_in).isEnabled());
        // This fix is about 0.1 degree of latitude (roughly 11 km) north of the fix at 39.7995
        // that is accepted below, so it is refused.
        AppDriver.deviceAt(39.9000, -89.6440);
        assertTrue(alertText(), alertText().startsWith("Sorry! It looks like you are not close enough to the wash."));
        // Closing the refusal resets the screen: Check In is shown again and the yes button is
        // hidden.
        tap(alert().getButton(AlertDialog.BUTTON_NEUTRAL));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.button_car_wash_services_check_in).getVisibility());
        assertEquals(View.GONE, screen().findViewById(R.id.button_car_wash_services_check_in_yes).getVisibility());

        tap(R.id.button_car_wash_services_check_in);
        AppDriver.deviceAt(39.7995, -89.6442);
        // Within range the Check In button is hidden so the user can confirm with the yes button.
        assertEquals(View.GONE, screen().findViewById(R.id.button_car_wash_services_check_in).getVisibility());
        tap(R.id.button_car_wash_services_check_in_yes);

        waitFor("CarWashServicesSelectService");
        assertEquals("Sparkle Car Wash Main Street", text(R.id.text_car_wash_services_location_name));
        assertEquals(5, ((ListView) screen().findViewById(R.id.listview_car_wash_services)).getAdapter().getCount());
        choose("Express");
        waitForPayment();
        assertEquals("Express", text(R.id.text_car_wash_services_item_description));
        // The $8 Express is covered fully by the wallet balance.
        assertEquals("$8 (Use $8.00 Balance)", text(R.id.text_car_wash_services_payment_amount));
    }

    @Test
    public void checkInSkipsALocationWithoutCoordinates() throws Exception {
        // Puts a location with no coordinates first; the check-in must skip it and still match
        // Main Street.
        AppDriver.locationWithoutCoordinatesFirst();
        launchSignedInAt("Wash", "driver@example.com", "wash-me-1");
        waitFor("CarWashServices");
        tap(R.id.button_car_wash_services_check_in);
        AppDriver.deviceAt(39.7995, -89.6442);
        tap(R.id.button_car_wash_services_check_in_yes);
        waitFor("CarWashServicesSelectService");
        assertEquals("Sparkle Car Wash Main Street", text(R.id.text_car_wash_services_location_name));
    }

    @Test
    public void newCardIsDeclinedThenPaysAndTheWashCodeIsClearedWhenFinished() throws Exception {
        // Without the check-in style the Wash tab goes straight to the program menu.
        launchSignedInAt("Wash", "driver@example.com", "wash-me-1");
        choose("Ultimate");
        waitForPayment();
        assertEquals("Ultimate", text(R.id.text_car_wash_services_item_description));
        // The saved card is preselected; entering a new card replaces it on this screen.
        assertEquals("Visa (**** 4242)", text(R.id.text_car_wash_services_payment_method));

        enterCard(R.id.text_car_wash_services_payment_method, "5555555555554444", "10/32", "123");
        assertEquals("MasterCard (**** 4444)", text(R.id.text_car_wash_services_payment_method));

        pay("Congratulations");
        AppDriver.waitUntil("the decline", () -> alertText().contains("Your card was declined"));
        // With Stripe.paymentsSucceed false the new card is declined before any
        // stripechargecustomer request reaches the backend.
        assertEquals(0, BackendStandIn.count("stripechargecustomer"));

        Stripe.paymentsSucceed = true;
        BackendStandIn.paymentsSucceed = true;
        pay("Congratulations", "Order Complete");
        // The amount is in cents: $6.00 goes on the card, and the wallet balance is used up, to
        // 0.00 as checked below.
        assertEquals("600", BackendStandIn.last("stripechargecustomer").param("amount"));
        // A new card is sent as a tok_ token rather than as a saved card id.
        assertTrue(BackendStandIn.last("stripechargecustomer").param("source").startsWith("tok_"));

        waitFor("CarWashServicesWashCode");
        String washCode = code(R.id.text_car_wash_services_wash_code);
        // The wash code is kept in preferences and is also what the barcode image encodes.
        assertEquals(washCode, AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE", ""));
        assertEquals(washCode, AppDriver.decode(screen().findViewById(R.id.img_car_wash_services_barcode_top_screen)));
        assertEquals("0.00", BackendStandIn.state().balance("YOUR_APP_ID", "driver@example.com", ""));
        // The wash counts toward each rating prompt.
        for (String prompt : new String[] {"YELP_REVIEW", "GOOGLE_REVIEWS", "APP_STORE_REVIEW"}) {
            // Each rating prompt's interaction count goes from 0 to 1 for this wash.
            assertEquals(prompt, 1, AppDriver.prefs().getInt("com.belvotra.BelvoTra.KEY_" + prompt + "_PROMPT_INTERACTION_COUNT", 0));
        }

        tap(R.id.button_car_wash_services_finished);
        answerAlert("Enjoy Your Wash", AlertDialog.BUTTON_POSITIVE);
        // The default "x" tells a removed key apart from one cleared to "": finishing must store
        // "".
        assertEquals("", AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_WASH_CODE_PURCHASE", "x"));
        waitFor("CarWashServicesSelectService");
    }

    @Test
    public void savedCardIsChargedOnlyWhenTheBackendPays() {
        launchSignedInAt("Wash", "member@example.com", "wash-me-2");
        choose("Express");
        waitForPayment();
        // This account's saved MasterCard is shown on the pay button itself.
        assertEquals("Pay with MasterCard (**** 4444)", ((Button) screen().findViewById(R.id.button_car_wash_services_pay)).getText().toString());
        pay();
        // Here the decline comes from the backend, since BackendStandIn.paymentsSucceed is still
        // false.
        AppDriver.waitUntil("the decline", () -> alertText().equals("Error Your card was declined."));

        BackendStandIn.paymentsSucceed = true;
        pay("Order Complete");
        assertEquals("card_standin_5555", BackendStandIn.last("stripechargecustomer").param("source"));
        // 800 cents, the full $8.00 Express price, charged to the saved card.
        assertEquals("800", BackendStandIn.last("stripechargecustomer").param("amount"));
        waitFor("CarWashServicesWashCode");
        AppDriver.waitUntil("the wash code", () -> BackendStandIn.count("getcarwashcodepurchase") == 1);
        // The wash code is fetched once, for the same order id that was saved.
        assertEquals(BackendStandIn.last("saveorderdetails").param("orderid"), BackendStandIn.last("getcarwashcodepurchase").param("orderid"));
    }

    @Test
    public void couponsAreCheckedAndBalanceWithCouponCoversTheOrder() {
        launchSignedInAt("Wash", "driver@example.com", "wash-me-1");
        choose("Express");
        waitForPayment();
        // A code of only whitespace is refused on the device, with no request sent.
        enterCoupon(" ");
        assertEquals("Oops! Please be sure to enter a coupon code in order to save it.", alertText());
        enterCoupon("NOPE");
        AppDriver.waitUntil("the refusal", () -> alertText().equals("Error The coupon code [NOPE] is not valid."));
        // Coupons checked from this screen are sent with source SINGLE.
        assertEquals("SINGLE", BackendStandIn.last("validatecouponcode").param("source"));

        enterCoupon("SAVE5");
        AppDriver.waitUntil("the coupon", () -> text(R.id.text_coupon_code_value).equals("SAVE5"));
        // $8 less the $5 coupon and $3 from the wallet leaves $0.00 to charge.
        assertEquals("$8 (Actual Charge $0.00)", text(R.id.text_car_wash_services_payment_amount));
        pay();
        assertEquals("Congratulations! The cost of this $8.00 order is fully covered by your $5.00 coupon and $3.00 from your wallet balance, so no additional payment is needed.", alertText());
        answerAlert("Congratulations", AlertDialog.BUTTON_NEUTRAL);
        answerAlert("Order Complete", AlertDialog.BUTTON_NEUTRAL);
        AppDriver.waitUntil("the coupon redeemed", () -> BackendStandIn.count("processcouponcode") == 1);
        // Fully covered: the coupon is redeemed and nothing goes to the card.
        assertEquals(0, BackendStandIn.count("stripechargecustomer"));
        assertEquals("SAVE5", BackendStandIn.last("saveorderdetails").param("couponcode"));
        // 7.00 left after the $3.00 taken from the wallet, as the alert above states.
        assertEquals("7.00", BackendStandIn.state().balance("YOUR_APP_ID", "driver@example.com", ""));
    }

    @Test
    public void outOfServiceWashCannotBePaid() throws Exception {
        synchronized (BackendStandIn.lock()) {
            // Marks the first location as out of service before the app loads its content.
            AppDriver.backendApp().getJSONObject("appContent").getJSONArray("locations").getJSONObject(0).put("outOfService", "Y");
        }
        launchSignedInAt("Wash", "driver@example.com", "wash-me-1");
        choose("Express");
        waitFor("CarWashServicesPaymentStripe");
        AppDriver.waitUntil("the status", () -> alertText().startsWith("Oops! Sorry! The car wash machine(s) at this site are temporarily out of service."));
        // The pay button stays disabled, so the order cannot be placed.
        assertFalse(screen().findViewById(R.id.button_car_wash_services_pay).isEnabled());
    }

    @Test
    public void preAuthorizedWashPollsUntilTheTransactionIsComplete() {
        BackendStandIn.paymentsSucceed = true;
        launchSignedInAt("Wash", "driver@example.com", "wash-me-1");
        buy("Self Serve Bay", "Pre-Authorization Notice");
        waitFor("CarWashServicesWashCode");
        // Self Serve Bay places a 20.00 pre-authorization instead of a fixed charge.
        assertEquals("20.00", BackendStandIn.last("stripechargecustomerpreauthorize").param("preauthamount"));
        assertEquals("Start Cleaning", text(R.id.button_car_wash_services_finished));
        // The button stays disabled while the transaction status is polled.
        assertFalse(screen().findViewById(R.id.button_car_wash_services_finished).isEnabled());
        answerAlert("Transaction Complete! Starting Wallet Balance: $10.00\nBalance Used Today: $6.00\nCurrent Wallet Balance: $4.00", AlertDialog.BUTTON_NEUTRAL);
        // Three gettransactionstatus polls before the transaction reports complete; 10.00 less
        // 6.00 used leaves 4.00.
        assertEquals(3, BackendStandIn.count("gettransactionstatus"));
        assertEquals("4.00", BackendStandIn.state().balance("YOUR_APP_ID", "driver@example.com", ""));
        waitFor("CarWashServicesSelectService");
    }

    @Test
    public void qrCodeAutomaticScanStartsTheWashAtOnceOrAfterPolling() throws Exception {
        // Express (301) and Ultimate (303) both become QR-automatic but with different POS types,
        // which sends their scans to different backend calls.
        program("301", "activationMethod", "qrcodeautomatic", "posType", "iotdevice");
        program("303", "activationMethod", "qrcodeautomatic", "posType", "exacta");
        BackendStandIn.paymentsSucceed = true;
        launchSignedInAt("Wash", "member@example.com", "wash-me-2");
        buy("Express", "Order Complete");
        waitFor("CarWashServicesQrCodeAutomatic");
        assertEquals("Hold this QR code up to the scanner at the pay station.", text(R.id.text_car_wash_services_instructions));
        tap(R.id.button_car_wash_services_scan_qr_code);
        waitFor("CarWashServicesQrCodeAutomaticScan");
        // A scan that is not a machine code gives a status message and no purchase.
        scan("hello");
        assertEquals("This QR code does not belong to a machine. Please scan the QR code on the machine.", statusMessage());
        tap(alert().findViewById(R.id.button_qr_code_status_close));

        waitFor("CarWashServicesQrCodeAutomatic");
        // Scanning is enabled again only once the POS type is known.
        AppDriver.waitUntil("the POS type", () -> screen().findViewById(R.id.button_car_wash_services_scan_qr_code).isEnabled());
        tap(R.id.button_car_wash_services_scan_qr_code);
        waitFor("CarWashServicesQrCodeAutomaticScan");
        // The trailing 2001 of the URL is sent as qrcodeid, through the iotdevice path for
        // Express.
        Button close = scan("https://www.washservices.example/carwashqrcode_2001");
        assertEquals("2001", BackendStandIn.last("processrequestpurchase").param("qrcodeid"));
        assertTrue(BackendStandIn.last("processrequestpurchase").path.startsWith("/ws/iotdevice/"));
        assertEquals("Your Express is starting at machine 2001. Please pull forward.", statusMessage());
        tap(close);
        // Closing the status clears the stored order reference to "".
        assertEquals("", AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "x"));

        // Goes back to the Wash tab's program menu for the second purchase.
        tapTab("Wash");
        buy("Ultimate", "Order Complete");
        waitFor("CarWashServicesQrCodeAutomatic");
        tap(R.id.button_car_wash_services_scan_qr_code);
        waitFor("CarWashServicesQrCodeAutomaticScan");
        // A plain id is accepted too; Ultimate's POS type uses washbaytriggerpurchase and polls
        // its status three times.
        close = scan("3002");
        assertEquals("Your wash has started in bay 3002. Please pull forward.", statusMessage());
        assertEquals(3, BackendStandIn.count("getwashbaytriggertransactionstatus"));
        assertEquals("3002", BackendStandIn.last("washbaytriggerpurchase").param("qrcodeid"));
        tap(close);
        assertEquals("", AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "x"));
    }

    @Test
    public void qrCodeTimerScanTurnsOnTheMachineForThePaidOrder() {
        launchSignedInAt("Wash", "driver@example.com", "wash-me-1");
        buy("Vacuum", "Congratulations", "Order Complete");
        waitFor("CarWashServicesQrCodeTimer");
        assertEquals("Vacuum", text(R.id.text_car_wash_services_program_name));
        String orderId = BackendStandIn.last("saveorderdetails").param("orderid");
        // The timer screen keeps the paid order's id, which is sent with the machine activation.
        assertEquals(orderId, AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", ""));
        tap(R.id.button_car_wash_services_scan_qr_code);
        waitFor("CarWashServicesQrCodeTimerScan");
        Button close = scan("4001");
        BackendStandIn.Request activation = BackendStandIn.last("processrequestpurchase");
        assertEquals("/ws/iotdevice/timeractivation/processrequestpurchase.php", activation.path);
        assertEquals(orderId, activation.param("orderid"));
        // Program 305 is the Vacuum bought here.
        assertEquals("305", activation.param("programid"));
        assertEquals("Machine 4001 is on. Your timer has started.", statusMessage());
        tap(close);
        // Closing clears the stored timer program id.
        assertEquals("", AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_QR_CODE_TIMER_PROGRAM_ID", "x"));
    }

    @Test
    public void attendantPurchaseShowsTheUsersQrCode() throws Exception {
        program("301", "activationMethod", "attendant");
        launchSignedInAt("Wash", "driver@example.com", "wash-me-1");
        buy("Express", "Congratulations");
        // The order's alert ends with the attendant instruction before it is closed.
        AppDriver.waitUntil("the order", () -> alertText().endsWith("The attendant will scan your phone to verify your purchase."));
        answerAlert("Order Complete", AlertDialog.BUTTON_NEUTRAL);
        waitFor("CarWashScanQrCode");
        assertEquals("Welcome, Dana!", text(R.id.text_car_wash_scan_qr_code_welcome));
        assertEquals("Show this code to the attendant at the entrance.", text(R.id.text_car_wash_scan_qr_code_instructions));
        // The id shown and the QR image both carry 5001.
        assertEquals("5001", text(R.id.text_car_wash_scan_qr_code_id));
        assertEquals("5001", AppDriver.decode(screen().findViewById(R.id.img_car_wash_scan_qr_code)));
    }

    @Test
    public void lprPurchaseShowsTheLicensePlateInstructions() throws Exception {
        program("301", "activationMethod", "lpr");
        launchSignedInAt("Wash", "driver@example.com", "wash-me-1");
        buy("Express", "Congratulations", "Order Complete");
        waitFor("CarWashLprInstructions");
        assertEquals("Welcome, Dana!", text(R.id.text_car_wash_lpr_instructions_welcome));
        // The LPR activation method leads to the license-plate instructions instead of a code.
        assertEquals("Drive slowly into the member lane. The camera reads your license plate and the gate opens.", text(R.id.text_car_wash_lpr_instructions_description));
    }

    /** At a second location Deluxe costs 14.00: the menu is checked in at one, the wash after it at the other. */
    @Test
    public void lightShowIsCarriedThroughACheckInElsewhereAfterTheMenuAndStartsWhenFinished() throws Exception {
        // This style moves the check-in after the menu, so the check-in may happen at another
        // location than the menu's.
        AppDriver.style("singleWashCheckInAfterMenu", "Y");
        // Keeps program 302 at location 1001.
        program("302", "locationId", "1001");
        synchronized (BackendStandIn.lock()) {
            JSONObject app = AppDriver.backendApp();
            // Copies the program at index 1 to location 1002 with price 14.00; it is the Deluxe
            // that is charged $14 below.
            app.getJSONArray("programs").put(new JSONObject(app.getJSONArray("programs").getJSONObject(1).toString()).put("locationId", "1002").put("programPrice", "14.00"));
            // Adds location 1002, about 0.01 degree north and 0.016 degree west of the first fix
            // below.
            app.getJSONObject("appContent").getJSONArray("locations").put(new JSONObject(app.getJSONObject("appContent").getJSONArray("locations").getJSONObject(0).toString())
                    .put("locationId", "1002").put("locationName", "Sparkle Car Wash Oak Avenue").put("latitude", "39.8100").put("longitude", "-89.6600"));
        }
        BackendStandIn.paymentsSucceed = true;
        launchSignedInAt("Wash", "driver@example.com", "wash-me-1");
        waitFor("CarWashServices");
        // Counts content loads first, so the wait below sees the reload caused by the check-in.
        int contentLoads = BackendStandIn.count("getappcontent");
        tap(R.id.button_car_wash_services_check_in);
        AppDriver.deviceAt(39.7995, -89.6442);
        AppDriver.waitUntil("the location's content", () -> BackendStandIn.count("getappcontent") > contentLoads);
        tap(R.id.button_car_wash_services_check_in_yes);
        choose("Deluxe");

        waitFor("CarWashServicesLightShows");
        ListView shows = screen().findViewById(R.id.listview_light_shows);
        // The light-show list becomes visible only after it has loaded.
        AppDriver.waitUntil("the light shows", () -> shows.getVisibility() == View.VISIBLE);
        View row = shows.getAdapter().getView(0, null, shows);
        assertEquals("Rainbow", ((TextView) row.findViewById(R.id.text_light_show_name)).getText().toString());
        tap(row);

        waitFor("CarWashServicesCheckIn");
        tap(R.id.button_car_wash_services_check_in);
        // This fix is next to location 1002, so the check-in moves the order to that location.
        AppDriver.deviceAt(39.8101, -89.6601);
        tap(R.id.button_car_wash_services_check_in_yes);
        Button close = alert().findViewById(R.id.button_location_change_status_close);
        // Close appears only after the menu at the new location has been checked.
        AppDriver.waitUntil("the menu check", () -> close.getVisibility() == View.VISIBLE);
        assertEquals("At Sparkle Car Wash Oak Avenue your Deluxe is 14.00. Tap Close to continue to payment.", ((TextView) alert().findViewById(R.id.location_change_status_description)).getText().toString());
        tap(close);
        waitForPayment();
        // The $14 price is covered in part by the $10.00 wallet balance.
        assertEquals("$14 (Use $10.00 Balance)", text(R.id.text_car_wash_services_payment_amount));
        pay("Congratulations", "Order Complete");
        assertEquals("401", BackendStandIn.last("saveorderdetails").param("lightshowid"));
        // The order records the chosen light show 401 and the location checked in at last, 1002.
        assertEquals("1002", BackendStandIn.last("saveorderdetails").param("locationid"));

        waitFor("CarWashServicesWashCode");
        // With a light show the finish button reads Start Light Show.
        assertEquals("Start Light Show", text(R.id.button_car_wash_services_finished));
        tap(R.id.button_car_wash_services_finished);
        answerAlert("Enjoy Your Wash", AlertDialog.BUTTON_POSITIVE);
        AppDriver.waitUntil("the light show", () -> BackendStandIn.count("activatelightshow") == 1);
        assertEquals("401", BackendStandIn.last("activatelightshow").param("lightshowid"));
        // The light show is started with the same order id that was saved.
        assertEquals(BackendStandIn.last("saveorderdetails").param("orderid"), BackendStandIn.last("activatelightshow").param("orderid"));
    }
}
