/*
 * Services of the backend stand-in (a stand-in for the app's own backend, written from the
 * app's calls in GiftCardStripeFragment, the balance fragments and the PetWashMemberClub
 * fragments): the gift card charge and its order, the pet plan of a pet wash subscription, the
 * Nayax pet wash machine and its transaction status, and the user's part of the app content that
 * these screens read (the download credit, the pets).
 *
 * Data: the app content's "petwashmemberclub" ({nayaxMachineId, plans, programs}) in content.json.
 * A gift card charge is a record in State.transactions under its charge id (type "giftcardCharge":
 * email, recipient, amount, bonus, deliveryDate) and its order one in State.orders under the order
 * id (type "giftcard", the same and the description); a member's pets
 * are kept on the user as "pets" ({petId, planId, planName, discount, stripeSubscriptionId}) and
 * sent by getappcontent.php as petwashmemberclub.pets; a pet wash machine transaction is a record
 * in State.transactions under its transactionId (type "nayaxPet"), whose step moves on by one at
 * every status poll: NOTIFY_SENT, AUTHORIZATION_RECEIVED, SALE_RECEIVED.
 *
 * getappcontent.php, saveorderdetails.php and nayax/gettransactionstatus.php are shared with
 * other services: the wrappers here answer their own part and hand every other call to the
 * service registered before them.
 *
 * Billing: the gift card charge answers unpaid ("declined") unless test code sets
 * BackendStandIn.paymentsSucceed.
 */
package backend;

import java.math.BigDecimal;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendStandIn.Call;
import backend.BackendStandIn.Service;

public final class PetAndGiftServices
{
    /** The steps of a Nayax pet wash transaction, one further at each status poll. */
    static final String[] NAYAX_STEPS = { "NOTIFY_SENT", "AUTHORIZATION_RECEIVED", "SALE_RECEIVED" };

    // ------------------------------------------------------------------------------------------
    // Gift cards
    // ------------------------------------------------------------------------------------------

    /**
     * stripechargecustomergiftcard.php {appid, email, source, amount (cents), bonus, currencycode,
     * locationid, recipient, deliverydate (ms)}: charges the gift card to the card token or saved
     * card; declined unless BackendStandIn.paymentsSucceed.
     */
    static Object stripeChargeCustomerGiftCard(Call call) throws Exception
    {
        JSONObject user = call.state.user(call.param("appid"), call.param("email"));
        if (user == null)
            return CoreServices.error("No customer for [" + call.param("email") + "]");
        String source = call.param("source");
        if (!source.startsWith("tok_") && !hasCard(user, source))
            return CoreServices.error("No such payment source [" + source + "]");
        String recipient = call.param("recipient").trim();
        if (recipient.isEmpty() || recipient.equalsIgnoreCase(user.optString("email")))
            return CoreServices.error("Gift cards can only be sent to another email address.");
        BigDecimal cents = MemberServices.amount(call.param("amount"));
        if (cents.signum() <= 0)
            return CoreServices.error("Please select a gift card amount.");
        if (!BackendStandIn.paymentsSucceed)
            return CoreServices.error("Your card was declined.");

        String number = call.state.nextNumber();
        String chargeId = "ch_standin_" + number;
        JSONObject charge = new JSONObject();
        charge.put("type", "giftcardCharge");
        charge.put("chargeId", chargeId);
        charge.put("balanceTransactionId", "txn_standin_" + number);
        charge.put("appId", call.param("appid"));
        charge.put("email", user.optString("email"));
        charge.put("recipient", recipient);
        charge.put("amount", State.money(cents.movePointLeft(2).toPlainString()));
        charge.put("bonus", State.money(MemberServices.amount(call.param("bonus")).toPlainString()));
        charge.put("currencyCode", call.param("currencycode"));
        charge.put("locationId", call.param("locationid"));
        charge.put("source", source);
        charge.put("deliveryDate", Instant.ofEpochMilli(Long.parseLong(call.param("deliverydate"))).toString());
        charge.put("createdAt", CoreServices.now());
        call.state.transactions.put(chargeId, charge);

        JSONObject answer = CoreServices.ok("Gift card charged");
        answer.put("stripeChargeId", chargeId);
        answer.put("stripeBalanceTransactionId", charge.optString("balanceTransactionId"));
        return answer;
    }

    /**
     * saveorderdetails.php for a gift card {appid, email, orderid, orderamount, bonus, description,
     * orderitems, stripechargeid, ...}: the order of a paid gift card charge, with its recipient,
     * amount, bonus and delivery date; the bonus goes to the buyer's balance, once. Any other order
     * goes to the service registered before.
     */
    static Service giftCardOrders(Service before)
    {
        return call -> {
            JSONObject charge = call.state.transactions.get(call.param("stripechargeid"));
            if (charge == null || !"giftcardCharge".equals(charge.optString("type")))
                return (before != null) ? before.answer(call) : CoreServices.error("Unknown charge [" + call.param("stripechargeid") + "]");
            if (!charge.optString("email").equalsIgnoreCase(call.param("email")) || call.param("orderid").isEmpty()
                    || MemberServices.amount(call.param("orderamount")).compareTo(new BigDecimal(charge.optString("amount"))) != 0)
                return CoreServices.error("No payment was found for order [" + call.param("orderid") + "].");
            if (charge.optString("orderId").isEmpty())
            {
                JSONObject order = new JSONObject();
                order.put("type", "giftcard");
                order.put("orderId", call.param("orderid"));
                for (String name : new String[] { "appId", "email", "recipient", "amount", "bonus", "currencyCode", "deliveryDate", "locationId", "chargeId" })
                    order.put(name, charge.opt(name));
                order.put("description", call.param("description"));
                order.put("orderItems", call.param("orderitems"));
                order.put("createdAt", CoreServices.now());
                call.state.orders.put(call.param("orderid"), order);
                charge.put("orderId", call.param("orderid"));

                JSONObject buyer = call.state.user(charge.optString("appId"), charge.optString("email"));
                BigDecimal balance = MemberServices.amount(buyer.optString("balance")).add(new BigDecimal(charge.optString("bonus")));
                buyer.put("balance", State.money(balance.toPlainString()));
            }
            JSONObject answer = CoreServices.ok("Order details saved");
            answer.put("orderId", charge.optString("orderId"));
            return answer;
        };
    }

    // ------------------------------------------------------------------------------------------
    // Pet wash club
    // ------------------------------------------------------------------------------------------

    /**
     * savepetplan.php {petid, appid, email, planid, planname, discount, stripesubscriptionid}: a new
     * pet (petid "") on the paid subscription's plan; the user becomes a member.
     */
    static Object savePetPlan(Call call) throws Exception
    {
        JSONObject user = call.state.user(call.param("appid"), call.param("email"));
        JSONObject subscription = call.state.orders.get(call.param("stripesubscriptionid"));
        if (user == null || subscription == null || !subscription.optString("email").equalsIgnoreCase(user.optString("email"))
                || !subscription.optString("planId").equals(call.param("planid")))
            return CoreServices.error("Unknown subscription [" + call.param("stripesubscriptionid") + "]");
        if (petPlan(call.state, call.param("appid"), call.param("planid")) == null)
            return CoreServices.error("Unknown pet wash plan [" + call.param("planid") + "]");

        JSONArray pets = user.optJSONArray("pets");
        if (pets == null)
        {
            pets = new JSONArray();
            user.put("pets", pets);
        }
        JSONObject pet = null;
        for (int i = 0; i < pets.length(); i++)
        {
            if (!call.param("petid").isEmpty() && pets.optJSONObject(i).optString("petId").equals(call.param("petid")))
                pet = pets.optJSONObject(i);
        }
        if (pet == null)
        {
            pet = new JSONObject();
            pet.put("petId", call.state.nextNumber());
            pets.put(pet);
        }
        pet.put("planId", call.param("planid"));
        pet.put("planName", call.param("planname"));
        pet.put("discount", call.param("discount"));
        pet.put("stripeSubscriptionId", call.param("stripesubscriptionid"));
        user.put("activeSubscription", "Y");

        JSONObject answer = CoreServices.ok("Pet plan saved");
        answer.put("petId", pet.optString("petId"));
        return answer;
    }

    /**
     * nayax/notifymemberpet.php {appid, locationid, email, nayaxid, programid, localtime, planid,
     * petid}: starts the pet wash machine for a pet of the user on its plan; the transaction's id.
     */
    static Object notifyMemberPet(Call call) throws Exception
    {
        JSONObject user = call.state.user(call.param("appid"), call.param("email"));
        JSONObject club = petWashMemberClub(call.state, call.param("appid"));
        if (user == null || club == null)
            return CoreServices.error("No pet wash membership for [" + call.param("email") + "]");
        if (!club.optString("nayaxMachineId").equals(call.param("nayaxid")))
            return CoreServices.error("Unknown machine [" + call.param("nayaxid") + "]");
        if (find(club.optJSONArray("programs"), "programId", call.param("programid")) == null)
            return CoreServices.error("Unknown program [" + call.param("programid") + "]");
        JSONObject pet = find(user.optJSONArray("pets"), "petId", call.param("petid"));
        if (pet == null || !pet.optString("planId").equals(call.param("planid")))
            return CoreServices.error("Your pet wash plan is not active. Please join the Pet Wash Club to use this machine.");

        JSONObject transaction = WashServices.record(call, "nayaxPet", "NX" + call.state.nextNumber());
        transaction.put("nayaxId", call.param("nayaxid"));
        transaction.put("programId", call.param("programid"));
        transaction.put("planId", call.param("planid"));
        transaction.put("petId", call.param("petid"));
        transaction.put("localTime", call.param("localtime"));
        transaction.put("polls", 0);

        JSONObject answer = CoreServices.ok("Machine notified");
        answer.put("transactionId", transaction.optString("transactionId"));
        return answer;
    }

    /**
     * nayax/gettransactionstatus.php {id}: the current step of a pet wash machine transaction;
     * any other transaction goes to the service registered before.
     */
    static Service petTransactionStatus(Service before)
    {
        return call -> {
            JSONObject transaction = call.state.transactions.get(call.param("id"));
            if (transaction == null || !"nayaxPet".equals(transaction.optString("type")))
                return (before != null) ? before.answer(call) : CoreServices.error("Unknown transaction [" + call.param("id") + "]");
            int polls = transaction.optInt("polls");
            transaction.put("polls", polls + 1);
            String step = NAYAX_STEPS[Math.min(polls, NAYAX_STEPS.length - 1)];
            transaction.put("currentStep", step);
            JSONObject answer = CoreServices.ok("Transaction status");
            answer.put("transactionId", call.param("id"));
            answer.put("currentStep", step);
            answer.put("responseMessage", "");
            return answer;
        };
    }

    // ------------------------------------------------------------------------------------------
    // App content
    // ------------------------------------------------------------------------------------------

    /**
     * getappcontent.php: the answer of the service registered before, with the user's download
     * credit as balance.downloadCredit and the user's pets as petwashmemberclub.pets.
     */
    static Service appContent(Service before)
    {
        return call -> {
            Object answer = before.answer(call);
            if (!(answer instanceof JSONObject) || ((JSONObject) answer).optBoolean("error"))
                return answer;
            JSONObject content = (JSONObject) answer;
            JSONObject user = call.state.user(call.param("appid"), call.param("email"));
            if (user != null)
                CoreServices.section(content, "balance").put("downloadCredit", State.money(user.optString("downloadCreditReceived", "0")));
            JSONArray pets = (user == null) ? null : user.optJSONArray("pets");
            CoreServices.section(content, "petwashmemberclub").put("pets", (pets == null) ? new JSONArray() : State.copy(pets));
            return content;
        };
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    private static JSONObject petWashMemberClub(State state, String appId)
    {
        JSONObject app = state.app(appId);
        return (app == null) ? null : app.optJSONObject("appContent").optJSONObject("petwashmemberclub");
    }

    private static JSONObject petPlan(State state, String appId, String planId)
    {
        JSONObject club = petWashMemberClub(state, appId);
        return (club == null) ? null : find(club.optJSONArray("plans"), "planId", planId);
    }

    /** The entry of the array whose name is value (a non-empty value), or null. */
    private static JSONObject find(JSONArray array, String name, String value)
    {
        for (int i = 0; array != null && i < array.length(); i++)
        {
            if (!value.isEmpty() && array.optJSONObject(i).optString(name).equals(value))
                return array.optJSONObject(i);
        }
        return null;
    }

    private static boolean hasCard(JSONObject user, String cardId)
    {
        return find(user.optJSONArray("cards"), "id", cardId) != null;
    }

    private PetAndGiftServices()
    {
    }
}
