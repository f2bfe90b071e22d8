/*
 * Outcome of an order submission: it either succeeded or failed.
 */
package com.galsarex.model.submit;

public class OrderEnums {
    public enum ReturnCode {
        Success, Failure
    }
}
