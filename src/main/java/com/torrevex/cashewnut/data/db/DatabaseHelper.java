/*
 * Creates the app's single SQLite database and hands one shared writable handle to every store.
 * When the file is first made, onCreate runs the CREATE statements in TABLES in order. getDatabase
 * builds one helper on the running application the first time it is called and returns its
 * writable database. text, num and lng read a cursor column by name for the stores' row mappers.
 * onUpgrade does nothing, so an install keeps the schema it was created with.
 */
package com.torrevex.cashewnut.data.db;

import android.app.ActivityThread;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database: every table the stores and contacts/db read or fill. Columns that
 * callers read by position (cursor.getX(n)) keep the order noted beside them.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Positional readers depend on column order; in message these are 0 id, 1 server_id, 2 sender,
	 * 8 acknowledge, 9 schedule_time and 17 sync_status. A column inserted before a read position
	 * shifts what ChatsFragment and the contact mappers get. The defaults carry meaning: a
	 * server_id of -1 is what MessageStore.getMessage treats as no server message. A schedule_time
	 * of -1 is below any current time, so CallStore's test schedule_time <= now counts such a row
	 * as due.
	 */
	private static final String[] TABLES = {
		// CallStore, MessageStore; positions read: 0 id, 1 server_id, 2 sender, 8 acknowledge,
		// 9 schedule_time, 17 sync_status (ChatsFragment); client_params (MessageReceiver)
		"CREATE TABLE message (id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER DEFAULT -1, sender TEXT,"
			+ " thread_id TEXT, group_id TEXT, type INTEGER DEFAULT 0, status INTEGER DEFAULT 0, state INTEGER DEFAULT 0,"
			+ " acknowledge INTEGER DEFAULT 0, schedule_time INTEGER DEFAULT -1, timestamp INTEGER DEFAULT 0,"
			+ " final_status INTEGER DEFAULT 0, last_status INTEGER DEFAULT 0, action INTEGER DEFAULT 0, subject TEXT,"
			+ " recipient_list TEXT, protocol_version TEXT, sync_status INTEGER DEFAULT 0, restriction INTEGER DEFAULT 0,"
			+ " remote_user_id TEXT, content TEXT, payload TEXT, read_time INTEGER DEFAULT -1, kind INTEGER DEFAULT 0,"
			+ " chat_type INTEGER DEFAULT 0, retry_limit INTEGER DEFAULT 0, retry_delay INTEGER DEFAULT 0,"
			+ " expiry INTEGER DEFAULT -1, expiry_time INTEGER DEFAULT 0, read_count INTEGER DEFAULT 0,"
			+ " sender_flag INTEGER DEFAULT 0, updated_time INTEGER DEFAULT 0, sent_time INTEGER DEFAULT 0,"
			+ " group_key TEXT, client_params TEXT, type_tag TEXT, cashew_id TEXT, version INTEGER DEFAULT 0)",
		// CallNotifier: one row per member of a message; position 2 member_id (ChatsFragment)
		"CREATE TABLE recipients (id INTEGER PRIMARY KEY AUTOINCREMENT, message_id INTEGER, member_id TEXT,"
			+ " kind INTEGER DEFAULT 0, role INTEGER DEFAULT 0, status INTEGER DEFAULT 0, read_state INTEGER DEFAULT 0,"
			+ " delivery_state INTEGER DEFAULT 0, flag INTEGER DEFAULT 0)",
		// AttachmentStore
		"CREATE TABLE attachments (id INTEGER PRIMARY KEY AUTOINCREMENT, message_id INTEGER, name TEXT, value TEXT,"
			+ " path TEXT, local_path TEXT, mime_type TEXT, size INTEGER DEFAULT 0, padding INTEGER DEFAULT 0,"
			+ " key_version INTEGER DEFAULT 0)",
		// WebAttachment / AttachmentCleaner.getMessageBody / MessageCache: the text of a message
		"CREATE TABLE message_body (message_id INTEGER PRIMARY KEY, body TEXT)",
		// GroupDao; DeleteConversationListener deletes by server_group_id
		"CREATE TABLE groups (id INTEGER PRIMARY KEY AUTOINCREMENT, server_group_id TEXT, name TEXT, description TEXT,"
			+ " owner_id TEXT, user_name TEXT, member TEXT, action INTEGER DEFAULT 0, status TEXT, members TEXT,"
			+ " admins TEXT, features TEXT, permissions TEXT, subscribers TEXT, options TEXT, data TEXT, thread_id TEXT,"
			+ " group_key TEXT, request_state INTEGER DEFAULT 0, version INTEGER DEFAULT 0, timestamp INTEGER DEFAULT 0,"
			+ " icon_path TEXT)",
		// ContactStore
		"CREATE TABLE contacts (id INTEGER PRIMARY KEY AUTOINCREMENT, cashew_id TEXT UNIQUE, name TEXT, phone TEXT,"
			+ " email TEXT)",
		// AccountManager and AccountStore: the one profile of this device
		"CREATE TABLE user_profile (id INTEGER PRIMARY KEY, name TEXT, email TEXT, username TEXT, password TEXT,"
			+ " phone_number TEXT, country_code TEXT, country_abbr TEXT, cashew_id TEXT, token TEXT, host TEXT,"
			+ " image TEXT, subscription_type TEXT, subscription_status TEXT, subscription_id TEXT,"
			+ " subscription_start_date TEXT, subscription_end_date TEXT)",
		// NotificationSettingsRepository: the one settings record
		"CREATE TABLE settings (id INTEGER PRIMARY KEY, led_setting INTEGER, preview_setting INTEGER,"
			+ " vibrate_setting INTEGER, sound_setting INTEGER, group_setting INTEGER, popup_enabled INTEGER,"
			+ " lock_screen_setting INTEGER, ringtone_uri TEXT, ringtone TEXT, custom_sound TEXT, pending INTEGER,"
			+ " remember_password INTEGER, auto_lock_timeout INTEGER, theme INTEGER, font_size INTEGER, signature TEXT,"
			+ " passcode TEXT, priority INTEGER, expiry_enabled INTEGER, expiry_minutes INTEGER, restriction INTEGER,"
			+ " acknowledgement INTEGER, auto_response_enabled INTEGER, auto_response_message TEXT, language TEXT,"
			+ " hibernate_index INTEGER, login_screen_lock INTEGER, notification_mode INTEGER, reserved TEXT)",
		// MessageHistoryStore: the last auto response sent to each address
		"CREATE TABLE message_history (id INTEGER PRIMARY KEY AUTOINCREMENT, to_address TEXT, timestamp INTEGER,"
			+ " message TEXT)",
		// PurchaseStore, keyed by response_json
		"CREATE TABLE purchase (id INTEGER PRIMARY KEY AUTOINCREMENT, response_json TEXT, state INTEGER DEFAULT 0,"
			+ " owned INTEGER DEFAULT 0, response TEXT, receipt_json TEXT, details TEXT)",
		// contacts/db: ContactDatabase and EmailIdMapper read positions 1..5
		"CREATE TABLE table_phone_number (id INTEGER PRIMARY KEY AUTOINCREMENT, phone_number TEXT,"
			+ " contact_request_id TEXT, server_cashew_name TEXT, cashew_id TEXT, individual_status INTEGER DEFAULT 0)",
		"CREATE TABLE table_email_id (id INTEGER PRIMARY KEY AUTOINCREMENT, email_id TEXT, contact_request_id TEXT,"
			+ " server_cashew_name TEXT, cashew_id TEXT, individual_status INTEGER DEFAULT 0)",
		// ContactMessageMapper reads positions 0..11
		"CREATE TABLE table1_contact_message (local_id INTEGER PRIMARY KEY AUTOINCREMENT, server_id TEXT,"
			+ " message_from TEXT, message_to TEXT, message_type INTEGER, message_status INTEGER, message_comments TEXT,"
			+ " creation_time INTEGER, last_updated_time INTEGER, phone_number TEXT, email_id TEXT, server_name TEXT)",
		// ContactRequestMapper reads positions 1 contact_id, 2 acceptance_status
		"CREATE TABLE table_contact_request_master (id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id TEXT,"
			+ " acceptance_status INTEGER DEFAULT 0)",
		// InviteFriendsMapper reads position 1 data
		"CREATE TABLE invite_friends (id INTEGER PRIMARY KEY, data TEXT)"
	};

	/**
	 * One helper for the whole process, built on the first getDatabase call and kept afterwards.
	 */
	private static DatabaseHelper shared;

	public DatabaseHelper(Context context, String name) {
		// No cursor factory is given, so cursors are the platform default. The DatabaseConfig
		// version decides whether opening runs onCreate or onUpgrade.
		super(context, name, null, DatabaseConfig.DATABASE_VERSION);
	}

	/**
	 * The handle the stores share, opened on the running application.
	 */
	public static synchronized SQLiteDatabase getDatabase() {
		// Checked while holding the class lock, so two threads calling at once still create only
		// one helper.
		if (shared == null) {
			// The running application serves as the context, so stores need no Context of their
			// own to reach the database.
			shared = new DatabaseHelper(ActivityThread.currentApplication(), DatabaseConfig.DATABASE_NAME);
		}
		// SQLiteOpenHelper opens the file on the first call, running onCreate if the file is new.
		// Later calls get back the same open database.
		return shared.getWritableDatabase();
	}

	public static String text(Cursor c, String column) {
		// getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the column,
		// so the query must select every named column, as SELECT * does. A SELECT id result cannot
		// go through MessageStore.read.
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	public static int num(Cursor c, String column) {
		return c.getInt(c.getColumnIndexOrThrow(column));
	}

	public static long lng(Cursor c, String column) {
		return c.getLong(c.getColumnIndexOrThrow(column));
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : TABLES) {
			// SQLiteOpenHelper runs onCreate inside a transaction. If one statement fails, no
			// table is kept and the next open tries again.
			db.execSQL(sql);
		}
	}

	/**
	 * Raising DATABASE_VERSION calls this method and then records the new version, but no table
	 * changes.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
