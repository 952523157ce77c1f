package com.torrevex.cashewnut.contacts.model;

public final class ContactItem {

    public String label;
    public String nickname;
    public String name;
    /**
     * Rows built from email contacts hold the email address here too.
     */
    public String phoneNumber;

    public boolean checked = false;
    public boolean invited = false;
    
}
