package org.pelnolor.apm.agent.dc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Java serialization of the payload frame. Holds no state, so one instance may serve all threads.
 */
public class DefaultMessageCodec implements Serializer {

	@Override
	public byte[] serialize(Object obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(obj);
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * Classes resolve through this codec's loader, so a reply is the ZeromqRuleMessage the
	 * receiver's instanceof sees, whatever the calling thread's loader.
	 */
	@Override
	public Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
			@Override
			protected Class resolveClass(ObjectStreamClass desc) throws ClassNotFoundException {
				return Class.forName(desc.getName(), false, DefaultMessageCodec.class.getClassLoader());
			}
		};
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
