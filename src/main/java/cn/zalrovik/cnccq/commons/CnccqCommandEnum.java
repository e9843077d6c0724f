/*
 * Gives each command a fixed integer code from 20 to 31, read through getCode; the consumer passes
 * COMMIT and ROLLBACK to sendCmd.
 */
package cn.zalrovik.cnccq.commons;

/**
 * 命令枚举
 */
public enum CnccqCommandEnum {
	CONNECT_SERVER(20),
	DISCONNECT_SERVER(21),
	CREATE_SESSION(22),
	CLOSE(23),
	COMMIT(24),
	ROLLBACK(25),
	SEND_MESSAGE(26),
	RECEIVE_MESSAGE(27),
	CREATE_QUEUE_CONNECTION(28),
	CREATE_PRODUCER(29),
	CREATE_CONSUMER(30),
	GET_MESSAGE_NUMBER(31);
	
	private int code;
	
	private CnccqCommandEnum(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
