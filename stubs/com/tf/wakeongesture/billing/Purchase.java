/*
 * Stand-in for a billing purchase (see IabHelper): none is ever made.
 */
package com.tf.wakeongesture.billing;

public class Purchase {
}
