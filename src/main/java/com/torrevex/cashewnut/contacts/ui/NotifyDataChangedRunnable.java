/*
 * Posted through runOnUiThread when the phone loop adds a new name, it makes the search result
 * adapter redraw.
 */
package com.torrevex.cashewnut.contacts.ui;

final class NotifyDataChangedRunnable implements Runnable {

    final ContactsParseRunnable parser;

    NotifyDataChangedRunnable(ContactsParseRunnable parser) {
        this.parser = parser;
    }

    @Override
    public final void run() {
        parser.task.search.resultAdapter.notifyDataSetChanged();
    }
}
