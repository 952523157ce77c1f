/*
 * Both public readers share one walk: for each contact row, it queries the given data table
 * filtered by that contact's id and collects the values. Later duplicates overwrite earlier ones,
 * so a shared number maps to the last contact read.
 */
package com.torrevex.cashewnut.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashMap;

/**
 * Reads the address book for the contact sync: for each row of the contacts cursor, its phone
 * numbers or e-mail addresses, each mapped to the contact's display name. The cursor is closed.
 */
public final class ContactReader {

	public static HashMap<String, String> readPhoneNumbers(ContentResolver resolver, Cursor contacts) {
		return read(resolver, contacts, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER);
	}

	public static HashMap<String, String> readEmailContacts(ContentResolver resolver, Cursor contacts) {
		return read(resolver, contacts, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS);
	}

	private static HashMap<String, String> read(ContentResolver resolver, Cursor contacts, Uri uri, String idColumn, String column) {
		HashMap<String, String> result = new HashMap<String, String>();
		// A null cursor returns an empty map and closes nothing.
		if (contacts == null) return result;
		try {
			while (contacts.moveToNext()) {
				String id = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts._ID));
				String name = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				Cursor rows = resolver.query(uri, null, idColumn + " = ?", new String[] { id }, null);
				// A failed sub-query skips only that contact.
				if (rows == null) continue;
				while (rows.moveToNext()) {
					String value = rows.getString(rows.getColumnIndex(column));
					// Null or blank values are dropped; keys are trimmed, while names are stored
					// as given and may be null.
					if (value != null && !value.trim().equals("")) result.put(value.trim(), name);
				}
				rows.close();
			}
		} catch (Exception e) {
			// Any exception stops the walk, but the entries read so far stay in the returned map.
			e.printStackTrace();
		} finally {
			contacts.close();
		}
		return result;
	}
}
