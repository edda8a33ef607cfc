// Stand-in for Google Play services' Cart (com.google.android.gms.wallet.Cart): the line items, total
// and currency of a purchase. Written from this app's calls.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's Cart, which is Parcelable, this stub cannot be written to a Parcel or put
 * in an Intent extra.
 */
public final class Cart
{
    private final List<LineItem> lineItems = new ArrayList<LineItem>();
    private String currencyCode;
    private String totalPrice;

    private Cart() {}

    public List<LineItem> getLineItems() { return lineItems; }

    public String getCurrencyCode() { return currencyCode; }

    public String getTotalPrice() { return totalPrice; }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    @Override
    public String toString()
    {
        return "Cart{" + lineItems + ", total " + totalPrice + " " + currencyCode + "}";
    }

    public static final class Builder
    {
        private final Cart cart = new Cart();

        public Builder addLineItem(LineItem item)
        {
            cart.lineItems.add(item);
            return this;
        }

        public Builder setCurrencyCode(String currencyCode)
        {
            cart.currencyCode = currencyCode;
            return this;
        }

        public Builder setTotalPrice(String totalPrice)
        {
            cart.totalPrice = totalPrice;
            return this;
        }

        public Cart build()
        {
            return cart;
        }
    }
}
