// Stand-in for Google Play services' IsReadyToPayRequest (com.google.android.gms.wallet.IsReadyToPayRequest):
// the card networks the app accepts. Written from this app's calls.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library class, this stub is not Parcelable; it keeps only the list of card networks.
 */
public final class IsReadyToPayRequest
{
    private final List<Integer> allowedCardNetworks;

    private IsReadyToPayRequest(List<Integer> allowedCardNetworks)
    {
        this.allowedCardNetworks = allowedCardNetworks;
    }

    public List<Integer> getAllowedCardNetworks() { return allowedCardNetworks; }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final List<Integer> networks = new ArrayList<Integer>();

        public Builder addAllowedCardNetwork(int network)
        {
            networks.add(network);
            return this;
        }

        public IsReadyToPayRequest build()
        {
            return new IsReadyToPayRequest(new ArrayList<Integer>(networks));
        }
    }
}
