// Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher (obfuscated e): its driver (a) and job validator (b).
package com.firebase.jobdispatcher;

public final class e {
	public final g a;
	public final Validator b = new Validator();

	public e(g driver) {
		a = driver;
	}

	public static final class Validator {
		l check(l job) {
			if (job.service == null || job.tag == null || job.trigger == null) {
				throw new IllegalArgumentException("A job needs a service, a tag and a trigger");
			}
			return job;
		}
	}
}
