// Stand-in for Google Play services' WalletFragmentInitParams (com.google.android.gms.wallet.fragment.WalletFragmentInitParams):
// the masked wallet request of a buy button and the request code its result comes back with.
// Written from this app's calls.
package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWalletRequest;

public final class WalletFragmentInitParams
{
    private MaskedWalletRequest maskedWalletRequest;
    private int maskedWalletRequestCode = -1;
    private String accountName;

    private WalletFragmentInitParams() {}

    public MaskedWalletRequest getMaskedWalletRequest() { return maskedWalletRequest; }

    public int getMaskedWalletRequestCode() { return maskedWalletRequestCode; }

    public String getAccountName() { return accountName; }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final WalletFragmentInitParams params = new WalletFragmentInitParams();

        public Builder setMaskedWalletRequest(MaskedWalletRequest request)
        {
            params.maskedWalletRequest = request;
            return this;
        }

        public Builder setMaskedWalletRequestCode(int requestCode)
        {
            params.maskedWalletRequestCode = requestCode;
            return this;
        }

        public Builder setAccountName(String accountName)
        {
            params.accountName = accountName;
            return this;
        }

        /**
         * This build checks nothing, so a request code never set stays -1, while the library's
         * builder rejects a missing or negative request code.
         */
        public WalletFragmentInitParams build()
        {
            return params;
        }
    }
}
