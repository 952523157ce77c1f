// Stand-in for the Sinch SDK's entry point: builds a SinchClient of this device for a context and a user id.
package com.sinch.android.rtc;

import android.content.Context;

public final class Sinch {
	public static Builder getSinchClientBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private Context context;
		private String userId;

		public Builder context(Context context) {
			this.context = context;
			return this;
		}

		public Builder userId(String userId) {
			this.userId = userId;
			return this;
		}

		public SinchClient build() {
			return new SinchClient(context, userId);
		}
	}
}
