/*
 * Wraps RxJava 1 types in small base classes for Android. SubjectHolder forwards values to an
 * optional subject until it is released. The subscriber classes log completion and error messages
 * through Android Log. RequestSubscription ties a Request to a subscriber so that the request
 * hears about it when the subscription ends.
 */
package io.evnera.absolut.reactive;

import android.util.Log;

/**
 * Namespace holder for reactive abstractions.
 */
public class Reactive {
    /** Base holding a source observable. */
    public static abstract class Base<In, Out> {
        protected rx.Observable<Out> observable = null;
    }

    /**
     * Subject to broadcast values.
     */
    public abstract static class SubjectHolder<T> {
        protected rx.subjects.Subject<T, T> subject = null;

        public SubjectHolder(rx.subjects.Subject<T, T> subject) {
            this.subject = subject;
        }

        public rx.Subscription subscribe(rx.Subscriber<T> subscriber) {
            // Returns null when the holder was built without a subject or after release has
            // cleared it.
            return (subject != null) ? subject.subscribe(subscriber) : null;
        }

        public void onStart() {
            Log.v("ReactiveX.Subject", "");
        }

        /**
         * Values sent after release are dropped without notice.
         */
        public void onNext(T value) {
            if (subject != null) {
                subject.onNext(value);
            }
        }

        /**
         * The returned Subscription is discarded, so this listener ends only through release or
         * its own unsubscribe.
         */
        public void setListener(rx.Subscriber<T> listener) {
            subscribe(listener);
        }

        /** Completes the subject, which ends its subscribers, and drops it. */
        public void release() {
            if (subject != null) {
                // Nulling the subject after completion makes a second release, and any later
                // onNext or subscribe, a no-op.
                subject.onCompleted();
                subject = null;
            }
        }
    }

    /**
     * Request bound to a subscriber.
     */
    public static abstract class Request<In extends RequestSubscriber<Out>, Out> {
        protected int priority = -1;

        public Request(int deliveryPriority) {
            priority = deliveryPriority;
        }

        public void onStart() {
        }

        /**
         * Receives the subscriber and an error; RequestSubscription always passes null as the
         * error.
         */
        public abstract void onResult(BaseSubscriber subscriber, Throwable error);

        public void onEnd() {
        }
    }

    /**
     * Stream subscriber for request outcomes.
     */
    public static class RequestSubscriber<Out> extends BaseSubscriber<Out> {
        @Override
        public void onCompleted() {
            Log.v("ReactiveX.Request", "");
        }

        @Override
        public void onNext(Out value) {
        }

        @Override
        public void onError(Throwable throwable) {
            // Only the throwable's message is logged, not its stack trace.
            Log.e("ReactiveX.Request", (throwable != null) ? throwable.getMessage() : null);
        }
    }

    /**
     * Stream subscriber.
     */
    public static class BaseSubscriber<T> extends rx.Subscriber<T> {
        @Override
        public void onCompleted() {
            Log.v("ReactiveX.Subscriber", "");
        }

        @Override
        public void onNext(T value) {
        }

        @Override
        public void onError(Throwable throwable) {
            Log.e("ReactiveX.Subscriber", (throwable != null) ? throwable.getMessage() : null);
        }
    }

    /**
     * Subscription that reports to its request when unsubscribed.
     */
    public static class RequestSubscription implements rx.Subscription {
        protected boolean unsubscribed = false;
        protected Request request = null;
        protected BaseSubscriber subscriber = null;

        public RequestSubscription(Request request, BaseSubscriber subscriber) {
            this.request = request;
            this.subscriber = subscriber;
            // Adding this to the subscriber means unsubscribing the subscriber also calls
            // unsubscribe here, which reports to the request.
            subscriber.add(this);
        }

        @Override
        public void unsubscribe() {
            // The flag is set only after onResult returns. Sequential calls therefore report once,
            // but if onResult throws, the flag stays false and a later call reports again.
            if (!unsubscribed) {
                request.onResult(subscriber, null);
                unsubscribed = true;
            }
        }

        @Override
        public boolean isUnsubscribed() {
            return unsubscribed;
        }
    }
}
