package org.evdevia.util.aop;

import java.util.HashMap;
import java.util.Map;

/**
 * Values bound by name to the current thread.
 */
public abstract class ThreadLocalManager {

    /**
     * One map per thread, created on the first bind and absent until then.
     */
    private static final ThreadLocal<Map<String, Object>> resources = new ThreadLocal<Map<String, Object>>();

    public static void bindResource(final String key, final Object value) {
        Map<String, Object> map = resources.get();
        if (map == null) {
            map = new HashMap<String, Object>();
            resources.set(map);
        }
        // A null value is stored as a binding, and getBoundResource cannot tell it from an unbound
        // key.
        map.put(key, value);
    }

    public static void unbindResource(final String key) {
        final Map<String, Object> map = resources.get();
        // Unbinding on a thread with nothing bound does nothing.
        if (map == null)
            return;
        map.remove(key);
        // nothing stays on a pooled thread once its last value is unbound
        if (map.isEmpty())
            resources.remove();
    }

    public static Object getBoundResource(final String key) {
        final Map<String, Object> map = resources.get();
        return map == null ? null : map.get(key);
    }
}
