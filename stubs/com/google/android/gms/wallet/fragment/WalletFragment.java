// Stand-in for Google Play services' WalletFragment (com.google.android.gms.wallet.fragment.WalletFragment):
// the buy button. A tap hands the host Activity's onActivityResult a masked wallet (when
// Wallet.paymentsSucceed is set) or WalletConstants.RESULT_ERROR, under the request code of its
// init params. Written from this app's calls.
package com.google.android.gms.wallet.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import java.util.UUID;

public class WalletFragment extends Fragment
{
    private WalletFragmentOptions options;
    private WalletFragmentInitParams initParams;
    private Button buyButton;

    public WalletFragment() {}

    public static WalletFragment newInstance(WalletFragmentOptions options)
    {
        WalletFragment fragment = new WalletFragment();
        fragment.options = options;
        return fragment;
    }

    public void initialize(WalletFragmentInitParams initParams)
    {
        this.initParams = initParams;
    }

    /** The buy button, once the fragment shows (for tests). */
    public Button getBuyButton() { return buyButton; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        buyButton = new Button(inflater.getContext());
        buyButton.setText("Buy with Google");
        // Only a buy button width of -1 (match parent) is read from the options; the theme,
        // environment and other style settings are ignored here, while the library styles its
        // button from them.
        int width = (options != null && options.getFragmentStyle() != null && options.getFragmentStyle().getBuyButtonWidth() == -1)
                ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        buyButton.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        buyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // No wallet screen opens and the masked wallet request is never read: a tap goes
                // straight to a result, whereas the library's button opens the wallet for the user
                // to choose a payment method.
                if (initParams == null || getActivity() == null)
                    return;
                int requestCode = initParams.getMaskedWalletRequestCode();
                if (Wallet.paymentsSucceed)
                {
                    Intent data = new Intent();
                    data.putExtra(WalletConstants.EXTRA_MASKED_WALLET, new MaskedWallet(UUID.randomUUID().toString()));
                    Wallet.deliverActivityResult(getActivity(), requestCode, android.app.Activity.RESULT_OK, data);
                }
                else
                {
                    Wallet.deliverActivityResult(getActivity(), requestCode, WalletConstants.RESULT_ERROR, new Intent());
                }
            }
        });
        return buyButton;
    }
}
