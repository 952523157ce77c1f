/*
 * Posted through runOnUiThread when the email loop adds a new name, it makes the search result
 * adapter redraw.
 */
package com.torrevex.cashewnut.contacts.ui;

final class NotifyDataChangedAltRunnable implements Runnable {

    final ContactsParseRunnable parser;

    NotifyDataChangedAltRunnable(ContactsParseRunnable parser) {
        this.parser = parser;
    }

    @Override
    public final void run() {
        parser.task.search.resultAdapter.notifyDataSetChanged();
    }
}
