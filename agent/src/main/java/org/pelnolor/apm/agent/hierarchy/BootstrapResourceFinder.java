/*
 * Looks up resources in the bootstrap class loader by reflectively calling ClassLoader's
 * non-public getBootstrapResource method.
 */
package org.pelnolor.apm.agent.hierarchy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

class BootstrapResourceFinder extends ResourceFinder {

    /**
     * Reflective handle used to load resources from the bootstrap class loader.
     */
    private final Method bootstrapResourceMethod;

    /**
     * The trial call with "dummy" makes construction itself throw if the method is missing or
     * can't be invoked, instead of failing at each lookup.
     */
    BootstrapResourceFinder() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        this.bootstrapResourceMethod = ClassLoader.class.getDeclaredMethod("getBootstrapResource", String.class);
        bootstrapResourceMethod.setAccessible(true);

        // Test whether the reflection API still works
        bootstrapResourceMethod.invoke(null, "dummy");
    }

    @Override
    public URL findResource(String name) {
        // Any invocation failure is logged and reported as not found.
        try {
            return (URL) bootstrapResourceMethod.invoke(null, name);
        } catch (Exception e) {
            LOG.error(e.toString());
            return null;
        }
    }
}
