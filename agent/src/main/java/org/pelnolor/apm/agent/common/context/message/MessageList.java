/*
 * Holds one process-wide list of messages; each single call on the list is synchronized through
 * Collections.synchronizedList.
 */
package org.pelnolor.apm.agent.common.context.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageList {
	
	public final static List messages = Collections.synchronizedList(new ArrayList());
}
