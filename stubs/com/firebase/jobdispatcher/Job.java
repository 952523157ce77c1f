// Stand-in for Firebase JobDispatcher's Job and its Builder.
package com.firebase.jobdispatcher;

/**
 * Unlike the library's Job, this stub's job also carries the driver that scheduled it and a retry
 * count, which GooglePlayDriver and JobService use to finish or reschedule it with back-off.
 */
public final class Job implements JobParameters {
	final Class<? extends JobService> service;
	final String tag;
	final JobTrigger.ExecutionWindowTrigger trigger;
	final int[] constraints;
	final RetryStrategy retry;
	final boolean replaceCurrent;
	GooglePlayDriver driver;
	int retries;

	Job(Builder builder) {
		service = builder.service;
		tag = builder.tag;
		trigger = builder.trigger;
		constraints = builder.constraints == null ? new int[0] : builder.constraints;
		retry = builder.retryStrategy == null ? RetryStrategy.DEFAULT_EXPONENTIAL : builder.retryStrategy;
		replaceCurrent = builder.j;
	}

	@Override
	public String getTag() {
		return tag;
	}

	public static final class Builder {
		private final FirebaseJobDispatcher.ValidationEnforcer validator;
		private Class<? extends JobService> service;
		private String tag;
		private JobTrigger.ExecutionWindowTrigger trigger;
		private int[] constraints;
		private RetryStrategy retryStrategy;
		/** A flag the app sets; here a job scheduled again under its tag replaces the one pending. */
		public boolean j;

		Builder(FirebaseJobDispatcher.ValidationEnforcer validator) {
			this.validator = validator;
		}

		public Builder setService(Class<? extends JobService> service) {
			this.service = service;
			return this;
		}

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public Builder setTrigger(JobTrigger.ExecutionWindowTrigger trigger) {
			this.trigger = trigger;
			return this;
		}

		public Builder setRetryStrategy(RetryStrategy retryStrategy) {
			this.retryStrategy = retryStrategy;
			return this;
		}

		/** Kept for the app's call; this stand-in ignores it. */
		public Builder setLifetime(int lifetime) {
			return this;
		}

		public Builder setConstraints(int... constraints) {
			this.constraints = constraints;
			return this;
		}

		public Job build() {
			return validator.check(new Job(this));
		}
	}
}
