package com.torrevex.cashewnut.data.store;

import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.model.Account;
import com.torrevex.cashewnut.model.UserProfile;

/**
 * The account in use on this device: the Cashew ID and session token of the stored profile
 * (AccountManager), so both always agree. Never null: without a profile the fields are null.
 */
public class AccountStore {
	private static AccountStore instance;

	public static synchronized AccountStore getInstance() {
		if (instance == null) instance = new AccountStore();
		return instance;
	}

	public Account getAccount() {
		UserProfile p = AccountManager.getUserProfile();
		Account a = new Account();
		a.cashewId = p.cashewId;
		a.token = p.token;
		return a;
	}

	public Account getCurrentAccount() {
		return getAccount();
	}

	public Account getDefaultAccount() {
		return getAccount();
	}

	public Account getOwnAccount() {
		return getAccount();
	}

	public Account getProfile() {
		return getAccount();
	}
}
