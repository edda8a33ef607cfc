/*
 * Services of the backend stand-in (a stand-in for the app's own backend, written from the
 * app's calls in the CarWashMemberClub wash screens) for a member's wash: the menu check after a
 * location change, member wash codes with their vehicle and light show, the automatic wash requests
 * (iotdevice, tunneldevice, washddi, quest) and the exacta and unitec wash bay triggers of a member
 * wash, the machine timer started by a QR code, and the Nayax machine with its transaction status.
 *
 * Data: the app's "memberPrograms" in content.json (programId, programName, description,
 * activationMethod, posType, barcodeType, barcodePercentWidth, timeCharge, memberDiscountClub,
 * nayaxMachineId; an optional "locationId" offers one at that location only); getappcontent.php
 * sends those of the asked location as carwashmembership.memberPrograms. Every member wash needs
 * the member's vehicle plan (vehicleplanid, planid; see MemberServices).
 *
 * State: a member wash code is a record in State.washCodes (type "member"), new for every
 * request, and counts against its vehicle plan's washLimit ("washesUsed"; 0 = no limit): the code
 * that reaches the limit answers limitReached "Y", later requests are refused. The machines are
 * WashServices' (startMachine, washBayTrigger), whose transactionStatus also answers the status
 * polls of member wash bay triggers. A Nayax machine transaction is a record in
 * State.transactions (type "nayaxMember") whose step moves on by one at every status poll:
 * NOTIFY_SENT, AUTHORIZATION_RECEIVED, SALE_RECEIVED.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendStandIn.Call;
import backend.BackendStandIn.Service;

public final class MemberWashServices
{
    // ------------------------------------------------------------------------------------------
    // Menu
    // ------------------------------------------------------------------------------------------

    /**
     * getappcontent.php: the answer of the service registered before, with the member programs of
     * the asked location as carwashmembership.memberPrograms.
     */
    static Service appContent(Service before)
    {
        return call -> {
            Object answer = before.answer(call);
            if (!(answer instanceof JSONObject) || ((JSONObject) answer).optBoolean("error"))
                return answer;
            CoreServices.section((JSONObject) answer, "carwashmembership").put("memberPrograms", programsAt(call.state, call.param("appid"), call.param("locationid")));
            return answer;
        };
    }

    /** The app's member programs offered at the location (every one when no location is given). */
    static JSONArray programsAt(State state, String appId, String locationId)
    {
        JSONObject app = state.app(appId);
        JSONArray programs = (app == null) ? null : app.optJSONArray("memberPrograms");
        JSONArray offered = new JSONArray();
        for (int i = 0; programs != null && i < programs.length(); i++)
        {
            String only = programs.optJSONObject(i).optString("locationId");
            if (locationId.isEmpty() || only.isEmpty() || only.equals(locationId))
                offered.put(programs.optJSONObject(i));
        }
        return offered;
    }

    /** The member program (programid) offered at the call's location, or null. */
    static JSONObject program(Call call)
    {
        JSONObject location = WashServices.location(call);
        return MemberServices.find(programsAt(call.state, call.param("appid"), (location == null) ? call.param("locationid") : location.optString("locationId")), "programId", call.param("programid"));
    }

    /**
     * processcarwashmenulocationchangeextras.php {appid, locationid, programid, extras, method,
     * postype}: whether the member program is offered at the new location, and with which
     * activation method and POS type there; extras keep their prices.
     */
    static Object processCarWashMenuLocationChangeExtras(Call call) throws Exception
    {
        JSONObject location = WashServices.location(call);
        JSONObject program = (location == null) ? null : program(call);
        JSONObject answer = new JSONObject();
        answer.put("error", location == null);
        answer.put("canProceed", program != null);
        answer.put("priceAdjustment", false);
        answer.put("extras", call.param("extras"));
        answer.put("activationMethod", (program == null) ? call.param("method") : program.optString("activationMethod"));
        answer.put("posType", (program == null) ? call.param("postype") : program.optString("posType"));
        if (location == null)
            answer.put("responseMessage", "We could not find the location you checked in at. Please check in again.");
        else if (program == null)
            answer.put("responseMessage", "The wash you chose is not offered to members at " + location.optString("locationName") + ". Please choose a wash from this location's menu.");
        else
            answer.put("responseMessage", "Your " + program.optString("programName") + " is offered at " + location.optString("locationName") + ".");
        return answer;
    }

    // ------------------------------------------------------------------------------------------
    // Wash codes and vehicles
    // ------------------------------------------------------------------------------------------

    /** The member's vehicle plan (vehicleplanid, on planid), or null. */
    static JSONObject vehiclePlan(Call call)
    {
        JSONObject user = call.state.user(call.param("appid"), call.param("email"));
        JSONObject vehiclePlan = (user == null) ? null : MemberServices.find(user.optJSONArray("vehiclePlans"), "vehiclePlanId", call.param("vehicleplanid"));
        return (vehiclePlan != null && vehiclePlan.optString("planId").equals(call.param("planid"))) ? vehiclePlan : null;
    }

    /**
     * The refusal of a member wash without an active vehicle plan or with a program not offered
     * at the location, or null when the wash may go ahead.
     */
    private static JSONObject refusal(Call call)
    {
        if (vehiclePlan(call) == null)
            return WashServices.failure("Your member plan is not active on this vehicle. Please check your membership or contact support.");
        if (program(call) == null)
            return WashServices.failure("The wash [" + call.param("programid") + "] is not offered to members at this location.");
        return null;
    }

    /**
     * getcarwashcodemember.php ?appid&locationid&email&programid&serviceid&localtime&planid
     * &vehicleid&preauthamount&discountclub&discountcluborderid&vehicleplanid&extrasorderid
     * &deviceid: a new wash code for the member's vehicle plan, counted against its limit.
     */
    static Object getCarWashCodeMember(Call call) throws Exception
    {
        JSONObject refusal = refusal(call);
        if (refusal != null)
            return refusal;
        JSONObject vehiclePlan = vehiclePlan(call);
        int limit = vehiclePlan.optInt("washLimit");
        int used = vehiclePlan.optInt("washesUsed");
        if (limit > 0 && used >= limit)
            return CoreServices.error("You have used all " + limit + " washes of your " + vehiclePlan.optString("planName") + " plan this month.");
        vehiclePlan.put("washesUsed", used + 1);

        String code = call.state.nextNumber();
        JSONObject washCode = new JSONObject();
        washCode.put("type", "member");
        washCode.put("washCode", code);
        washCode.put("barcodeValue", code);
        washCode.put("appId", call.param("appid"));
        washCode.put("locationId", call.param("locationid"));
        washCode.put("email", call.param("email"));
        washCode.put("programId", call.param("programid"));
        washCode.put("vehiclePlanId", vehiclePlan.optString("vehiclePlanId"));
        washCode.put("createdAt", CoreServices.now());
        call.state.washCodes.put(code, washCode);

        JSONObject answer = CoreServices.ok("Wash code created");
        answer.put("washCode", code);
        answer.put("barcodeValue", code);
        answer.put("transactionId", "");
        answer.put("limitReached", (limit > 0 && used + 1 >= limit) ? "Y" : "N");
        return answer;
    }

    /** getvehicledetails.php ?id: the vehicle of a member's vehicle plan. */
    static Object getVehicleDetails(Call call) throws Exception
    {
        for (JSONObject user : call.state.users.values())
        {
            JSONObject vehiclePlan = MemberServices.find(user.optJSONArray("vehiclePlans"), "vehicleId", call.param("id"));
            if (vehiclePlan != null)
            {
                JSONObject answer = CoreServices.ok("Vehicle found");
                for (String name : new String[] { "make", "model", "color", "licensePlateNumber", "licensePlateStateCode" })
                    answer.put(name, vehiclePlan.optString(name));
                return answer;
            }
        }
        return CoreServices.error("Unknown vehicle [" + call.param("id") + "]");
    }

    /**
     * activatelightshow.php {appid, email, washcode, lightshowid}: starts the light show for a
     * member wash code; any other activation goes to the service registered before.
     */
    static Service activateLightShow(Service before)
    {
        return call -> {
            JSONObject washCode = call.state.washCodes.get(call.param("washcode"));
            if (washCode == null || !"member".equals(washCode.optString("type")))
                return before.answer(call);
            JSONObject app = call.state.app(call.param("appid"));
            JSONObject show = MemberServices.find((app == null) ? null : app.optJSONArray("lightShows"), "lightShowId", call.param("lightshowid"));
            if (!washCode.optString("email").equalsIgnoreCase(call.param("email")) || show == null)
                return CoreServices.error("Unknown light show [" + call.param("lightshowid") + "] for wash code [" + call.param("washcode") + "]");
            JSONObject activation = WashServices.record(call, "lightShow", "LS" + call.state.nextNumber());
            activation.put("washCode", call.param("washcode"));
            activation.put("lightShowId", show.optString("lightShowId"));
            return CoreServices.ok(show.optString("showName") + " light show started");
        };
    }

    // ------------------------------------------------------------------------------------------
    // Machines
    // ------------------------------------------------------------------------------------------

    /**
     * iotdevice|washddi|quest/automaticwashactivation/processrequestmember.php and
     * tunneldevice/processrequestmember.php {appid, locationid, email, programid, qrcodeid,
     * localtime, planid, vehicleid, discountclub, discountcluborderid, vehicleplanid, postype,
     * extrasorderid, deviceid}: starts the machine of the QR code for the member, at once.
     */
    static Object processRequestMember(Call call) throws Exception
    {
        JSONObject refusal = machineRefusal(call);
        if (refusal != null)
            return refusal;
        WashServices.startMachine(call, device(call));
        JSONObject answer = CoreServices.ok("Wash started");
        answer.put("responseMessage", "Your " + program(call).optString("programName") + " is starting at machine " + call.param("qrcodeid") + ". Please pull forward.");
        return answer;
    }

    /**
     * exacta|unitec/washbaytriggermember.php (the same parameters): sends the member's wash to the
     * wash bay of the QR code; the transaction it answers completes after a few status polls.
     */
    static Object washBayTriggerMember(Call call) throws Exception
    {
        JSONObject refusal = machineRefusal(call);
        if (refusal != null)
            return refusal;
        JSONObject trigger = WashServices.washBayTrigger(call, device(call));
        trigger.put("vehiclePlanId", call.param("vehicleplanid"));
        JSONObject answer = CoreServices.ok("Wash bay triggered");
        answer.put("responseMessage", "Sending your wash to bay " + call.param("qrcodeid") + "...");
        answer.put("transactionId", trigger.optString("transactionId"));
        return answer;
    }

    /**
     * iotdevice/timeractivation/processrequestmember.php {appid, locationid, email, programid,
     * qrcodeid, localtime, planid, vehicleid, discountclub, discountcluborderid, vehicleplanid}:
     * turns on the machine of the QR code for the member; a member timer does not count up, so no
     * transaction id comes back.
     */
    static Object processTimerRequestMember(Call call) throws Exception
    {
        JSONObject refusal = machineRefusal(call);
        if (refusal != null)
            return refusal;
        WashServices.startMachine(call, "timer");
        JSONObject answer = CoreServices.ok("Timer started");
        answer.put("responseMessage", "Machine " + call.param("qrcodeid") + " is on. Your timer has started.");
        answer.put("transactionId", "");
        return answer;
    }

    private static JSONObject machineRefusal(Call call)
    {
        JSONObject refusal = refusal(call);
        if (refusal == null && !WashServices.isMachineQrCode(call.param("qrcodeid")))
            refusal = WashServices.failure("This QR code does not belong to a machine. Please scan the QR code on the machine.");
        return refusal;
    }

    /** The device of a request: the folder before "automaticwashactivation", else the last folder. */
    private static String device(Call call)
    {
        String[] segments = call.request.path.split("/");
        String folder = segments[segments.length - 2];
        return folder.equals("automaticwashactivation") ? segments[segments.length - 3] : folder;
    }

    // ------------------------------------------------------------------------------------------
    // Nayax machines
    // ------------------------------------------------------------------------------------------

    /**
     * nayax/notifymember.php {appid, locationid, email, nayaxid, programid, localtime, planid,
     * vehicleid, vehicleplanid}: starts the program's Nayax machine for the member; the
     * transaction's id.
     */
    static Object notifyMember(Call call) throws Exception
    {
        JSONObject refusal = refusal(call);
        if (refusal != null)
            return refusal;
        if (!program(call).optString("nayaxMachineId").equals(call.param("nayaxid")))
            return CoreServices.error("Unknown machine [" + call.param("nayaxid") + "]");
        JSONObject transaction = WashServices.record(call, "nayaxMember", "NX" + call.state.nextNumber());
        transaction.put("nayaxId", call.param("nayaxid"));
        transaction.put("programId", call.param("programid"));
        transaction.put("vehiclePlanId", call.param("vehicleplanid"));
        transaction.put("polls", 0);
        JSONObject answer = CoreServices.ok("Machine notified");
        answer.put("transactionId", transaction.optString("transactionId"));
        return answer;
    }

    /** nayax/gettransactionstatus.php {id}: the current step of a member's Nayax transaction. */
    static Object nayaxTransactionStatus(Call call) throws Exception
    {
        JSONObject transaction = call.state.transactions.get(call.param("id"));
        if (transaction == null || !"nayaxMember".equals(transaction.optString("type")))
            return CoreServices.error("Unknown transaction [" + call.param("id") + "]");
        int polls = transaction.optInt("polls");
        transaction.put("polls", polls + 1);
        String step = PetAndGiftServices.NAYAX_STEPS[Math.min(polls, PetAndGiftServices.NAYAX_STEPS.length - 1)];
        transaction.put("currentStep", step);
        JSONObject answer = CoreServices.ok("Transaction status");
        answer.put("transactionId", call.param("id"));
        answer.put("currentStep", step);
        answer.put("responseMessage", "");
        return answer;
    }

    private MemberWashServices()
    {
    }
}
