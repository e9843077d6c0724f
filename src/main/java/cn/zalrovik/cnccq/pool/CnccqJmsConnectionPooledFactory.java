/*
 * Lets commons-pool2 create, validate and destroy TcpConnection objects for one server address and
 * queue manager, and builds JMS contexts over a given pool. makeObject obtains a connection from
 * NettyClient and starts it before the pool lends it, and destroying releases it. The activate,
 * passivate and validate hooks do no work, so validation accepts every object. Only createContext
 * taking a pool returns a context; the JMS ConnectionFactory methods return null.
 */
package cn.zalrovik.cnccq.pool;

import cn.zalrovik.cnccq.jms.CnccqJmsContext;
import cn.zalrovik.cnccq.netty.NettyClient;
import cn.zalrovik.cnccq.netty.TcpConnection;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;

import org.apache.commons.pool2.DestroyMode;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import sun.net.util.IPAddressUtil;

/**
 * Netty链接池工厂
 */
public class CnccqJmsConnectionPooledFactory implements PooledObjectFactory<TcpConnection>, ConnectionFactory {
    /**
     * Must be an IPv4 literal; the constructor rejects anything else.
     */
    private final String ip;
    private final int port;
    private String queueManager;

    @Override
    public CnccqJmsContext createContext() {
        return null;
    }

    public CnccqJmsContext createContext(GenericObjectPool<TcpConnection> connectPool) {
        // The context receives this factory's queue manager and the pool it borrows connections
        // from.
        return new CnccqJmsContext(this.queueManager,connectPool);
    }

    public CnccqJmsConnectionPooledFactory(String ip, int port, String queueManager) {
        // Host names such as localhost fail this check and raise JMSRuntimeException before any
        // field is set.
        boolean isIp = IPAddressUtil.isIPv4LiteralAddress(ip);
        if (!isIp) {
            throw new JMSRuntimeException("IP Format Error");
        }
        this.ip = ip;
        this.port = port;
        this.queueManager = queueManager;
    }

    @Override
    public void activateObject(PooledObject<TcpConnection> pooledObject) throws Exception { }

    @Override
    public void destroyObject(PooledObject<TcpConnection> pooledObject) throws Exception {
        // Both destroy variants release the connection, whatever the destroy mode.
        pooledObject.getObject().release();
    }

    @Override
    public void destroyObject(PooledObject<TcpConnection> pooledObject, DestroyMode destroyMode) throws Exception {
        pooledObject.getObject().release();
    }

    @Override
    public PooledObject<TcpConnection> makeObject() throws Exception {
        // start runs here, so each object in the pool has already been started when it is
        // borrowed.
        TcpConnection connection = NettyClient.getInstance(ip,port,queueManager);
        connection.start();
        return new DefaultPooledObject<>(connection);
    }

    @Override
    public void passivateObject(PooledObject<TcpConnection> pooledObject) throws Exception {

    }

    @Override
    public boolean validateObject(PooledObject<TcpConnection> pooledObject) {
        // Because this returns true, the testOnBorrow and testOnReturn settings in main never
        // discard a connection.
        return true;
    }

    public static void main(String[] args) throws Exception {
        // Demonstration setup: at most 20 connections, 2 to 5 kept idle, borrowers block up to
        // 3000 ms when all are out, and eviction runs every 1800000 ms, that is 30 minutes.
        GenericObjectPoolConfig<TcpConnection> poolConfig = new GenericObjectPoolConfig();
        poolConfig.setMaxIdle(5);
        poolConfig.setMaxTotal(20);
        poolConfig.setMinIdle(2);
        poolConfig.setBlockWhenExhausted(true);
        poolConfig.setMaxWaitMillis(3000);
        poolConfig.setTestOnCreate(false);
        poolConfig.setTestOnBorrow(true);
        poolConfig.setTestOnReturn(true);
        poolConfig.setTimeBetweenEvictionRunsMillis(1800000);
        poolConfig.setTestWhileIdle(false);
        poolConfig.setJmxEnabled(false);

        CnccqJmsConnectionPooledFactory objectFactory = new CnccqJmsConnectionPooledFactory("",2003,"");

        GenericObjectPool<TcpConnection> objectPool = new GenericObjectPool<TcpConnection>(objectFactory, poolConfig);

        TcpConnection connection = objectPool.borrowObject();
    }

    @Override
    public Connection createConnection() throws JMSException {
        return null;
    }

    @Override
    public Connection createConnection(String userName, String password) throws JMSException {
        return null;
    }

    @Override
    public JMSContext createContext(String userName, String password) {
        return null;
    }

    @Override
    public JMSContext createContext(String userName, String password, int sessionMode) {
        return null;
    }

    @Override
    public JMSContext createContext(int sessionMode) {
        return null;
    }
}
