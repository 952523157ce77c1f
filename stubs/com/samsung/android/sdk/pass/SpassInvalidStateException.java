// Stand-in for Samsung Pass's SpassInvalidStateException: a request the fingerprint state refuses; getType says why (1 = denied).
package com.samsung.android.sdk.pass;

public class SpassInvalidStateException extends IllegalStateException {
	private final int type;

	public SpassInvalidStateException(String message, int type) {
		super(message);
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
