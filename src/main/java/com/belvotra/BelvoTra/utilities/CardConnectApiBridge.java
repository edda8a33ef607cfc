package com.belvotra.BelvoTra.utilities;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.bolt.consumersdk.CCConsumerApiBridge;
import com.bolt.consumersdk.domain.CCConsumerAccount;

import java.util.List;

/**
 * The app's side of CardConnect's consumer SDK: the api bridge that the SDK's account screen
 * (PaymentAccountsActivity) is handed in its intent, and the default account fetch that the
 * member billing screen waits for. The SDK's bridge type is Serializable, and the callers put the
 * bridge into an intent with putExtra(key, bridge); a bridge that were also Parcelable would make
 * that call ambiguous, so it travels as Serializable only.
 */
public class CardConnectApiBridge implements CCConsumerApiBridge {

    public CardConnectApiBridge() {
    }

    /**
     * Fetches the customer's accounts through the SDK and sends
     * WEB_SERVICE_CARDCONNECT_DEFAULT_ACCOUNT_RECEIVED, with the first (default) account in
     * KEY_CARDCONNECT_DEFAULT_ACCOUNT when there is one.
     */
    public void getDefaultAccount(Activity activity) {
        List<CCConsumerAccount> accounts = getAccounts(activity);
        Log.i("INFO", "CardConnect Get Default Account... Accounts Found [" + accounts.size() + "]");

        Intent sendIntent = new Intent();
        sendIntent.setAction("com.belvotra.BelvoTra.WEB_SERVICE_CARDCONNECT_DEFAULT_ACCOUNT_RECEIVED");
        sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        if (!accounts.isEmpty()) {
            sendIntent.putExtra("com.belvotra.BelvoTra.KEY_CARDCONNECT_DEFAULT_ACCOUNT", accounts.get(0));
        }
        activity.sendBroadcast(sendIntent);
    }
}
