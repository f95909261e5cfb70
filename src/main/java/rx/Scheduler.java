package rx;

import java.util.concurrent.TimeUnit;

import rx.functions.Action0;

/**
 * A {@code Scheduler} creates workers that execute actions.
 */
public abstract class Scheduler {

	/**
	 * Clock drift tolerance in nanoseconds, read in minutes from the
	 * {@code rx.scheduler.drift-tolerance} system property (default 15).
	 */
	static final long driftToleranceNanos = TimeUnit.MINUTES.toNanos(Long.getLong(
			"rx.scheduler.drift-tolerance", 15));

	/**
	 * Creates a {@link Scheduler.Worker} that executes actions.
	 * 
	 * @return the worker
	 */
	public abstract Worker createWorker();

	/**
	 * Gets the scheduler's current time.
	 * 
	 * @return the current time in milliseconds
	 */
	public long now() {
		// Wall-clock time, so it can jump backwards or forwards when the system clock is changed.
		return System.currentTimeMillis();
	}

	/**
	 * Executes scheduled actions; it is also a {@link Subscription}.
	 */
	public abstract static class Worker implements Subscription {

		/**
		 * Schedules an Action for execution.
		 * 
		 * @param action
		 *            Action to schedule
		 * @return a subscription to be able to prevent or cancel the execution of the action
		 */
		public abstract Subscription schedule(final Action0 action);

		/**
		 * Schedules an Action for execution at some point in the future.
		 * 
		 * @param action
		 *            the Action to schedule
		 * @param delayTime
		 *            time to wait before executing the action
		 * @param unit
		 *            the time unit of {@code delayTime}
		 * @return a subscription to be able to prevent or cancel the execution of the action
		 */
		public abstract Subscription schedule(final Action0 action, long delayTime, TimeUnit unit);

		/**
		 * Gets the worker's current time.
		 * 
		 * @return the current time in milliseconds
		 */
		public long now() {
			// Uses the same wall-clock source as Scheduler.now(), so both report times on one
			// scale.
			return System.currentTimeMillis();
		}
	}
}
