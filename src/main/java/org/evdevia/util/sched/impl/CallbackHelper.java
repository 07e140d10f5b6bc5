package org.evdevia.util.sched.impl;

import org.evdevia.util.sched.HasCallback;

/**
 * Looks up the callback carried by a job that {@link HasCallback}.
 */
public abstract class CallbackHelper {

    /**
     * @return the delegate's callback if the delegate {@link HasCallback} and the callback is of the given type,
     *         else <code>null</code>
     */
    public static <T> T getCallbackOfType(final Object delegate, final Class<T> type) {
        // A null delegate fails instanceof and gives null.
        if (delegate instanceof HasCallback) {
            final Object callback = ((HasCallback<?>) delegate).getCallback();
            // isInstance rejects a null callback, so that case gives null as well.
            if (type.isInstance(callback))
                return type.cast(callback);
        }
        return null;
    }
}
