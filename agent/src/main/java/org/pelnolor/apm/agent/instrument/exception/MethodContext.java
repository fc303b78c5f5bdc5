/*
 * Captures the local variables of one executing method for exception reports. The constructor
 * fetches the method's name list from MethodExceptionStack. addLocalVar records a named,
 * serialized value for each slot above the argument count, but skips recording when the thread has
 * no stack state or is marked to skip processing.
 */
package org.pelnolor.apm.agent.instrument.exception;

import java.util.ArrayList;
import java.util.List;

import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.annotation.JSONField;
import org.pelnolor.apm.agent.hierarchy.Serializer;

/**
 * 方法堆栈上下文
 */
public class MethodContext {
	private String methodIdentifier;
	private List localVars;
	/**
	 * The same list object is shared by every context with this method identifier.
	 */
	private transient List localVarNameList;

	public MethodContext(String methodIdentifier) {
		this.localVars = new ArrayList();
		setMethodIdentifier(methodIdentifier);
		this.localVarNameList = MethodExceptionStack.getMethodVarList(methodIdentifier);
	}

	public List getLocalVars() {
		return this.localVars;
	}

	public void setLocalVars(List localVars) {
		this.localVars = localVars;
	}

	@JSONField(serialize = false)
	public List getLocalVarNames() {
		return this.localVarNameList;
	}

	public void setLocalVarNameList(List localVarNameList) {
		this.localVarNameList = localVarNameList;
	}

	public void addLocalVar(int var, int argc, Object instance) {
		if (MethodExceptionStack.skipProcessMethod()) {
			return;
		}
		String varName = null;
		if(var > argc) {
			if ((this.localVarNameList.size() <= var)
					|| ((varName = (String) this.localVarNameList.get(var)) == null)) {

				// For example, an Integer in slot 5 with no recorded name is named Integer5, and a
				// null value is named null.
				varName =  instance == null ? "null" : instance.getClass().getSimpleName() + var;
			}
			localVars.add(new LocalVariable(varName, Serializer.toXml(instance)));
		}
	}

	public String getMethodIdentifier() {
		return this.methodIdentifier;
	}

	public void setMethodIdentifier(String methodIdentifier) {
		this.methodIdentifier = methodIdentifier;
	}

	public void clearVarNames() {
		this.localVarNameList = null;
	}

	public void clearVars() {
		this.localVars = null;
	}
}
