// Stand-in for Google Play services' FullWalletRequest (com.google.android.gms.wallet.FullWalletRequest):
// the cart to pay for, under a masked wallet's transaction id. Written from this app's calls.
package com.google.android.gms.wallet;

public final class FullWalletRequest
{
    private Cart cart;
    private String googleTransactionId;

    private FullWalletRequest() {}

    public Cart getCart() { return cart; }

    public String getGoogleTransactionId() { return googleTransactionId; }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    @Override
    public String toString()
    {
        return "FullWalletRequest{transaction=" + googleTransactionId + ", " + cart + "}";
    }

    public static final class Builder
    {
        private final FullWalletRequest request = new FullWalletRequest();

        public Builder setCart(Cart cart)
        {
            request.cart = cart;
            return this;
        }

        public Builder setGoogleTransactionId(String googleTransactionId)
        {
            request.googleTransactionId = googleTransactionId;
            return this;
        }

        public FullWalletRequest build()
        {
            return request;
        }
    }
}
