/*
 * Pulls messages from one queue destination through a shared CnccqJmsContext, either by a blocking
 * receive or by a background listener loop. In auto-commit mode it receives with context.receive.
 * Otherwise it uses context.receiveNotCommit with this consumer's own TcpConnection, and commit
 * and rollback send COMMIT or ROLLBACK on that same connection. The listener path needs
 * setMessageListener to be called before init; close stops the loop and releases the connection.
 * Receive failures surface as CnccqJmsRuntimeException, and server results carry their code as the
 * error code.
 */
package cn.zalrovik.cnccq.jms;

import cn.zalrovik.cnccq.commons.CnccqCommandEnum;
import cn.zalrovik.cnccq.commons.CnccqResultEnum;
import cn.zalrovik.cnccq.exceptions.CnccqJmsRuntimeException;
import cn.zalrovik.cnccq.logging.Log;
import cn.zalrovik.cnccq.logging.LogFactory;
import cn.zalrovik.cnccq.netty.TcpConnection;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSConsumer;
import javax.jms.JMSRuntimeException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.pool2.impl.GenericObjectPool;

/**
 * 消费者的实现类
 */
public class CnccqJmsConsumer implements JMSConsumer {
    private final Log log = LogFactory.getLog(CnccqJmsConsumer.class);
    private final CnccqJmsContext context;
    private MessageListener messageListener;
    /**
     * Set true by setMessageListener and false by close. The listener thread rechecks it before
     * each pull, so close stops the loop only after the current iteration ends, which may include
     * a 10-second sleep.
     */
    private final AtomicBoolean listened = new AtomicBoolean(false);
    /**
     * Decides whether receive() uses context.receive or context.receiveNotCommit, and whether
     * getMessageCount borrows a pooled connection or uses its own.
     */
    private final boolean autoCommit;
    /**
     * May be null. In that case commit and rollback do nothing, and close only clears the listener
     * flag.
     */
    private final TcpConnection tcpConnection;
    private CnccqDestination destination;

    public CnccqJmsConsumer(CnccqJmsContext context, TcpConnection tcpConnection, CnccqDestination destination,boolean autoCommit) {
        this.context = context;
        this.tcpConnection = tcpConnection;
        this.autoCommit = autoCommit;
        this.destination = destination;
    }


    @Override
    public String getMessageSelector() {
        return null;
    }

    @Override
    public MessageListener getMessageListener() throws JMSRuntimeException {
        return messageListener;
    }

    public CnccqDestination createDestination(String queueName) {
        return context.createDestination(queueName);
    }

    @Override
    public void setMessageListener(MessageListener messageListener) throws JMSRuntimeException {
        this.messageListener = messageListener;
        this.listened.set(true);
    }

    public boolean isAutoCommit() {
        return autoCommit;
    }

    /**
     * 启动监听线程，循环拉取消息并交给监听器处理，队列为空时等待
     */
    public void init() {
        // Precondition: setMessageListener must have been called with a non-null listener.
        // Otherwise this only logs and returns.
        if(!this.listened.get() || Objects.isNull(this.messageListener)){
            log.info("messageListener is null or not listened");
            return;
        }
        // Each call starts another thread running this loop. The loop always receives with
        // auto-commit true, whatever the autoCommit field says, and then calls context.commit
        // after onMessage returns.
        new Thread(()->{
            while(this.listened.get() && Objects.nonNull(this.messageListener)){
                try{
                    CnccqMessage message = receive(true);
                    // A null result is treated as an empty queue, so the loop sleeps instead of
                    // polling again at once.
                    if(message == null){
                        sleep();
                    }else{
                        this.messageListener.onMessage(message);
                        // Only a handled message is committed; a failed commit is caught below
                        // like a failed onMessage, so the loop goes on.
                        context.commit();
                    }
                }catch (Exception e){
                    log.error("messageListener.onMessage error ",e);
                    // If rollback itself throws, that exception leaves this catch and ends the
                    // thread. A receive failure has already been rolled back once inside
                    // receive(destination, autoCommit) before it reaches here.
                    context.rollback();
                }
            }
        }).start();
    }

    /**
     * 让线程睡10S钟
     */
    private void sleep() {
        log.info("CnccqJmsConsumer  queue is empty wait 10s");
        try {
            Thread.sleep(10 * 1000);
        } catch (InterruptedException e) {
            // The interrupt is only logged. The throw clears the thread's interrupt status, and
            // the listener loop keeps running.
            log.error("CnccqJmsConsumer error",e);
        }
    }


    @Override
    public CnccqMessage receive() {
        // A null queue name is only logged, and the call still goes ahead with the same
        // destination.
        if(Objects.isNull(destination.getQueueName())){
            log.error("#CnccqJmsConsumer# receive message, queue name is null");
        }
        CnccqMessage message = null;
        try {
            // Uses the autoCommit field. Exceptions other than CnccqJmsRuntimeException are
            // rewrapped with their message only, so their type and cause are lost.
            message = receive(destination,autoCommit);
        }catch (CnccqJmsRuntimeException cnccqJmsRuntimeException){
            throw cnccqJmsRuntimeException;
        } catch (Exception e){
            throw new CnccqJmsRuntimeException(e.getMessage());
        }
        // Returns a fresh CnccqTextMessage copy whose text is the decoded content bytes, or null
        // when nothing was received.
        return Objects.isNull(message)?null:new CnccqTextMessage(message);
    }

    /**
     * Same as receive(), but the caller chooses the commit mode; init passes true.
     */
    private CnccqMessage receive(boolean autoCommit) {
        if(Objects.isNull(destination.getQueueName())){
            log.error("#CnccqJmsConsumer# receive message, queue name is null");
        }
        CnccqMessage message = null;

        try {
            message = receive(destination,autoCommit);
        }catch (CnccqJmsRuntimeException cnccqJmsRuntimeException){
            throw cnccqJmsRuntimeException;
        } catch (Exception e){
            throw new CnccqJmsRuntimeException(e.getMessage());
        }
        return Objects.isNull(message)?null:new CnccqTextMessage(message);
    }

    @Override
    public Message receive(long l) {
        return null;
    }

    @Override
    public Message receiveNoWait() {
        return null;
    }

    @Override
    public void close() {
        // Clearing the flag first lets the listener loop exit at its next check. The connection is
        // released whether or not a loop was started.
        this.listened.set(false);
        if(tcpConnection !=null){
            tcpConnection.release();
        }
    }

    @Override
    public <T> T receiveBody(Class<T> aClass) {
        return null;
    }

    @Override
    public <T> T receiveBody(Class<T> aClass, long l) {
        return null;
    }

    @Override
    public <T> T receiveBodyNoWait(Class<T> aClass) {
        return null;
    }

    /**
     * Pulls from the destination given as a parameter, not the field. Without auto-commit it hands
     * this consumer's tcpConnection to receiveNotCommit, pairing the receive with the COMMIT and
     * ROLLBACK this class sends on that same connection.
     */
    public CnccqMessage receive(CnccqDestination destination,boolean autoCommit){
        CnccqMessage message = null;
        try {
            if(autoCommit){
                message = context.receive(destination);
            }else{
                message = context.receiveNotCommit(destination,tcpConnection);
            }
        }catch (CnccqJmsRuntimeException cnccqJmsRuntimeException){
            // In both modes, any failure is rolled back through the context before being rethrown.
            context.rollback();
            throw cnccqJmsRuntimeException;
        } catch (Exception e){
            context.rollback();
            throw new CnccqJmsRuntimeException(e.getMessage());
        }
        return message;
    }

    /**
     * 提交
     */
    public void commit(){
        // With no tcpConnection this does nothing. A failed result becomes an exception whose
        // error code is the result code as text, so 19 becomes "19".
        if(Objects.nonNull(tcpConnection)){
            CnccqResult resCommit = tcpConnection.sendCmd(CnccqCommandEnum.COMMIT,destination);
            log.info("#CnccqJmsConsumer# receive message commit:"+resCommit);
            if(!resCommit.isSuccess()){
                log.error("#CnccqJmsConsumer# send commit fail actCode:"+resCommit.getCode());
                throw new CnccqJmsRuntimeException("CnccqJmsConsumer# send commit fail actCode:"+resCommit.getCode(),
                        String.valueOf(resCommit.getCode()));
            }
        }
    }

    /**
     * 回滚
     */
    public void rollback(){
        // Follows the same rules as commit, but does not log the result on success.
        if(Objects.nonNull(tcpConnection)){
            CnccqResult resRollBack = tcpConnection.sendCmd(CnccqCommandEnum.ROLLBACK,destination);
            if(!resRollBack.isSuccess()){
                log.error("#CnccqJmsConsumer# send rollback fail actCode:"+resRollBack.getCode());
                throw new CnccqJmsRuntimeException("CnccqJmsConsumer# send rollback fail actCode:"+resRollBack.getCode(),
                        String.valueOf(resRollBack.getCode()));
            }
        }
    }

    /**
     * 获取消息队列消息数量
     */
    @SuppressWarnings("unchecked")
	public int getMessageCount(String queueName){
        //如果自动提交，从连接池借用连接查询
        if(autoCommit){
            TcpConnection connectionAuto = null;
            GenericObjectPool<TcpConnection> connectPool = context.getConnectPool();
            try {
                // Borrow failures are rethrown. A CnccqJmsRuntimeException keeps its own error
                // code, and anything else gets UNKNOWN_ERROR's code "-1".
                connectionAuto = connectPool.borrowObject();
            } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException){
                log.info("CnccqJmsConsumer# getMessageCount fail:" + cnccqJmsRuntimeException.getMessage()
                        + ", ErrorCode:" + cnccqJmsRuntimeException.getErrorCode());
                throw new CnccqJmsRuntimeException("CnccqJmsConsumer# getMessageCount fail:" + cnccqJmsRuntimeException.getMessage(),
                        cnccqJmsRuntimeException.getErrorCode());
            }  catch (Exception e) {
                log.info("CnccqJmsConsumer# getMessageCount fail:" + e + ", ErrorCode:" + CnccqResultEnum.UNKNOWN_ERROR.getCode());
                throw new CnccqJmsRuntimeException("CnccqJmsConsumer# getMessageCount fail:" + e.getMessage(),
                        String.valueOf(CnccqResultEnum.UNKNOWN_ERROR.getCode()));
            }
            // The queue name comes from the argument and the queue manager from this consumer's
            // destination, so any queue on the same manager can be counted.
            CnccqDestination cnccqDestination = new CnccqDestination(queueName, destination.getQueueManager());
            CnccqResult<Integer> result;
            try {
                result = connectionAuto.getMessageNumber(cnccqDestination);
            } finally {
                if(connectionAuto != null){
                    connectPool.returnObject(connectionAuto);
                }
            }
            // A failed result becomes an exception that carries its result code as text.
            if (result.isSuccess()) {
                return result.getData();
            } else {
                throw new CnccqJmsRuntimeException("get message num fail：ack" + result.getCode(), String.valueOf(result.getCode()));
            }
        }else{
            CnccqDestination cnccqDestination = new CnccqDestination(queueName, destination.getQueueManager());
            // Without auto-commit, the count is read on the consumer's own connection instead of a
            // pooled one.
            CnccqResult<Integer> result = tcpConnection.getMessageNumber(cnccqDestination);
            if (result.isSuccess()) {
                return result.getData();
            } else {
                throw new CnccqJmsRuntimeException("get message num fail：ack" + result.getCode(), String.valueOf(result.getCode()));
            }
        }
    }

    public CnccqDestination getDestination() {
        return destination;
    }

    public void setDestination(CnccqDestination destination) {
        this.destination = destination;
    }
}
