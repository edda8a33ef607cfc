// Stand-in for Google Play services' LineItem (com.google.android.gms.wallet.LineItem): one line of
// a cart. Written from this app's calls.
package com.google.android.gms.wallet;

/**
 * The library's line item also has a role (regular, tax or shipping) set through its builder; this
 * stub has no role and is not Parcelable.
 */
public final class LineItem
{
    private String currencyCode;
    private String quantity;
    private String description;
    private String totalPrice;
    private String unitPrice;

    private LineItem() {}

    public String getCurrencyCode() { return currencyCode; }

    public String getQuantity() { return quantity; }

    public String getDescription() { return description; }

    public String getTotalPrice() { return totalPrice; }

    public String getUnitPrice() { return unitPrice; }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    @Override
    public String toString()
    {
        return "LineItem{" + quantity + " x " + description + ", " + unitPrice + ", total " + totalPrice + " " + currencyCode + "}";
    }

    public static final class Builder
    {
        private final LineItem item = new LineItem();

        public Builder setCurrencyCode(String currencyCode)
        {
            item.currencyCode = currencyCode;
            return this;
        }

        public Builder setQuantity(String quantity)
        {
            item.quantity = quantity;
            return this;
        }

        public Builder setDescription(String description)
        {
            item.description = description;
            return this;
        }

        public Builder setTotalPrice(String totalPrice)
        {
            item.totalPrice = totalPrice;
            return this;
        }

        public Builder setUnitPrice(String unitPrice)
        {
            item.unitPrice = unitPrice;
            return this;
        }

        public LineItem build()
        {
            return item;
        }
    }
}
