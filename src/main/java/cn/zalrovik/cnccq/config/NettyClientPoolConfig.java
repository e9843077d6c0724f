/*
 * Keeps ip, port, queue name and connection count in static fields, so every user of the class in
 * the JVM shares one configuration. The setters must run before the getters are read. Until then
 * the strings are null and the numbers are 0.
 */
package cn.zalrovik.cnccq.config;

/**
 * @Description 服务器端配置
 */
public class NettyClientPoolConfig {

    private static String ip;

    private static int port;

    private static String queueName;

    private static int connectNum;

    public static String getIp() {
        return ip;
    }

    public static void setIp(String ip) {
        NettyClientPoolConfig.ip = ip;
    }

    public static int getPort() {
        return port;
    }

    public static void setPort(int port) {
        NettyClientPoolConfig.port = port;
    }

    public static String getQueueName() {
        return queueName;
    }

    public static void setQueueName(String queueName) {
        NettyClientPoolConfig.queueName = queueName;
    }

    public static int getConnectNum() {
        return connectNum;
    }

    public static void setConnectNum(int connectNum) {
        NettyClientPoolConfig.connectNum = connectNum;
    }
}
