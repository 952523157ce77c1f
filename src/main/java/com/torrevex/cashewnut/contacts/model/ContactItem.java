/*
 * Mutable row for the invite lists: name, label, address and two flags that start false.
 */
package com.torrevex.cashewnut.contacts.model;

public final class ContactItem {

    public String label;
    public String number;
    public String name;
    public String address;

    public boolean checked = false;
    public boolean invited = false;
    
}
