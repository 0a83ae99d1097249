/*
 * Stand-in for a billing call's result (see IabHelper).
 */
package com.tf.wakeongesture.billing;

public class IabResult {
    private boolean success;

    public IabResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
