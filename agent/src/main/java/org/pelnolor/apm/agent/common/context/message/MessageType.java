/*
 * Kinds of traced messages, each with a fixed integer code that BaseMessage stores as its msgType
 * string; NullMessage uses -1.
 */
package org.pelnolor.apm.agent.common.context.message;

public enum MessageType {
	SeverletMessage(0),HttpClientMessage(1),JDBCMessage(2),MongoDBMessage(3),RedisMessage(4),JMSMessage(5),RabbitMQMessage(6),
	DubboMessage(7),ExceptionTraceMessage(8),EndPointMessage(9),AsynMessage(10),RocketMqMessage(11),CassandraMessage(12),ElasticSearchMessage(13),MemcachedMessage(14),NullMessage(-1);
	private int value;

	private MessageType(int value) {
		this.value = value;
	}
	public int getValue() {
		return value;
	}
}
