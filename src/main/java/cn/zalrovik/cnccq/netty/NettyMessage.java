/*
 * Holds one request or reply exchanged over the Netty channel as plain mutable fields. CnccqEncode
 * reads command, queue manager, queue name, token, priority, message id, send time and body to
 * build an outgoing frame. CnccqDecoder fills a fresh instance through its setters with the
 * reply's codes, token, message count, ids, priority, times and body. The constructors cover the
 * field combinations requests need; fields they leave out keep their defaults of null or zero,
 * which the encoder writes as zero-filled slots.
 */
package cn.zalrovik.cnccq.netty;

import cn.zalrovik.cnccq.commons.CnccqCommandEnum;
import cn.zalrovik.cnccq.jms.ByteSequence;
import cn.zalrovik.cnccq.jms.CnccqMessage;

import javax.jms.JMSException;

public class NettyMessage {
    private CnccqCommandEnum command;
    private String queueManager;
    private String queueName;
    /**
     * Taken from a reply header by the decoder and written into a request header by the encoder;
     * zero unless a constructor or setter supplies it.
     */
    private int token;
    private int priority;
    private String msgId;
    private String cmsgId;
    /**
     * Epoch value; the encoder treats zero as "use the current time", and values set by the
     * decoder have whole-second precision because they come from a seconds-resolution date string.
     */
    private long sendTime;//毫秒
    /**
     * Filled only by the decoder, from the reply's transfer date and time fields; stays zero when
     * the date field is blank.
     */
    private long transTime;
    /**
     * Both codes are copied as read from a reply header; the encoder never sends them.
     */
    private int actCode;
    private int errorCode;
    /**
     * Count read from a reply header; the encoder does not write it.
     */
    private int msgNum;
    private ByteSequence byteSequence;
    /**
     * Set by the decoder to the body's byte count; the encoder ignores it and measures the body
     * from byteSequence instead.
     */
    private int msgLength;

    public int getMsgNum() {
        return msgNum;
    }

    public void setMsgNum(int msgNum) {
        this.msgNum = msgNum;
    }

    public int getActCode() {
        return actCode;
    }

    public void setActCode(int actCode) {
        this.actCode = actCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getMsgLength() {
        return msgLength;
    }

    public void setMsgLength(int msgLength) {
        this.msgLength = msgLength;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getTransTime() {
        return transTime;
    }

    public void setTransTime(long transTime) {
        this.transTime = transTime;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getCmsgId() {
        return cmsgId;
    }

    public void setCmsgId(String cmsgId) {
        this.cmsgId = cmsgId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getToken() {
        return token;
    }

    public void setToken(int token) {
        this.token = token;
    }

    public ByteSequence getByteSequence() {
        return byteSequence;
    }

    public void setByteSequence(ByteSequence byteSequence) {
        this.byteSequence = byteSequence;
    }

    public CnccqCommandEnum getCommand() {
        return command;
    }

    public void setCommand(CnccqCommandEnum command) {
        this.command = command;
    }

    public String getQueueManager() {
        return queueManager;
    }

    public void setQueueManager(String queueManager) {
        this.queueManager = queueManager;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    /**
     * Used by the decoder, which populates the instance through setters.
     */
    public NettyMessage() {
    }

    /**
     * Copies the priority and content of a JMS message; a JMSException from getJMSPriority is
     * passed on, and token and message id stay unset.
     */
    public NettyMessage(CnccqCommandEnum command, String queueManager, String queueName, CnccqMessage cnccqMessage) throws JMSException {
        this.command = command;
        this.queueManager = queueManager;
        this.queueName = queueName;
        this.priority = cnccqMessage.getJMSPriority();
        this.byteSequence = cnccqMessage.getContent();
    }

    public NettyMessage(CnccqCommandEnum command, String queueManager, String queueName) {
        this.command = command;
        this.queueManager = queueManager;
        this.queueName = queueName;
    }

    public NettyMessage(CnccqCommandEnum command, String queueManager, String queueName, String msgId) {
        this.command = command;
        this.queueManager = queueManager;
        this.queueName = queueName;
        this.msgId = msgId;
    }

    public NettyMessage(CnccqCommandEnum command, String queueManager, String queueName, String msgId, ByteSequence byteSequence) {
        this.command = command;
        this.queueManager = queueManager;
        this.queueName = queueName;
        this.msgId = msgId;
        this.byteSequence = byteSequence;
    }

    public NettyMessage(CnccqCommandEnum command, String queueManager, String queueName, int priority, String msgId, ByteSequence byteSequence) {
        this.command = command;
        this.queueManager = queueManager;
        this.queueName = queueName;
        this.priority = priority;
        this.msgId = msgId;
        this.byteSequence = byteSequence;
    }

    /**
     * Builds a request with a token and message id but no body, so the encoder writes a zero body
     * length.
     */
    public NettyMessage(CnccqCommandEnum command, String queueManager, String queueName, int token, String msgId) {
        this.command = command;
        this.queueManager = queueManager;
        this.queueName = queueName;
        this.token = token;
        this.msgId = msgId;
    }

    public NettyMessage(CnccqCommandEnum command, String queueManager, String queueName, int token, int priority, String msgId, ByteSequence byteSequence) {
        this.command = command;
        this.queueManager = queueManager;
        this.queueName = queueName;
        this.token = token;
        this.priority = priority;
        this.msgId = msgId;
        this.byteSequence = byteSequence;
    }

    @Override
    public String toString() {
        return "NettyMessage{" +
                "command=" + command +
                ", queueManager='" + queueManager + '\'' +
                ", queueName='" + queueName + '\'' +
                ", token=" + token +
                ", priority=" + priority +
                ", msgId='" + msgId + '\'' +
                ", cmsgId='" + cmsgId + '\'' +
                ", sendTime=" + sendTime +
                ", transTime=" + transTime +
                ", actCode=" + actCode +
                ", errorCode=" + errorCode +
                ", msgNum=" + msgNum +
                ", byteSequence=" + byteSequence +
                ", msgLength=" + msgLength +
                '}';
    }
}
