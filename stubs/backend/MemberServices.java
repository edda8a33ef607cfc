/*
 * Services of the backend stand-in (a stand-in for the app's own backend, written from the
 * app's calls) for memberships and the codes that go with a purchase: coupon and referral codes
 * (validate, then process after payment; one handler serves the single-wash, member and pet
 * callers alike, told apart by their "source" and "planid"), subscriptions (stripesubscribecustomer,
 * savesubscriptiondetails), the member club's vehicle plans (savevehicleplan, verify, cancel),
 * the billing ZIP code's sales tax and the DRB create-plan calls.
 *
 * Data: the app's "couponCodes" in content.json ({couponCode, amountOff, source: "" for any,
 * "SINGLE" or "MEMBER"}); referral codes are the users' and devices' referralCode; "salesTaxRates"
 * maps a ZIP code's first three digits to a rate in percent. A subscription, a DRB plan and a
 * redemption are records in State.orders / State.transactions; a member's vehicle plans are kept
 * on the user as "vehiclePlans" and sent by getappcontent.php as carwashmembership.vehiclePlans.
 *
 * Billing: subscribe and create-plan calls answer unpaid ("declined") unless test code sets
 * BackendStandIn.paymentsSucceed.
 */
package backend;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendStandIn.Call;
import backend.BackendStandIn.Service;

public final class MemberServices
{
    // ------------------------------------------------------------------------------------------
    // Coupon codes
    // ------------------------------------------------------------------------------------------

    /**
     * validatecouponcode.php ?appid&locationid&email&couponcode&total&source&rfid&planid: the
     * coupon's amountOff (at most the total, when a total is sent).
     */
    static Object validateCouponCode(Call call) throws Exception
    {
        JSONObject coupon = coupon(call);
        if (coupon == null)
            return CoreServices.error("The coupon code [" + call.param("couponcode") + "] is not valid.");
        if (!couponFits(coupon, call.param("source")))
            return CoreServices.error("The coupon code [" + call.param("couponcode") + "] can not be used for this purchase.");
        BigDecimal amountOff = new BigDecimal(coupon.optString("amountOff", "0"));
        BigDecimal total = amount(call.param("total"));
        if (total.signum() > 0 && amountOff.compareTo(total) > 0)
            amountOff = total;
        JSONObject answer = CoreServices.ok("Coupon code is valid");
        answer.put("couponCode", coupon.optString("couponCode"));
        answer.put("amountOff", amountOff.setScale(2, RoundingMode.HALF_UP).toPlainString());
        return answer;
    }

    /**
     * processcouponcode.php ?appid&locationid&email&couponcode&processed&source&planid&transactionid
     * [&salestaxrate]: redeems the coupon for that transaction (once per transaction).
     */
    static Object processCouponCode(Call call) throws Exception
    {
        JSONObject coupon = coupon(call);
        if (coupon == null || !couponFits(coupon, call.param("source")))
            return CoreServices.error("The coupon code [" + call.param("couponcode") + "] is not valid.");
        String key = "coupon-" + call.param("transactionid");
        if (!call.state.transactions.containsKey(key))
        {
            JSONObject redemption = new JSONObject();
            redemption.put("type", "coupon");
            redemption.put("appId", call.param("appid"));
            redemption.put("locationId", call.param("locationid"));
            redemption.put("email", call.param("email"));
            redemption.put("couponCode", coupon.optString("couponCode"));
            redemption.put("amountOff", coupon.optString("amountOff"));
            redemption.put("source", call.param("source"));
            redemption.put("planId", call.param("planid"));
            redemption.put("transactionId", call.param("transactionid"));
            redemption.put("processedAt", CoreServices.now());
            call.state.transactions.put(key, redemption);
        }
        return CoreServices.ok("Coupon code processed");
    }

    private static JSONObject coupon(Call call)
    {
        JSONObject app = call.state.app(call.param("appid"));
        JSONArray coupons = (app == null) ? null : app.optJSONArray("couponCodes");
        String code = call.param("couponcode").trim();
        for (int i = 0; coupons != null && i < coupons.length(); i++)
        {
            JSONObject coupon = coupons.optJSONObject(i);
            if (!code.isEmpty() && coupon.optString("couponCode").equalsIgnoreCase(code))
                return coupon;
        }
        return null;
    }

    private static boolean couponFits(JSONObject coupon, String source)
    {
        String only = coupon.optString("source");
        return only.isEmpty() || only.equalsIgnoreCase(source);
    }

    // ------------------------------------------------------------------------------------------
    // Referral codes
    // ------------------------------------------------------------------------------------------

    /** validatereferralcode.php ?appid&email&referralcode: another user's or device's code. */
    static Object validateReferralCode(Call call) throws Exception
    {
        JSONObject referrer = referrer(call);
        if (referrer == null)
            return CoreServices.error("The referral code [" + call.param("referralcode") + "] is not valid.");
        if (referrer == call.state.user(call.param("appid"), call.param("email")))
            return CoreServices.error("You can not use your own referral code.");
        JSONObject answer = CoreServices.ok("Referral code is valid");
        answer.put("referralCode", referrer.optString("referralCode"));
        return answer;
    }

    /**
     * processreferralcode.php ?appid&locationid&email&referralcode: credits the code's owner with
     * the content's referralBonusUSD, once per referred user.
     */
    static Object processReferralCode(Call call) throws Exception
    {
        JSONObject referrer = referrer(call);
        JSONObject user = call.state.user(call.param("appid"), call.param("email"));
        if (referrer == null || referrer == user)
            return CoreServices.error("The referral code [" + call.param("referralcode") + "] is not valid.");
        String key = "referral-" + State.userKey(call.param("appid"), call.param("email"));
        if (call.state.transactions.containsKey(key))
            return CoreServices.error("A referral code has already been used for this account.");
        JSONObject app = call.state.app(call.param("appid"));
        String bonus = app.optJSONObject("appContent").optJSONObject("referralcode").optString("referralBonusUSD", "0");
        referrer.put("balance", State.money(amount(referrer.optString("balance")).add(amount(bonus)).toPlainString()));

        JSONObject referral = new JSONObject();
        referral.put("type", "referral");
        referral.put("appId", call.param("appid"));
        referral.put("email", call.param("email"));
        referral.put("referralCode", referrer.optString("referralCode"));
        referral.put("bonus", State.money(bonus));
        referral.put("processedAt", CoreServices.now());
        call.state.transactions.put(key, referral);
        return CoreServices.ok("Referral code processed");
    }

    private static JSONObject referrer(Call call)
    {
        String code = call.param("referralcode").trim();
        String appId = call.param("appid");
        if (code.isEmpty())
            return null;
        for (JSONObject user : call.state.users.values())
        {
            if (user.optString("appId").equals(appId) && user.optString("referralCode").equalsIgnoreCase(code))
                return user;
        }
        for (JSONObject device : call.state.devices.values())
        {
            if (device.optString("appId").equals(appId) && device.optString("referralCode").equalsIgnoreCase(code))
                return device;
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Subscriptions
    // ------------------------------------------------------------------------------------------

    /**
     * stripesubscribecustomer.php {appid, email, source, planid, locationid, transactionid,
     * [salestaxrate, billingzipcode, discount]}: subscribes the customer to the plan with the card
     * token or saved card; declined unless BackendStandIn.paymentsSucceed.
     */
    static Object stripeSubscribeCustomer(Call call) throws Exception
    {
        JSONObject user = call.state.user(call.param("appid"), call.param("email"));
        if (user == null)
            return CoreServices.error("No customer for [" + call.param("email") + "]");
        String source = call.param("source");
        if (!source.startsWith("tok_") && !hasCard(user, source))
            return CoreServices.error("No such payment source [" + source + "]");
        if (call.param("planid").isEmpty())
            return CoreServices.error("No plan selected");
        if (!BackendStandIn.paymentsSucceed)
            return CoreServices.error("Your card was declined.");

        String subscriptionId = "sub_standin_" + call.state.nextNumber();
        JSONObject subscription = new JSONObject();
        subscription.put("type", "subscription");
        subscription.put("subscriptionId", subscriptionId);
        subscription.put("appId", call.param("appid"));
        subscription.put("email", user.optString("email"));
        subscription.put("planId", call.param("planid"));
        subscription.put("locationId", call.param("locationid"));
        subscription.put("transactionId", call.param("transactionid"));
        subscription.put("source", source);
        subscription.put("salesTaxRate", call.param("salestaxrate"));
        subscription.put("billingZipCode", call.param("billingzipcode"));
        subscription.put("discount", call.param("discount"));
        subscription.put("status", "active");
        subscription.put("createdAt", CoreServices.now());
        call.state.orders.put(subscriptionId, subscription);

        JSONObject answer = CoreServices.ok("Subscription created");
        answer.put("stripeSubscriptionId", subscriptionId);
        answer.put("displayTagPickup", "N");
        return answer;
    }

    /**
     * savesubscriptiondetails.php {appid, email, orderid, planid, locationid, stripesubscriptionid,
     * couponcode, transactionid, ...}: the order details of a paid subscription (or DRB plan).
     */
    static Object saveSubscriptionDetails(Call call) throws Exception
    {
        JSONObject order = paidOrder(call);
        if (order == null)
            return CoreServices.error("Unknown subscription [" + call.param("stripesubscriptionid") + "]");
        order.put("orderId", call.param("orderid"));
        order.put("couponCode", call.param("couponcode"));
        order.put("salesTaxRate", call.param("salestaxrate"));
        order.put("salesTaxAmount", call.param("salestaxamount"));
        order.put("billingZipCode", call.param("billingzipcode"));
        JSONObject answer = CoreServices.ok("Subscription details saved");
        answer.put("orderId", call.param("orderid"));
        return answer;
    }

    /** The paid subscription or DRB plan named by stripesubscriptionid or by transactionid, or null. */
    static JSONObject paidOrder(Call call)
    {
        JSONObject order = call.state.orders.get(call.param("stripesubscriptionid"));
        if (order != null && order.optString("email").equalsIgnoreCase(call.param("email")))
            return order;
        for (JSONObject candidate : call.state.orders.values())
        {
            if (!call.param("transactionid").isEmpty() && candidate.optString("transactionId").equals(call.param("transactionid"))
                    && candidate.optString("email").equalsIgnoreCase(call.param("email")))
                return candidate;
        }
        return null;
    }

    private static boolean hasCard(JSONObject user, String cardId)
    {
        JSONArray cards = user.optJSONArray("cards");
        for (int i = 0; cards != null && i < cards.length(); i++)
        {
            if (!cardId.isEmpty() && cards.optJSONObject(i).optString("id").equals(cardId))
                return true;
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Vehicle plans of the member club
    // ------------------------------------------------------------------------------------------

    /**
     * savevehicleplan.php {appid, locationid, email, planid, planname, vehicleid,
     * stripesubscriptionid, transactionid, rfid, ...}: the paid plan on the member's vehicle (a
     * new vehicle when none is given); the member is now subscribed. Once per subscription.
     */
    static Object saveVehiclePlan(Call call) throws Exception
    {
        JSONObject user = call.state.user(call.param("appid"), call.param("email"));
        JSONObject order = paidOrder(call);
        if (user == null || order == null)
            return CoreServices.error("Unknown subscription [" + call.param("stripesubscriptionid") + "]");
        JSONObject plan = plan(call.state, call.param("appid"), call.param("planid"));
        if (plan == null)
            return CoreServices.error("Unknown plan [" + call.param("planid") + "]");

        JSONArray vehiclePlans = vehiclePlans(user);
        JSONObject vehiclePlan = find(vehiclePlans, "subscriptionId", order.optString("subscriptionId", order.optString("transactionId")));
        if (vehiclePlan == null)
        {
            vehiclePlan = new JSONObject();
            vehiclePlan.put("vehiclePlanId", call.state.nextNumber());
            vehiclePlan.put("vehicleId", call.param("vehicleid").isEmpty() ? call.state.nextNumber() : call.param("vehicleid"));
            vehiclePlan.put("planId", plan.optString("planId"));
            vehiclePlan.put("planName", plan.optString("planName"));
            vehiclePlan.put("locationId", call.param("locationid"));
            vehiclePlan.put("email", user.optString("email"));
            vehiclePlan.put("make", "");
            vehiclePlan.put("model", "");
            vehiclePlan.put("color", "");
            vehiclePlan.put("licensePlateNumber", "");
            vehiclePlan.put("licensePlateStateCode", "");
            vehiclePlan.put("rfid", call.param("rfid"));
            vehiclePlan.put("subscriptionId", order.optString("subscriptionId", order.optString("transactionId")));
            vehiclePlan.put("washLimit", plan.optInt("washLimit", 0));
            vehiclePlan.put("washesUsed", 0);
            vehiclePlans.put(vehiclePlan);
        }
        user.put("activeSubscription", "Y");
        JSONObject answer = CoreServices.ok("Vehicle plan saved");
        answer.put("vehiclePlanId", vehiclePlan.optString("vehiclePlanId"));
        answer.put("vehicleId", vehiclePlan.optString("vehicleId"));
        return answer;
    }

    /**
     * verifywashclubvehicleplan.php {appid, locationid, email, vehicleid, planid}: whether the plan
     * takes that vehicle (a plan's "vehicleIds", when present, lists the only ones it takes).
     */
    static Object verifyWashClubVehiclePlan(Call call) throws Exception
    {
        JSONObject plan = plan(call.state, call.param("appid"), call.param("planid"));
        if (plan == null)
            return CoreServices.error("Unknown plan [" + call.param("planid") + "]");
        JSONArray only = plan.optJSONArray("vehicleIds");
        if (only != null && !CoreServices.contains(only, call.param("vehicleid")))
            return CoreServices.error("The " + plan.optString("planName") + " plan is not available for this vehicle. Please select another vehicle or plan.");
        return CoreServices.ok("Vehicle and plan are valid");
    }

    /**
     * cancelvehicleplan.php {appid, email, planid, vehicleid, vehicleplanid, locationid}: ends the
     * vehicle plan and its subscription; without plans left the member is no longer subscribed.
     */
    static Object cancelVehiclePlan(Call call) throws Exception
    {
        JSONObject user = call.state.user(call.param("appid"), call.param("email"));
        JSONArray vehiclePlans = (user == null) ? new JSONArray() : vehiclePlans(user);
        for (int i = 0; i < vehiclePlans.length(); i++)
        {
            JSONObject vehiclePlan = vehiclePlans.optJSONObject(i);
            if (vehiclePlan.optString("vehiclePlanId").equals(call.param("vehicleplanid")) && vehiclePlan.optString("planId").equals(call.param("planid")))
            {
                vehiclePlans.remove(i);
                JSONObject subscription = call.state.orders.get(vehiclePlan.optString("subscriptionId"));
                if (subscription != null)
                    subscription.put("status", "cancelled");
                if (vehiclePlans.length() == 0)
                    user.put("activeSubscription", "N");
                return CoreServices.ok("Vehicle plan cancelled");
            }
        }
        return CoreServices.error("We could not find this plan on your account. Please contact us to cancel it.");
    }

    /**
     * processbillingzipcode.php {appid, locationid, email, zipcode, planid, amount}: the sales tax
     * of the plan's price (or of the amount, when one is sent) at the ZIP code's rate.
     */
    static Object processBillingZipCode(Call call) throws Exception
    {
        String zipCode = call.param("zipcode").trim();
        if (!zipCode.matches("\\d{5}"))
            return CoreServices.error("The ZIP code [" + zipCode + "] is not valid.");
        JSONObject plan = plan(call.state, call.param("appid"), call.param("planid"));
        BigDecimal amount = amount(call.param("amount"));
        if (amount.signum() == 0 && plan != null)
            amount = amount(plan.optString("monthlyAmountUSD"));
        JSONObject rates = call.state.app(call.param("appid")).optJSONObject("salesTaxRates");
        BigDecimal rate = amount((rates == null) ? "0" : rates.optString(zipCode.substring(0, 3), "0"));
        BigDecimal tax = amount.multiply(rate).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);

        JSONObject answer = CoreServices.ok("Sales tax calculated");
        answer.put("salesTaxRate", rate.toPlainString());
        answer.put("salesTaxAmount", tax.toPlainString());
        answer.put("stripeSubscriptionPlanIdSalesTax", ((plan == null) ? call.param("planid") : plan.optString("stripeSubscriptionPlanId")) + "_tax_" + rate.toPlainString());
        return answer;
    }

    /**
     * drb/sitewatchcreateplan.php and drb/patheoncreateplan.php {appid, email, deviceid, locationid,
     * planid, transactionid, acctid, vehicleid}: the plan created on the DRB point of sale against
     * the CardConnect account; declined unless BackendStandIn.paymentsSucceed.
     */
    static Object drbCreatePlan(Call call) throws Exception
    {
        JSONObject user = call.state.user(call.param("appid"), call.param("email"));
        if (user == null)
            return CoreServices.error("No customer for [" + call.param("email") + "]");
        if (plan(call.state, call.param("appid"), call.param("planid")) == null)
            return CoreServices.error("Unknown plan [" + call.param("planid") + "]");
        if (call.param("acctid").isEmpty() || !BackendStandIn.paymentsSucceed)
            return CoreServices.error("Your card was declined.");

        String saleId = "DRB" + call.state.nextNumber();
        JSONObject drbPlan = new JSONObject();
        drbPlan.put("type", "drbplan");
        drbPlan.put("appId", call.param("appid"));
        drbPlan.put("email", user.optString("email"));
        drbPlan.put("planId", call.param("planid"));
        drbPlan.put("locationId", call.param("locationid"));
        drbPlan.put("transactionId", call.param("transactionid"));
        drbPlan.put("accountId", call.param("acctid"));
        drbPlan.put("drbSaleId", saleId);
        drbPlan.put("subscriptionId", saleId);
        drbPlan.put("drbInitialWashCode", call.state.nextNumber());
        drbPlan.put("status", "active");
        call.state.orders.put(saleId, drbPlan);

        JSONObject answer = CoreServices.ok("Plan created");
        answer.put("drbInitialWashCode", drbPlan.optString("drbInitialWashCode"));
        answer.put("drbSaleId", saleId);
        if (call.request.path.endsWith("patheoncreateplan.php"))
        {
            answer.put("drbPatheonVehicleId", call.param("vehicleid").isEmpty() ? "PV" + call.state.nextNumber() : call.param("vehicleid"));
            answer.put("drbPatheonPlanId", "PP" + call.param("planid"));
        }
        return answer;
    }

    /**
     * getappcontent.php: the answer of the service registered before, with the user's vehicle
     * plans as carwashmembership.vehiclePlans.
     */
    static Service appContent(Service before)
    {
        return call -> {
            Object answer = before.answer(call);
            if (!(answer instanceof JSONObject) || ((JSONObject) answer).optBoolean("error"))
                return answer;
            JSONObject user = call.state.user(call.param("appid"), call.param("email"));
            JSONArray plans = (user == null) ? null : user.optJSONArray("vehiclePlans");
            CoreServices.section((JSONObject) answer, "carwashmembership").put("vehiclePlans", (plans == null) ? new JSONArray() : State.copy(plans));
            return answer;
        };
    }

    /** The member plan of the app (content "plans") with that planId, or null. */
    static JSONObject plan(State state, String appId, String planId)
    {
        JSONObject app = state.app(appId);
        return (app == null) ? null : find(app.optJSONArray("plans"), "planId", planId);
    }

    /** The user's vehicle plans, made when missing. */
    static JSONArray vehiclePlans(JSONObject user) throws Exception
    {
        JSONArray vehiclePlans = user.optJSONArray("vehiclePlans");
        if (vehiclePlans == null)
        {
            vehiclePlans = new JSONArray();
            user.put("vehiclePlans", vehiclePlans);
        }
        return vehiclePlans;
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    /** A number from text; 0 for empty or other text. */
    static BigDecimal amount(String text)
    {
        try
        {
            return new BigDecimal(text.trim());
        }
        catch (NumberFormatException exception)
        {
            return BigDecimal.ZERO;
        }
    }

    /** The first object of the array whose member has that value, or null. */
    static JSONObject find(JSONArray array, String member, String value)
    {
        for (int i = 0; array != null && i < array.length(); i++)
        {
            JSONObject item = array.optJSONObject(i);
            if (item != null && !value.isEmpty() && item.optString(member).equals(value))
                return item;
        }
        return null;
    }

    private MemberServices()
    {
    }
}
