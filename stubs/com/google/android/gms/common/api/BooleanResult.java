// Stand-in for Google Play services' BooleanResult (com.google.android.gms.common.api.BooleanResult):
// a yes/no answer with its Status. Written from this app's calls.
package com.google.android.gms.common.api;

public class BooleanResult implements Result
{
    private final Status status;
    private final boolean value;

    public BooleanResult(Status status, boolean value)
    {
        this.status = status;
        this.value = value;
    }

    @Override
    public Status getStatus() { return status; }

    public boolean getValue() { return value; }
}
