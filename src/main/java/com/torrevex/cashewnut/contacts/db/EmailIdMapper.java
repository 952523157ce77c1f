/*
 * Stores per-address contact rows in table_email_id, linking an email address and a cashew id to a
 * contact request id, a display name and an individual status. A lazily built single instance
 * opens write and read handles, and its methods insert, update and look up those rows. List
 * lookups build a complete SQL string and pass it to queryEmails, which maps each row to a
 * ContactRecord. The two request-id lookups bind their argument instead and return only the first
 * match, as text.
 */
package com.torrevex.cashewnut.contacts.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.data.db.DatabaseConfig;
import com.torrevex.cashewnut.data.db.DatabaseHelper;
import com.torrevex.cashewnut.contacts.model.ContactRecord;

import java.util.Vector;

/**
 * Email Id Mapper
 */

public final class EmailIdMapper extends DatabaseHelper 
{
	
	/** Static Instance */
	private static EmailIdMapper instance 			= null;
	
	/** Database Objects */
	SQLiteDatabase writeDatabase 					= null;
	SQLiteDatabase readDatabase 					= null;		
			
	private EmailIdMapper(final Context context) 
	{
		super(context, DatabaseConfig.DATABASE_NAME);
		
		// Write DB
		writeDatabase 	= getWritableDatabase();
		// Read DB
		readDatabase 	= getReadableDatabase();	
	}
	
	/**
	 * get Instance
	 * @return
	 */
	public static EmailIdMapper getInstance()
	{
		// Returns null if construction throws, and the next call retries.
		if(instance == null)
		{			
			try 
			{
				instance = new EmailIdMapper(CashewnutApplication.appContext);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			} 
		}		
		return instance;
	};
	
	/**
	 * Insert Record
	 * @param aCotactRecord
	 * @return
	 */
	public final long insertEmail(final ContactRecord aCotactRecord)
	{
		long id = -1;		
		final ContentValues aContentValues = new ContentValues();
		aContentValues.put("email_id",				aCotactRecord.email);
		aContentValues.put("contact_request_id",	aCotactRecord.contactRequestId);
		aContentValues.put("server_cashew_name",	aCotactRecord.displayName);
		aContentValues.put("cashew_id",				aCotactRecord.cashewId);
		aContentValues.put("individual_status",		aCotactRecord.individualStatus);		
		try 
		{
			// Returns the new row id, or -1 when the insert fails or throws.
			id = writeDatabase.insert("table_email_id", null, aContentValues);
		} 
		catch (final Exception e) 
		{
			Log.e("DBSettingsMapper", "Error while saving data");
		}		
		return id;
	}
	
	/**
	 * Get Email by address
	 * @param emailId
	 * @return
	 */
	public final Vector<ContactRecord> getEmailsByAddress(final String emailId)
	{		
		// queryEmails accepts no bind arguments, so the value is inlined with sqlEscapeString,
		// which wraps it in single quotes and doubles any inner quotes: O'Neil becomes 'O''Neil'.
		// A null emailId becomes the text null through String.valueOf.
		final String query = "select * from  "
				+ "table_email_id" + "  where "
				+ "email_id" + "  =  " + DatabaseUtils.sqlEscapeString(String.valueOf(emailId)) + " ";
		
		return queryEmails(query);
	};
	/**
	 * Update Email 
	 * @param aCotactRecord
	 * @return
	 */
	public final int updateEmail(final ContactRecord aCotactRecord)
	{
		final ContentValues contentValues = new ContentValues();
		contentValues.put("email_id",			aCotactRecord.email);
		contentValues.put("contact_request_id",	aCotactRecord.contactRequestId);
		contentValues.put("server_cashew_name",	aCotactRecord.displayName);
		contentValues.put("cashew_id",			aCotactRecord.cashewId);
		contentValues.put("individual_status",	aCotactRecord.individualStatus);
		int i = 0;
		try 
		{
			// Rows are matched on the record's own email and cashewId, so this rewrites the other
			// three columns for that pair and cannot move a row to a new email or cashew id.
			// Returns the number of rows changed, or 0 on error.
			i = writeDatabase.update("table_email_id", contentValues, "email_id = ? and cashew_id = ?", new String[] {aCotactRecord.email, aCotactRecord.cashewId});
		} 
		catch (Exception e) {
			Log.e("ContactsMapper", "Error while updating data");
		}

		return i;
	};
	
	/**
	 * get Emails by Cashew Id
	 * @param cashewId
	 * @return
	 */
	public final Vector<ContactRecord> getEmailsByCashewId(final String cashewId)
	{
		// Uses the same escaping as getEmailsByAddress, and every row matching the cashew id is
		// returned.
		final String query = "select * from  "
				+ "table_email_id" + "  where "
				+ "cashew_id" + "  =  " + DatabaseUtils.sqlEscapeString(String.valueOf(cashewId)) + " ";
		
		return queryEmails(query);
	};
	
	/**
	 * Get Request Id from Cashew Id
	 * @param cashewId
	 * @return
	 */
	public final String getRequestIdByCashewId(final String cashewId)
	{
		Cursor cursor = null;
		try 
		{
			final String query = "select " + "contact_request_id" + 
					" from  "
			+ "table_email_id" + "  where "
			+ "cashew_id" + "  =  ?";	
			
			cursor 	= readDatabase.rawQuery(query, new String[]{String.valueOf(cashewId)});
			// Only the first match is used. An empty string means no row or a failed query, so
			// callers cannot tell those cases apart from a stored empty id.
			if (cursor != null && cursor.moveToFirst()) 
			{
				return cursor.getString(0);
			}
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			if (cursor!=null) 
			{
				
				try {
					cursor.close();
				} catch (Exception e) 
				{					
					e.printStackTrace();
				}			
			}
		}
		return "";
	};
	
	/**
	 * Takes no bind arguments, so the query passed in must already contain its values as escaped
	 * literals.
	 */
	public final Vector<ContactRecord> queryEmails(final String query)
	{
		Cursor cursor					= null;
		// The list is created up front, so the result is never null: it is empty when nothing
		// matches or the query throws.
		final Vector<ContactRecord> list= new Vector<ContactRecord>();
		try 
		{
			cursor 			= readDatabase.rawQuery(query, null);
			if (cursor != null && cursor.moveToFirst()) 
			{							
				do {
					final ContactRecord aCotactRecord 			= new ContactRecord();
					// These positions assume the order email_id, contact_request_id,
					// server_cashew_name, cashew_id, individual_status after column 0, which is
					// not read.
					aCotactRecord.contactRequestId 				= cursor.getString(2);					
					aCotactRecord.individualStatus 				= cursor.getInt(5);					
					aCotactRecord.cashewId 						= cursor.getString(4);
					aCotactRecord.email 						= cursor.getString(1);
					aCotactRecord.displayName				= cursor.getString(3);					
					list.add(aCotactRecord);
					
				} while (cursor.moveToNext());
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			if (cursor!=null) 
			{
				
				try {
					cursor.close();
				} catch (Exception e) 
				{					
					e.printStackTrace();
				}			
			}
		}
		return list;
	};
	/**
	 * Get Request Id By Email
	 * @param email
	 * @return
	 */
	public final String getRequestIdByEmail(final String email)
	{
		Cursor cursor = null;
		try 
		{
			// DISTINCT drops repeated ids, but only the first row is returned, so an address
			// linked to two requests yields only one of them.
			final String query = "select DISTINCT " + "contact_request_id" + 
					" from  "
			+ "table_email_id" + "  where "
			+ "email_id" + "  =  ?";	
			
			cursor 	= readDatabase.rawQuery(query, new String[]{String.valueOf(email)});
			if (cursor != null && cursor.moveToFirst()) 
			{
				return cursor.getString(0);
			}
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			if (cursor!=null) 
			{
				
				try {
					cursor.close();
				} catch (Exception e) 
				{					
					e.printStackTrace();
				}			
			}
		}
		return "";
	};
	
}
