/*
 * Persists contact messages in table1_contact_message and reads them back by local id, server id,
 * phone, email or recipient. getInstance must run once before anything else, because its
 * constructor fills the static write and read handles and the current user's cashew id, and every
 * static method here relies on them. Inserts, updates and single-row reads catch their own errors
 * and answer with -1, 0 or an empty object. The two list queries return open cursors that the
 * caller must close. updateMessage also posts CONTACT_MESSAGE_UPDATED on the shared EventBus after
 * writing.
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
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.contacts.model.ContactRequest;
import com.torrevex.cashewnut.util.EventBus;

/**
 * Contact Message Mapper 
 */

public final class ContactMessageMapper extends DatabaseHelper 
{
	/** Static Instance */
	private static ContactMessageMapper instance 	= null;
	
	/** Database Objects */
	static SQLiteDatabase writeDatabase 			= null;
	/**
	 * Both handles are static but are set only by the constructor, so every static method below
	 * depends on getInstance having built the instance first; until then they are null.
	 */
	static SQLiteDatabase readDatabase 				= null;	
	
	/**
	 * Read once from the current account when the instance is built, and used as the excluded
	 * sender in getUnsentMessagesFromOthers; it is not refreshed afterwards.
	 */
	private static String currentUserId 			= "";
			
	private ContactMessageMapper(final Context context) 
	{
		super(context, DatabaseConfig.DATABASE_NAME);
		
		// Write DB
		writeDatabase 	= getWritableDatabase();
		// Read DB
		readDatabase 	= getReadableDatabase();	
		
		// GET Current User
		currentUserId  	= AccountStore.getInstance().getCurrentAccount().cashewId;
		
	}
	
	/**
	 * Get Database Instance
	 * @return
	 */
	public static ContactMessageMapper getInstance()
	{
		// Lazy creation with no locking. If the constructor throws, the exception is printed and
		// null is returned, and instance stays null so the next call tries again.
		if(instance == null)
		{			
			try 
			{
				instance = new ContactMessageMapper(CashewnutApplication.appContext);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			} 
		}		
		return instance;
	};
	/**
	 * Insert Message
	 * @param contactRequest
	 * @return
	 */
	public static long insertMessage(final ContactRequest contactRequest)
	{		
		// Stays -1 when the insert throws. SQLiteDatabase.insert itself also returns -1 when the
		// row cannot be inserted, and otherwise returns the new row id.
		long x = -1;
		try
		{			
			final ContentValues values = new ContentValues();
			values.put("server_id",				contactRequest.requestIdText);
			values.put("message_from",			contactRequest.displayName);
			values.put("message_to",			contactRequest.label);
			values.put("message_type",			contactRequest.labelType);
			values.put("message_status",		contactRequest.status);
			values.put("message_comments",		contactRequest.email);
			values.put("creation_time",			contactRequest.createdAt);
			values.put("last_updated_time",		contactRequest.updatedAt);
			values.put("phone_number",			contactRequest.reference);
			values.put("email_id",				contactRequest.message);
			values.put("server_name",			contactRequest.token);
			
			x = writeDatabase.insert("table1_contact_message", null, values);
		}
		catch (final Exception e) 
		{
			Log.e("DBSettingsMapper", "Error while saving data");
		}		
		return x;
	}
	/**
	 * Update Message
	 * @param contactRequest
	 * @param requestId
	 * @param isLocal
	 * @return
	 */
	public static int updateMessage(final ContactRequest contactRequest,final String requestId,final boolean isLocal)
	{
		// isLocal picks the key column: true matches requestId against local_id, false against
		// server_id. String.valueOf turns a null requestId into the text "null", which is then
		// matched literally.
		final String field = isLocal?"local_id":"server_id";

		final ContentValues values = new ContentValues();
		values.put("server_id",				contactRequest.requestIdText);
		values.put("message_from",			contactRequest.displayName);
		// label is dereferenced here, outside the try block, so a null label throws to the caller
		// instead of returning 0.
		values.put("message_to",			contactRequest.label.toString());
		values.put("message_type",			contactRequest.labelType);
		values.put("message_status",		contactRequest.status);
		values.put("message_comments",		contactRequest.email);
		values.put("creation_time",			contactRequest.createdAt);
		values.put("last_updated_time",		contactRequest.updatedAt);
		values.put("phone_number",			contactRequest.reference);
		values.put("email_id",				contactRequest.message);
		values.put("server_name",			contactRequest.token);
		
		int i = 0;
		try 
		{
			i = writeDatabase.update("table1_contact_message", values, field + " = ?", new String[]{String.valueOf(requestId)});
			
			// The event is posted whenever update returns without throwing, even when zero rows
			// matched, and it carries the request as passed in rather than the stored row.
			EventBus.getInstance().post(EventBus.CONTACT_MESSAGE_UPDATED, new Object[]{contactRequest});

		} 
		catch (Exception e) 
		{
			Log.e("ContactsMapper", "Error while updating data");
		}
		return i;
	};
	/**
	 * Get Message
	 * @param requestId
	 * @param isLocal
	 * @return
	 */
	public static ContactRequest getMessage(final String requestId,final boolean isLocal)
	{					
		final String field = isLocal?"local_id":"server_id";
		final String query = "select * from  "
				+ "table1_contact_message" + "  where "
				+ field + "  =  ?";				
		// Example: getMessage("42", false) binds "42" to server_id and returns the mapped row, or
		// an empty ContactRequest when nothing matches.
		return queryMessage(query, new String[]{String.valueOf(requestId)});		
	};
	/**
	 * Get Status By Phone
	 * @param phone
	 * @return
	 */
	public static int getStatusByPhone(final String phone)
	{		
		Cursor cursor = null;
		try 
		{
			final String query = "select message_status from table1_contact_message where phone_number = ?";
			cursor = readDatabase.rawQuery(query, new String[]{String.valueOf(phone)});
			// Only the first matching row is read, so when several rows share a phone number the
			// result depends on the order SQLite returns them in.
			if (cursor != null && cursor.moveToFirst()) 
			{
				return cursor.getInt(0);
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
		// -1 means no matching row or a failed query, which keeps it apart from stored statuses
		// such as 0, the value getPendingContacts treats as pending.
		return -1;
	};
	/**
	 * Get Status by Email
	 * @param email
	 * @return
	 */
	public static int getStatusByEmail(final String email)
	{		
		Cursor cursor = null;
		try 
		{
			// Same lookup as getStatusByPhone but keyed on email_id: the first row wins, and -1
			// covers both no match and error.
			final String query = "select message_status from table1_contact_message where email_id = ?";
			cursor = readDatabase.rawQuery(query, new String[]{String.valueOf(email)});
			if (cursor != null && cursor.moveToFirst()) 
			{
				return cursor.getInt(0);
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
		return -1;
	};
	/**
	 * Get Status By Recipient
	 * @param recipient
	 * @return
	 */
	public static int getStatusByRecipient(final String recipient)
	{		
		Cursor cursor = null;
		try 
		{
			// Same lookup keyed on message_to: the first row wins, and -1 covers both no match and
			// error.
			final String query = "select message_status from table1_contact_message where message_to = ?";
			cursor = readDatabase.rawQuery(query, new String[]{String.valueOf(recipient)});
			if (cursor != null && cursor.moveToFirst()) 
			{
				return cursor.getInt(0);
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
		return -1;
	};
	/**
	 * Get Contacts which are pending
	 * @return
	 */
	public static Cursor getPendingContacts()
	{
		Cursor cursor = null;
		try 
		{
			// DISTINCT collapses rows that repeat the same phone and email pair, so one contact
			// with several pending messages appears once.
			final String query = new StringBuilder().append("select").append("  DISTINCT ").append("phone_number").append(",")
					.append("email_id").append(" from ").append("table1_contact_message").append(" where ")
					.append("message_status").append(" = ").append(0).toString();
			
			cursor = readDatabase.rawQuery(query, null);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		// The cursor is returned open and the caller must close it; it is null if the query threw.
		return cursor;
	};
	/**
	 * Get messages from other users with status 0
	 * @return
	 */
	public static Cursor getUnsentMessagesFromOthers()
	{
		Cursor cursor = null;
		try 
		{
			final String query = new StringBuilder().append("select").append("  * from ").append("table1_contact_message").append(" where ")
					.append("message_from").append(" != ").append("?").append(" and ")
					.append("message_status").append(" = ").append(0).toString();
			
			// Rows whose message_from equals the stored currentUserId are excluded, and only rows
			// with status 0 are kept; the cursor is returned open, or null on error.
			cursor = readDatabase.rawQuery(query, new String[]{String.valueOf(currentUserId)});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		return cursor;
	};
	/**
	 * Delete Messages
	 * @return
	 */
	public static int deleteAllMessages()
	{
		// Passing null as the where clause deletes every row, and the returned count is the number
		// removed. Unlike insert, a failure here is not caught.
		return writeDatabase.delete("table1_contact_message", null, null);
	};
	/**
	 * Delete Message by Server Id
	 * @param requestId
	 * @return
	 */
	public static int deleteMessageByServerId(final String requestId)
	{
		// Returns the number of rows removed, which is 0 when no server_id matches.
		return writeDatabase.delete("table1_contact_message", "server_id" + " = ?", new String[]{String.valueOf(requestId)});
	};
	/**
	 * query Contacts
	 * @param query
	 * @return
	 */
	private static ContactRequest queryMessage(final String query)
	{
		// Convenience overload for queries with no placeholders.
		return queryMessage(query, null);
	};
	private static ContactRequest queryMessage(final String query, final String[] selectionArgs)
	{
		Cursor cursor = null;
		final ContactRequest message = new ContactRequest();
		try 
		{
			cursor = readDatabase.rawQuery(query, selectionArgs);
			// Every matching row is copied into the same object, so with several rows the result
			// holds the last one. With no rows, or on error, the caller gets a fresh
			// ContactRequest with default field values.
			if (cursor != null && cursor.moveToFirst()) 
			{
				do 
				{
					
					// Columns are read by position, so this order must follow the table's column
					// order for select *. Column 0 is read as an int into requestId and is never
					// written by insertMessage.
					message.requestId 		= cursor.getInt(0);
					message.requestIdText	= cursor.getString(1);
					message.displayName	 	= cursor.getString(2);
					message.label 			= cursor.getString(3);
					message.labelType 		= cursor.getInt(4);
					message.status 			= cursor.getInt(5);
					message.email 			= cursor.getString(6);
					message.createdAt 		= cursor.getLong(7);
					message.updatedAt 		= cursor.getLong(8);
					message.reference 		= cursor.getString(9);
					message.message 		= cursor.getString(10);
					message.token 			= cursor.getString(11);
					
					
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
		return message;
	};
}
