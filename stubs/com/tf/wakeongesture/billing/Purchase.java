package com.tf.wakeongesture.billing;

/**
 * Stand-in for a billing purchase (see IabHelper): none is ever made.
 */
public class Purchase {
}
