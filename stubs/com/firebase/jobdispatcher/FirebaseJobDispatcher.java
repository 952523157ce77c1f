// Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher: hands jobs built by its job builder to its driver.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
	private final GooglePlayDriver driver;
	private final ValidationEnforcer validator = new ValidationEnforcer();

	public FirebaseJobDispatcher(GooglePlayDriver driver) {
		this.driver = driver;
	}

	public Job.Builder newJobBuilder() {
		return new Job.Builder(validator);
	}

	/** Schedules the job through the driver; 0 means scheduled. */
	public int schedule(Job job) {
		return driver.schedule(job);
	}

	static final class ValidationEnforcer {
		Job check(Job job) {
			if (job.service == null || job.tag == null || job.trigger == null) {
				throw new IllegalArgumentException("A job needs a service, a tag and a trigger");
			}
			return job;
		}
	}
}
