/*
 * Static, unsynchronized registry shared by all callers: accessors grouped in lists by target
 * name, and class bytes stored by name. AccessorClassVisitor registers accessors, and lookups by
 * target read them back.
 */
package org.pelnolor.apm.agent.instrument.aspect.accessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccessorCache {
    private static Map accessorsByTarget = new HashMap();
    private static Map classBytes = new HashMap();

    public static void register(Accessor accessor) {
        // The first accessor for a target creates its list; later ones, duplicates included, are
        // appended to it.
        if (accessorsByTarget.get(accessor.getTarget()) == null) {
            accessorsByTarget.put(accessor.getTarget(), new ArrayList());
        }
        ((List)accessorsByTarget.get(accessor.getTarget())).add(accessor);
    }

    public static boolean hasAccessors(String target) {
        return accessorsByTarget.containsKey(target);
    }

    public static void putBytes(String name,byte[] clsBytes){
        classBytes.put(name,clsBytes);
    }
    public static byte[] getBytes(String name){
        return (byte[]) classBytes.get(name);
    }
    public static int size() {
        // Counts targets, not accessors.
        return accessorsByTarget.size();
    }

    public static String listTargets() {
        return accessorsByTarget.keySet().toString();
    }

    /**
     * Null when nothing was registered for the target.
     */
    public static List getAccessors(String target) {
        return (List)accessorsByTarget.get(target);
    }
}
