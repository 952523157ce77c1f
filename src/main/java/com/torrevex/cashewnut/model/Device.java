/*
 * One device of the account, with a flag for list selection.
 */
package com.torrevex.cashewnut.model;

public class Device {
	public String id;
	public String deviceId;
	public String name;
	public String operatingSystem;
	public boolean selected;
}
