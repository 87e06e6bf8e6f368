/*
 * Stores the market's orders in the SQLite table "history", one row per order id, and answers how
 * many of an item are owned. updatePurchase overwrites an order's row and counts the item's
 * PURCHASED rows, while queryAllPurchasedItems lists the distinct owned products. The helper
 * creates the table on first open, and the constructor opens the database writable, so each
 * instance is closed after use, as ResponseHandler does per order.
 */
package com.garvevio.etchasketch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvevio.etchasketch.Consts.PurchaseState;

/**
 * The purchases that the market told of, one row an order, kept in SQLite. An item is owned while
 * one of its orders is in the PURCHASED state.
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String PURCHASE_HISTORY_TABLE_NAME = "history";

	/**
	 * The order id is the primary key, so replace overwrites an order's earlier state instead of
	 * adding a row.
	 */
	private static final String HISTORY_ORDER_ID_COL = "_id";
	private static final String HISTORY_STATE_COL = "state";
	private static final String HISTORY_PRODUCT_ID_COL = "productId";
	private static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
	private static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";

	private final DatabaseHelper mDatabaseHelper;
	private final SQLiteDatabase mDb;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	// Records an order in its new state and returns how many of the item are owned now.
	public synchronized int updatePurchase(String orderId, String productId, PurchaseState state,
			long purchaseTime, String developerPayload) {
		ContentValues values = new ContentValues();
		values.put(HISTORY_ORDER_ID_COL, orderId);
		// The state is stored as its ordinal; PURCHASED is 0.
		values.put(HISTORY_STATE_COL, state.ordinal());
		values.put(HISTORY_PRODUCT_ID_COL, productId);
		values.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
		values.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
		mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null, values);
		// Example: order A PURCHASED for sword gives 1; a second order B PURCHASED gives 2; then A
		// REFUNDED replaces A's row and gives 1.
		return (int) DatabaseUtils.queryNumEntries(mDb, PURCHASE_HISTORY_TABLE_NAME,
				HISTORY_PRODUCT_ID_COL + " = ? AND " + HISTORY_STATE_COL + " = ?",
				new String[] { productId, String.valueOf(PurchaseState.PURCHASED.ordinal()) });
	}

	// the owned items, with their ids in the column "_id"
	public Cursor queryAllPurchasedItems() {
		// distinct is true, so an item with several purchased orders appears once, its product id
		// renamed to "_id".
		return mDb.query(true, PURCHASE_HISTORY_TABLE_NAME,
				new String[] { HISTORY_PRODUCT_ID_COL + " AS _id" },
				HISTORY_STATE_COL + " = ?", new String[] { String.valueOf(PurchaseState.PURCHASED.ordinal()) },
				null, null, null, null);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "("
					+ HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, "
					+ HISTORY_STATE_COL + " INTEGER, "
					+ HISTORY_PRODUCT_ID_COL + " TEXT, "
					+ HISTORY_PURCHASE_TIME_COL + " INTEGER, "
					+ HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
