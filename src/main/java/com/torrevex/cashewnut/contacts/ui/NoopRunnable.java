package com.torrevex.cashewnut.contacts.ui;

/**
 * Runnable whose run does nothing; the held task is not read here.
 */
final class NoopRunnable implements Runnable {

    final SingleContactSearch.SearchTask activity;

    NoopRunnable(SingleContactSearch.SearchTask activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {

    }
}
