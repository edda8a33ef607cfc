// Stand-in for Google Play services' FullWallet (com.google.android.gms.wallet.FullWallet): the paid
// wallet, holding the payment token. Written from this app's calls.
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class FullWallet implements Parcelable
{
    private final String googleTransactionId;
    private final PaymentMethodToken paymentMethodToken;

    public FullWallet(String googleTransactionId, PaymentMethodToken paymentMethodToken)
    {
        this.googleTransactionId = googleTransactionId;
        this.paymentMethodToken = paymentMethodToken;
    }

    public String getGoogleTransactionId() { return googleTransactionId; }

    public PaymentMethodToken getPaymentMethodToken() { return paymentMethodToken; }

    @Override
    public int describeContents() { return 0; }

    /**
     * Only the transaction id and the token text go into the parcel, and a null token reads back
     * as null; the library's full wallet also carries details such as the email and billing
     * address, which this stub lacks.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(googleTransactionId);
        out.writeString(paymentMethodToken != null ? paymentMethodToken.getToken() : null);
    }

    public static final Creator<FullWallet> CREATOR = new Creator<FullWallet>()
    {
        @Override
        public FullWallet createFromParcel(Parcel in)
        {
            String id = in.readString();
            String token = in.readString();
            return new FullWallet(id, token != null ? new PaymentMethodToken(token) : null);
        }

        @Override
        public FullWallet[] newArray(int size)
        {
            return new FullWallet[size];
        }
    };
}
