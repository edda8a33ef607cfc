/*
 * Services of the backend stand-in (a stand-in for the app's own backend, written from the
 * app's calls in BaseActivity, AppManager, LoadingActivity, TabsActivity and the fragments):
 * content (network app content, app content, menu items, push notification history), devices
 * and access, user actions, chosen location, push token, debug messages, payment customers,
 * balance update (checked by the HMAC hash the app sends) and NFC tags. Each answer has the
 * shape its callers parse; most carry "error" (false / true) and a "message".
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.BackendStandIn.Call;

public final class CoreServices
{
    /** The version the app sends and puts in its balance hash. */
    static final String APP_VERSION = "1.5.1";

    // ------------------------------------------------------------------------------------------
    // Content
    // ------------------------------------------------------------------------------------------

    /** getnetworkappcontent.php?networkappid=...: the network, its styles, its apps' locations. */
    static Object getNetworkAppContent(Call call) throws Exception
    {
        String networkAppId = call.param("networkappid");
        JSONObject networkApps = call.state.content.optJSONObject("networkApps");
        JSONObject network = (networkApps == null) ? null : networkApps.optJSONObject(networkAppId);
        if (network == null)
            return error("Unknown network app [" + networkAppId + "]");

        JSONObject answer = new JSONObject();
        answer.put("error", false);
        answer.put("networkapp", State.copy(network.optJSONObject("networkapp")));
        answer.put("styles", State.copy(network.optJSONObject("styles")));
        JSONArray apps = new JSONArray();
        JSONArray locations = new JSONArray();
        JSONArray appIds = network.optJSONArray("appIds");
        for (int i = 0; appIds != null && i < appIds.length(); i++)
        {
            String appId = appIds.optString(i);
            JSONObject app = call.state.app(appId);
            if (app == null)
                continue;
            JSONObject appSummary = new JSONObject();
            appSummary.put("appId", appId);
            appSummary.put("appName", app.optJSONObject("appContent").optJSONObject("app").optString("appName"));
            apps.put(appSummary);
            JSONArray appLocations = call.state.locations(appId);
            for (int j = 0; j < appLocations.length(); j++)
            {
                JSONObject location = appLocations.optJSONObject(j);
                location.put("appId", appId);
                if (location.optString("imageUrl").isEmpty())
                    location.put("imageUrl", location.optString("locationImageUrl"));
                locations.put(location);
            }
        }
        answer.put("apps", apps);
        answer.put("locations", locations);
        return answer;
    }

    /**
     * getappcontent.php?appid&email&deviceid&locationid: the app's content, the asked location's
     * content merged over it, and the user's (found by email) or device's own values.
     */
    static Object getAppContent(Call call) throws Exception
    {
        State state = call.state;
        String appId = call.param("appid");
        String email = call.param("email");
        String deviceId = call.param("deviceid");
        String locationId = call.param("locationid");

        JSONObject app = state.app(appId);
        if (app == null)
            return error("Unknown app [" + appId + "]");
        JSONObject content = app.optJSONObject("appContent");

        JSONObject locationContent = app.optJSONObject("locationContent");
        if (state.location(appId, locationId) != null && locationContent != null && locationContent.optJSONObject(locationId) != null)
            State.merge(content, locationContent.optJSONObject(locationId));

        JSONObject user = state.user(appId, email);
        JSONObject device = state.device(deviceId);

        // settings: the signed-in user and this device
        JSONObject settings = section(content, "settings");
        if (user != null)
        {
            for (String name : new String[] { "userId", "email", "firstName", "lastName", "phoneNumber" })
                settings.put(name, user.optString(name));
            settings.put("activeSubscription", user.optString("activeSubscription", "N"));
        }
        if (!settings.has("activeSubscription"))
            settings.put("activeSubscription", "N");
        if (device != null)
            settings.put("enablePushNotifications", device.optString("enablePushNotifications", "Y"));
        if (user == null && device != null && device.has("phoneNumber"))
            settings.put("phoneNumber", device.optString("phoneNumber"));
        settings.put("locationId", locationId);

        // balance
        JSONObject balance = section(content, "balance");
        balance.put("balanceAmount", state.balance(appId, email, deviceId));
        if (user != null)
            balance.put("downloadCreditReceived", State.money(user.optString("downloadCreditReceived", "0")));

        // referral code: the user's, else the device's; "....." (the file's) until there is one
        JSONObject owner = (user != null) ? user : device;
        if (owner != null)
        {
            String code = owner.optString("referralCode");
            if (code.isEmpty())
            {
                code = "R" + ((user != null) ? user.optString("userId", state.nextNumber()) : device.optString("deviceId"));
                owner.put("referralCode", code);
            }
            section(content, "referralcode").put("referralCode", code);
        }

        // membership and fleet: the user's
        section(content, "carwashmembership").put("purchased", (user != null && "Y".equals(user.optString("activeSubscription"))) ? "Y" : "N");
        JSONObject fleet = section(content, "carwashfleet");
        fleet.put("activeMember", (user != null && "Y".equals(user.optString("fleetMember"))) ? "Y" : "N");
        fleet.put("companyName", (user != null) ? user.optString("companyName") : "");

        // subscriptions: the plans offered at the asked location (every plan when none is asked)
        JSONArray subscriptions = new JSONArray();
        JSONArray plans = app.optJSONArray("plans");
        for (int i = 0; plans != null && i < plans.length(); i++)
        {
            JSONObject plan = plans.optJSONObject(i);
            String planLocation = plan.optString("locationId");
            if (locationId.isEmpty() || planLocation.isEmpty() || planLocation.equals(locationId))
                subscriptions.put(plan);
        }
        content.put("subscriptions", subscriptions);

        content.put("error", false);
        return content;
    }

    /** getmenuitems.php?appid&locationid&email: a JSON array of menu items. */
    static Object getMenuItems(Call call) throws Exception
    {
        JSONObject app = call.state.app(call.param("appid"));
        JSONArray items = (app == null) ? null : app.optJSONArray("menuItems");
        JSONArray answer = new JSONArray();
        String locationId = call.param("locationid");
        for (int i = 0; items != null && i < items.length(); i++)
        {
            JSONObject item = items.optJSONObject(i);
            JSONArray only = item.optJSONArray("locationIds");
            item.remove("locationIds");
            if (only != null && !contains(only, locationId))
                continue;
            answer.put(item);
        }
        return answer;
    }

    /** getpushnotificationhistory.php?appid&deviceid&email&locationid: a JSON array, newest first. */
    static Object getPushNotificationHistory(Call call) throws Exception
    {
        String appId = call.param("appid");
        String deviceId = call.param("deviceid");
        String locationId = call.param("locationid");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject notification : call.state.pushNotifications)
        {
            String forLocation = notification.optString("locationId");
            String forDevice = notification.optString("deviceId");
            if (notification.optString("appId").equals(appId)
                    && (forLocation.isEmpty() || forLocation.equals(locationId))
                    && (forDevice.isEmpty() || forDevice.equals(deviceId)))
                found.add(notification);
        }
        // Newest first; equal dates keep the later-added first.
        List<JSONObject> ordered = new ArrayList<>();
        for (int i = found.size() - 1; i >= 0; i--)
            ordered.add(found.get(i));
        ordered.sort((a, b) -> b.optString("dateSent").compareTo(a.optString("dateSent")));

        JSONArray answer = new JSONArray();
        for (JSONObject notification : ordered)
        {
            JSONObject entry = new JSONObject();
            entry.put("notificationId", notification.optString("notificationId"));
            entry.put("title", notification.optString("title"));
            entry.put("message", notification.optString("message"));
            entry.put("dateSent", notification.optString("dateSent"));
            entry.put("locationId", notification.optString("locationId"));
            answer.put(entry);
        }
        return answer;
    }

    /**
     * Adds a push notification to the history, as the backend does when it sends one (deviceId
     * "" = to every device of the app at that location, locationId "" = at every location).
     * Returns its notificationId.
     */
    public static String addPushNotification(String appId, String locationId, String deviceId, String title, String message)
    {
        synchronized (BackendStandIn.lock())
        {
            State state = BackendStandIn.state();
            JSONObject notification = new JSONObject();
            String notificationId = state.nextNumber();
            State.put(notification, "appId", appId);
            State.put(notification, "locationId", locationId);
            State.put(notification, "deviceId", deviceId);
            State.put(notification, "notificationId", notificationId);
            State.put(notification, "title", title);
            State.put(notification, "message", message);
            State.put(notification, "dateSent", now());
            state.pushNotifications.add(notification);
            return notificationId;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Devices, access, actions, location, push token, debug messages
    // ------------------------------------------------------------------------------------------

    /** createappuserdevice.php {appid, ostype, osversion, appversion, devicemodel}: a new deviceId. */
    static Object createAppUserDevice(Call call) throws Exception
    {
        String appId = call.param("appid");
        if (call.state.app(appId) == null)
            return error("Unknown app [" + appId + "]");
        String deviceId = call.state.nextNumber();
        JSONObject device = new JSONObject();
        device.put("deviceId", deviceId);
        device.put("appId", appId);
        device.put("osType", call.param("ostype"));
        device.put("osVersion", call.param("osversion"));
        device.put("appVersion", call.param("appversion"));
        device.put("deviceModel", call.param("devicemodel"));
        device.put("locationId", "");
        device.put("email", "");
        device.put("enablePushNotifications", "Y");
        device.put("balance", "0.00");
        device.put("accessCount", 0);
        device.put("createdAt", now());
        call.state.devices.put(deviceId, device);

        JSONObject answer = ok("Device created");
        answer.put("deviceId", deviceId);
        return answer;
    }

    /** logaccess.php {appid, deviceid, appversion, osversion}: counts the device's launches. */
    static Object logAccess(Call call) throws Exception
    {
        JSONObject device = call.state.device(call.param("deviceid"));
        if (device == null)
            return error("Unknown device [" + call.param("deviceid") + "]");
        device.put("accessCount", device.optInt("accessCount") + 1);
        device.put("appVersion", call.param("appversion"));
        device.put("osVersion", call.param("osversion"));
        device.put("lastAccess", now());
        return ok("Access logged");
    }

    /** recorduseraction.php {appid, locationid, deviceid, email, actionid}: kept in the request record. */
    static Object recordUserAction(Call call) throws Exception
    {
        return ok("User action recorded");
    }

    /** savelocationid.php {locationid, deviceid, email}: the device's (and user's) chosen location. */
    static Object saveLocationId(Call call) throws Exception
    {
        String locationId = call.param("locationid");
        JSONObject device = call.state.device(call.param("deviceid"));
        if (device == null)
            return error("Unknown device [" + call.param("deviceid") + "]");
        String appId = call.state.appOfLocation(locationId);
        if (appId == null)
            return error("Unknown location [" + locationId + "]");
        device.put("locationId", locationId);
        device.put("email", call.param("email"));
        JSONObject user = call.state.user(device.optString("appId"), call.param("email"));
        if (user != null)
            user.put("locationId", locationId);
        return ok("Location saved");
    }

    /** savedevicetokenplayerid.php {appid, deviceid, devicetoken, playerid}. */
    static Object saveDeviceTokenPlayerId(Call call) throws Exception
    {
        JSONObject device = call.state.device(call.param("deviceid"));
        if (device == null)
            return error("Unknown device [" + call.param("deviceid") + "]");
        device.put("deviceToken", call.param("devicetoken"));
        device.put("playerId", call.param("playerid"));
        return ok("Device token and player id saved");
    }

    /** senddebugmessage.php {debugmessage}: kept in the request record. */
    static Object sendDebugMessage(Call call) throws Exception
    {
        return ok("Debug message sent");
    }

    // ------------------------------------------------------------------------------------------
    // Payment customers and balance
    // ------------------------------------------------------------------------------------------

    /** stripecreatecustomerid.php {appid, locationid, email}: the user's customer id. */
    static Object stripeCreateCustomerId(Call call) throws Exception
    {
        JSONObject user = call.state.user(call.param("appid"), call.param("email"));
        if (user == null)
            return error("Unknown user [" + call.param("email") + "]");
        JSONObject answer = ok("Customer ready");
        answer.put("stripeCustomerId", customerId(call.state, user));
        return answer;
    }

    /**
     * stripegetcustomer.php, openedgegetcustomer.php, monerisgetcustomer.php ?appid&email&locationid:
     * the user's customer with its saved cards (sources.data, default_source).
     */
    static Object getCustomer(Call call) throws Exception
    {
        JSONObject user = call.state.user(call.param("appid"), call.param("email"));
        if (user == null)
            return error("No customer for [" + call.param("email") + "]");
        JSONArray cards = new JSONArray();
        JSONArray userCards = user.optJSONArray("cards");
        for (int i = 0; userCards != null && i < userCards.length(); i++)
        {
            JSONObject card = State.copy(userCards.optJSONObject(i));
            card.put("object", "card");
            cards.put(card);
        }
        JSONObject sources = new JSONObject();
        sources.put("object", "list");
        sources.put("data", cards);

        JSONObject customer = ok("Customer found");
        customer.put("id", customerId(call.state, user));
        customer.put("object", "customer");
        customer.put("email", user.optString("email"));
        customer.put("default_source", user.optString("defaultCard", cards.length() > 0 ? cards.optJSONObject(0).optString("id") : ""));
        customer.put("sources", sources);
        return customer;
    }

    private static String customerId(State state, JSONObject user) throws JSONException
    {
        String id = user.optString("stripeCustomerId");
        if (id.isEmpty())
        {
            id = "cus_standin_" + user.optString("userId", state.nextNumber());
            user.put("stripeCustomerId", id);
        }
        return id;
    }

    /**
     * updatebalance.php {deviceid, amount, hash, appid, email}: sets the balance to amount when
     * hash is Base64(HmacSHA256(key appid, deviceid.appid.email.1.5.1.amount)).
     */
    static Object updateBalance(Call call) throws Exception
    {
        String deviceId = call.param("deviceid");
        String appId = call.param("appid");
        String email = call.param("email");
        String amount = call.param("amount");
        if (!balanceHash(deviceId, appId, email, amount).equals(call.param("hash")))
            return error("Invalid hash");
        String newBalance;
        try
        {
            newBalance = State.money(amount);
        }
        catch (NumberFormatException exception)
        {
            return error("Invalid amount [" + amount + "]");
        }
        if (!call.state.setBalance(appId, email, deviceId, newBalance))
            return error("Unknown device [" + deviceId + "]");
        JSONObject answer = ok("Balance updated");
        answer.put("balanceAmount", newBalance);
        return answer;
    }

    /** The hash the app sends with updatebalance.php ("" when it cannot be made). */
    public static String balanceHash(String deviceId, String appId, String email, String amount)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appId.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String blueprint = deviceId + "." + appId + "." + email + "." + APP_VERSION + "." + amount;
            return Base64.getEncoder().encodeToString(mac.doFinal(blueprint.getBytes(StandardCharsets.UTF_8)));
        }
        catch (Exception exception)
        {
            return "";
        }
    }

    // ------------------------------------------------------------------------------------------
    // NFC, connectivity
    // ------------------------------------------------------------------------------------------

    /** processnfctag.php {appid, deviceid, locationid, nfcid}: kept in the request record. */
    static Object processNfcTag(Call call) throws Exception
    {
        JSONObject answer = ok("NFC tag processed");
        answer.put("nfcId", call.param("nfcid"));
        return answer;
    }

    /** testinternetconnection.php. */
    static Object testInternetConnection(Call call)
    {
        return ok("Internet connection OK");
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    /** {"error": false, "message": message} */
    public static JSONObject ok(String message)
    {
        JSONObject answer = new JSONObject();
        State.put(answer, "error", false);
        State.put(answer, "message", message);
        return answer;
    }

    /** {"error": true, "message": message, "errorMessage": message} */
    public static JSONObject error(String message)
    {
        JSONObject answer = new JSONObject();
        State.put(answer, "error", true);
        State.put(answer, "message", message);
        State.put(answer, "errorMessage", message);
        return answer;
    }

    /** The object member, made when missing. */
    static JSONObject section(JSONObject content, String name) throws JSONException
    {
        JSONObject section = content.optJSONObject(name);
        if (section == null)
        {
            section = new JSONObject();
            content.put(name, section);
        }
        return section;
    }

    static boolean contains(JSONArray array, String value)
    {
        for (int i = 0; i < array.length(); i++)
        {
            if (array.optString(i).equals(value))
                return true;
        }
        return false;
    }

    /** "yyyy-MM-dd HH:mm:ss", the form the data file's dates have. */
    public static String now()
    {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private CoreServices()
    {
    }
}
