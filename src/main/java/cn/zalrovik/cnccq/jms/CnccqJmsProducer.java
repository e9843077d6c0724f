/*
 * Sends messages to a queue in one of two modes fixed at construction. Without auto-commit it uses
 * its own connection, and its commit and rollback send the command on that connection. With
 * auto-commit each send goes through the context's shared transaction, and its commit and rollback
 * do nothing, leaving the context to end the transaction. Every send, commit and rollback reply
 * passes through check, which records the code and throws on failure. getMessageCount asks for a
 * queue's depth and borrows a pooled connection just for that call in auto-commit mode.
 */
package cn.zalrovik.cnccq.jms;

import cn.zalrovik.cnccq.commons.CnccqCommandEnum;
import cn.zalrovik.cnccq.exceptions.CnccqJmsRuntimeException;
import cn.zalrovik.cnccq.logging.Log;
import cn.zalrovik.cnccq.logging.LogFactory;
import cn.zalrovik.cnccq.netty.TcpConnection;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.jms.CompletionListener;
import javax.jms.Destination;
import javax.jms.JMSProducer;
import javax.jms.Message;

/**
 * 生产者的实现类
 */
public class CnccqJmsProducer implements JMSProducer {
    private final Log log = LogFactory.getLog(CnccqJmsProducer.class);
    /**
     * Used only in auto-commit mode: for sending and for borrowing a connection in
     * getMessageCount.
     */
    private final CnccqJmsContext context;
    private final boolean autoCommit;
    /**
     * When built by CnccqJmsContext this is null exactly when autoCommit is true; every use here
     * tests autoCommit or null first.
     */
    private final TcpConnection tcpConnection;
    /**
     * Fixed at creation; commit and rollback address their command to it, and getMessageCount
     * takes its queue manager, while send uses the destination passed in.
     */
    private final CnccqDestination destination;
    /**
     * Code of the last send, commit or rollback; 0 after a success.
     */
    private int result;

    /**
     * The connection is kept as given, whether the context borrowed it or passed null.
     */
    public CnccqJmsProducer(CnccqJmsContext context, TcpConnection tcpConnection, CnccqDestination destination, boolean autoCommit) {
        this.context = context;
        this.tcpConnection = tcpConnection;
        this.autoCommit = autoCommit;
        this.destination = destination;
    }

    /**
     * 发送消息；自动提交时加入上下文的事务，由上下文的commit或rollback结束
     */
    public JMSProducer send(CnccqDestination destination, CnccqMessage message) {
        // For example, with autoCommit true the message goes on the context's transaction
        // connection and waits for context.commit(); with false it goes on this producer's
        // connection and waits for this producer's commit().
        CnccqResult resSend = autoCommit ? context.send(destination, message) : tcpConnection.sendMessage(destination, message);
        // check throws on a failed reply, so send returns this only after a success.
        check(resSend, "send message");
        return this;
    }

    /**
     * 提交
     */
    public void commit() {
        // Does nothing when the producer has no connection; the context's commit ends that
        // transaction.
        if (Objects.nonNull(tcpConnection)) {
            // The command carries this producer's destination even if the sends used other
            // destinations.
            check(tcpConnection.sendCmd(CnccqCommandEnum.COMMIT, destination), "send commit");
        }
    }

    /**
     * 回滚
     */
    public void rollback() {
        if (Objects.nonNull(tcpConnection)) {
            // Like commit, this does nothing in auto-commit mode; the context's rollback or close
            // ends that transaction.
            check(tcpConnection.sendCmd(CnccqCommandEnum.ROLLBACK, destination), "send rollback");
        }
    }

    /**
     * Keeps the code as the result; a failure code throws with the server's code as errorCode.
     */
    private void check(CnccqResult cnccqResult, String action) {
        // Recorded before the success test, so getResult also shows the code of a call that just
        // threw.
        result = cnccqResult.getCode();
        if (!cnccqResult.isSuccess()) {
            log.error("#CnccqJmsProducer# " + action + " fail actCode:" + result);
            throw new CnccqJmsRuntimeException("CnccqJmsProducer# " + action + " fail actCode:" + result, String.valueOf(result));
        }
    }

    /**
     * 获取消息队列消息数量
     */
    public int getMessageCount(String queueName) {
        //如果自动提交，从连接池借用连接查询
        TcpConnection connection = autoCommit ? context.borrowConnection() : tcpConnection;
        CnccqResult<Integer> resNum;
        // If borrowConnection throws, the try is never entered and nothing is returned to the
        // pool.
        try {
            // Counts queueName on this producer's queue manager, so one producer can query any
            // queue of that manager.
            resNum = connection.getMessageNumber(new CnccqDestination(queueName, destination.getQueueManager()));
        } finally {
            // Only a borrowed connection goes back to the pool; the producer's own connection
            // stays with it for later sends and commits.
            if (autoCommit) {
                context.getConnectPool().returnObject(connection);
            }
        }
        // Checked after the finally block, so the borrowed connection is already back in the pool;
        // unlike check, a failure here neither logs nor updates result.
        if (!resNum.isSuccess()) {
            throw new CnccqJmsRuntimeException("get message num fail：ack" + resNum.getCode(), String.valueOf(resNum.getCode()));
        }
        return resNum.getData();
    }

    /**
     * Before any send, commit or rollback this is 0, the int default.
     */
    public int getResult() {
        return result;
    }

    public void close() {
        // Only a producer's own connection is released; in auto-commit mode close leaves the
        // context's open transaction as it is, so that still needs commit or rollback on the
        // context.
        if (tcpConnection != null) {
            tcpConnection.release();
        }
    }

    @Override
    public JMSProducer send(Destination destination, Message message) {
        return null;
    }

    @Override
    public JMSProducer send(Destination destination, String body) {
        return null;
    }

    @Override
    public JMSProducer send(Destination destination, Map<String, Object> body) {
        return null;
    }

    @Override
    public JMSProducer send(Destination destination, byte[] body) {
        return null;
    }

    @Override
    public JMSProducer send(Destination destination, Serializable body) {
        return null;
    }

    @Override
    public JMSProducer setDisableMessageID(boolean value) {
        return null;
    }

    @Override
    public boolean getDisableMessageID() {
        return false;
    }

    @Override
    public JMSProducer setDisableMessageTimestamp(boolean value) {
        return null;
    }

    @Override
    public boolean getDisableMessageTimestamp() {
        return false;
    }

    @Override
    public JMSProducer setDeliveryMode(int deliveryMode) {
        return null;
    }

    @Override
    public int getDeliveryMode() {
        return 0;
    }

    @Override
    public JMSProducer setPriority(int priority) {
        return null;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public JMSProducer setTimeToLive(long timeToLive) {
        return null;
    }

    @Override
    public long getTimeToLive() {
        return 0;
    }

    @Override
    public JMSProducer setDeliveryDelay(long deliveryDelay) {
        return null;
    }

    @Override
    public long getDeliveryDelay() {
        return 0;
    }

    @Override
    public JMSProducer setAsync(CompletionListener completionListener) {
        return null;
    }

    @Override
    public CompletionListener getAsync() {
        return null;
    }

    @Override
    public JMSProducer setProperty(String name, boolean value) {
        return null;
    }

    @Override
    public JMSProducer setProperty(String name, byte value) {
        return null;
    }

    @Override
    public JMSProducer setProperty(String name, short value) {
        return null;
    }

    @Override
    public JMSProducer setProperty(String name, int value) {
        return null;
    }

    @Override
    public JMSProducer setProperty(String name, long value) {
        return null;
    }

    @Override
    public JMSProducer setProperty(String name, float value) {
        return null;
    }

    @Override
    public JMSProducer setProperty(String name, double value) {
        return null;
    }

    @Override
    public JMSProducer setProperty(String name, String value) {
        return null;
    }

    @Override
    public JMSProducer setProperty(String name, Object value) {
        return null;
    }

    @Override
    public JMSProducer clearProperties() {
        return null;
    }

    @Override
    public boolean propertyExists(String name) {
        return false;
    }

    @Override
    public boolean getBooleanProperty(String name) {
        return false;
    }

    @Override
    public byte getByteProperty(String name) {
        return 0;
    }

    @Override
    public short getShortProperty(String name) {
        return 0;
    }

    @Override
    public int getIntProperty(String name) {
        return 0;
    }

    @Override
    public long getLongProperty(String name) {
        return 0;
    }

    @Override
    public float getFloatProperty(String name) {
        return 0;
    }

    @Override
    public double getDoubleProperty(String name) {
        return 0;
    }

    @Override
    public String getStringProperty(String name) {
        return null;
    }

    @Override
    public Object getObjectProperty(String name) {
        return null;
    }

    @Override
    public Set<String> getPropertyNames() {
        return null;
    }

    @Override
    public JMSProducer setJMSCorrelationIDAsBytes(byte[] correlationID) {
        return null;
    }

    @Override
    public byte[] getJMSCorrelationIDAsBytes() {
        return null;
    }

    @Override
    public JMSProducer setJMSCorrelationID(String correlationID) {
        return null;
    }

    @Override
    public String getJMSCorrelationID() {
        return null;
    }

    @Override
    public JMSProducer setJMSType(String type) {
        return null;
    }

    @Override
    public String getJMSType() {
        return null;
    }

    @Override
    public JMSProducer setJMSReplyTo(Destination replyTo) {
        return null;
    }

    @Override
    public Destination getJMSReplyTo() {
        return null;
    }
}
