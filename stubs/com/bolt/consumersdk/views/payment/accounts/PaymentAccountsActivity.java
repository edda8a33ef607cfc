// Stand-in for CardConnect's consumer SDK account picker
// (com.bolt.consumersdk.views.payment.accounts.PaymentAccountsActivity): lists the accounts the
// bridge in the "api_bridge_implementation_key" extra gives; tapping one finishes with RESULT_OK
// and the account in "payment_activity_account_selected". With no account it says so, and Back
// finishes with RESULT_CANCELED. Written from this app's calls; it needs an <activity> entry in
// the app's manifest.
package com.bolt.consumersdk.views.payment.accounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bolt.consumersdk.CCConsumerApiBridge;
import com.bolt.consumersdk.domain.CCConsumerAccount;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the bridge's accounts as tappable rows and returns the one tapped. The result is set to
 * RESULT_CANCELED first, so leaving without a tap cancels, and a missing extra, a non-bridge extra
 * or a null list just shows the empty message.
 */
public class PaymentAccountsActivity extends Activity
{
    public static final String EXTRA_API_BRIDGE = "api_bridge_implementation_key";
    public static final String EXTRA_ACCOUNT_SELECTED = "payment_activity_account_selected";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        List<CCConsumerAccount> accounts = new ArrayList<CCConsumerAccount>();
        Serializable bridge = getIntent().getSerializableExtra(EXTRA_API_BRIDGE);
        if (bridge instanceof CCConsumerApiBridge)
        {
            List<CCConsumerAccount> given = ((CCConsumerApiBridge) bridge).getAccounts(this);
            if (given != null)
                accounts.addAll(given);
        }

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        list.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Payment Accounts");
        title.setTextSize(20);
        list.addView(title);

        if (accounts.isEmpty())
        {
            TextView none = new TextView(this);
            none.setText("No payment accounts on file.");
            list.addView(none);
        }
        for (final CCConsumerAccount account : accounts)
        {
            TextView row = new TextView(this);
            row.setText(account.getAccountType() + " (**** " + account.getLast4() + ")");
            row.setPadding(0, pad, 0, pad);
            row.setClickable(true);
            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_ACCOUNT_SELECTED, account);
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
            list.addView(row);
        }
        setContentView(list);
    }
}
