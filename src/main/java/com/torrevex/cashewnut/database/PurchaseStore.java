package com.torrevex.cashewnut.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.torrevex.cashewnut.data.db.DatabaseHelper;
import com.torrevex.cashewnut.model.PurchaseRecord;

import java.util.ArrayList;

import static com.torrevex.cashewnut.data.db.DatabaseHelper.num;
import static com.torrevex.cashewnut.data.db.DatabaseHelper.text;

/**
 * Subscription purchases, each under its key (responseJson: the server's reply that started it,
 * or the developer payload of the purchase).
 */
public class PurchaseStore {

	private static ArrayList<PurchaseRecord> query(String where, String... args) {
		ArrayList<PurchaseRecord> list = new ArrayList<PurchaseRecord>();
		Cursor c = DatabaseHelper.getDatabase().rawQuery("SELECT * FROM purchase" + where + " ORDER BY id DESC", args);
		try {
			while (c.moveToNext()) {
				PurchaseRecord r = new PurchaseRecord();
				r.responseJson = text(c, "response_json");
				r.state = num(c, "state");
				r.owned = num(c, "owned");
				r.response = text(c, "response");
				r.receiptJson = text(c, "receipt_json");
				r.details = text(c, "details");
				list.add(r);
			}
		} finally {
			c.close();
		}
		return list;
	}

	private static ContentValues values(PurchaseRecord r) {
		ContentValues v = new ContentValues();
		v.put("state", r.state);
		if (r.owned != 0) v.put("owned", r.owned);
		if (r.responseJson != null) v.put("response_json", r.responseJson);
		if (r.response != null) v.put("response", r.response);
		if (r.receiptJson != null) v.put("receipt_json", r.receiptJson);
		if (r.details != null) v.put("details", r.details);
		return v;
	}

	/** All purchases, the latest first. */
	public static ArrayList<PurchaseRecord> getAll() {
		return query("");
	}

	/** The latest purchase under the key, or null. */
	public static PurchaseRecord getByKey(String key) {
		ArrayList<PurchaseRecord> list = query(" WHERE response_json = ?", String.valueOf(key));
		return list.isEmpty() ? null : list.get(0);
	}

	public static PurchaseRecord parse(String key) {
		return getByKey(key);
	}

	/** Stores a new purchase; returns its row id, or -1. */
	public static long save(PurchaseRecord record) {
		return DatabaseHelper.getDatabase().insert("purchase", null, values(record));
	}

	/**
	 * Writes the record's state and the fields it sets onto the purchase under the key, or
	 * stores it under the key when there is none.
	 */
	public static long save(PurchaseRecord record, String key) {
		ContentValues v = values(record);
		v.put("response_json", key);
		int rows = DatabaseHelper.getDatabase().update("purchase", v, "response_json = ?", new String[] {String.valueOf(key)});
		return rows > 0 ? rows : DatabaseHelper.getDatabase().insert("purchase", null, v);
	}
}
