/*
 * Stand-in for the Amazon in-app purchasing SDK's Item: one product the store holds, with its
 * price.
 */
package com.amazon.inapp.purchasing;

/**
 * Price only; the SDK's Item also carries sku and title.
 */
public final class Item {
    private final String m_price;

    Item(String price) {
        m_price = price;
    }

    public String getPrice() {
        return m_price;
    }
}
