// Stand-in for Google Play services' ResultCallback (com.google.android.gms.common.api.ResultCallback):
// receives a PendingResult's answer. Written from this app's calls.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result>
{
    void onResult(R result);
}
