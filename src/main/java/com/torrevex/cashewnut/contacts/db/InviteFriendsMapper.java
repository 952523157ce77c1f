/*
 * Keeps invite-friends data as a text blob in the invite_friends table, written with id 1.
 * syncInviteFriends checks whether any row exists through getInviteFriends, then either inserts
 * the data or overwrites it with updateInvite, so repeated calls refresh the stored data rather
 * than add rows. The single instance opens its write and read handles in the constructor, and the
 * other methods use them.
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

public final class InviteFriendsMapper extends DatabaseHelper 
{
	/** Static Instance */
	private static InviteFriendsMapper instance		= null;
	
	/** Database Objects */
	SQLiteDatabase writeDatabase 					= null;
	SQLiteDatabase readDatabase 					= null;		
			
	private InviteFriendsMapper(final Context context) 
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
	public static InviteFriendsMapper getInstance()
	{
		if(instance == null)
		{			
			try 
			{
				instance = new InviteFriendsMapper(CashewnutApplication.appContext);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			} 
		}		
		return instance;
	};
	public static void syncInviteFriends(final String jsonData)
	{
		boolean isEmpty 				= false;
		// If getInstance returns null, the first call on m throws a NullPointerException, which
		// the catch below prints, and nothing is stored.
		final InviteFriendsMapper m		= InviteFriendsMapper.getInstance();
		try 
		{			
			//Check if Invited Friends are already stored
			Cursor cursor = m.getInviteFriends();
			// A null cursor means the query threw; that case is treated like an empty table, so
			// the data gets inserted.
			if(cursor==null)
			{
				isEmpty = true;
			}
			
			//Invite Data Does Not Exists
			if (cursor!=null && cursor.getCount()<=0)
			{
				isEmpty = true;
				// Close Cursor
				cursor.close();
			}			
			
			// Add Invite Friends
			if(isEmpty)
			{
				m.insertInvite(jsonData);	
			}
			else
			{
				// Closed here as well, because the else branch is reached only with an open cursor
				// that holds rows.
				cursor.close();
				m.updateInvite(jsonData);
			}			
			
		} 
		catch (Exception e) 
		{				
			e.printStackTrace();
		}	
	};
	
	public final long insertInvite(final String data)
	{
		long id = -1;		
		final ContentValues contentValues = new ContentValues();
		// Every insert uses id 1, matching the single row that syncInviteFriends keeps up to date.
		contentValues.put("id",		1);
		contentValues.put("data",	data);		
		try 
		{
			id = writeDatabase.insert("invite_friends", null, contentValues);
		} 
		catch (final Exception e) 
		{
			Log.e("InviteMapper", "Error while saving data");
		}		
		return id;
	}
	
	public final Cursor getInviteFriends()
	{
		Cursor cursor = null;
		try 
		{
			final String query = new StringBuilder().append("SELECT").append("  * FROM  ")
					.append("invite_friends").toString();
			
			// The cursor is returned open and the caller must close it; it is null if the query
			// threw.
			cursor 			= readDatabase.rawQuery(query, null);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		return cursor;
	};
	
	public final int updateInvite(final String data)
	{
		final ContentValues contentValues 	= new ContentValues();
		contentValues.put("id",		1);
		contentValues.put("data",	data);
		int i = 0;
		try 
		{
			// A null where clause updates every row, so each row gets id 1 and the new data.
			// Returns the number of rows changed, or 0 on error.
			i = writeDatabase.update("invite_friends", contentValues, null, null);
		} 
		catch (Exception e) 
		{
			Log.e("InviteMapper", "Error while updating data");
		}
		return i;
	};
}
