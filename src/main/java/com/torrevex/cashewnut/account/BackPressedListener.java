/*
 * Callback for forwarding back-button presses, implemented by the login fragment.
 */
package com.torrevex.cashewnut.account;

public interface BackPressedListener {
    void onBackPressed();
}
