package com.torrevex.cashewnut.account;

/**
 * Resets the back pressed state in the signin screen
 */
final class ResetBackPressRunnable implements Runnable {
    final SigninFragment fragment;

    ResetBackPressRunnable(SigninFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Runs 2000 ms after the first back press; after that, exiting needs two presses again.
        fragment.backPressed = false;
    }
}
