// Stand-in for Google Play services' WalletFragmentStyle (com.google.android.gms.wallet.fragment.WalletFragmentStyle):
// how the buy button looks. Written from this app's calls.
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentStyle
{
    private int buyButtonText;
    private int buyButtonAppearance;
    private int buyButtonWidth;

    public WalletFragmentStyle setBuyButtonText(int buyButtonText)
    {
        this.buyButtonText = buyButtonText;
        return this;
    }

    public WalletFragmentStyle setBuyButtonAppearance(int buyButtonAppearance)
    {
        this.buyButtonAppearance = buyButtonAppearance;
        return this;
    }

    public WalletFragmentStyle setBuyButtonWidth(int buyButtonWidth)
    {
        this.buyButtonWidth = buyButtonWidth;
        return this;
    }

    public int getBuyButtonWidth() { return buyButtonWidth; }
}
