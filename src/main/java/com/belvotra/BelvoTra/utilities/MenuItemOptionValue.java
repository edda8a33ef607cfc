/*
 * Holds one picked option value: the constructor copies six strings in, and the getters hand them
 * back unchanged. Only the constructor assigns the fields, so an instance keeps its values after
 * it is created.
 */
package com.belvotra.BelvoTra.utilities;

/**
 * Holds one chosen option value of a menu item as the raw strings it was built from.
 */
public class MenuItemOptionValue {

    private String categoryId;
    private String itemId;
    private String optionId;
    private String valueId;
    private String title;
    /**
     * The price stays a string exactly as it was given; nothing here parses or checks it.
     */
    private String price;

    public MenuItemOptionValue(String categoryId,
                               String itemId,
                               String optionId,
                               String valueId,
                               String title,
                               String price) {
        this.categoryId = categoryId;
        this.itemId = itemId;
        this.optionId = optionId;
        this.valueId = valueId;
        this.title = title;
        this.price = price;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getOptionId() {
        return optionId;
    }

    public String getValueId() {
        return valueId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
