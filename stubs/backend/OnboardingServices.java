/*
 * Onboarding services of the backend stand-in (a stand-in for the app's own backend, written
 * from the app's calls in PhoneNumberEntryActivity): the phone number save. The network app
 * content (getnetworkappcontent.php) is in CoreServices.
 */
package backend;

import org.json.JSONObject;

import backend.BackendStandIn.Call;

public final class OnboardingServices
{
    /**
     * savephonenumber.php {appid, deviceid, email, phonenumber}: stores the number on the user
     * (found by email) or else on the device; getappcontent.php returns it as settings.phoneNumber.
     */
    static Object savePhoneNumber(Call call) throws Exception
    {
        JSONObject user = call.state.user(call.param("appid"), call.param("email"));
        JSONObject owner = (user != null) ? user : call.state.device(call.param("deviceid"));
        if (owner == null)
            return CoreServices.error("Unknown device [" + call.param("deviceid") + "]");
        owner.put("phoneNumber", call.param("phonenumber"));
        return CoreServices.ok("Phone number saved");
    }
}
