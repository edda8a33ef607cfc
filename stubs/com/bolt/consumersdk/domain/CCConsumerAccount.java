// Stand-in for CardConnect's consumer SDK account (com.bolt.consumersdk.domain.CCConsumerAccount):
// one stored payment account. Written from this app's calls.
package com.bolt.consumersdk.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One stored payment account, written to and read from a Parcel as three strings in a fixed order:
 * id, type, last four digits.
 */
public class CCConsumerAccount implements Parcelable
{
    private final String accountId;
    private final String accountType;
    private final String last4;

    public CCConsumerAccount(String accountId, String accountType, String last4)
    {
        this.accountId = accountId;
        this.accountType = accountType;
        this.last4 = last4;
    }

    public String getAccountId() { return accountId; }

    public String getAccountType() { return accountType; }

    public String getLast4() { return last4; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(accountId);
        out.writeString(accountType);
        out.writeString(last4);
    }

    public static final Creator<CCConsumerAccount> CREATOR = new Creator<CCConsumerAccount>()
    {
        @Override
        public CCConsumerAccount createFromParcel(Parcel in)
        {
            return new CCConsumerAccount(in.readString(), in.readString(), in.readString());
        }

        @Override
        public CCConsumerAccount[] newArray(int size)
        {
            return new CCConsumerAccount[size];
        }
    };
}
