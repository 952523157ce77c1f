/*
 * Checked exception that carries only a message; callers must declare or catch it.
 */
package com.torrevex.cashewnut;

public class CashewnutException extends Exception {
	public CashewnutException(String message) {
		super(message);
	}
}
