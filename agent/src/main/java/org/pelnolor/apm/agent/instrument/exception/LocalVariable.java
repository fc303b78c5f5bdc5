/*
 * Pairs a local variable's name with its captured value; MethodContext stores the result of
 * Serializer.toXml as the value.
 */
package org.pelnolor.apm.agent.instrument.exception;

public class LocalVariable {

	private String name;
	private Object value;

	public LocalVariable(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

}
