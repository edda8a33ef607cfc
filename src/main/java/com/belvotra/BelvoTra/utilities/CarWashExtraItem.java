/*
 * Holds one car wash extra as string fields that are set once in the constructor; only the price
 * can change afterwards. Identity rests on extraId alone, because equals and hashCode both use
 * only it. Two items with the same id but a different name or price are therefore equal, and they
 * collapse into one entry in a hash set or map.
 */
package com.belvotra.BelvoTra.utilities;

public class CarWashExtraItem {

    /**
     * Must be non-null, since equals and hashCode call methods on it and would throw
     * NullPointerException otherwise.
     */
    private String extraId;
    private String extraName;
    private String extraDescription;
    /**
     * Kept as text; no parsing or number format is enforced here.
     */
    private String price;
    private String textColor;
    private String gradientTopColor;
    private String gradientBottomColor;
    private String downgrade;
    private String tagIds;
    private String applySalesTax;
    private String salesTaxAmount;

    public CarWashExtraItem(String extraId,
                            String extraName,
                            String extraDescription,
                            String price,
                            String textColor,
                            String gradientTopColor,
                            String gradientBottomColor,
                            String downgrade,
                            String tagIds,
                            String applySalesTax,
                            String salesTaxAmount) {
        this.extraId = extraId;
        this.extraName = extraName;
        this.extraDescription = extraDescription;
        this.price = price;
        this.textColor = textColor;
        this.gradientTopColor = gradientTopColor;
        this.gradientBottomColor = gradientBottomColor;
        this.downgrade = downgrade;
        this.tagIds = tagIds;
        this.applySalesTax = applySalesTax;
        this.salesTaxAmount = salesTaxAmount;
    }

    public String getExtraId() {
        return extraId;
    }

    public String getExtraName() {
        return extraName;
    }

    public String getExtraDescription() {
        return extraDescription;
    }

    public String getPrice() {
        return price;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getGradientTopColor() {
        return gradientTopColor;
    }

    public String getGradientBottomColor() {
        return gradientBottomColor;
    }

    public String getDowngrade() {
        return downgrade;
    }

    public String getTagIds() {
        return tagIds;
    }

    public String getApplySalesTax() {
        return applySalesTax;
    }

    public String getSalesTaxAmount() {
        return salesTaxAmount;
    }

    /**
     * The price plays no part in equals or hashCode, so an item stays findable in a hashed
     * collection after this call.
     */
    public void setPrice(String price) {
        this.price = price;
    }

    @Override
    public boolean equals(Object object)
    {
        boolean areEqual = false;

        // instanceof also accepts subclasses, and any other type or null gives false.
        if (object != null && object instanceof CarWashExtraItem)
        {
            // Only the ids are compared, so two items with extraId "7" are equal whatever their
            // other fields hold.
            areEqual = this.extraId.equals(((CarWashExtraItem) object).getExtraId());
        }

        return areEqual;
    }

    @Override
    public int hashCode() {
        return this.extraId.hashCode();
    }
}
