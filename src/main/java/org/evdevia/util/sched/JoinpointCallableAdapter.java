/*
 * Adapts an AOP Alliance Joinpoint to a Callable so that a scheduler can run it: call proceeds the
 * joinpoint and returns whatever it returned.
 */
package org.evdevia.util.sched;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.Callable;

import org.aopalliance.intercept.Joinpoint;

/**
 * A {@link Callable} proceeding a {@link Joinpoint} and returning its result.
 */
public class JoinpointCallableAdapter implements Callable<Object> {

    private final Joinpoint joinpoint;

    public JoinpointCallableAdapter(final Joinpoint joinpoint) {
        this.joinpoint = joinpoint;
    }

    public Object call() throws Exception {
        try {
            return joinpoint.proceed();
        } catch (final Exception | Error e) {
            throw e;
        } catch (final Throwable t) {
            throw new UndeclaredThrowableException(t);
        }
    }
}
