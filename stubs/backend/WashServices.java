/*
 * Services of the backend stand-in (a stand-in for the app's own backend, written from the
 * app's calls) for the single wash and the machines every wash goes through: the location's menu
 * (programs, light shows, POS type, out-of-service status, menu check after a location change),
 * card charges and pre-authorizations, orders, purchase wash codes, the automatic wash requests
 * (iotdevice, tunneldevice, washddi, quest), the exacta and unitec wash bay triggers, the machine
 * timer started by a QR code, the transaction status that the app polls, light show activation,
 * and the QR code and barcode images, drawn for real from the text asked for (ZXing).
 *
 * Data: the app's "programs" in content.json, one entry per program with the fields the app hands
 * on (serviceId, programId, programName, programPrice, activationMethod, posType, timeCharge,
 * hidePrice, vehicleRequired, checkOutOfService, preAuthorizationAmount, applyDiscount,
 * discountPrice, perMinute, applySalesTax, salesTaxAmount, rainCheckEnabled, barcodeType,
 * barcodePercentWidth), "lightShowsEnabled" for a program that offers light shows, and an optional
 * "locationId" that offers it at that location only; getappcontent.php sends the programs of the
 * asked location as carwashservices.programs. "lightShows" likewise (getlightshows.php). A
 * location is out of service when its "outOfService" is "Y". A machine's QR code is its number
 * (the app strips the "carwashqrcode_" of a QR code that carries a URL).
 *
 * State: a charge ("ch_standin_N"), a pre-authorization ("PA" + N), a wash bay trigger ("WT" + N),
 * a machine start and a light show are records in State.transactions; an order in State.orders by
 * its order id (with "redeemed" once a machine started it); a wash code in State.washCodes by its
 * code, one per order or pre-authorization. A transaction whose "transactionComplete" is "N"
 * completes at its STATUS_POLLS-th status poll (transactionStatus serves every caller: single
 * wash, member and fleet transactions alike); a pre-authorization then settles the user's balance.
 *
 * Reusable by other callers (the member wash): transactionStatus, qrCodeImage, barcodeImage, png,
 * isMachineQrCode, startMachine, washBayTrigger, failure.
 *
 * Billing: charges and pre-authorizations answer unpaid ("declined") unless test code sets
 * BackendStandIn.paymentsSucceed.
 */
package backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendStandIn.Call;
import backend.BackendStandIn.Reply;
import backend.BackendStandIn.Service;

public final class WashServices
{
    /** The status poll at which a pending transaction completes. */
    public static final int STATUS_POLLS = 3;

    // ------------------------------------------------------------------------------------------
    // Menu
    // ------------------------------------------------------------------------------------------

    /**
     * getappcontent.php: the answer of the service registered before, with the programs offered at
     * the asked location as carwashservices.programs.
     */
    static Service appContent(Service before)
    {
        return call -> {
            Object answer = before.answer(call);
            if (!(answer instanceof JSONObject) || ((JSONObject) answer).optBoolean("error"))
                return answer;
            JSONObject content = (JSONObject) answer;
            CoreServices.section(content, "carwashservices").put("programs", programsAt(call.state, call.param("appid"), call.param("locationid")));
            return content;
        };
    }

    /** The app's programs offered at the location (every program when no location is given). */
    public static JSONArray programsAt(State state, String appId, String locationId)
    {
        JSONObject app = state.app(appId);
        JSONArray programs = (app == null) ? null : app.optJSONArray("programs");
        JSONArray offered = new JSONArray();
        for (int i = 0; programs != null && i < programs.length(); i++)
        {
            String only = programs.optJSONObject(i).optString("locationId");
            if (locationId.isEmpty() || only.isEmpty() || only.equals(locationId))
                offered.put(programs.optJSONObject(i));
        }
        return offered;
    }

    /** The program offered at the call's location, or null. */
    static JSONObject program(Call call, String programId)
    {
        JSONObject location = location(call);
        JSONArray programs = programsAt(call.state, call.param("appid"), (location == null) ? call.param("locationid") : location.optString("locationId"));
        for (int i = 0; i < programs.length(); i++)
        {
            if (!programId.isEmpty() && programs.optJSONObject(i).optString("programId").equals(programId))
                return programs.optJSONObject(i);
        }
        return null;
    }

    /**
     * The asked location of the app; when none is asked, the app's only location (the app skips
     * the check-in when there is one location); else null.
     */
    static JSONObject location(Call call)
    {
        String appId = call.param("appid");
        String locationId = call.param("locationid");
        if (!locationId.isEmpty())
            return call.state.location(appId, locationId);
        JSONArray locations = call.state.locations(appId);
        return (locations.length() == 1) ? locations.optJSONObject(0) : null;
    }

    /**
     * processcarwashmenulocationchange.php {appid, locationid, programid, price, extras,
     * salestaxamount, method, postype}: whether the chosen program is offered at the new location,
     * at which price, and with which activation method and POS type there.
     */
    static Object processCarWashMenuLocationChange(Call call) throws Exception
    {
        JSONObject location = location(call);
        JSONObject program = (location == null) ? null : program(call, call.param("programid"));
        JSONObject answer = new JSONObject();
        answer.put("error", location == null);
        answer.put("canProceed", program != null);
        answer.put("extras", call.param("extras"));
        if (location == null)
        {
            answer.put("priceAdjustment", false);
            answer.put("programPrice", call.param("price"));
            answer.put("programSalesTaxAmount", call.param("salestaxamount"));
            answer.put("activationMethod", call.param("method"));
            answer.put("posType", call.param("postype"));
            answer.put("responseMessage", "We could not find the location you checked in at. Please check in again.");
            return answer;
        }
        String locationName = location.optString("locationName");
        if (program == null)
        {
            answer.put("priceAdjustment", false);
            answer.put("programPrice", call.param("price"));
            answer.put("programSalesTaxAmount", call.param("salestaxamount"));
            answer.put("activationMethod", call.param("method"));
            answer.put("posType", call.param("postype"));
            answer.put("responseMessage", "The wash you chose is not offered at " + locationName + ". Please choose a wash from this location's menu.");
            return answer;
        }
        String price = program.optString("programPrice");
        String salesTax = program.optString("salesTaxAmount", "0.00");
        boolean adjusted = MemberServices.amount(price).compareTo(MemberServices.amount(call.param("price"))) != 0
                || MemberServices.amount(salesTax).compareTo(MemberServices.amount(call.param("salestaxamount"))) != 0;
        answer.put("priceAdjustment", adjusted);
        answer.put("programPrice", price);
        answer.put("programSalesTaxAmount", salesTax);
        answer.put("activationMethod", program.optString("activationMethod"));
        answer.put("posType", program.optString("posType"));
        answer.put("responseMessage", adjusted
                ? "At " + locationName + " your " + program.optString("programName") + " is " + price + ". Tap Close to continue to payment."
                : "Your " + program.optString("programName") + " is offered at " + locationName + ".");
        return answer;
    }

    /** getcarwashpostype.php {appid, locationid, programid}: the program's POS type there. */
    static Object getCarWashPosType(Call call) throws Exception
    {
        JSONObject program = program(call, call.param("programid"));
        if (program == null)
            return CoreServices.error("The program [" + call.param("programid") + "] is not offered at this location.");
        JSONObject answer = CoreServices.ok("POS type found");
        answer.put("posType", program.optString("posType"));
        return answer;
    }

    /** getcarwashoutofservicestatus.php {appid, locationid}: washOpen "Y" or "N". */
    static Object getCarWashOutOfServiceStatus(Call call) throws Exception
    {
        JSONObject location = location(call);
        JSONObject answer = (location == null) ? CoreServices.error("Unknown location [" + call.param("locationid") + "]") : CoreServices.ok("Status found");
        answer.put("washOpen", (location != null && !"Y".equals(location.optString("outOfService"))) ? "Y" : "N");
        return answer;
    }

    /** getlightshows.php ?appid&locationid&email: a JSON array of the location's light shows. */
    static Object getLightShows(Call call) throws Exception
    {
        JSONObject app = call.state.app(call.param("appid"));
        JSONArray shows = (app == null) ? null : app.optJSONArray("lightShows");
        JSONArray answer = new JSONArray();
        for (int i = 0; shows != null && i < shows.length(); i++)
        {
            String only = shows.optJSONObject(i).optString("locationId");
            if (only.isEmpty() || only.equals(call.param("locationid")))
                answer.put(shows.optJSONObject(i));
        }
        return answer;
    }

    /** activatelightshow.php {appid, email, orderid, lightshowid}: starts the order's light show. */
    static Object activateLightShow(Call call) throws Exception
    {
        JSONObject order = call.state.orders.get(call.param("orderid"));
        if (order == null || !order.optString("email").equalsIgnoreCase(call.param("email")))
            return CoreServices.error("Unknown order [" + call.param("orderid") + "]");
        JSONObject show = null;
        JSONArray shows = call.state.app(order.optString("appId")).optJSONArray("lightShows");
        for (int i = 0; shows != null && i < shows.length(); i++)
        {
            if (shows.optJSONObject(i).optString("lightShowId").equals(call.param("lightshowid")))
                show = shows.optJSONObject(i);
        }
        if (show == null)
            return CoreServices.error("Unknown light show [" + call.param("lightshowid") + "]");
        JSONObject activation = record(call, "lightShow", "LS" + call.state.nextNumber());
        activation.put("orderId", order.optString("orderId"));
        activation.put("lightShowId", show.optString("lightShowId"));
        return CoreServices.ok(show.optString("showName") + " light show started");
    }

    // ------------------------------------------------------------------------------------------
    // Payments and orders
    // ------------------------------------------------------------------------------------------

    /**
     * stripechargecustomer.php {appid, email, source, amount (cents), currencycode, locationid}:
     * charges the card token or saved card; declined unless BackendStandIn.paymentsSucceed.
     */
    static Object stripeChargeCustomer(Call call) throws Exception
    {
        JSONObject refused = refusedPayment(call);
        if (refused != null)
            return refused;
        int cents = (int) MemberServices.amount(call.param("amount")).longValue();
        if (cents <= 0)
            return CoreServices.error("Invalid amount [" + call.param("amount") + "]");
        if (!BackendStandIn.paymentsSucceed)
            return CoreServices.error("Your card was declined.");
        String number = call.state.nextNumber();
        JSONObject charge = record(call, "charge", "ch_standin_" + number);
        charge.put("source", call.param("source"));
        charge.put("amountCents", cents);
        charge.put("currencyCode", call.param("currencycode"));
        JSONObject answer = CoreServices.ok("Charge succeeded");
        answer.put("stripeChargeId", charge.optString("transactionId"));
        answer.put("stripeBalanceTransactionId", "txn_standin_" + number);
        return answer;
    }

    /**
     * stripechargecustomerpreauthorize.php {appid, locationid, email, source, preauthamount,
     * balance, couponamount, currencycode, programid, activationmethod}: holds the amount on the
     * card; the wash then uses the program's price, paid by the coupon, the user's balance and
     * the card in that order when the transaction completes. Declined unless
     * BackendStandIn.paymentsSucceed.
     */
    static Object stripeChargeCustomerPreauthorize(Call call) throws Exception
    {
        JSONObject refused = refusedPayment(call);
        if (refused != null)
            return refused;
        BigDecimal held = MemberServices.amount(call.param("preauthamount"));
        JSONObject program = program(call, call.param("programid"));
        if (held.signum() <= 0 || program == null)
            return CoreServices.error("Invalid pre-authorization [" + call.param("preauthamount") + "] for program [" + call.param("programid") + "]");
        if (!BackendStandIn.paymentsSucceed)
            return CoreServices.error("Your card was declined.");

        BigDecimal total = MemberServices.amount(program.optString("programPrice")).min(held);
        BigDecimal coupon = MemberServices.amount(call.param("couponamount")).min(total);
        BigDecimal balance = MemberServices.amount(call.state.balance(call.param("appid"), call.param("email"), ""));
        BigDecimal fromBalance = balance.min(total.subtract(coupon));
        JSONObject transaction = record(call, "preauthorization", "PA" + call.state.nextNumber());
        transaction.put("programId", call.param("programid"));
        transaction.put("source", call.param("source"));
        transaction.put("activationMethod", call.param("activationmethod"));
        transaction.put("preAuthorizationAmount", money(held));
        transaction.put("totalAmount", money(total));
        transaction.put("couponAmount", money(coupon));
        transaction.put("accountBalance", money(balance));
        transaction.put("accountBalanceUpdated", money(balance.subtract(fromBalance)));
        transaction.put("chargeAmount", money(total.subtract(coupon).subtract(fromBalance)));
        transaction.put("transactionComplete", "N");
        JSONObject answer = CoreServices.ok("Pre-authorization succeeded");
        answer.put("transactionId", transaction.optString("transactionId"));
        return answer;
    }

    /**
     * saveorderdetails.php {appid, email, orderid, chargeamount, orderamount, salestaxamount,
     * balanceamount, balanceamountupdated, couponcode, couponamount, stripechargeid, programid,
     * lightshowid, ...}: the order of a purchase paid in full by its charge, balance and coupon.
     */
    static Object saveOrderDetails(Call call) throws Exception
    {
        if (call.state.user(call.param("appid"), call.param("email")) == null || call.param("orderid").isEmpty())
            return CoreServices.error("Unknown order [" + call.param("orderid") + "] for [" + call.param("email") + "]");
        BigDecimal charged = MemberServices.amount(call.param("chargeamount"));
        JSONObject charge = call.state.transactions.get(call.param("stripechargeid"));
        if (charged.signum() > 0 && (charge == null || !"charge".equals(charge.optString("type"))
                || !charge.optString("email").equalsIgnoreCase(call.param("email"))
                || charge.optInt("amountCents") != charged.movePointRight(2).setScale(0, RoundingMode.HALF_UP).intValue()))
            return CoreServices.error("No payment was found for order [" + call.param("orderid") + "].");
        BigDecimal paid = charged.add(MemberServices.amount(call.param("balanceamount"))).subtract(MemberServices.amount(call.param("balanceamountupdated")))
                .add(MemberServices.amount(call.param("couponamount")));
        BigDecimal due = MemberServices.amount(call.param("orderamount")).add(MemberServices.amount(call.param("salestaxamount")));
        if (paid.compareTo(due.subtract(new BigDecimal("0.005"))) < 0)
            return CoreServices.error("Order [" + call.param("orderid") + "] is not paid in full.");

        JSONObject order = new JSONObject();
        order.put("type", "purchase");
        order.put("orderId", call.param("orderid"));
        for (String name : new String[] { "appId", "email", "locationId", "programId", "description", "chargeAmount", "orderAmount", "salesTaxAmount",
                "balanceAmount", "balanceAmountUpdated", "couponCode", "couponAmount", "stripeChargeId", "lightShowId", "vehicleId", "extraIds", "rainCheckEnabled" })
            order.put(name, call.param(name.toLowerCase()));
        order.put("redeemed", false);
        order.put("createdAt", CoreServices.now());
        call.state.orders.put(call.param("orderid"), order);
        JSONObject answer = CoreServices.ok("Order details saved");
        answer.put("orderId", call.param("orderid"));
        return answer;
    }

    /** The refusal of a charge for an unknown customer or payment source, else null. */
    private static JSONObject refusedPayment(Call call)
    {
        JSONObject user = call.state.user(call.param("appid"), call.param("email"));
        if (user == null)
            return CoreServices.error("No customer for [" + call.param("email") + "]");
        String source = call.param("source");
        JSONArray cards = user.optJSONArray("cards");
        for (int i = 0; cards != null && i < cards.length(); i++)
        {
            if (cards.optJSONObject(i).optString("id").equals(source))
                return null;
        }
        return source.startsWith("tok_") ? null : CoreServices.error("No such payment source [" + source + "]");
    }

    // ------------------------------------------------------------------------------------------
    // Wash codes
    // ------------------------------------------------------------------------------------------

    /**
     * getcarwashcodepurchase.php ?appid&locationid&email&programid&orderid&localtime: the wash code
     * of the paid order (a new one for each order).
     */
    static Object getCarWashCodePurchase(Call call) throws Exception
    {
        JSONObject order = call.state.orders.get(call.param("orderid"));
        if (order == null || !"purchase".equals(order.optString("type")) || !order.optString("email").equalsIgnoreCase(call.param("email")))
            return CoreServices.error("We could not find your order [" + call.param("orderid") + "]. Please contact support.");
        return washCodeAnswer(call, order);
    }

    /**
     * getcarwashcodepurchasepreauthorize.php ?appid&locationid&email&programid&transactionid
     * &localtime: the wash code of the pre-authorized transaction.
     */
    static Object getCarWashCodePurchasePreauthorize(Call call) throws Exception
    {
        JSONObject transaction = call.state.transactions.get(call.param("transactionid"));
        if (transaction == null || !"preauthorization".equals(transaction.optString("type")) || !transaction.optString("email").equalsIgnoreCase(call.param("email")))
            return CoreServices.error("We could not find your pre-authorization [" + call.param("transactionid") + "]. Please contact support.");
        return washCodeAnswer(call, transaction);
    }

    /** The purchase's wash code, made the first time it is asked for. */
    private static JSONObject washCodeAnswer(Call call, JSONObject purchase) throws Exception
    {
        if (purchase.optString("washCode").isEmpty())
        {
            String code = call.state.nextNumber();
            JSONObject washCode = new JSONObject();
            washCode.put("type", "purchase");
            washCode.put("washCode", code);
            washCode.put("barcodeValue", code);
            washCode.put("appId", call.param("appid"));
            washCode.put("locationId", call.param("locationid"));
            washCode.put("email", call.param("email"));
            washCode.put("programId", call.param("programid"));
            washCode.put("orderId", purchase.optString("orderId"));
            washCode.put("transactionId", purchase.optString("transactionId"));
            washCode.put("createdAt", CoreServices.now());
            call.state.washCodes.put(code, washCode);
            purchase.put("washCode", code);
        }
        JSONObject answer = CoreServices.ok("Wash code created");
        answer.put("washCode", purchase.optString("washCode"));
        answer.put("barcodeValue", purchase.optString("washCode"));
        answer.put("freeVacuumCode", "");
        return answer;
    }

    // ------------------------------------------------------------------------------------------
    // Machines
    // ------------------------------------------------------------------------------------------

    /**
     * iotdevice|washddi|quest/automaticwashactivation/processrequestpurchase.php and
     * tunneldevice/processrequestpurchase.php {appid, locationid, email, orderid, programid,
     * qrcodeid, localtime, postype}: starts the machine of the QR code for the paid order, at once.
     */
    static Object processRequestPurchase(Call call) throws Exception
    {
        JSONObject order = paidOrder(call);
        if (order.optBoolean("error"))
            return order;
        JSONObject program = program(call, call.param("programid"));
        startMachine(call, device(call));
        order.put("redeemed", true);
        JSONObject answer = CoreServices.ok("Wash started");
        answer.put("responseMessage", "Your " + ((program == null) ? "wash" : program.optString("programName")) + " is starting at machine " + call.param("qrcodeid") + ". Please pull forward.");
        return answer;
    }

    /**
     * exacta|unitec/washbaytriggerpurchase.php {appid, locationid, email, orderid, programid,
     * qrcodeid, localtime, postype}: sends the paid order to the wash bay of the QR code; the
     * transaction it answers completes after a few status polls.
     */
    static Object washBayTriggerPurchase(Call call) throws Exception
    {
        JSONObject order = paidOrder(call);
        if (order.optBoolean("error"))
            return order;
        JSONObject trigger = washBayTrigger(call, device(call));
        trigger.put("orderId", order.optString("orderId"));
        order.put("redeemed", true);
        JSONObject answer = CoreServices.ok("Wash bay triggered");
        answer.put("responseMessage", "Sending your wash to bay " + call.param("qrcodeid") + "...");
        answer.put("transactionId", trigger.optString("transactionId"));
        return answer;
    }

    /**
     * iotdevice/timeractivation/processrequestpurchase.php {appid, locationid, email, programid,
     * qrcodeid, localtime, orderid, transactionid, postype}: turns on the machine of the QR code
     * for the paid order or the pre-authorized transaction; a pre-authorized timer counts up, so
     * its transaction id is handed back.
     */
    static Object processTimerRequestPurchase(Call call) throws Exception
    {
        JSONObject transaction = call.state.transactions.get(call.param("transactionid"));
        boolean preAuthorized = transaction != null && "preauthorization".equals(transaction.optString("type"))
                && transaction.optString("email").equalsIgnoreCase(call.param("email"));
        JSONObject order = preAuthorized ? transaction : paidOrder(call);
        if (order.optBoolean("error"))
            return order;
        if (preAuthorized && !isMachineQrCode(call.param("qrcodeid")))
            return failure("This QR code does not belong to a machine. Please scan the QR code on the machine.");
        startMachine(call, "timer");
        order.put("redeemed", true);
        JSONObject answer = CoreServices.ok("Timer started");
        answer.put("responseMessage", "Machine " + call.param("qrcodeid") + " is on. Your timer has started.");
        answer.put("transactionId", preAuthorized ? transaction.optString("transactionId") : "");
        return answer;
    }

    /** The order (orderid) that a machine may start, or the failure() that answers why not. */
    private static JSONObject paidOrder(Call call)
    {
        JSONObject order = call.state.orders.get(call.param("orderid"));
        if (order == null || !"purchase".equals(order.optString("type")) || !order.optString("email").equalsIgnoreCase(call.param("email")))
            return failure("We could not find your paid order [" + call.param("orderid") + "]. Please contact support.");
        if (order.optBoolean("redeemed"))
            return failure("This purchase has already been used to start a wash.");
        if (!isMachineQrCode(call.param("qrcodeid")))
            return failure("This QR code does not belong to a machine. Please scan the QR code on the machine.");
        return order;
    }

    /** The device of a request: the folder before "automaticwashactivation", else the last folder. */
    private static String device(Call call)
    {
        String[] segments = call.request.path.split("/");
        String folder = segments[segments.length - 2];
        return folder.equals("automaticwashactivation") ? segments[segments.length - 3] : folder;
    }

    /** A machine's QR code: its number. */
    public static boolean isMachineQrCode(String qrCodeId)
    {
        return qrCodeId.matches("[0-9]+");
    }

    /** Records that the machine of the call's QR code started (a completed transaction). */
    public static JSONObject startMachine(Call call, String device) throws Exception
    {
        JSONObject start = record(call, "machineStart", "MS" + call.state.nextNumber());
        start.put("device", device);
        start.put("qrCodeId", call.param("qrcodeid"));
        start.put("programId", call.param("programid"));
        start.put("transactionComplete", "Y");
        return start;
    }

    /** A pending wash bay trigger for the call's QR code, which completes with success. */
    public static JSONObject washBayTrigger(Call call, String device) throws Exception
    {
        JSONObject trigger = record(call, "washBayTrigger", "WT" + call.state.nextNumber());
        trigger.put("device", device);
        trigger.put("qrCodeId", call.param("qrcodeid"));
        trigger.put("programId", call.param("programid"));
        trigger.put("transactionComplete", "N");
        trigger.put("pendingMessage", "Waiting for bay " + call.param("qrcodeid") + " to start your wash...");
        trigger.put("responseMessage", "Your wash has started in bay " + call.param("qrcodeid") + ". Please pull forward.");
        trigger.put("washActivationSuccess", "Y");
        return trigger;
    }

    /**
     * exacta/gettransactionstatus.php, exacta/getwashbaytriggertransactionstatus.php,
     * unitec/gettransactionstatus.php {id}: the transaction's status; a pending one completes at
     * its STATUS_POLLS-th poll (a pre-authorization then sets the user's balance to its
     * accountBalanceUpdated). Amounts the transaction does not hold are "0.00".
     */
    public static Object transactionStatus(Call call) throws Exception
    {
        JSONObject transaction = call.state.transactions.get(call.param("id"));
        if (transaction == null)
        {
            JSONObject unknown = failure("Unknown transaction [" + call.param("id") + "]");
            unknown.put("transactionComplete", "N");
            return unknown;
        }
        if (!"Y".equals(transaction.optString("transactionComplete")))
        {
            int polls = transaction.optInt("polls") + 1;
            transaction.put("polls", polls);
            if (polls >= STATUS_POLLS)
            {
                transaction.put("transactionComplete", "Y");
                if ("preauthorization".equals(transaction.optString("type")))
                    call.state.setBalance(transaction.optString("appId"), transaction.optString("email"), "", transaction.optString("accountBalanceUpdated"));
            }
        }
        boolean complete = "Y".equals(transaction.optString("transactionComplete"));
        JSONObject answer = CoreServices.ok("Transaction status");
        answer.put("transactionId", transaction.optString("transactionId"));
        answer.put("transactionComplete", complete ? "Y" : "N");
        answer.put("responseMessage", complete ? transaction.optString("responseMessage", "Transaction complete") : transaction.optString("pendingMessage", "Waiting for the transaction to complete..."));
        answer.put("washActivationSuccess", transaction.optString("washActivationSuccess", "Y"));
        for (String amount : new String[] { "totalAmount", "chargeAmount", "accountBalance", "accountBalanceUpdated", "couponAmount" })
            answer.put(amount, transaction.optString(amount, "0.00"));
        return answer;
    }

    // ------------------------------------------------------------------------------------------
    // Images
    // ------------------------------------------------------------------------------------------

    /** getqrcode.php ?appid&email: the QR code of the user's id, which the attendant scans. */
    static Object getUserQrCode(Call call) throws Exception
    {
        JSONObject user = call.state.user(call.param("appid"), call.param("email"));
        if (user == null)
            return Reply.json(404, CoreServices.error("Unknown user [" + call.param("email") + "]"));
        return Reply.png(qrCodePng(user.optString("userId")));
    }

    /** qrcode/getqrcode.php ?appid&code: the QR code of the code. */
    public static Object qrCodeImage(Call call) throws Exception
    {
        if (call.param("code").isEmpty())
            return Reply.json(400, CoreServices.error("No code"));
        return Reply.png(qrCodePng(call.param("code")));
    }

    /**
     * barcode/barcode.php ?text&size&orientation&codetype&sizefactor: the barcode of the text
     * (codetype code39, code128, code93, codabar, ean13, ean8, upca, i25, or qrcode), size pixels
     * high, sizefactor pixels a module.
     */
    public static Object barcodeImage(Call call) throws Exception
    {
        Map<String, BarcodeFormat> formats = Map.of("code39", BarcodeFormat.CODE_39, "code128", BarcodeFormat.CODE_128, "code93", BarcodeFormat.CODE_93,
                "codabar", BarcodeFormat.CODABAR, "ean13", BarcodeFormat.EAN_13, "ean8", BarcodeFormat.EAN_8, "upca", BarcodeFormat.UPC_A,
                "i25", BarcodeFormat.ITF, "qrcode", BarcodeFormat.QR_CODE);
        BarcodeFormat format = formats.getOrDefault(call.param("codetype").toLowerCase(), BarcodeFormat.CODE_128);
        int height = Math.max(20, Math.min(400, MemberServices.amount(call.param("size")).intValue()));
        int factor = Math.max(1, Math.min(10, MemberServices.amount(call.param("sizefactor")).intValue()));
        try
        {
            if (format == BarcodeFormat.QR_CODE)
                return Reply.png(qrCodePng(call.param("text")));
            BitMatrix matrix = new MultiFormatWriter().encode(call.param("text"), format, 0, height);
            return Reply.png(png(matrix, factor, 1));
        }
        catch (Exception exception)
        {
            return Reply.json(400, CoreServices.error("Cannot draw [" + call.param("text") + "] as " + format + ": " + exception.getMessage()));
        }
    }

    /** The QR code of the text, 8 pixels a module. */
    public static byte[] qrCodePng(String text) throws Exception
    {
        return png(new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0), 8, 8);
    }

    /** A black and white PNG (RGB) of the matrix (set modules black), each module scaleX by scaleY pixels. */
    public static byte[] png(BitMatrix matrix, int scaleX, int scaleY)
    {
        int width = matrix.getWidth() * scaleX;
        int height = matrix.getHeight() * scaleY;
        byte[] raw = new byte[height * (3 * width + 1)];
        int index = 0;
        for (int y = 0; y < height; y++)
        {
            raw[index++] = 0;   // filter: none
            for (int x = 0; x < width; x++)
            {
                byte shade = matrix.get(x / scaleX, y / scaleY) ? 0 : (byte) 0xff;
                raw[index++] = shade;
                raw[index++] = shade;
                raw[index++] = shade;
            }
        }
        return BackendStandIn.png(width, height, raw);
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    /** A new record in State.transactions under the id, with the call's app, user and location. */
    static JSONObject record(Call call, String type, String transactionId) throws Exception
    {
        JSONObject record = new JSONObject();
        record.put("type", type);
        record.put("transactionId", transactionId);
        record.put("appId", call.param("appid"));
        record.put("email", call.param("email"));
        record.put("locationId", call.param("locationid"));
        record.put("createdAt", CoreServices.now());
        call.state.transactions.put(transactionId, record);
        return record;
    }

    /** CoreServices.error(message) with the message also as responseMessage, which machines' callers show. */
    public static JSONObject failure(String message)
    {
        return State.put(CoreServices.error(message), "responseMessage", message);
    }

    static String money(BigDecimal amount)
    {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private WashServices()
    {
    }
}
