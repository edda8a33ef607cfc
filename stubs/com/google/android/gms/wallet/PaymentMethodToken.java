// Stand-in for Google Play services' PaymentMethodToken (com.google.android.gms.wallet.PaymentMethodToken):
// the gateway's payment token (JSON text) inside a full wallet. Written from this app's calls.
package com.google.android.gms.wallet;

public final class PaymentMethodToken
{
    private final String token;

    public PaymentMethodToken(String token)
    {
        this.token = token;
    }

    public String getToken() { return token; }
}
