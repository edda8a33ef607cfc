// Stand-in for Google Play services' Wallet (com.google.android.gms.wallet.Wallet), the old
// Android Pay API: the ready-to-pay check and the full wallet load. Written from this app's calls.
// Billing rule: the wallet is not ready to pay (isReadyToPay answers false) unless test code sets
// Wallet.paymentsSucceed; then the buy button and loadFullWallet hand back wallets whose payment
// token is a card token JSON with a generated id ("tok_" + random). Results reach the Activity
// the client (or the wallet fragment) belongs to through its onActivityResult, on the main thread.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.UUID;

public final class Wallet
{
    /** False: the wallet is not ready to pay. Only test code sets it true. */
    public static boolean paymentsSucceed = false;

    public static final Api<WalletOptions> API = new Api<WalletOptions>("Wallet.API");

    private Wallet() {}

    public static final class WalletOptions
    {
        public final int environment;
        public final int theme;

        private WalletOptions(Builder builder)
        {
            this.environment = builder.environment;
            this.theme = builder.theme;
        }

        public static final class Builder
        {
            private int environment = WalletConstants.ENVIRONMENT_PRODUCTION;
            private int theme = WalletConstants.THEME_LIGHT;

            public Builder setEnvironment(int environment)
            {
                this.environment = environment;
                return this;
            }

            public Builder setTheme(int theme)
            {
                this.theme = theme;
                return this;
            }

            public WalletOptions build()
            {
                return new WalletOptions(this);
            }
        }
    }

    public static final class Payments
    {
        private Payments() {}

        public static PendingResult<BooleanResult> isReadyToPay(GoogleApiClient client, IsReadyToPayRequest request)
        {
            Log.i("Wallet", "isReadyToPay -> " + paymentsSucceed);
            return new PendingResult<BooleanResult>(new BooleanResult(Status.SUCCESS, paymentsSucceed));
        }

        public static void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode)
        {
            Activity activity = activityOf(client.getContext());
            if (paymentsSucceed)
            {
                FullWallet fullWallet = new FullWallet(request.getGoogleTransactionId(), new PaymentMethodToken(cardTokenJson()));
                Intent data = new Intent();
                data.putExtra(WalletConstants.EXTRA_FULL_WALLET, fullWallet);
                deliverActivityResult(activity, requestCode, Activity.RESULT_OK, data);
            }
            else
            {
                deliverActivityResult(activity, requestCode, WalletConstants.RESULT_ERROR, new Intent());
            }
        }
    }

    /** A card token as JSON, the way the payment gateway hands it to the wallet. */
    static String cardTokenJson()
    {
        String id = "tok_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        int year = Calendar.getInstance().get(Calendar.YEAR) + 3;
        return "{\"id\":\"" + id + "\",\"object\":\"token\",\"type\":\"card\",\"card\":{\"brand\":\"Visa\",\"last4\":\"1111\",\"exp_month\":12,\"exp_year\":" + year + "}}";
    }

    static Activity activityOf(Context context)
    {
        while (context instanceof ContextWrapper)
        {
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Hands a result to the Activity's onActivityResult on the main thread, as the system does
     * when the wallet screen returns. Used by the wallet stand-ins.
     */
    public static void deliverActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data)
    {
        if (activity == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Method method = null;
                    for (Class<?> c = activity.getClass(); c != null && method == null; c = c.getSuperclass())
                    {
                        try
                        {
                            method = c.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                        }
                        catch (NoSuchMethodException ignored)
                        {
                        }
                    }
                    if (method != null)
                    {
                        method.setAccessible(true);
                        method.invoke(activity, requestCode, resultCode, data);
                    }
                }
                catch (Exception e)
                {
                    Log.e("Wallet", "Could not deliver result " + requestCode, e);
                }
            }
        });
    }
}
