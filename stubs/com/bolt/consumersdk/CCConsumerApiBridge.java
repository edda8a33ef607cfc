// Stand-in for the bridge type of CardConnect's consumer SDK: what an app implements to give the
// SDK's account screen (PaymentAccountsActivity) the customer's payment accounts. It travels in
// the intent that starts that screen, so it is Serializable. Written from this app's calls; the
// default answer is the stand-in's own: one test card account when CCConsumer.paymentsSucceed is
// set, else none.
package com.bolt.consumersdk;

import android.content.Context;

import com.bolt.consumersdk.domain.CCConsumerAccount;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public interface CCConsumerApiBridge extends Serializable
{
    default List<CCConsumerAccount> getAccounts(Context context)
    {
        List<CCConsumerAccount> accounts = new ArrayList<CCConsumerAccount>();
        if (CCConsumer.paymentsSucceed)
            accounts.add(new CCConsumerAccount("acct-test-1111", "VISA", "1111"));
        return accounts;
    }
}
