/*
 * Clears a CashewIdFragment's exitPending flag, so the next back press shows the warning again
 * instead of exiting.
 */
package com.torrevex.cashewnut.account;

final class ExitResetRunnable
	implements Runnable
{

	final CashewIdFragment owner;

	ExitResetRunnable(CashewIdFragment aCashewIdFragment)
	{
		owner = aCashewIdFragment;
	}

	public final void run()
	{
		owner.exitPending = false;
	}
}
