package rx;

import rx.internal.util.SubscriptionList;

/**
 * Receives notifications as an {@link Observer} and permits manual unsubscribing from its subscriptions.
 *
 * @param <T>
 *            the {@link Observer}'s item type
 */
public abstract class Subscriber<T> implements Observer<T>, Subscription {

    /**
     * Shared with the parent when built with sharing, so unsubscribing either one unsubscribes
     * both.
     */
    private final SubscriptionList subscriptions;
    /* protected by `this` */
    private Producer producer;
    /* protected by `this` */
    private long requested = Long.MIN_VALUE; // default to - not set
    private final Subscriber<?> parent;

    /**
     * Construct a Subscriber with its own {@link SubscriptionList}.
     */
    protected Subscriber() {
        this(null, false);
    }

    /**
     * Construct a Subscriber by wrapping the given {@link Subscriber}.
     * <p>
     * The {@link SubscriptionList} is shared with the given subscriber as well.
     * 
     * @param parent
     *            the {@link Subscriber} to wrap
     */
    protected Subscriber(Subscriber<?> parent) {
        this(parent, true);
    }

    /**
     * Construct a Subscriber by wrapping the given {@link Subscriber}. If {@code shareSubscriptions} is set to true
     * and {@code parent} is not null, the {@link SubscriptionList} will be shared with the given subscriber.
     * 
     * @param parent
     *            the {@link Subscriber} to wrap
     * @param shareSubscriptions
     *            {@code true} to share the subscriptions of the given subscriber; {@code false} to not share.
     */
    protected Subscriber(Subscriber<?> parent, boolean shareSubscriptions) {
        this.parent = parent;
        this.subscriptions = shareSubscriptions && parent != null ? parent.subscriptions : new SubscriptionList();
    }

    /**
     * Adds {@code n} to the requested count, capping it at {@link Long#MAX_VALUE} on overflow.
     */
    private void addToRequested(long n) {
        // Long.MIN_VALUE marks "nothing requested yet", so the first request replaces it instead
        // of being added to it.
        if (requested == Long.MIN_VALUE) {
            requested = n;
        } else {
            // Two large requests can wrap past Long.MAX_VALUE; for example, MAX_VALUE + 1 is
            // negative, so the count is capped instead.
            final long total = requested + n;
            // check if overflow occurred
            if (total < 0) {
                requested = Long.MAX_VALUE;
            } else {
                requested = total;
            }
        }
    }

    /**
     * Request a certain maximum number of emitted items. If a producer is set the request is passed to it,
     * otherwise it is added to the pending requested count.
     * 
     * @param n
     *            the maximum number of items you want to receive at this time, or
     *            2^63-1 ({@link Long#MAX_VALUE}) for no limit
     * @throws IllegalArgumentException
     *             if {@code n} is negative
     */
    protected final void request(long n) {
        // Zero is accepted; from the unset state it records 0, which then stops setProducer from
        // handing the producer to the parent.
        if (n < 0) {
            throw new IllegalArgumentException("number requested cannot be negative: " + n);
        }

        // if producer is set then we will request from it
        // otherwise we increase the requested count by n
        Producer producerToRequestFrom;
        // The lock pairs with setProducer: a request is either counted before the producer is
        // stored and included in its first request, or forwarded to that producer.
        synchronized (this) {
            if (producer != null) {
                producerToRequestFrom = producer;
            } else {
                addToRequested(n);
                return;
            }
        }
        // after releasing lock (we should not make requests holding a lock)
        producerToRequestFrom.request(n);
    }

    /**
     * Can be overridden to perform some initialization.
     */
    public void onStart() {
        // do nothing by default
    }

    /**
     * Sets the {@link Producer} for this subscriber.
     * <p>
     * If there is a parent and nothing has been requested yet, the producer is passed on to the parent; otherwise
     * the producer is asked for the requested count, or {@link Long#MAX_VALUE} if none was requested.
     */
    public void setProducer(Producer producer) {
        long toRequest;
        boolean passToSubscriber = false;
        synchronized (this) {
            toRequest = requested;
            this.producer = producer;
            // Only a subscriber that has requested nothing hands the producer up, so the parent's
            // requests drive it.
            if (parent != null && toRequest == Long.MIN_VALUE) {
                passToSubscriber = true;
            }
        }
        // do after releasing lock
        if (passToSubscriber) {
            // Called outside the lock so this subscriber's lock is not held while the parent takes
            // its own.
            parent.setProducer(this.producer);
        } else {
            // we execute the request with whatever has been requested (or Long.MAX_VALUE)
            if (toRequest == Long.MIN_VALUE) {
                // No request was ever made, so the producer is asked for an unbounded amount.
                this.producer.request(Long.MAX_VALUE);
            } else {
                this.producer.request(toRequest);
            }
        }

    }

    /**
     * Adds a {@link Subscription} to this Subscriber's list of subscriptions.
     * 
     * @param s
     *            the {@code Subscription} to add
     */
    public final void add(Subscription s) {
        subscriptions.add(s);
    }

    @Override
    public final void unsubscribe() {
        subscriptions.unsubscribe();
    }

    /**
     * Indicates whether this Subscriber has unsubscribed from its list of subscriptions.
     * 
     * @return {@code true} if this Subscriber has unsubscribed from its subscriptions, {@code false} otherwise
     */
    @Override
    public final boolean isUnsubscribed() {
        return subscriptions.isUnsubscribed();
    }

}
