/*
 * Clears the fragment's exitPending flag, so the next back press again only shows the exit hint.
 */
package com.torrevex.cashewnut.account;

final class ResetExitRunnable implements Runnable {
    final LoginFragment fragment;

    ResetExitRunnable(LoginFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.exitPending = false;
    }
}
