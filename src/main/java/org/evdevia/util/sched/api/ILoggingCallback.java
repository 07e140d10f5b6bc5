package org.evdevia.util.sched.api;

/**
 * A logging callback, propagated to a job's thread under the key
 * <code>org.evdevia.util.sched::ILoggingCallback</code>.
 */
public interface ILoggingCallback {
}
