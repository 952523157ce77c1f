package com.torrevex.cashewnut.data.db;

import com.torrevex.cashewnut.AppConfig;

/**
 * Name and version of the app's one SQLite database.
 */
public final class DatabaseConfig {
	public static final String DATABASE_NAME = AppConfig.dbFileName;
	public static final int DATABASE_VERSION = 1;
}
