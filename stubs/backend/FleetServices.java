/*
 * Services of the backend stand-in (a stand-in for the app's own backend, written from the
 * app's calls) for fleet accounts and wash books: the fleet wash code (getcarwashcodefleet, with a
 * pre-authorization transaction held on the fleet account when the program asks for one), the
 * fleet machine timer started by a QR code (timeractivation/processrequestfleet, a machine start
 * as WashServices records it), the wash book wash code (getcarwashcodewashbook, which uses up one
 * wash of the book) and the wash books in the app content (getappcontent, wrapping the service
 * registered before).
 *
 * Data: a user is a fleet member when "fleetMember" is "Y" (getappcontent.php sends it as
 * carwashfleet.activeMember, with "companyName"); the fleet programs are the app content's
 * carwashfleet.programs. A user's wash books are "washBooks" ({washId, programId, programName,
 * posType, barcodeType, barcodePercentWidth, washesRemaining}); getappcontent.php sends those with
 * washes left as carwashbooks.washes. Wash codes are records in State.washCodes, a fleet
 * pre-authorization a record in State.transactions: {type "fleet", transactionId, email, programId,
 * preAuthorizationAmount, totalAmount (the program's washTimeCharge), transactionComplete "N"},
 * whose status the app polls at exacta/gettransactionstatus.php (WashServices.transactionStatus,
 * which completes it after a few polls).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendStandIn.Call;
import backend.BackendStandIn.Service;

public final class FleetServices
{
    /**
     * getcarwashcodefleet.php ?appid&locationid&email&programid&serviceid&localtime&preauthamount:
     * a new wash code for an active fleet member and a fleet program; with a pre-authorization
     * amount, the transaction whose status the app then polls.
     */
    static Object getCarWashCodeFleet(Call call) throws Exception
    {
        String appId = call.param("appid");
        JSONObject user = call.state.user(appId, call.param("email"));
        if (user == null || !"Y".equals(user.optString("fleetMember")))
            return CoreServices.error("This account is not an active fleet account member.");
        JSONObject program = fleetProgram(call.state, appId, call.param("programid"));
        if (program == null || !program.optString("serviceId").equals(call.param("serviceid")))
            return CoreServices.error("The program [" + call.param("programid") + "] is not a fleet program.");

        JSONObject washCode = newWashCode(call, "fleet", call.param("programid"));
        washCode.put("serviceId", call.param("serviceid"));
        washCode.put("companyName", user.optString("companyName"));

        String transactionId = "";
        String preAuthorizationAmount = call.param("preauthamount");
        if (!preAuthorizationAmount.isEmpty())
        {
            transactionId = "FT" + call.state.nextNumber();
            JSONObject transaction = new JSONObject();
            transaction.put("type", "fleet");
            transaction.put("transactionId", transactionId);
            transaction.put("appId", appId);
            transaction.put("email", user.optString("email"));
            transaction.put("programId", call.param("programid"));
            transaction.put("washCode", washCode.optString("washCode"));
            transaction.put("preAuthorizationAmount", State.money(preAuthorizationAmount));
            transaction.put("totalAmount", State.money(program.optString("washTimeCharge", preAuthorizationAmount)));
            transaction.put("transactionComplete", "N");
            transaction.put("createdAt", CoreServices.now());
            call.state.transactions.put(transactionId, transaction);
        }
        washCode.put("transactionId", transactionId);

        JSONObject answer = CoreServices.ok("Wash code created");
        answer.put("washCode", washCode.optString("washCode"));
        answer.put("barcodeValue", washCode.optString("barcodeValue"));
        answer.put("transactionId", transactionId);
        return answer;
    }

    /**
     * timeractivation/processrequestfleet.php (JSON body: appid, locationid, email, programid,
     * qrcodeid, localtime): starts the machine of that QR code for an active fleet member.
     */
    static Object processRequestFleet(Call call) throws Exception
    {
        String appId = call.param("appid");
        JSONObject user = call.state.user(appId, call.param("email"));
        JSONObject program = fleetProgram(call.state, appId, call.param("programid"));
        if (user == null || !"Y".equals(user.optString("fleetMember")))
            return WashServices.failure("This account is not an active fleet account member.");
        if (program == null || !WashServices.isMachineQrCode(call.param("qrcodeid")))
            return WashServices.failure("This QR code does not belong to a machine. Please scan the QR code on the machine.");
        WashServices.startMachine(call, "fleetTimer");
        JSONObject answer = CoreServices.ok("Timer started");
        answer.put("responseMessage", "Machine " + call.param("qrcodeid") + " is on. Its time is charged to your company's fleet account.");
        answer.put("transactionId", "");
        return answer;
    }

    /**
     * getcarwashcodewashbook.php ?appid&locationid&email&washid&programid: a new wash code for the
     * user's wash book, using up one of its washes.
     */
    static Object getCarWashCodeWashBook(Call call) throws Exception
    {
        JSONObject user = call.state.user(call.param("appid"), call.param("email"));
        JSONArray books = (user == null) ? null : user.optJSONArray("washBooks");
        JSONObject book = null;
        for (int i = 0; books != null && i < books.length(); i++)
        {
            if (books.optJSONObject(i).optString("washId").equals(call.param("washid")))
                book = books.optJSONObject(i);
        }
        if (book == null)
            return CoreServices.error("This wash book wash was not found on your account.");
        if (book.optInt("washesRemaining") <= 0)
            return CoreServices.error("There are no washes left in this wash book.");

        book.put("washesRemaining", book.optInt("washesRemaining") - 1);
        JSONObject washCode = newWashCode(call, "washbook", book.optString("programId"));
        washCode.put("washId", book.optString("washId"));

        JSONObject answer = CoreServices.ok("Wash code created");
        answer.put("washCode", washCode.optString("washCode"));
        answer.put("barcodeValue", washCode.optString("barcodeValue"));
        answer.put("washesRemaining", book.optInt("washesRemaining"));
        return answer;
    }

    /** getappcontent.php, with the user's wash books that have washes left as carwashbooks.washes. */
    static Service appContent(Service before)
    {
        return call -> {
            Object answer = before.answer(call);
            if (!(answer instanceof JSONObject) || ((JSONObject) answer).optBoolean("error"))
                return answer;
            JSONObject user = call.state.user(call.param("appid"), call.param("email"));
            JSONArray books = (user == null) ? null : user.optJSONArray("washBooks");
            JSONArray washes = new JSONArray();
            for (int i = 0; books != null && i < books.length(); i++)
            {
                if (books.optJSONObject(i).optInt("washesRemaining") > 0)
                    washes.put(State.copy(books.optJSONObject(i)));
            }
            CoreServices.section((JSONObject) answer, "carwashbooks").put("washes", washes);
            return answer;
        };
    }

    /** The fleet program of the app's content, or null. */
    static JSONObject fleetProgram(State state, String appId, String programId)
    {
        JSONObject app = state.app(appId);
        JSONObject fleet = (app == null) ? null : app.optJSONObject("appContent").optJSONObject("carwashfleet");
        JSONArray programs = (fleet == null) ? null : fleet.optJSONArray("programs");
        for (int i = 0; programs != null && i < programs.length(); i++)
        {
            if (programs.optJSONObject(i).optString("programId").equals(programId) && !programId.isEmpty())
                return programs.optJSONObject(i);
        }
        return null;
    }

    /** A new wash code record: a new number and its barcode value, unique in the state. */
    private static JSONObject newWashCode(Call call, String type, String programId) throws Exception
    {
        String number = call.state.nextNumber();
        JSONObject washCode = new JSONObject();
        washCode.put("type", type);
        washCode.put("washCode", number);
        washCode.put("barcodeValue", "W" + number);
        washCode.put("appId", call.param("appid"));
        washCode.put("locationId", call.param("locationid"));
        washCode.put("email", call.param("email"));
        washCode.put("programId", programId);
        washCode.put("createdAt", CoreServices.now());
        call.state.washCodes.put(number, washCode);
        return washCode;
    }

    private FleetServices()
    {
    }
}
