/*
 * Holds a search task but does nothing when run; posting it changes no state.
 */
package com.torrevex.cashewnut.contacts.ui;

final class NoopRunnable implements Runnable {

    final SingleContactSearch.SearchTask task;

    NoopRunnable(SingleContactSearch.SearchTask task) {
        this.task = task;
    }

    @Override
    public final void run() {

    }
}
