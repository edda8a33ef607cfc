// Stand-in for Google Play services' MaskedWallet (com.google.android.gms.wallet.MaskedWallet): the
// wallet the buy button returns, known by its transaction id. Written from this app's calls.
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class MaskedWallet implements Parcelable
{
    private final String googleTransactionId;

    public MaskedWallet(String googleTransactionId)
    {
        this.googleTransactionId = googleTransactionId;
    }

    public String getGoogleTransactionId() { return googleTransactionId; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(googleTransactionId);
    }

    public static final Creator<MaskedWallet> CREATOR = new Creator<MaskedWallet>()
    {
        @Override
        public MaskedWallet createFromParcel(Parcel in)
        {
            return new MaskedWallet(in.readString());
        }

        @Override
        public MaskedWallet[] newArray(int size)
        {
            return new MaskedWallet[size];
        }
    };
}
