// Stand-in for Google Play services' GoogleApiAvailability
// (com.google.android.gms.common.GoogleApiAvailability): this host has the stand-in services, so
// they are always available. Written from this app's calls.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability
{
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance()
    {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context)
    {
        return ConnectionResult.SUCCESS;
    }
}
