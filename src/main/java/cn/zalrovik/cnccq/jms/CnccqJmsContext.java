/*
 * Ties producers and consumers for one queue manager to a pool of TcpConnections. A producer or
 * consumer made without auto-commit borrows its own connection when it is created. One made with
 * auto-commit gets none and goes through send and receive here: these borrow a single connection
 * on first use and keep every later call on it until commit or rollback sends the command and
 * returns it to the pool. Every access to that shared connection happens inside a synchronized
 * method, so concurrent auto-commit callers join one transaction. close rolls back whatever is
 * still open and then closes the pool.
 */
package cn.zalrovik.cnccq.jms;

import cn.zalrovik.cnccq.commons.CnccqCommandEnum;
import cn.zalrovik.cnccq.commons.CnccqResultEnum;
import cn.zalrovik.cnccq.exceptions.CnccqJmsRuntimeException;
import cn.zalrovik.cnccq.logging.Log;
import cn.zalrovik.cnccq.logging.LogFactory;
import cn.zalrovik.cnccq.netty.TcpConnection;

import java.io.Serializable;
import java.util.Objects;

import javax.jms.BytesMessage;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSConsumer;
import javax.jms.JMSContext;
import javax.jms.JMSProducer;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.commons.pool2.impl.GenericObjectPool;

/**
 * 上下文的实现类：创建生产者、消费者，并管理自动提交时的事务
 */
public class CnccqJmsContext implements JMSContext {
    private final Log log = LogFactory.getLog(CnccqJmsContext.class);
    /**
     * Queue manager name put into every destination built here and into the destination that
     * carries COMMIT and ROLLBACK.
     */
    private final String queueManager;
    /**
     * Every connection this context hands out comes from here; close() closes it, so the context
     * owns the pool it is given.
     */
    private final GenericObjectPool<TcpConnection> connectPool;
    /**
     * Connection of the open auto-commit transaction. Borrowed by the first receive or send and
     * returned to the pool by commit or rollback.
     */
    private TcpConnection transConnection;

    /**
     * Nothing is borrowed yet; the first connection is taken when a producer, consumer, send or
     * receive needs one.
     */
    public CnccqJmsContext(String queueManager, GenericObjectPool<TcpConnection> connectPool) {
        this.queueManager = queueManager;
        this.connectPool = connectPool;
    }

    public GenericObjectPool<TcpConnection> getConnectPool() {
        return connectPool;
    }

    /**
     * Builds a new destination on each call, pairing the name with this context's queue manager;
     * the name is passed through unchecked.
     */
    public CnccqDestination createDestination(String queueName) {
        return new CnccqDestination(queueName, queueManager);
    }

    /**
     * Without auto-commit the producer gets a connection of its own from the pool.
     */
    public JMSProducer createProducer(CnccqDestination destination, boolean autoCommit) {
        // For example, createProducer(d, true) builds a producer with a null connection whose
        // sends join this context's transaction, while createProducer(d, false) borrows a
        // connection now that the producer keeps and this context never returns to the pool.
        return new CnccqJmsProducer(this, autoCommit ? null : borrowConnection(), destination, autoCommit);
    }

    /**
     * Without auto-commit the consumer gets a connection of its own from the pool.
     */
    public JMSConsumer createConsumer(CnccqDestination destination, boolean autoCommit) {
        // Same split as createProducer; a borrow failure throws before any consumer exists, so
        // nothing has to be given back.
        return new CnccqJmsConsumer(this, autoCommit ? null : borrowConnection(), destination, autoCommit);
    }

    /**
     * A CnccqJmsRuntimeException from connecting keeps its error code; any other failure carries
     * UNKNOWN_ERROR's code.
     */
    TcpConnection borrowConnection() {
        // A CnccqJmsRuntimeException raised while borrowing passes through unwrapped and unlogged;
        // every other failure is logged here before being wrapped.
        try {
            return connectPool.borrowObject();
        } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
            throw cnccqJmsRuntimeException;
        } catch (Exception e) {
            // e.getMessage() may be null, in which case the thrown message ends in "null".
            log.info("CnccqJmsContext# borrow connection fail:" + e + ", ErrorCode:" + CnccqResultEnum.UNKNOWN_ERROR.getCode());
            throw new CnccqJmsRuntimeException("CnccqJmsContext# borrow connection fail:" + e.getMessage(),
                    String.valueOf(CnccqResultEnum.UNKNOWN_ERROR.getCode()));
        }
    }

    /**
     * Borrows at most once per transaction: the first call after a commit or rollback borrows, and
     * later calls get the same connection until it is ended. Both callers are synchronized, which
     * keeps two threads from each borrowing one.
     */
    private TcpConnection getTransConnection() {
        if (Objects.isNull(transConnection)) {
            transConnection = borrowConnection();
        }
        return transConnection;
    }

    /**
     * 在上下文的事务中接收消息，commit或rollback后结束
     */
    public synchronized CnccqMessage receive(CnccqDestination destination) {
        // If receiveNotCommit throws, the connection stays as the open transaction, so a later
        // rollback or close still ends it and returns it to the pool.
        return receiveNotCommit(destination, getTransConnection());
    }

    /**
     * 在上下文的事务中发送消息，commit或rollback后结束
     */
    public synchronized CnccqResult send(CnccqDestination destination, CnccqMessage message) {
        // The result goes back unchecked, and CnccqJmsProducer.send checks it; a failed send still
        // leaves the connection open as the transaction.
        return getTransConnection().sendMessage(destination, message);
    }

    /**
     * 通过指定连接接收消息，不提交；队列为空时返回null
     */
    public CnccqMessage receiveNotCommit(CnccqDestination destination, TcpConnection tcpConnection) {
        // Not synchronized and touches no context state; the caller supplies the connection, and
        // receive calls this while holding the lock.
        CnccqResult<CnccqMessage> result = tcpConnection.receiveMessage(destination);
        // Any code other than success throws with that code as errorCode, so a null returned from
        // here never comes from a failed result.
        if (!result.isSuccess()) {
            log.error("#CnccqJmsContext# receive message fail actCode:" + result.getCode());
            throw new CnccqJmsRuntimeException("CnccqJmsContext# receive message fail actCode:" + result.getCode(),
                    String.valueOf(result.getCode()));
        }
        return result.getData();
    }

    @Override
    public synchronized void commit() {
        // Synchronized with send and receive, so no call can borrow a new transaction connection
        // while the old one is being ended.
        endTransaction(CnccqCommandEnum.COMMIT);
    }

    @Override
    public synchronized void rollback() {
        endTransaction(CnccqCommandEnum.ROLLBACK);
    }

    /**
     * Sends COMMIT or ROLLBACK on the open transaction's connection and returns it to the pool.
     * With nothing open there is nothing to do.
     */
    private void endTransaction(CnccqCommandEnum command) {
        // With no auto-commit send or receive since the last end, nothing is sent, so commit and
        // rollback can be called repeatedly.
        if (Objects.isNull(transConnection)) {
            return;
        }
        // The field is cleared before the command goes out, so even if sendCmd throws or fails,
        // the next send or receive starts over on a freshly borrowed connection.
        TcpConnection connection = transConnection;
        transConnection = null;
        CnccqResult result;
        try {
            // The command's destination has no queue name, only the queue manager.
            result = connection.sendCmd(command, new CnccqDestination(null, queueManager));
        } finally {
            // Returned in finally, so the connection goes back to the pool even when sendCmd
            // throws.
            connectPool.returnObject(connection);
        }
        // Checked only after the return, so a failed command has already given its connection back
        // before this throws.
        if (!result.isSuccess()) {
            log.error("#CnccqJmsContext# send " + command + " fail actCode:" + result.getCode());
            throw new CnccqJmsRuntimeException("CnccqJmsContext# send " + command + " fail actCode:" + result.getCode(),
                    String.valueOf(result.getCode()));
        }
    }

    @Override
    public void close() {
        try {
            // close ends any open auto-commit transaction with ROLLBACK, not COMMIT, so commit
            // first to keep that work.
            rollback();
        } finally {
            // The pool is closed even when the rollback throws.
            connectPool.close();
        }
    }

    @Override
    public JMSContext createContext(int sessionMode) {
        return null;
    }

    @Override
    public JMSProducer createProducer() {
        return null;
    }

    @Override
    public String getClientID() {
        return null;
    }

    @Override
    public void setClientID(String clientID) {
    }

    @Override
    public ConnectionMetaData getMetaData() {
        return null;
    }

    @Override
    public ExceptionListener getExceptionListener() {
        return null;
    }

    @Override
    public void setExceptionListener(ExceptionListener listener) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void setAutoStart(boolean autoStart) {
    }

    @Override
    public boolean getAutoStart() {
        return false;
    }

    @Override
    public BytesMessage createBytesMessage() {
        return null;
    }

    @Override
    public MapMessage createMapMessage() {
        return null;
    }

    @Override
    public Message createMessage() {
        return null;
    }

    @Override
    public ObjectMessage createObjectMessage() {
        return null;
    }

    @Override
    public ObjectMessage createObjectMessage(Serializable object) {
        return null;
    }

    @Override
    public StreamMessage createStreamMessage() {
        return null;
    }

    @Override
    public TextMessage createTextMessage() {
        return null;
    }

    @Override
    public TextMessage createTextMessage(String text) {
        return null;
    }

    @Override
    public boolean getTransacted() {
        return false;
    }

    @Override
    public int getSessionMode() {
        return 0;
    }

    @Override
    public void recover() {
    }

    @Override
    public JMSConsumer createConsumer(Destination destination) {
        return null;
    }

    @Override
    public JMSConsumer createConsumer(Destination destination, String messageSelector) {
        return null;
    }

    @Override
    public JMSConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) {
        return null;
    }

    @Override
    public JMSConsumer createDurableConsumer(Topic topic, String name) {
        return null;
    }

    @Override
    public JMSConsumer createDurableConsumer(Topic topic, String name, String messageSelector, boolean noLocal) {
        return null;
    }

    @Override
    public JMSConsumer createSharedDurableConsumer(Topic topic, String name) {
        return null;
    }

    @Override
    public JMSConsumer createSharedDurableConsumer(Topic topic, String name, String messageSelector) {
        return null;
    }

    @Override
    public JMSConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName) {
        return null;
    }

    @Override
    public JMSConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName, String messageSelector) {
        return null;
    }

    @Override
    public QueueBrowser createBrowser(Queue queue) {
        return null;
    }

    @Override
    public QueueBrowser createBrowser(Queue queue, String messageSelector) {
        return null;
    }

    @Override
    public Queue createQueue(String queueName) {
        return null;
    }

    @Override
    public Topic createTopic(String topicName) {
        return null;
    }

    @Override
    public TemporaryQueue createTemporaryQueue() {
        return null;
    }

    @Override
    public TemporaryTopic createTemporaryTopic() {
        return null;
    }

    @Override
    public void unsubscribe(String name) {
    }

    @Override
    public void acknowledge() {
    }
}
