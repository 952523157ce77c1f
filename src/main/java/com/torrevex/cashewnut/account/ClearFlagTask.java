/*
 * When run, sets the given fragment's inProgress field back to false.
 */
package com.torrevex.cashewnut.account;

final class ClearFlagTask implements Runnable {
    final AccountSelectFragment fragment;

    ClearFlagTask(AccountSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.inProgress = false;
    }
}
