// Stand-in for Google Play services' Api (com.google.android.gms.common.api.Api): names one API a
// GoogleApiClient is built with, and the type of its options. Written from this app's calls.
package com.google.android.gms.common.api;

public final class Api<O>
{
    private final String name;

    public Api(String name)
    {
        this.name = name;
    }

    public String getName() { return name; }
}
