/*
 * Resource finder whose lookups all return null.
 */
package org.pelnolor.apm.agent.hierarchy;

import java.net.URL;

final class EmptyResourceFinder extends ResourceFinder {

    @Override
    public URL findResource(String name) {
        return null;
    }

}
