/*
 * Holds a cashew id together with a label and a state value.
 */
package com.torrevex.cashewnut.contacts;

public final class ContactSyncInfo {
	public String id = "";
	public String label;
	public int state;
	
	public ContactSyncInfo(String cashewId){
		id = cashewId;
	}

}
