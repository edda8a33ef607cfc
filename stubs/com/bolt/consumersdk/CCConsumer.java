// Stand-in for CardConnect's consumer SDK entry point (com.bolt.consumersdk.CCConsumer): holds the
// gateway end point. Written from this app's calls. Billing rule: no account is on file and
// nothing is paid unless test code sets CCConsumer.paymentsSucceed; then the account picker
// (PaymentAccountsActivity) offers one card account to choose.
package com.bolt.consumersdk;

import android.util.Log;

public class CCConsumer
{
    /** False: no payment account on file. Only test code sets it true. */
    public static boolean paymentsSucceed = false;

    private static final CCConsumer INSTANCE = new CCConsumer();

    private final Api api = new Api();

    public static CCConsumer getInstance()
    {
        return INSTANCE;
    }

    public Api getApi()
    {
        return api;
    }

    public static final class Api
    {
        private String endPoint;

        public void setEndPoint(String endPoint)
        {
            this.endPoint = endPoint;
            Log.i("CCConsumer", "End point [" + endPoint + "]");
        }

        public String getEndPoint() { return endPoint; }
    }
}
