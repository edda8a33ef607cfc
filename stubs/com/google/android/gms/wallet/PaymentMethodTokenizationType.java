// Stand-in for Google Play services' PaymentMethodTokenizationType
// (com.google.android.gms.wallet.PaymentMethodTokenizationType). Written from this app's calls.
package com.google.android.gms.wallet;

public final class PaymentMethodTokenizationType
{
    private PaymentMethodTokenizationType() {}

    public static final int PAYMENT_GATEWAY = 1;
}
