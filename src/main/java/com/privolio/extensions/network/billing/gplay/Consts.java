package com.privolio.extensions.network.billing.gplay;

/**
 * Codes, request keys and names shared with the store's billing service.
 */
public class Consts {

    /**
     * State of a purchase as the store reports it (by ordinal).
     */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = PurchaseState.values();
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }

    /**
     * Response code of a request as the store reports it (by ordinal).
     */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = ResponseCode.values();
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    // Binding the store's billing service
    public static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";

    // Request methods
    public static final String METHOD_CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
    public static final String METHOD_REQUEST_PURCHASE = "REQUEST_PURCHASE";

    // Request keys
    public static final String KEY_METHOD = "BILLING_REQUEST";
    public static final String KEY_ITEM_TYPE = "ITEM_TYPE";
    public static final String KEY_PACKAGE_NAME = "PACKAGE_NAME";

    // Request and answer keys
    public static final String KEY_ITEM_ID = "ITEM_ID";
    public static final String KEY_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";

    // Answer keys
    public static final String KEY_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String KEY_ORDER_ID = "ORDER_ID";
    public static final String KEY_PURCHASE_STATE = "PURCHASE_STATE";
    public static final String KEY_PURCHASE_TIME = "PURCHASE_TIME";
}
