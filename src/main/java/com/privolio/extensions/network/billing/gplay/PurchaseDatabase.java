/*
 * Keeps the store's purchase reports in SQLite and answers how many purchased orders a product
 * has. The open helper creates the order table the first time the database is opened.
 * updatePurchase writes one row per order id and then counts that product's rows in the purchased
 * state.
 */
package com.privolio.extensions.network.billing.gplay;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the orders the store reported (SQLite) and counts the purchased ones per product.
 */
public class PurchaseDatabase {
    private static final String DATABASE_NAME = "purchases.db";
    private static final int DATABASE_VERSION = 1;

    private static final String ORDERS_TABLE = "order_history";
    private static final String COL_ORDER_ID = "order_id";
    private static final String COL_STATE = "state";
    private static final String COL_PRODUCT_ID = "product_id";
    private static final String COL_PURCHASE_TIME = "purchase_time";
    private static final String COL_DEVELOPER_PAYLOAD = "developer_payload";

    private final SQLiteOpenHelper mHelper;

    public PurchaseDatabase(Context context) {
        // The helper opens the file lazily on the first getWritableDatabase, and onCreate runs
        // only when no database exists yet.
        mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // order_id is the primary key, which is what lets replace below overwrite an
                // earlier report of the same order.
                db.execSQL("CREATE TABLE " + ORDERS_TABLE + " ("
                        + COL_ORDER_ID + " TEXT PRIMARY KEY, "
                        + COL_STATE + " INTEGER, "
                        + COL_PRODUCT_ID + " TEXT, "
                        + COL_PURCHASE_TIME + " INTEGER, "
                        + COL_DEVELOPER_PAYLOAD + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void close() {
        mHelper.close();
    }

    /**
     * Inserts or replaces an order.
     *
     * @return the number of purchased orders of the product
     */
    public synchronized int updatePurchase(String orderId, String productId, Consts.PurchaseState state,
            long purchaseTime, String developerPayload) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_ORDER_ID, orderId);
        // The state is stored by ordinal, and the count below compares against PURCHASED's
        // ordinal, so reordering the enum would change stored meanings.
        values.put(COL_STATE, state.ordinal());
        values.put(COL_PRODUCT_ID, productId);
        values.put(COL_PURCHASE_TIME, purchaseTime);
        values.put(COL_DEVELOPER_PAYLOAD, developerPayload);
        // replace deletes a row with the same order id before inserting. For example, an order
        // reported PURCHASED and then REFUNDED leaves one row in the REFUNDED state, and the
        // product's count drops by one.
        db.replace(ORDERS_TABLE, null, values);
        // The count covers all orders of the product, not just this one: two purchased orders of
        // gold_pack give 2.
        return (int) DatabaseUtils.queryNumEntries(db, ORDERS_TABLE, COL_PRODUCT_ID + "=? AND " + COL_STATE + "=?",
                new String[] { productId, String.valueOf(Consts.PurchaseState.PURCHASED.ordinal()) });
    }
}
