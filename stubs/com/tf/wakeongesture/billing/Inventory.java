/*
 * Stand-in for the billing inventory (see IabHelper): it holds no purchase.
 */
package com.tf.wakeongesture.billing;

public class Inventory {
    public boolean hasPurchase(String sku) {
        return false;
    }
}
