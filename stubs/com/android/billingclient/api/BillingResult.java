package com.android.billingclient.api;

/** Stand-in for Play Billing's result: a response code (0 = OK) and a debug message. */
public class BillingResult {
    public int responseCode;
    public String debugMessage;

    public BillingResult() {
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
    }
}
