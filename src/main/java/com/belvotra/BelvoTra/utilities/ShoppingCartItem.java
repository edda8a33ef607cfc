package com.belvotra.BelvoTra.utilities;

/**
 * One item of the shopping cart that AppManager.shoppingCartItems holds.
 */
public class ShoppingCartItem {
}
