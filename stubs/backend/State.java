/*
 * The in-memory state of the backend stand-in (a stand-in for the app's own backend, written
 * from the app's calls): the content data of stubs/backend/content.json, and what the requests
 * stored (devices, users, chosen locations, push notification history, balances, user actions,
 * NFC scans, debug messages; orders, wash codes and transactions for the services that come
 * later). Records are plain JSONObjects, so a later service can add a field without a change
 * here. BackendStandIn.reset() builds a new State from the data file. Services run under
 * BackendStandIn.lock(), so nothing here is synchronized itself.
 */
package backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class State
{
    /** The data file as read: apps, networkApps, users, pushNotifications. */
    public final JSONObject content;

    /** deviceId -> device: deviceId, appId, osType, osVersion, appVersion, deviceModel,
     *  locationId, email, deviceToken, playerId, enablePushNotifications, balance,
     *  referralCode, accessCount. */
    public final Map<String, JSONObject> devices = new LinkedHashMap<>();

    /** userKey(appId, email) -> user, first from the data file's users, then as services add
     *  them: email, password, userId, firstName, lastName, phoneNumber, accessToken, balance,
     *  activeSubscription, fleetMember, companyName, referralCode, cards, locationId, ... */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();

    /** Push notifications: appId, locationId ("" = every location), deviceId ("" = every
     *  device), notificationId, title, message, dateSent. */
    public final List<JSONObject> pushNotifications = new ArrayList<>();

    /** For the services that come later: id -> record. */
    public final Map<String, JSONObject> orders = new LinkedHashMap<>();
    public final Map<String, JSONObject> washCodes = new LinkedHashMap<>();
    public final Map<String, JSONObject> transactions = new LinkedHashMap<>();

    private int nextNumber = 100001;

    private State(JSONObject content)
    {
        this.content = content;
        JSONArray seedUsers = content.optJSONArray("users");
        for (int i = 0; seedUsers != null && i < seedUsers.length(); i++)
        {
            JSONObject user = copy(seedUsers.optJSONObject(i));
            users.put(userKey(user.optString("appId"), user.optString("email")), user);
        }
        JSONArray seedNotifications = content.optJSONArray("pushNotifications");
        for (int i = 0; seedNotifications != null && i < seedNotifications.length(); i++)
            pushNotifications.add(copy(seedNotifications.optJSONObject(i)));
    }

    /** Reads the data file. */
    public static State load(Path contentFile)
    {
        try
        {
            return new State(new JSONObject(new String(Files.readAllBytes(contentFile), StandardCharsets.UTF_8)));
        }
        catch (Exception exception)
        {
            throw new IllegalStateException("Backend stand-in could not read its data file " + contentFile + ": " + exception, exception);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Content
    // ------------------------------------------------------------------------------------------

    /** The app's entry of the data file with "extends" resolved (a copy), or null. */
    public JSONObject app(String appId)
    {
        JSONObject apps = content.optJSONObject("apps");
        JSONObject entry = (apps == null || appId == null || appId.isEmpty()) ? null : apps.optJSONObject(appId);
        if (entry == null)
            return null;
        JSONObject result = new JSONObject();
        String base = entry.optString("extends");
        if (!base.isEmpty() && !base.equals(appId))
        {
            JSONObject baseEntry = app(base);
            if (baseEntry != null)
                result = baseEntry;
        }
        merge(result, entry);
        result.remove("extends");
        return result;
    }

    /** The app's locations (a copy; empty for an unknown app). */
    public JSONArray locations(String appId)
    {
        JSONObject app = app(appId);
        JSONArray locations = (app == null) ? null : app.optJSONObject("appContent").optJSONArray("locations");
        return (locations == null) ? new JSONArray() : locations;
    }

    /** One location of the app, or null. */
    public JSONObject location(String appId, String locationId)
    {
        JSONArray locations = locations(appId);
        for (int i = 0; i < locations.length(); i++)
        {
            JSONObject location = locations.optJSONObject(i);
            if (location != null && location.optString("locationId").equals(locationId) && !locationId.isEmpty())
                return location;
        }
        return null;
    }

    /** The app whose locations hold this location id, or null. */
    public String appOfLocation(String locationId)
    {
        JSONObject apps = content.optJSONObject("apps");
        for (Iterator<String> appIds = apps.keys(); appIds.hasNext(); )
        {
            String appId = appIds.next();
            if (location(appId, locationId) != null)
                return appId;
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Users and devices
    // ------------------------------------------------------------------------------------------

    public static String userKey(String appId, String email)
    {
        return appId + "|" + email.trim().toLowerCase(Locale.ROOT);
    }

    /** The user of that app and email, or null (also for an empty email). */
    public JSONObject user(String appId, String email)
    {
        if (email == null || email.trim().isEmpty())
            return null;
        return users.get(userKey(appId, email));
    }

    /** Adds (or replaces) a user of an app; returns the stored record. */
    public JSONObject putUser(String appId, JSONObject user)
    {
        put(user, "appId", appId);
        users.put(userKey(appId, user.optString("email")), user);
        return user;
    }

    /** The device, or null. */
    public JSONObject device(String deviceId)
    {
        return (deviceId == null || deviceId.isEmpty()) ? null : devices.get(deviceId);
    }

    /** A new number, unique in this state: device ids, customer ids, order ids, ... */
    public String nextNumber()
    {
        return Integer.toString(nextNumber++);
    }

    // ------------------------------------------------------------------------------------------
    // Balances: a signed-in user's is kept on the user, a device's without user on the device
    // ------------------------------------------------------------------------------------------

    /** The balance ("0.00" form) of the user (when the email is known) or else of the device. */
    public String balance(String appId, String email, String deviceId)
    {
        JSONObject owner = balanceOwner(appId, email, deviceId);
        return money(owner == null ? "0" : owner.optString("balance", "0"));
    }

    /** Sets the balance; false when there is neither such a user nor such a device. */
    public boolean setBalance(String appId, String email, String deviceId, String amount)
    {
        JSONObject owner = balanceOwner(appId, email, deviceId);
        if (owner == null)
            return false;
        put(owner, "balance", money(amount));
        return true;
    }

    private JSONObject balanceOwner(String appId, String email, String deviceId)
    {
        JSONObject user = user(appId, email);
        return (user != null) ? user : device(deviceId);
    }

    /** "12.5" -> "12.50"; throws NumberFormatException for text that is not a number. */
    public static String money(String amount)
    {
        return new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    // ------------------------------------------------------------------------------------------
    // JSON helpers
    // ------------------------------------------------------------------------------------------

    /** object.put(name, value) without the checked JSONException of Android's org.json. */
    public static JSONObject put(JSONObject object, String name, Object value)
    {
        try
        {
            return object.put(name, value);
        }
        catch (JSONException exception)
        {
            throw new IllegalArgumentException(exception);
        }
    }

    /** A deep copy. */
    public static JSONObject copy(JSONObject object)
    {
        try
        {
            return new JSONObject(object.toString());
        }
        catch (JSONException exception)
        {
            throw new IllegalStateException(exception);
        }
    }

    /** A deep copy. */
    public static JSONArray copy(JSONArray array)
    {
        try
        {
            return new JSONArray(array.toString());
        }
        catch (JSONException exception)
        {
            throw new IllegalStateException(exception);
        }
    }

    /** Merges overlay into target: objects member by member, anything else (arrays too) replaced. */
    public static void merge(JSONObject target, JSONObject overlay)
    {
        for (Iterator<String> names = overlay.keys(); names.hasNext(); )
        {
            String name = names.next();
            Object value = overlay.opt(name);
            Object existing = target.opt(name);
            try
            {
                if (value instanceof JSONObject && existing instanceof JSONObject)
                    merge((JSONObject) existing, (JSONObject) value);
                else if (value instanceof JSONObject)
                    target.put(name, copy((JSONObject) value));
                else if (value instanceof JSONArray)
                    target.put(name, copy((JSONArray) value));
                else
                    target.put(name, value);
            }
            catch (JSONException exception)
            {
                throw new IllegalStateException(exception);
            }
        }
    }
}
