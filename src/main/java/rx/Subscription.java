package rx;

/**
 * Allows unsubscribing and checking whether unsubscribed.
 */
public interface Subscription {
	/**
	 * Stops the receipt of notifications.
	 */
	void unsubscribe();

	/**
	 * Tells whether unsubscribe has already been applied to this subscription.
	 */
	boolean isUnsubscribed();
}
