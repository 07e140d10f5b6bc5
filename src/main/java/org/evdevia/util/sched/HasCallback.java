package org.evdevia.util.sched;

/**
 * A job that carries a callback.
 * 
 * @param <T>
 *            the type of the callback
 */
public interface HasCallback<T> {

    /**
     * May return any object; CallbackHelper checks the type before using it.
     */
    T getCallback();
}
