/*
 * Message for an outgoing HTTP call. It adds the target url, a list of SQL strings collected
 * during the call, and a finished flag that starts true.
 */
package org.pelnolor.apm.agent.common.context.message;

import java.util.ArrayList;
import java.util.List;

public final class HttpClientMessage extends BaseMessage {
	
	private List sqls = new ArrayList();
	private String url;
	private transient boolean finished = true;
	
	public HttpClientMessage(MessageType type, String className,
			String methodName, String methodDescriptor) {
		super(type, className, methodName, methodDescriptor);
	}
	public void addSqls(final List sql){
		this.sqls.addAll(sql);
	}
	public void addSql(final String sql){
		// Null SQL is ignored here, while addSqls adds every element of the given list, nulls
		// included.
		if(sql==null){
			return;
		}
		this.sqls.add(sql);
	}
	
	public void setUrl(final String url) {
		this.url = url;
	}
	public List getSqls() {
		return sqls;
	}
	public String getUrl() {
		return url;
	}
	public void setFinished(final boolean finished) {
		this.finished = finished;
	}
	public boolean isFinished() {
		return finished;
	}
}
