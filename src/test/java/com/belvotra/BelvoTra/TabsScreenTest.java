package com.belvotra.BelvoTra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bolt.consumersdk.CCConsumer;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.stripe.android.Stripe;
import com.stripe.android.view.CardInputWidget;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendStandIn;

/**
 * Test helper: the user's steps on the screens of the tabs (TabsActivity), for tests that start
 * on an onboarded device. Payments are declined again after each test.
 */
public abstract class TabsScreenTest {

    protected Activity tabs;

    @Before
    public void startOnboardedDevice() {
        AppDriver.startOnboardedDevice();
    }

    @After
    public void declinePaymentsAgain() {
        AppDriver.stopApp();
        Stripe.paymentsSucceed = false;
        BackendStandIn.paymentsSucceed = false;
        CCConsumer.paymentsSucceed = false;
    }

    /**
     * Launches the app to its tabs and waits until the menu items are handled (loaded again once
     * the only location is picked, when the tabs are built again on the home screen).
     */
    protected void openTabs() {
        tabs = AppDriver.follow(AppDriver.launchApp());
        int menuLoads = (BackendStandIn.state().locations("YOUR_APP_ID").length() == 1) ? 2 : 1;
        AppDriver.waitUntil("the location's menu items", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "com.belvotra.BelvoTra.WEB_SERVICE_MENU_ITEMS_RECEIVED".equals(intent.getAction())).count() == menuLoads);
    }

    /** Launches the app, taps the tab of that label and signs in at its gate. */
    protected void launchSignedInAt(String tab, String email, String password) {
        openTabs();
        tapTab(tab);
        AppDriver.signIn(tabs, email, password);
    }

    protected void tapTab(String label) {
        LinearLayout bar = tabs.findViewById(R.id.bottom_tabs_container);
        boolean found = false;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((TextView) ((LinearLayout) bar.getChildAt(i)).getChildAt(1)).getText().toString().equals(label)) {
                tap(bar.getChildAt(i));
                found = true;
            }
        }
        assertTrue("no tab " + label, found);
        AppDriver.waitUntil("the tab's screen", () -> AppDriver.screen(tabs) != null);
    }

    /** Taps More, then the row of that menu item, and waits for the screen it opens. */
    protected void openMore(String item, String screenName) {
        tapTab("More");
        waitFor("More");
        tapRow(R.id.list_more, item);
        AppDriver.waitUntil(item, () -> !AppDriver.screen(tabs).getClass().getSimpleName().equals("MoreFragment"));
        waitFor(screenName);
    }

    /** Opens the gated menu item signed out, signs in on the way and waits for the gated screen. */
    protected void openMoreSignedIn(String item, String email, String password, String screenName) {
        openMore(item, "AccountOverview");
        AppDriver.signIn(tabs, email, password);
        waitFor(screenName);
    }

    /** The view of the fragment the tabs show. */
    protected View screen() {
        return AppDriver.screen(tabs).getView();
    }

    /** Waits until the tabs show the fragment of that name (without "Fragment") with its view. */
    protected void waitFor(String fragment) {
        AppDriver.waitUntil(fragment, () -> AppDriver.screen(tabs) != null && AppDriver.screen(tabs).getClass().getSimpleName().equals(fragment + "Fragment") && screen() != null);
    }

    protected void tap(View view) {
        view.performClick();
        AppDriver.waitUntil("the tap handled", () -> true);
    }

    protected void tap(int id) {
        tap(screen().findViewById(id));
    }

    protected String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    /** Waits until the text view shows a code instead of its "....." and returns the code. */
    protected String code(int id) {
        AppDriver.waitUntil("the code", () -> !text(id).equals("....."));
        return text(id);
    }

    protected void tapRow(int listId, int position) {
        ListView list = screen().findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppDriver.waitUntil("the row handled", () -> true);
    }

    /** Taps the row whose item is that text. */
    protected void tapRow(int listId, String item) {
        ListView list = screen().findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(item)) {
                tapRow(listId, i);
                return;
            }
        }
        throw new AssertionError("no row " + item);
    }

    protected AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The latest alert's title and message, or "" before any alert. */
    protected String alertText() {
        return alert() == null ? "" : shadowOf(alert()).getTitle() + " " + shadowOf(alert()).getMessage();
    }

    /** Waits for an alert whose title and message start with the text, and taps its button. */
    protected void answerAlert(String start, int button) {
        AppDriver.waitUntil("the alert " + start, () -> alert() != null && alert().isShowing() && alertText().startsWith(start));
        tap(alert().getButton(button));
    }

    /** Types into the latest dialog's field and taps its button. */
    protected void answerDialog(int inputId, String text, int buttonId) {
        ((TextView) alert().findViewById(inputId)).setText(text);
        tap(alert().findViewById(buttonId));
    }

    /** Taps the coupon code, types the code into its dialog and taps Done. */
    protected void enterCoupon(String code) {
        tap(R.id.text_coupon_code_value);
        answerDialog(R.id.input_coupon_code, code, R.id.button_coupon_code_done);
    }

    /** Taps the referral code, types the code into its dialog and taps Done. */
    protected void enterReferralCode(String code) {
        tap(R.id.text_referral_code_value);
        answerDialog(R.id.input_referral_code, code, R.id.button_referral_code_done);
    }

    /** Taps the payment method and enters a new card in the card widget. */
    protected void enterCard(int paymentMethodId, String number, String expiry, String cvc) {
        tap(paymentMethodId);
        CardInputWidget card = screen().findViewById(R.id.card_input_widget);
        card.getCardNumberEditText().setText(number);
        card.getExpiryDateEditText().setText(expiry);
        card.getCvcEditText().setText(cvc);
        tap(R.id.text_stripe_card_widget_done);
    }

    /** Holds a QR code in front of the camera of the scan screen, waits for the answer and returns its Close button. */
    protected Button scan(String qrCode) {
        assertTrue(BarcodeDetector.scanQrCode(qrCode));
        Button close = alert().findViewById(R.id.button_qr_code_status_close);
        AppDriver.waitUntil("the activation's answer", () -> close.getVisibility() == View.VISIBLE);
        return close;
    }

    /** The message of the QR code's status dialog. */
    protected String statusMessage() {
        return ((TextView) alert().findViewById(R.id.qr_code_status_description)).getText().toString();
    }

    /** Waits for the member club's summary with the member's plan. */
    protected void waitForMemberPlan() {
        waitFor("CarWashMemberClubSummary");
        AppDriver.waitUntil("the member's plan", () -> screen().findViewById(R.id.button_car_wash_member_club_check_in_to_wash).getVisibility() == View.VISIBLE);
    }
}
