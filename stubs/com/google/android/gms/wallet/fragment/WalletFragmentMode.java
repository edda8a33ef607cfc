// Stand-in for Google Play services' WalletFragmentMode (com.google.android.gms.wallet.fragment.WalletFragmentMode).
// Written from this app's calls (the number matches the literal it passes elsewhere).
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentMode
{
    private WalletFragmentMode() {}

    public static final int BUY_BUTTON = 1;
}
