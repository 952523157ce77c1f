/*
 * Reads and writes contact-request rows in table_contact_request_master, each pairing a contact_id
 * with an acceptance_status. A lazily built single instance opens its write and read handles in
 * the constructor, and the instance methods use them. insertRequest and updateRequest write rows,
 * getRequestsByContactId maps matching rows into ContactRecord objects through queryRequests, and
 * getPendingRequests hands back a raw cursor.
 */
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
 * Contact Request Mapper 
 */

public final class ContactRequestMapper extends DatabaseHelper 
{
	/** Static Instance */
	private static ContactRequestMapper instance 	= null;
	
	/** Database Objects */
	SQLiteDatabase writeDatabase 					= null;
	SQLiteDatabase readDatabase 					= null;		
			
	private ContactRequestMapper(final Context context) 
	{
		super(context, DatabaseConfig.DATABASE_NAME);
		
		// Write DB
		writeDatabase 	= getWritableDatabase();
		// Read DB
		readDatabase 	= getReadableDatabase();	
	}
	
	/**
	 * Get Database Instance
	 * @return
	 */
	public static ContactRequestMapper getInstance()
	{
		// Returns null if construction throws, and the next call retries.
		if(instance == null)
		{			
			try 
			{
				instance = new ContactRequestMapper(CashewnutApplication.appContext);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			} 
		}		
		return instance;
	};
	
	/**
	 * Insert Request
	 * @param contactRequest
	 * @return
	 */
	public final long insertRequest(final ContactRecord contactRequest)
	{		
		long id = -1;		
		final ContentValues contentValues = new ContentValues();
		contentValues.put("contact_id",			contactRequest.email);
		contentValues.put("acceptance_status",	contactRequest.status);		
		try 
		{
			// Returns the new row id, or -1 when the insert fails or throws.
			id = writeDatabase.insert("table_contact_request_master", null, contentValues);
		} 
		catch (final Exception e) 
		{
			Log.e("DBSettingsMapper", "Error while saving data");
		}		
		return id;
	}
	
	/**
	 * Finds rows by the contactId argument and may rewrite contact_id to contactRequest.email.
	 */
	public final int updateRequest(final ContactRecord contactRequest,final String contactId)
	{
		final ContentValues contentValues 	= new ContentValues();
		contentValues.put("contact_id",			contactRequest.email);
		contentValues.put("acceptance_status",	contactRequest.status);
		int i = 0;
		try 
		{
			// The contactId argument locates the rows, while the new contact_id comes from
			// contactRequest.email; passing the same value for both changes only the status.
			// Returns the number of rows changed, or 0 on error.
			i = writeDatabase.update("table_contact_request_master", contentValues, "contact_id" + " = ?", new String[]{String.valueOf(contactId)});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.e("ContactsMapper", "Error while updating data");
		}
		return i;
	};
	public final Vector<ContactRecord> getRequestsByContactId(final String contactId)
	{
		final String query = "select * from  "
				+ "table_contact_request_master" + "  where "
				+ "contact_id" + "  =  ?";

		return queryRequests(query, new String[]{String.valueOf(contactId)});
	};

	/**
	 * Get Requests which are not yet accepted
	 * @return
	 */
	public final Cursor getPendingRequests()
	{
		Cursor cursor = null;
		try 
		{
			// A status below 1 counts as pending, so 0 and any negative value match. The cursor is
			// left open for the caller to close, or is null if the query threw.
			final String query = new StringBuilder().append("SELECT").append("  * FROM  ")
					.append("table_contact_request_master").append(" WHERE ")
					.append("acceptance_status").append(" < ")
					.append(1).toString();
			
			cursor 			= readDatabase.rawQuery(query, null);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		return cursor;
	};
	private Vector<ContactRecord> queryRequests(final String query)
	{
		return queryRequests(query, null);
	};
	private Vector<ContactRecord> queryRequests(final String query, final String[] selectionArgs)
	{
		Cursor cursor					= null;
		Vector<ContactRecord> list		= null;
		try 
		{
			cursor 			= readDatabase.rawQuery(query, selectionArgs);
			// The list is created after rawQuery, so a throwing query returns null while a query
			// with no rows returns an empty vector.
			list 			= new Vector<ContactRecord>();
			if (cursor != null && cursor.moveToFirst()) 
			{							
				do {
					final ContactRecord message = new ContactRecord();
					// These positions assume contact_id is the second column and acceptance_status
					// the third; column 0 is skipped.
					message.status 				= cursor.getInt(2);
					message.email 			= cursor.getString(1);
					list.add(message);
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
}
