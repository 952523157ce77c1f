/*
 * Reads and writes the contacts table in the shared database, one row per Cashew ID. Every read
 * goes through contacts(), so all lists come sorted by name ignoring case, then by ID, and each
 * getter reads the whole table again on every call. Writes build their columns in values(), which
 * trims the ID, and lookups trim theirs to match.
 */
package com.torrevex.cashewnut.data.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torrevex.cashewnut.data.db.DatabaseHelper;
import com.torrevex.cashewnut.model.Contact;

import java.util.ArrayList;
import java.util.List;

import static com.torrevex.cashewnut.data.db.DatabaseHelper.text;

/**
 * The user's contacts, each under its Cashew ID.
 */
public class ContactStore {
	private static ContactStore instance;

	public static synchronized ContactStore getInstance() {
		if (instance == null) instance = new ContactStore();
		return instance;
	}

	/**
	 * where is appended right after the table name, so it must be empty or start with a space;
	 * args fill its ? marks in order. The cursor is closed even if reading a row throws.
	 */
	private static ArrayList<Contact> contacts(String where, String... args) {
		ArrayList<Contact> list = new ArrayList<Contact>();
		Cursor c = DatabaseHelper.getDatabase().rawQuery("SELECT * FROM contacts" + where + " ORDER BY name COLLATE NOCASE, cashew_id", args);
		try {
			while (c.moveToNext()) {
				Contact contact = new Contact();
				contact.cashewId = text(c, "cashew_id");
				contact.name = text(c, "name");
				contact.phone = text(c, "phone");
				contact.email = text(c, "email");
				list.add(contact);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * The stored contact, or, when there is none, a contact holding only the id.
	 */
	public Contact getContact(String cashewId) {
		ArrayList<Contact> list = contacts(" WHERE cashew_id = ?", String.valueOf(cashewId).trim());
		if (!list.isEmpty()) return list.get(0);
		Contact contact = new Contact();
		// Keeps the ID as passed, not trimmed; a null ID was searched as the text "null" and stays
		// null here.
		contact.cashewId = cashewId;
		contact.name = "";
		return contact;
	}

	public Contact findContact(String cashewId) {
		return getContact(cashewId);
	}

	public ArrayList<Contact> getContacts() {
		return contacts("");
	}

	public ArrayList<Contact> getAllContacts() {
		return contacts("");
	}

	public List<String> getContactIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (Contact c : contacts("")) ids.add(c.cashewId);
		return ids;
	}

	/** The contacts' phone numbers as digits only, without blanks. */
	public List<String> getPhoneNumbers() {
		ArrayList<String> list = new ArrayList<String>();
		for (Contact c : contacts("")) {
			// Every non-digit is removed, so "+1 (555) 010-2030" becomes "15550102030"; a phone of
			// only symbols leaves an empty string and is skipped.
			String digits = c.phone == null ? "" : c.phone.replaceAll("[^0-9]+", "");
			if (digits.length() > 0) list.add(digits);
		}
		return list;
	}

	/** The contacts' e-mail addresses, without blanks. */
	public List<String> getKnownAddresses() {
		ArrayList<String> list = new ArrayList<String>();
		for (Contact c : contacts("")) {
			if (c.email != null && c.email.trim().length() > 0) list.add(c.email.trim());
		}
		return list;
	}

	private static ContentValues values(String cashewId, String name, String phone, String email) {
		ContentValues v = new ContentValues();
		v.put("cashew_id", cashewId.trim());
		v.put("name", name);
		v.put("phone", phone);
		v.put("email", email);
		return v;
	}

	public long insertContact(String cashewId, String name, String phone, String email) {
		// With CONFLICT_REPLACE a row that breaks a unique constraint is deleted and this one
		// stored instead; the result is the new row id, or -1. A null cashewId throws in values(),
		// which trims it.
		return DatabaseHelper.getDatabase().insertWithOnConflict("contacts", null, values(cashewId, name, phone, email),
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public int updateContact(String cashewId, String name, String phone, String email) {
		return DatabaseHelper.getDatabase().update("contacts", values(cashewId, name, phone, email), "cashew_id = ?",
				new String[] {cashewId.trim()});
	}

	public void deleteAll() {
		DatabaseHelper.getDatabase().delete("contacts", null, null);
	}
}
