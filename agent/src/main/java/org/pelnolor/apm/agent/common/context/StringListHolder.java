/*
 * Wraps a single mutable list, created empty, for per-thread storage.
 */
package org.pelnolor.apm.agent.common.context;

import java.util.ArrayList;
import java.util.List;

class StringListHolder
{
	List list;
	
	
    StringListHolder()
    {
    	list = new ArrayList();
    }

}
