/*
 * Serializable envelope pairing an agent id and a transaction id with a list of results.
 */
package org.pelnolor.apm.agent.common.context.message;

import java.io.Serializable;
import java.util.List;

public class SelectResultMessage implements Serializable {
	
	/**
	 * Fixed serialVersionUID; Java deserialization accepts a stream only when this value matches.
	 */
	private static final long serialVersionUID = -4143309853184540625L;
	
	private String agentId;
	
	private String transactionId;
	
	private List resultList;

	public SelectResultMessage(String agentId, String transactionId,
			List resultList) {
		this.agentId = agentId;
		this.transactionId = transactionId;
		this.resultList = resultList;
	}

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public List getResultList() {
		return resultList;
	}

	public void setResultList(List resultList) {
		this.resultList = resultList;
	}

	/**
	 * Includes the result list's own toString output, so the text grows with the results.
	 */
	@Override
	public String toString() {
		return "SelectResultMessage [agentId=" + agentId + ", transactionId="
				+ transactionId + ", resultList=" + resultList + "]";
	}
	
	
}
