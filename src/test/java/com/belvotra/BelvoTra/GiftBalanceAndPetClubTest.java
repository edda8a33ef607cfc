package com.belvotra.BelvoTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.stripe.android.Stripe;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStandIn;

/** Gift cards, the balance screens and the pet wash club (join, Nayax machine). */
@RunWith(RobolectricTestRunner.class)
public class GiftBalanceAndPetClubTest extends TabsScreenTest {

    /**
     * Runs before every test, so each one begins from the tabs screen.
     */
    @Before
    public void setUp() {
        openTabs();
    }

    // ---------------------------------------------------------------------------------------
    // Steps
    // ---------------------------------------------------------------------------------------

    /** The texts of a strip of amount tiles, one tile a line. */
    private String tiles(int containerId) {
        // Each child of the strip is one tile. Its visible texts are flattened into a single line:
        // newlines become spaces and the ends are trimmed. For example, a tile showing "$50" and
        // "+ $5 BONUS" becomes "$50 + $5 BONUS".
        LinearLayout tiles = screen().findViewById(containerId);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            text.append(AppDriver.screenText(tiles.getChildAt(i)).replace('\n', ' ').trim()).append('\n');
        }
        return text.toString();
    }

    /** Types the recipient into its dialog and confirms it when the app asks. */
    private void enterRecipient(String email) {
        // Taps the recipient field and answers its dialog. What the app asks next depends on the
        // email. Another person's address gets a confirmation alert, which the caller must accept.
        // The user's own address gets an "Oops!" refusal.
        tap(R.id.text_gift_card_recipient);
        answerDialog(R.id.input_gift_card_recipient_email, email, R.id.button_gift_card_recipient_done);
    }

    /** Picks the day that many days from today in the date picker and taps Done. */
    private void pickDeliveryDate(int daysFromToday) {
        // The day is counted from today's Calendar, so a negative count gives a past date.
        // Calendar.MONTH is zero-based, as DatePicker.updateDate expects, so no conversion is
        // needed.
        tap(R.id.img_select_delivery_date);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        ((DatePicker) alert().findViewById(R.id.date_picker_date)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        tap(alert().findViewById(R.id.button_date_picker_done));
    }

    /** Signs in at the pet wash club and joins its plan with the saved card, with a referral code. */
    private void joinPetClub() {
        openMoreSignedIn("Pet Wash Club", "driver@example.com", "wash-me-1", "PetWashMemberClub");
        assertEquals("Join the Pet Wash Club and wash your pet as often as you like.", text(R.id.text_pet_wash_member_club_overview));
        // Continue is enabled only once the app has checked the user's membership, so the test
        // waits for that before tapping.
        AppDriver.waitUntil("the membership checked", () -> screen().findViewById(R.id.button_pet_wash_member_club_continue).isEnabled());
        tap(R.id.button_pet_wash_member_club_continue);
        waitFor("PetWashMemberClubSelectPlan");
        // Index 0 is the first plan, Pet Wash Unlimited, as the next assertions confirm.
        tapRow(R.id.list_pet_wash_member_club_plans, 0);
        waitFor("PetWashMemberClubAddBillingStripe");
        assertEquals("Pet Wash Unlimited", text(R.id.text_pet_wash_membership_plan_name));
        assertEquals("$14.99 Per Month", text(R.id.text_pet_wash_membership_plan_amount));
        // The saved card is loaded after the screen opens, so the test waits until its text
        // appears.
        AppDriver.waitUntil("the saved card", () -> text(R.id.text_pet_wash_membership_payment_method).equals("Visa (**** 4242)"));

        enterReferralCode("MORGAN5002");
        AppDriver.waitUntil("the referral code", () -> text(R.id.text_referral_code_value).equals("MORGAN5002"));

        // Declined by default; paid with the test switch
        tap(R.id.button_pet_wash_member_club_register);
        // The first attempt is declined. Because savepetplan is never called, no plan is saved.
        AppDriver.waitUntil("the decline", () -> alert().isShowing() && alertText().equals("Error Your card was declined."));
        assertEquals(0, BackendStandIn.count("savepetplan"));
        BackendStandIn.paymentsSucceed = true;
        // The content-load count is taken before registering, so the wait below can tell that a
        // new load happened.
        int contentLoads = BackendStandIn.count("getappcontent");
        tap(R.id.button_pet_wash_member_club_register);
        // The screen reloads the content once the order is saved: the user reads the alert meanwhile.
        AppDriver.waitUntil("the registration", () -> alertText().startsWith("Registration Complete!") && BackendStandIn.count("savepetplan") == 1
                && BackendStandIn.count("getappcontent") > contentLoads);
        // The neutral button closes the alert and leads on to the club summary.
        tap(alert().getButton(AlertDialog.BUTTON_NEUTRAL));
        waitFor("PetWashMemberClubSummary");
        AppDriver.waitUntil("the member's pet plan", () -> text(R.id.text_pet_wash_member_club_summary_plan).equals("Pet Wash Unlimited"));
    }

    /** Taps the first pet wash program on the summary and activates the machine. */
    private void activateFirstProgram() {
        // Row 0 is the "Pet Wash" program. Activating it opens the transaction status dialog.
        tapRow(R.id.list_pet_wash_member_club_programs, 0);
        waitFor("PetWashMemberClubNayax");
        assertEquals("Pet Wash", text(R.id.text_pet_wash_member_club_program_name));
        tap(R.id.button_activate_nayax_machine);
    }

    /**
     * The dialog's Close button stays hidden until the machine reaches its last step. The test
     * waits for Close to become visible, checks the final description, and then closes back to the
     * summary.
     */
    private void closeNayaxDialogOnceItEnds(String message) {
        View close = alert().findViewById(R.id.button_nayax_transaction_status_close);
        AppDriver.waitUntil("the machine's last step", () -> close.getVisibility() == View.VISIBLE);
        assertEquals(message, ((TextView) alert().findViewById(R.id.nayax_transaction_status_description)).getText().toString());
        tap(close);
        waitFor("PetWashMemberClubSummary");
    }

    // ---------------------------------------------------------------------------------------
    // Gift cards
    // ---------------------------------------------------------------------------------------

    @Test
    public void giftCardForAnotherEmailWithANewCardCompletesTheOrder() throws Exception {
        openMoreSignedIn("Gift Cards", "driver@example.com", "wash-me-1", "GiftCardStripe");
        // Three tiles are shown, and the two larger amounts carry bonuses.
        assertEquals("$25\n$50 + $5 BONUS\n$100 + $15 BONUS\n", tiles(R.id.gift_amount_buttons_container));
        // Child 1 is the "$50 + $5 BONUS" tile.
        tap(((LinearLayout) screen().findViewById(R.id.gift_amount_buttons_container)).getChildAt(1));
        enterRecipient("friend@example.com");
        // The confirmation alert quotes the recipient's email.
        assertTrue(alertText().contains("\"friend@example.com\""));
        tap(alert().getButton(AlertDialog.BUTTON_POSITIVE));
        pickDeliveryDate(1);
        enterCard(R.id.text_gift_card_stripe_payment_method, "4242424242424242", "12/30", "123");
        assertEquals("friend@example.com", text(R.id.text_gift_card_recipient));
        assertTrue(screen().findViewById(R.id.button_gift_card_stripe_pay).isEnabled());

        // Declined by default; paid with the test switches
        tap(R.id.button_gift_card_stripe_pay);
        // With both switches off, the charge is refused before it reaches the backend, so
        // stripechargecustomergiftcard is never called.
        AppDriver.waitUntil("the decline", () -> alertText().contains("Your card was declined"));
        assertEquals(0, BackendStandIn.count("stripechargecustomergiftcard"));
        // Both switches are needed. The Stripe switch lets tokenizing succeed, which the "tok_"
        // source checks, and the backend switch lets the charge go through.
        Stripe.paymentsSucceed = true;
        BackendStandIn.paymentsSucceed = true;
        tap(R.id.button_gift_card_stripe_pay);
        AppDriver.waitUntil("the order", () -> alertText().startsWith("Order Complete"));
        assertTrue(alertText().contains("Your order was successfully processed"));

        BackendStandIn.Request charge = BackendStandIn.last("stripechargecustomergiftcard");
        assertTrue(charge.param("source").startsWith("tok_"));
        // The amount is sent in cents, so $50 becomes "5000".
        assertEquals("5000", charge.param("amount"));
        // The order is found by the orderid that saveorderdetails sent. The line joins type,
        // recipient, amount and bonus for a single check.
        JSONObject order = BackendStandIn.state().orders.get(BackendStandIn.last("saveorderdetails").param("orderid"));
        assertEquals("giftcard friend@example.com 50.00 5.00", order.getString("type") + " " + order.getString("recipient") + " " + order.getString("amount") + " " + order.getString("bonus"));
        // The expected delivery time is tomorrow at 06:00:00.000 local time. Instant.toString
        // prints it in UTC, so the expected text depends on the device's time zone.
        Calendar tomorrowAtSix = Calendar.getInstance();
        tomorrowAtSix.add(Calendar.DAY_OF_MONTH, 1);
        tomorrowAtSix.set(tomorrowAtSix.get(Calendar.YEAR), tomorrowAtSix.get(Calendar.MONTH), tomorrowAtSix.get(Calendar.DAY_OF_MONTH), 6, 0, 0);
        tomorrowAtSix.set(Calendar.MILLISECOND, 0);
        assertEquals(tomorrowAtSix.toInstant().toString(), order.getString("deliveryDate"));
        // The bonus is the buyer's
        assertEquals("15.00", BackendStandIn.state().user("YOUR_APP_ID", "driver@example.com").getString("balance"));
    }

    @Test
    public void giftToOwnEmailAndPastDeliveryDateAreRefused() {
        openMoreSignedIn("Gift Cards", "driver@example.com", "wash-me-1", "GiftCardStripe");
        enterRecipient("driver@example.com");
        assertTrue(alertText().startsWith("Oops! Gift cards cannot be sent to yourself"));
        // -1 selects yesterday, which the app refuses as an invalid delivery date.
        pickDeliveryDate(-1);
        assertTrue(alertText().startsWith("Invalid Delivery Date"));
        // The recipient was refused, so the field still shows its placeholder and Pay stays
        // disabled.
        assertEquals("Enter gift recipient email", text(R.id.text_gift_card_recipient));
        assertFalse(screen().findViewById(R.id.button_gift_card_stripe_pay).isEnabled());
    }

    // ---------------------------------------------------------------------------------------
    // Balance
    // ---------------------------------------------------------------------------------------

    @Test
    public void balanceScreensShowBalanceReloadTilesAndTheDownloadCreditOnce() throws Exception {
        // The credit is set under the lock before the wallet opens, so the app shows the credit
        // alert on that first open.
        synchronized (BackendStandIn.lock()) {
            BackendStandIn.state().user("YOUR_APP_ID", "driver@example.com").put("downloadCreditReceived", "5.00");
        }
        openMoreSignedIn("Wallet", "driver@example.com", "wash-me-1", "BalanceMoneris");
        AlertDialog credit = alert();
        assertEquals("Congratulations, Dana! You just earned a FREE $5.00 credit on your Sparkle Card for signing up and being a valued customer!", alertText());
        tap(credit.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertEquals("Sparkle Card", text(R.id.text_virtual_card_name));
        // Before any reload, the balance is $10.00.
        assertEquals("$10.00", text(R.id.text_virtual_card_balance));
        assertEquals("$10\n$25 + $2.50 FREE\n$50 + $7.50 FREE\n", tiles(R.id.reload_buttons_container));
        // The payment-method button stays disabled until a reload tile is chosen.
        assertFalse(screen().findViewById(R.id.button_balance_moneris_select_payment_method).isEnabled());
        tap(((LinearLayout) screen().findViewById(R.id.reload_buttons_container)).getChildAt(1));
        // Choosing the $25 tile fills in the amount together with its $2.50 extra.
        assertEquals("$25 (+ $2.50 FREE)", text(R.id.text_balance_moneris_payment_amount));
        assertTrue(screen().findViewById(R.id.button_balance_moneris_select_payment_method).isEnabled());

        int contentLoads = BackendStandIn.count("getappcontent");
        openMore("Reload", "BalanceRealex");
        // Opening Reload loads the app content again. The test waits for a new getappcontent
        // request before it reads the balance.
        AppDriver.waitUntil("the refreshed balance", () -> BackendStandIn.count("getappcontent") > contentLoads);
        assertEquals("$10.00", text(R.id.text_virtual_card_balance));
        // These are the same amounts as before, but this screen labels the extras as BONUS instead
        // of FREE.
        assertEquals("$10\n$25 + $2.50 BONUS\n$50 + $7.50 BONUS\n", tiles(R.id.reload_buttons_container));
        assertEquals("Select reload amount above", text(R.id.text_balance_realex_payment_amount));
        // The credit dialog is still the latest one, which shows that the download credit alert
        // was not shown a second time.
        assertSame(credit, alert());
    }

    // ---------------------------------------------------------------------------------------
    // Pet wash club
    // ---------------------------------------------------------------------------------------

    @Test
    public void joiningThePetClubWithACardReachesItsSummary() throws Exception {
        joinPetClub();
        // The pet entry is read from the backend state after joining. Its plan id, 701, must match
        // the one sent to savesubscriptiondetails.
        JSONObject pet = BackendStandIn.state().user("YOUR_APP_ID", "driver@example.com").getJSONArray("pets").getJSONObject(0);
        assertEquals("701 Pet Wash Unlimited", pet.getString("planId") + " " + pet.getString("planName"));
        assertEquals("701", BackendStandIn.last("savesubscriptiondetails").param("planid"));
        // The referrer got the referral bonus
        assertEquals("5.00", BackendStandIn.state().user("YOUR_APP_ID", "member@example.com").getString("balance"));
        // The summary lists the club's programs, with their prices, in this order.
        assertTrue(AppDriver.screenText(screen()).contains("Pet Wash - $10\nPet Wash and Blow Dry - $15"));
    }

    @Test
    public void petNayaxMachineStepsToASale() throws Exception {
        joinPetClub();
        activateFirstProgram();
        closeNayaxDialogOnceItEnds("Thank you for stopping by today. We look forward to seeing you soon!");
        BackendStandIn.Request notify = BackendStandIn.last("notifymemberpet");
        // The pet id is created by the backend, so the expected value is read from its state
        // rather than written into the test.
        String petId = BackendStandIn.state().user("YOUR_APP_ID", "driver@example.com").getJSONArray("pets").getJSONObject(0).getString("petId");
        assertEquals("NX-PET-1 711 701 " + petId, notify.param("nayaxid") + " " + notify.param("programid") + " " + notify.param("planid") + " " + notify.param("petid"));
        // The status was polled at least three times while the machine stepped through to the
        // sale.
        assertTrue(BackendStandIn.count("gettransactionstatus") >= 3);
    }

    @Test
    public void aMemberWithoutAPetPlanGoesToTheSummaryAndTheMachineRefusesThePet() {
        // This member has no pet plan, yet the app goes straight to the summary instead of the
        // join screen.
        openMoreSignedIn("Pet Wash Club", "member@example.com", "wash-me-2", "PetWashMemberClubSummary");
        AppDriver.waitUntil("the summary's content", () -> text(R.id.text_pet_wash_member_club_summary_plan).equals("No pet wash plan yet"));
        activateFirstProgram();
        closeNayaxDialogOnceItEnds("Your pet wash plan is not active. Please join the Pet Wash Club to use this machine.");
        assertNotNull(BackendStandIn.last("notifymemberpet"));
        // No status was ever polled, because the refusal came back at activation, before any
        // transaction started.
        assertEquals(0, BackendStandIn.count("gettransactionstatus"));
    }
}
