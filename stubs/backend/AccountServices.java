/*
 * Services of the backend stand-in (a stand-in for the app's own backend, written from the
 * app's calls in AccountOverviewFragment and SettingsFragment): account sign-up and sign-in,
 * which hand the app the user's access token, and the device's push notification setting,
 * which getappcontent.php returns as settings.enablePushNotifications.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendStandIn.Call;

public final class AccountServices
{
    /**
     * createuseraccount.php {appid, deviceid, firstname, email, password}: a new user of the app,
     * signed in; an email already known to the app is refused.
     */
    static Object createUserAccount(Call call) throws Exception
    {
        String appId = call.param("appid");
        String email = call.param("email").trim();
        if (call.state.app(appId) == null)
            return CoreServices.error("Unknown app [" + appId + "]");
        if (call.param("firstname").trim().isEmpty() || email.isEmpty() || call.param("password").isEmpty())
            return CoreServices.error("Please enter your first name, email address and password.");
        if (call.state.user(appId, email) != null)
            return CoreServices.error("An account already exists for this email address. Please sign in instead.");

        String userId = call.state.nextNumber();
        JSONObject user = new JSONObject();
        user.put("email", email);
        user.put("password", call.param("password"));
        user.put("userId", userId);
        user.put("firstName", call.param("firstname").trim());
        user.put("lastName", "");
        user.put("phoneNumber", "");
        user.put("accessToken", "token-" + userId);
        user.put("balance", "0.00");
        user.put("downloadCreditReceived", "0.00");
        user.put("activeSubscription", "N");
        user.put("fleetMember", "N");
        user.put("companyName", "");
        user.put("cards", new JSONArray());
        user.put("createdAt", CoreServices.now());
        call.state.putUser(appId, user);
        return signedIn(call, user, "Account created");
    }

    /** authenticateuser.php {appid, deviceid, email, password}: the user, when the password matches. */
    static Object authenticateUser(Call call) throws Exception
    {
        JSONObject user = call.state.user(call.param("appid"), call.param("email"));
        if (user == null || !user.optString("password").equals(call.param("password")))
            return CoreServices.error("The email address or password you entered is incorrect. Please try again.");
        return signedIn(call, user, "Signed in");
    }

    /** The answer of a sign-up or sign-in; the device is linked to the user. */
    private static JSONObject signedIn(Call call, JSONObject user, String message) throws Exception
    {
        JSONObject device = call.state.device(call.param("deviceid"));
        if (device != null)
            device.put("email", user.optString("email"));
        JSONObject answer = CoreServices.ok(message);
        answer.put("userId", user.optString("userId"));
        answer.put("email", user.optString("email"));
        answer.put("firstName", user.optString("firstName"));
        answer.put("accessToken", user.optString("accessToken"));
        return answer;
    }

    /** updatepushnotificationsetting.php {appid, deviceid, enabled}: "Y" or "N" for the device. */
    static Object updatePushNotificationSetting(Call call) throws Exception
    {
        JSONObject device = call.state.device(call.param("deviceid"));
        if (device == null)
            return CoreServices.error("Unknown device [" + call.param("deviceid") + "]");
        String enabled = call.param("enabled");
        if (!enabled.equals("Y") && !enabled.equals("N"))
            return CoreServices.error("Invalid setting [" + enabled + "]");
        device.put("enablePushNotifications", enabled);
        return CoreServices.ok("Push notification setting updated");
    }

    private AccountServices()
    {
    }
}
