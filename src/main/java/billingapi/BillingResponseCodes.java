/*
 * The constants are built once, when the class loads, and are shared objects, so every report of a
 * timeout hands the same BillingResult instance to its listener. Codes repeat across constants,
 * and only the debug message tells them apart.
 */
package billingapi;

import com.android.billingclient.api.BillingResult;

/**
 * The fixed results the app's billing code reports without asking the store, with Play Billing's
 * response codes (0 OK, 3 billing unavailable, 5 developer error, -1 service disconnected,
 * -2 feature not supported, -3 service timeout).
 */
public final class BillingResponseCodes {
    public static final BillingResult OK = result(0, "");
    public static final BillingResult SERVICE_DISCONNECTED = result(-1, "Service connection is disconnected.");
    /**
     * Same code and message as SERVICE_DISCONNECTED, so a listener cannot tell the two apart.
     */
    public static final BillingResult CLIENT_NOT_READY = result(-1, "Service connection is disconnected.");
    public static final BillingResult SUBSCRIPTIONS_NOT_SUPPORTED = result(-2, "Client does not support subscriptions.");
    public static final BillingResult EXTRA_PARAMS_NOT_SUPPORTED = result(-2, "Client does not support extra params.");
    public static final BillingResult MULTI_ITEM_NOT_SUPPORTED = result(-2, "Client does not support multi-item purchases.");
    public static final BillingResult OFFER_ID_TOKEN_NOT_SUPPORTED = result(-2, "Client does not support offer id token purchases.");
    public static final BillingResult TIMEOUT = result(-3, "Timeout communicating with service.");
    public static final BillingResult INVALID_SKU_TYPE = result(5, "SKU type can't be empty.");
    /**
     * Code 0, like OK, so checking the code alone treats an existing connection as a successful
     * setup.
     */
    public static final BillingResult ALREADY_CONNECTED = result(0, "Service connection is valid.");
    /**
     * Code 5, shared with INVALID_SKU_TYPE and CLIENT_CLOSED.
     */
    public static final BillingResult CONNECTING = result(5, "Client is already in the process of connecting to billing service.");
    public static final BillingResult CLIENT_CLOSED = result(5, "Client was already closed and can't be reused.");
    public static final BillingResult SERVICE_UNAVAILABLE = result(3, "Billing service unavailable on device.");

    private BillingResponseCodes() {
    }

    /**
     * Each call fills a new BillingResult, so each constant is its own object.
     */
    private static BillingResult result(int code, String message) {
        BillingResult result = new BillingResult();
        result.responseCode = code;
        result.debugMessage = message;
        return result;
    }
}
