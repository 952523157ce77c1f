package com.torrevex.cashewnut.model;

/** The signed-in user as kept by AccountManager. */
public class UserProfile {
	public String name;
	/** The login e-mail; username is the login id, normally the same address. */
	public String email;
	public String username;
	public String password;
	public String phoneNumber;
	public String countryCode;
	public String countryAbbr;
	public String cashewId;
	/** The server's session key. */
	public String token;
	public String host;
	public String image;
	public String subscriptionType;
	public String subscriptionStatus;
	public String subscriptionId;
	public String subscriptionStartDate;
	public String subscriptionEndDate;

	public UserProfile() {
	}

	public UserProfile(String name, String password, String email, String username, String phoneNumber,
			String countryCode, String countryAbbr, String cashewId) {
		this.name = name;
		this.password = password;
		this.email = email;
		this.username = username;
		this.phoneNumber = phoneNumber;
		this.countryCode = countryCode;
		this.countryAbbr = countryAbbr;
		this.cashewId = cashewId;
	}
}
