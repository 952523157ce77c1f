// Stand-in for Firebase JobDispatcher's Job (obfuscated l) and its Builder (l.a).
package com.firebase.jobdispatcher;

public final class l implements JobParameters {
	final Class<? extends JobService> service;
	final String tag;
	final u.a trigger;
	final int[] constraints;
	final t retry;
	final boolean replaceCurrent;
	g driver;
	int retries;

	l(a builder) {
		service = builder.b;
		tag = builder.d;
		trigger = builder.e;
		constraints = builder.g == null ? new int[0] : builder.g;
		retry = builder.h == null ? t.a : builder.h;
		replaceCurrent = builder.j;
	}

	@Override
	public String getTag() {
		return tag;
	}

	public static final class a {
		private final e.Validator validator;
		public Class<? extends JobService> b;
		public String d;
		public u.a e;
		public int f;
		public int[] g;
		public t h;
		public boolean j;

		public a(e.Validator validator) {
			this.validator = validator;
		}

		public l j() {
			return validator.check(new l(this));
		}
	}
}
