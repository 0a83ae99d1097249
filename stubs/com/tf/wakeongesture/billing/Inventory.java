package com.tf.wakeongesture.billing;

/**
 * Stand-in for the billing inventory (see IabHelper): it holds no purchase.
 */
public class Inventory {
    public boolean hasPurchase(String sku) {
        return false;
    }
}
