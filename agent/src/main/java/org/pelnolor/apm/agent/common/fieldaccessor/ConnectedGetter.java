/*
 * Accessor interface whose annotation names the connected field of the JDK HttpURLConnection class
 * as its target.
 */
package org.pelnolor.apm.agent.common.fieldaccessor;

import org.pelnolor.apm.agent.instrument.annotation.FieldAccessor;

@FieldAccessor(target="sun/net/www/protocol/http/HttpURLConnection", field="connected")
public interface ConnectedGetter {
	boolean _hc_isConnected();
}
