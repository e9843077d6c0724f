/*
 * Holds a message's header values and its body as a ByteSequence. Message ID, correlation ID,
 * arrival time, delivery time and priority are plain fields read and written through the JMS
 * accessors, with no checks and no defaults beyond Java's: null strings and zero numbers until
 * set. The body is set and read only through setContent and getContent, and clearBody drops it.
 */
package cn.zalrovik.cnccq.jms;

import java.util.Enumeration;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * cnccq消息，保存消息头及消息体
 */
public class CnccqMessage implements Message {

    /**
     * Never generated here: null until setJMSMessageID is called.
     */
    private String messageId;

    /**
     * Only the String form is kept; the byte-array correlation accessors do not use this field.
     */
    private String correlationId;

    /**
     * 到达时间(毫秒)
     */
    private long timestamp;

    /**
     * 发送时间(毫秒)，0表示发送时取当前时间
     */
    private long deliveryTime;

    /**
     * Any int is stored as given, with no clamp to the JMS range of 0 to 9; for example 12 stays
     * 12.
     */
    private int priority;

    /**
     * Null until setContent is called and again after clearBody, so readers of getContent must
     * allow for null.
     */
    private ByteSequence content;

    /**
     * Returns the stored object itself, so changes to its data array show up in this message.
     */
    public ByteSequence getContent() {
        return content;
    }

    /**
     * Takes the object as it is, null included.
     */
    public void setContent(ByteSequence content) {
        this.content = content;
    }

    @Override
    public String getJMSMessageID() {
        return messageId;
    }

    @Override
    public void setJMSMessageID(String id) {
        this.messageId = id;
    }

    @Override
    public long getJMSTimestamp() {
        // Returns the stored value; this class never fills in the arrival time itself.
        return timestamp;
    }

    @Override
    public void setJMSTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
        return null;
    }

    @Override
    public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException {
    }

    @Override
    public void setJMSCorrelationID(String correlationID) {
        this.correlationId = correlationID;
    }

    @Override
    public String getJMSCorrelationID() {
        return correlationId;
    }

    @Override
    public Destination getJMSReplyTo() throws JMSException {
        return null;
    }

    @Override
    public void setJMSReplyTo(Destination replyTo) throws JMSException {
    }

    @Override
    public Destination getJMSDestination() throws JMSException {
        return null;
    }

    @Override
    public void setJMSDestination(Destination destination) throws JMSException {
    }

    @Override
    public int getJMSDeliveryMode() throws JMSException {
        return 0;
    }

    @Override
    public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
    }

    @Override
    public boolean getJMSRedelivered() throws JMSException {
        return false;
    }

    @Override
    public void setJMSRedelivered(boolean redelivered) throws JMSException {
    }

    @Override
    public String getJMSType() throws JMSException {
        return null;
    }

    @Override
    public void setJMSType(String type) throws JMSException {
    }

    @Override
    public long getJMSExpiration() throws JMSException {
        return 0;
    }

    @Override
    public void setJMSExpiration(long expiration) throws JMSException {
    }

    @Override
    public long getJMSDeliveryTime() {
        // Stays 0 unless set; this class never replaces 0 with the current time.
        return deliveryTime;
    }

    @Override
    public void setJMSDeliveryTime(long deliveryTime) {
        // No check on the value, so negative or past times are kept as given.
        this.deliveryTime = deliveryTime;
    }

    @Override
    public int getJMSPriority() {
        return priority;
    }

    @Override
    public void setJMSPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public void clearProperties() throws JMSException {
    }

    @Override
    public boolean propertyExists(String name) throws JMSException {
        return false;
    }

    @Override
    public boolean getBooleanProperty(String name) throws JMSException {
        return false;
    }

    @Override
    public byte getByteProperty(String name) throws JMSException {
        return 0;
    }

    @Override
    public short getShortProperty(String name) throws JMSException {
        return 0;
    }

    @Override
    public int getIntProperty(String name) throws JMSException {
        return 0;
    }

    @Override
    public long getLongProperty(String name) throws JMSException {
        return 0;
    }

    @Override
    public float getFloatProperty(String name) throws JMSException {
        return 0;
    }

    @Override
    public double getDoubleProperty(String name) throws JMSException {
        return 0;
    }

    @Override
    public String getStringProperty(String name) throws JMSException {
        return null;
    }

    @Override
    public Object getObjectProperty(String name) throws JMSException {
        return null;
    }

    @Override
    public Enumeration getPropertyNames() throws JMSException {
        return null;
    }

    @Override
    public void setBooleanProperty(String name, boolean value) throws JMSException {
    }

    @Override
    public void setByteProperty(String name, byte value) throws JMSException {
    }

    @Override
    public void setShortProperty(String name, short value) throws JMSException {
    }

    @Override
    public void setIntProperty(String name, int value) throws JMSException {
    }

    @Override
    public void setLongProperty(String name, long value) throws JMSException {
    }

    @Override
    public void setFloatProperty(String name, float value) throws JMSException {
    }

    @Override
    public void setDoubleProperty(String name, double value) throws JMSException {
    }

    @Override
    public void setStringProperty(String name, String value) throws JMSException {
    }

    @Override
    public void setObjectProperty(String name, Object value) throws JMSException {
    }

    @Override
    public void acknowledge() throws JMSException {
    }

    @Override
    public void clearBody() throws JMSException {
        // Only the body is dropped; every header field keeps its value.
        this.content = null;
    }

    @Override
    public <T> T getBody(Class<T> c) throws JMSException {
        return null;
    }

    @Override
    public boolean isBodyAssignableTo(Class c) throws JMSException {
        return false;
    }

    @Override
    public String toString() {
        // Leaves out the body, so printing a message never prints its bytes; unset IDs show as
        // null.
        return "CnccqMessage{" +
                "messageId='" + messageId + '\'' +
                ", correlationId='" + correlationId + '\'' +
                ", timestamp=" + timestamp +
                ", deliveryTime=" + deliveryTime +
                ", priority=" + priority +
                '}';
    }
}
