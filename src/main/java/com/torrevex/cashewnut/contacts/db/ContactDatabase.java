package com.torrevex.cashewnut.contacts.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.data.db.DatabaseConfig;
import com.torrevex.cashewnut.data.db.DatabaseHelper;
import com.torrevex.cashewnut.contacts.model.ContactRecord;

import java.util.Vector;

/**
 * Single shared helper that holds one write handle and one read handle for the lifetime of the
 * process.
 */
public final class ContactDatabase extends DatabaseHelper {
	
	private static ContactDatabase instance= null;
	
	SQLiteDatabase writeDb = null;
	SQLiteDatabase readDb = null;

	/**
	 * Instantiates a new ContactDatabase
	 */
	private ContactDatabase(Context context) {
		super(context, DatabaseConfig.DATABASE_NAME);
		writeDb = this.getWritableDatabase();
		readDb = this.getReadableDatabase();
	}
	
	/**
	 * @return the shared instance, or null if it could not be created
	 */
	public static ContactDatabase getInstance(){
		// A failed construction leaves instance null, so the next call tries again instead of
		// caching the failure.
		if(instance==null){
			try {
				// Opening both handles in the constructor means any open or upgrade error surfaces
				// here and is swallowed, giving callers null.
				instance = new ContactDatabase(CashewnutApplication.appContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	/**
	 * @param data the contact to store
	 * @return the new row id, or -1 on failure
	 */
	public long insertContact(ContactRecord data) {
		ContentValues values = new ContentValues();

		values.put("phone_number", data.email);
		values.put("contact_request_id", data.contactRequestId);
		values.put("server_cashew_name", data.displayName);
		values.put("cashew_id", data.cashewId);
		values.put("individual_status", data.individualStatus);

		long id = -1;
		
		try {
			// Both an insert error reported by SQLite and a thrown exception leave the result at
			// -1.
			id = writeDb.insert("table_phone_number",
					null, values);
		} catch (Exception e) {
			Log.e("DBSettingsMapper", "Error while saving data");
		}
		
		return id;
	}
	
	/**
	 * @param query the cashew id to look up
	 */
	public Vector<ContactRecord> findByCashewId(String query) {
		// Single quotes are doubled to stay inside the SQL literal, e.g. O'Neil becomes 'O''Neil'.
		// A null argument becomes the text "null" and matches only that value.
		return queryContacts(
		"select * from " + " table_phone_number " + 
		" where cashew_id " + 
		" = " + 
		" '" + String.valueOf(query).replace("'", "''") + "'");
	}

	/**
	 * @param data the contact values to write
	 * @return the number of rows updated
	 */
	public int updateContact(ContactRecord data) {
		ContentValues values = new ContentValues();

		values.put("phone_number", data.email);
		values.put("contact_request_id", data.contactRequestId);
		values.put("server_cashew_name", data.displayName);
		values.put("cashew_id", data.cashewId);
		values.put("individual_status", data.individualStatus);

		int id = 0;
		
		try {
			// Returns 0 both when no row matched and when the update threw.
			id = writeDb.update("table_phone_number",
					values, "phone_number = ? and cashew_id = ?", new String[] {data.email, data.cashewId});
		} catch (Exception e) {
			Log.e("ContactsMapper", "Error while updating data");
		}
		
		return id;
	}

	/**
	 * @param query the cashew id to look up
	 * @return the contact request id, or an empty string if none was found
	 */
	public String getContactRequestIdByCashewId(String query) {
		
		Cursor cursor = null;
		// Empty string, not null, means no row matched or the query failed.
		String contactRequestId = "";
		
		try {
			String queryStr = "select contact_request_id from " + " table_phone_number " +
			" where cashew_id " + 
			" = " + 
			" '" + String.valueOf(query).replace("'", "''") + "'";
			
			cursor = readDb.rawQuery(queryStr, null);

			if (cursor != null && cursor.moveToFirst()) {
				// Only the first matching row is read; further matches are ignored.
				contactRequestId = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				try {
					cursor.close();
					cursor = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
			
		return contactRequestId;
	}
	
	/**
	 * @param query the phone number to look up
	 * @return the contact request id, or an empty string if none was found
	 */
	public String getContactRequestIdByPhone(String query) {
		
		Cursor cursor = null;
		String contactRequestId = "";
		
		try {
			// DISTINCT drops duplicate ids, but only the first row is still used.
			String queryStr = "select DISTINCT contact_request_id from " + " table_phone_number " +
			" where phone_number " + 
			" = " + 
			" '" + String.valueOf(query).replace("'", "''") + "'";
			
			cursor = readDb.rawQuery(queryStr, null);

			if (cursor != null && cursor.moveToFirst()) {
				contactRequestId = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				try {
					cursor.close();
					cursor = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return contactRequestId;
	}
	
	/**
	 * @param query the contact request id to look up
	 */
	public Vector<ContactRecord> findByContactRequestId(String query) {
		return queryContacts(
		"select * from " + " table_phone_number " + 
		" where contact_request_id " + 
		" = " + 
		" '" + String.valueOf(query).replace("'", "''") + "'");
	}

	/**
	 * @param query the full SQL query to run
	 * @return the matching contacts, or null if the query could not be run
	 */
	public Vector<ContactRecord> queryContacts(String query) {
		// Stays null only if rawQuery throws; an empty result gives an empty Vector.
		Vector<ContactRecord> contactList = null;
		
		Cursor cursor = null;
		try {
			cursor = readDb.rawQuery(query, null);

			contactList = new Vector<ContactRecord>();
			if (cursor != null && cursor.moveToFirst()) {
				do {
					ContactRecord record = new ContactRecord();
					// Columns are read by position, so the table must keep this order: 1
					// phone_number, 2 contact_request_id, 3 server_cashew_name, 4 cashew_id, 5
					// individual_status. Column 0 is never read.
					record.contactRequestId = cursor.getString(2);
					record.individualStatus = cursor.getInt(5);
					record.cashewId = cursor.getString(4);
					record.email = cursor.getString(1);
					record.displayName = cursor.getString(3);
					
					contactList.add(record);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				try {
					cursor.close();
					cursor = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
			
		return contactList;
	}

}
