/*
 * Robolectric tests of joining a member club plan from the Club tab and of cancelling one, built
 * on the screen helpers inherited from TabsScreenTest. The private helpers chain together.
 * choosePlan walks to a billing screen, enterNewCard types a card, register accepts the terms and
 * waits for either answer, and confirmRegistration waits until the plan is saved and the content
 * reloaded before dismissing the dialog. Tests choose outcomes through static flags on Stripe,
 * CCConsumer and BackendStandIn. They change the served content under BackendStandIn.lock() before
 * launching, and afterwards check the requests recorded by service name and the backend's stored
 * users and transactions.
 */
package com.belvotra.BelvoTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvotra.BelvoTra.utilities.CardConnectApiBridge;
import com.bolt.consumersdk.CCConsumer;
import com.stripe.android.Stripe;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import backend.BackendStandIn;

/** Member club: join a plan (card, coupon, referral, ZIP code tax, terms, OpenEdge) and cancel it. */
@RunWith(RobolectricTestRunner.class)
public class MemberClubJoinTest extends TabsScreenTest {

    /** From the intro through the plan list to the billing screen of the plan at that row. */
    private void choosePlan(int position, String billing) {
        // waitFor is given the name of the screen expected next.
        waitFor("CarWashMembership");
        // The Continue button is enabled only once the membership data has refreshed, so the
        // pricing text is read after this wait.
        AppDriver.waitUntil("the membership refreshed", () -> screen().findViewById(R.id.button_car_wash_membership_continue).isEnabled());
        assertEquals("Just $19.99 Per Month", text(R.id.text_car_wash_membership_pricing));
        tap(R.id.button_car_wash_membership_continue);
        waitFor("CarWashMemberClubSelectPlan");
        // Row 0 is the $19.99 Basic Unlimited plan; row 1 is the $29.99 plan that carries sales
        // tax.
        tapRow(R.id.list_car_wash_member_club_plans, position);
        // The billing screen depends on the payment processor: the OpenEdge test expects its own
        // screen, while the default and CardConnect setups expect the Stripe one.
        waitFor(billing);
    }

    private void enterNewCard() {
        // Arguments are the field to tap, the card number, the expiry and the CVC; the field then
        // shows the brand and the last four digits.
        enterCard(R.id.text_car_wash_membership_payment_method, "4000056655665556", "11/31", "321");
        assertEquals("Visa (**** 5556)", text(R.id.text_car_wash_membership_payment_method));
    }

    /** Register, accept the terms, and wait for the answer of the payment. */
    private void register() {
        tap(R.id.button_car_wash_member_club_register);
        assertEquals("Your membership renews monthly and can be cancelled at any time in the app.", ((TextView) alert().findViewById(R.id.wash_club_term_conditions_text)).getText().toString());
        tap(alert().findViewById(R.id.button_wash_club_term_conditions_accept));
        // Either a success or an error alert ends the wait, so the same helper serves the declined
        // attempt as well as the paid one.
        AppDriver.waitUntil("the registration's answer", () -> alert().isShowing() && (alertText().startsWith("Registration Complete!") || alertText().startsWith("Error")));
    }

    /**
     * Confirms "Registration Complete!" once the vehicle plan is saved and the app has had the
     * answer to the order details (it then reloads the content), and lands on the summary.
     */
    private void confirmRegistration() {
        // Three things must all hold: the success dialog is up, exactly one vehicle plan has been
        // saved, and the content has been fetched again after the subscription details were saved.
        AppDriver.waitUntil("the registration", () -> alertText().startsWith("Registration Complete!") && BackendStandIn.count("savevehicleplan") == 1 && contentReloadedAfter("savesubscriptiondetails.php"));
        tap(alert().getButton(AlertDialog.BUTTON_NEUTRAL));
        waitForMemberPlan();
    }

    /**
     * Works on the recorded requests in order, by service name with its ".php" suffix. It is true
     * only if the service was called and the last getappcontent.php came after the service's last
     * call. For example, [getappcontent.php, savesubscriptiondetails.php, getappcontent.php] gives
     * 2 > 1, which is true; without the final reload it gives 0 > 1, which is false.
     */
    private static boolean contentReloadedAfter(String service) {
        List<String> services = BackendStandIn.requests().stream().map(request -> request.service).collect(Collectors.toList());
        return services.contains(service) && services.lastIndexOf("getappcontent.php") > services.lastIndexOf(service);
    }

    private String planRow(int position) {
        ListView list = screen().findViewById(R.id.list_car_wash_member_club_vehicle_plans);
        // With a null convertView the adapter builds a new row. Rows are TextViews reading the
        // plan name, a newline, then the vehicle.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void joinWithANewCardDeclinedThenPaidReachesTheSummary() {
        launchSignedInAt("Club", "driver@example.com", "wash-me-1");
        choosePlan(0, "CarWashMemberClubAddBillingStripe");
        assertEquals("Basic Unlimited", text(R.id.text_car_wash_membership_plan_name));
        assertEquals("$19.99 monthly", text(R.id.text_car_wash_membership_plan_amount));
        // The billing screen first shows this user's saved card ending 4242, before the new card
        // replaces it.
        AppDriver.waitUntil("the saved card", () -> text(R.id.text_car_wash_membership_payment_method).equals("Visa (**** 4242)"));
        enterNewCard();

        register();
        // No payments flag is set yet, so the attempt is declined. No subscription is requested,
        // and Register stays enabled for a retry.
        assertTrue(alertText(), alertText().contains("Your card was declined"));
        assertEquals(0, BackendStandIn.count("stripesubscribecustomer"));
        assertTrue(screen().findViewById(R.id.button_car_wash_member_club_register).isEnabled());

        // Both flags are set: one lets the card be accepted in the app, the other lets the backend
        // charge succeed.
        Stripe.paymentsSucceed = true;
        BackendStandIn.paymentsSucceed = true;
        register();
        BackendStandIn.Request subscribe = BackendStandIn.last("stripesubscribecustomer");
        assertTrue(subscribe.param("source").startsWith("tok_"));
        assertEquals("201", subscribe.param("planid"));
        assertEquals("token-5001", subscribe.accessToken);
        confirmRegistration();
        assertEquals("Basic Unlimited\nMy Member Vehicle", planRow(0));

        tapTab("Club");
        waitFor("CarWashMemberClubSummary");
        assertEquals("Y", BackendStandIn.state().user("YOUR_APP_ID", "driver@example.com").optString("activeSubscription"));
    }

    @Test
    public void couponAndReferralCodesAreCheckedThenRedeemedWithTheSubscription() {
        launchSignedInAt("Club", "driver@example.com", "wash-me-1");
        choosePlan(0, "CarWashMemberClubAddBillingStripe");
        assertEquals("Enter to save", text(R.id.text_coupon_code_value));
        AppDriver.waitUntil("the saved card", () -> text(R.id.text_car_wash_membership_payment_method).equals("Visa (**** 4242)"));

        // An empty code is refused with an alert, and "NOPE" is refused with the backend's message
        // echoing the code.
        enterCoupon("");
        assertEquals("Oops! Please be sure to enter a coupon code in order to save it.", alertText());
        enterCoupon("NOPE");
        AppDriver.waitUntil("the refusal", () -> alertText().equals("Error The coupon code [NOPE] is not valid."));
        enterCoupon("club10");
        AppDriver.waitUntil("the coupon", () -> text(R.id.text_coupon_code_value).equals("club10"));
        // The lower-case code club10 is accepted and shown as typed; its check was made with
        // source MEMBER.
        assertEquals("MEMBER", BackendStandIn.last("validatecouponcode").param("source"));

        enterReferralCode("DANA5001");
        // DANA5001 is refused as the user's own referral code, and MORGAN5002 is then accepted.
        AppDriver.waitUntil("the refusal", () -> alertText().endsWith("You can not use your own referral code."));
        enterReferralCode("MORGAN5002");
        AppDriver.waitUntil("the referral", () -> text(R.id.text_referral_code_value).equals("MORGAN5002"));

        BackendStandIn.paymentsSucceed = true;
        register();
        confirmRegistration();
        // The referral is processed only after the registration, so its request is awaited.
        AppDriver.waitUntil("the referral redeemed", () -> BackendStandIn.count("processreferralcode") == 1);
        String transactionId = BackendStandIn.last("stripesubscribecustomer").param("transactionid");
        assertEquals("card_standin_4242", BackendStandIn.last("stripesubscribecustomer").param("source"));
        // The coupon is redeemed against the same transaction id as the subscription; the
        // subscription details keep the code as typed.
        assertEquals(transactionId, BackendStandIn.last("processcouponcode").param("transactionid"));
        assertEquals("club10", BackendStandIn.last("savesubscriptiondetails").param("couponcode"));
        synchronized (BackendStandIn.lock()) {
            assertEquals("CLUB10", BackendStandIn.state().transactions.get("coupon-" + transactionId).optString("couponCode"));
            assertEquals("5.00", BackendStandIn.state().user("YOUR_APP_ID", "member@example.com").optString("balance"));
        }
    }

    @Test
    public void taxedPlanAsksForTheZipCodeAndTheTermsCanBeClosed() {
        launchSignedInAt("Club", "driver@example.com", "wash-me-1");
        choosePlan(1, "CarWashMemberClubAddBillingStripe");
        // The taxed plan opens a ZIP code dialog, and Register stays disabled until a ZIP code is
        // accepted.
        AppDriver.waitUntil("the ZIP code dialog", () -> alert() != null && alert().findViewById(R.id.input_zip_code) != null);
        assertFalse(screen().findViewById(R.id.button_car_wash_member_club_register).isEnabled());
        AlertDialog zipDialog = alert();
        // The four-digit "6270" is refused while the ZIP dialog stays open, so the same dialog is
        // then given "62701".
        answerDialog(R.id.input_zip_code, "6270", R.id.button_zip_code_done);
        assertEquals("Oops! Please be sure to enter a valid 5 digit ZIP code in order to save it.", alertText());
        assertTrue(zipDialog.isShowing());
        ((TextView) zipDialog.findViewById(R.id.input_zip_code)).setText("62701");
        tap(zipDialog.findViewById(R.id.button_zip_code_done));
        // The rate is 7.25%, and 29.99 × 0.0725 = 2.174275, which is shown as $2.17. The accepted
        // ZIP code is also stored in preferences.
        AppDriver.waitUntil("the sales tax", () -> text(R.id.text_car_wash_membership_plan_amount).equals("$29.99 monthly (+ $2.17 Sales Tax)"));
        assertEquals("62701", AppDriver.prefs().getString("com.belvotra.BelvoTra.KEY_BILLING_ZIP_CODE", ""));
        assertTrue(screen().findViewById(R.id.button_car_wash_member_club_register).isEnabled());

        tap(R.id.button_car_wash_member_club_register);
        // Closing the terms dismisses them without sending a subscription request.
        tap(alert().findViewById(R.id.button_wash_club_term_conditions_close));
        assertFalse(alert().isShowing());
        assertEquals(0, BackendStandIn.count("stripesubscribecustomer"));

        BackendStandIn.paymentsSucceed = true;
        register();
        // The subscription request carries the rate 7.25 and the ZIP code; the saved vehicle plan
        // carries the computed amount 2.17.
        assertEquals("7.25", BackendStandIn.last("stripesubscribecustomer").param("salestaxrate"));
        assertEquals("62701", BackendStandIn.last("stripesubscribecustomer").param("billingzipcode"));
        confirmRegistration();
        assertEquals("2.17", BackendStandIn.last("savevehicleplan").param("salestaxamount"));
    }

    @Test
    public void openEdgeProcessorJoinsThroughItsOwnScreen() throws Exception {
        synchronized (BackendStandIn.lock()) {
            // The processor is switched in the served content before launch, so the app reads it
            // when it loads the content.
            AppDriver.backendApp().getJSONObject("appContent").getJSONObject("payments").put("paymentProcessor", "openedge");
        }
        launchSignedInAt("Club", "driver@example.com", "wash-me-1");
        choosePlan(0, "CarWashMemberClubAddBillingOpenEdge");
        AppDriver.waitUntil("the customer's cards", () -> BackendStandIn.count("openedgegetcustomer") > 0);
        // Exactly one customer lookup is made, and no card is preselected.
        assertEquals(1, BackendStandIn.count("openedgegetcustomer"));
        assertEquals("Please select a card", text(R.id.text_car_wash_membership_payment_method));
        enterNewCard();

        Stripe.paymentsSucceed = true;
        BackendStandIn.paymentsSucceed = true;
        register();
        assertEquals("www.carwash-api.example", BackendStandIn.last("stripesubscribecustomer").host);
        confirmRegistration();
        assertEquals("Basic Unlimited\nMy Member Vehicle", planRow(0));
    }

    @Test
    public void cardConnectAccountJoinsAtTheDrbPointOfSale() throws Exception {
        synchronized (BackendStandIn.lock()) {
            JSONObject content = AppDriver.backendApp().getJSONObject("appContent");
            content.getJSONObject("payments").put("paymentProcessor", "cardconnect");
            content.getJSONObject("carwashmembership").put("memberPosType", "drb_sitewatch");
        }
        CCConsumer.paymentsSucceed = true;
        BackendStandIn.paymentsSucceed = true;
        launchSignedInAt("Club", "driver@example.com", "wash-me-1");
        choosePlan(0, "CarWashMemberClubAddBillingStripe");
        assertEquals("Please select a card", text(R.id.text_car_wash_membership_payment_method));

        tap(R.id.text_car_wash_membership_payment_method);
        // Tapping the payment method starts an activity whose intent carries a
        // CardConnectApiBridge under "api_bridge_implementation_key".
        Intent pick = shadowOf(tabs).getNextStartedActivity();
        assertTrue(pick.getSerializableExtra("api_bridge_implementation_key") instanceof CardConnectApiBridge);
        // The account picker is launched by hand, and the second child of its root view is tapped.
        // receiveResult then passes the picker's result code and intent back to the tabs activity.
        Activity accounts = AppDriver.launch(pick);
        ViewGroup list = (ViewGroup) ((ViewGroup) accounts.findViewById(android.R.id.content)).getChildAt(0);
        tap(list.getChildAt(1));
        shadowOf(tabs).receiveResult(pick, shadowOf(accounts).getResultCode(), shadowOf(accounts).getResultIntent());
        AppDriver.waitUntil("the account", () -> text(R.id.text_car_wash_membership_payment_method).equals("VISA (**** 1111)"));

        register();
        assertEquals("acct-test-1111", BackendStandIn.last("sitewatchcreateplan").param("acctid"));
        assertEquals(0, BackendStandIn.count("stripesubscribecustomer"));
        confirmRegistration();
        // The saved vehicle plan reuses the SiteWatch plan's transaction id and carries a
        // non-empty DRB code.
        assertEquals(BackendStandIn.last("sitewatchcreateplan").param("transactionid"), BackendStandIn.last("savevehicleplan").param("transactionid"));
        assertFalse(BackendStandIn.last("savevehicleplan").param("drbcode").isEmpty());
    }

    @Test
    public void cancelPlanNeedsTheAccountEmailAndRemovesThePlan() {
        launchSignedInAt("Club", "member@example.com", "wash-me-2");
        waitFor("CarWashMemberClubSummary");
        // Update Plan becomes visible only once the member's plans have loaded.
        AppDriver.waitUntil("the member's plans", () -> screen().findViewById(R.id.button_car_wash_member_club_update_plan).getVisibility() == View.VISIBLE);
        assertEquals("Basic Unlimited\nToyota Camry Blue (MEM123)", planRow(0));
        tap(R.id.button_car_wash_member_club_update_plan);
        waitFor("CarWashMemberClubUpdatePlan");
        tap(R.id.button_car_wash_member_club_update_plan_cancel_plan);
        waitFor("CarWashMemberClubCancelPlan");
        assertEquals("Toyota Camry Blue (MEM123)", text(R.id.text_car_wash_membership_vehicle_description));
        // Cancel stays disabled until an account email is confirmed.
        assertFalse(screen().findViewById(R.id.button_car_wash_member_club_cancel_plan).isEnabled());

        tap(R.id.text_car_wash_membership_email);
        AlertDialog emailDialog = alert();
        answerDialog(R.id.input_cancel_plan_member_email, "driver@example.com", R.id.button_cancel_plan_member_done);
        assertTrue(alertText().startsWith("Oops! Please enter the email address under which your plan was purchased."));
        ((TextView) emailDialog.findViewById(R.id.input_cancel_plan_member_email)).setText("Member@Example.com");
        tap(emailDialog.findViewById(R.id.button_cancel_plan_member_done));
        // Confirms the entered email in the follow-up alert.
        tap(alert().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Member@Example.com", text(R.id.text_car_wash_membership_email));

        tap(R.id.button_car_wash_member_club_cancel_plan);
        AppDriver.waitUntil("the cancellation", () -> alertText().startsWith("Cancellation Complete!"));
        // The request's params are wrapped in a JSONObject so they can be read with optString.
        JSONObject cancel = new JSONObject(BackendStandIn.last("cancelvehicleplan").params);
        assertEquals("7001", cancel.optString("vehicleplanid"));
        assertEquals("member@example.com", cancel.optString("email"));
        tap(alert().getButton(AlertDialog.BUTTON_NEUTRAL));
        waitFor("CarWashMemberClubSummary");
        // Back on the summary, the "no plans" text appears, and the backend marks the member's
        // subscription "N".
        AppDriver.waitUntil("the plan gone", () -> screen().findViewById(R.id.text_car_wash_member_club_no_plans).getVisibility() == View.VISIBLE);
        assertEquals("N", BackendStandIn.state().user("YOUR_APP_ID", "member@example.com").optString("activeSubscription"));
    }
}
