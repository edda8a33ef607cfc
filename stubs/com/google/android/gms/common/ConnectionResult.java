// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common.ConnectionResult):
// the outcome of a connection. Written from this app's calls.
package com.google.android.gms.common;

public class ConnectionResult
{
    public static final int SUCCESS = 0;

    private final int errorCode;
    private final String errorMessage;

    public ConnectionResult(int errorCode, String errorMessage)
    {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() { return errorCode; }

    public String getErrorMessage() { return errorMessage; }

    public boolean isSuccess() { return errorCode == SUCCESS; }
}
