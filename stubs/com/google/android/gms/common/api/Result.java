// Stand-in for Google Play services' Result (com.google.android.gms.common.api.Result): anything
// answered with a Status. Written from this app's calls.
package com.google.android.gms.common.api;

public interface Result
{
    Status getStatus();
}
