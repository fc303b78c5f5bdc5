/*
 * Converts objects to bytes and back; both directions may throw IOException.
 */
package org.pelnolor.apm.agent.dc;

import java.io.IOException;

public interface Serializer {
	
	 byte[] serialize(Object obj) throws IOException;

	 Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException;

}
