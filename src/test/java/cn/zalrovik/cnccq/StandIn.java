package cn.zalrovik.cnccq;

import cn.zalrovik.cnccq.jms.CnccqDestination;
import cn.zalrovik.cnccq.jms.CnccqJmsContext;
import cn.zalrovik.cnccq.jms.CnccqJmsProducer;
import cn.zalrovik.cnccq.jms.CnccqTextMessage;
import cn.zalrovik.cnccq.netty.TcpConnection;
import cn.zalrovik.cnccq.pool.CnccqJmsConnectionPooledFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.commons.pool2.impl.GenericObjectPool;

import static org.junit.Assert.assertEquals;

/**
 * Runs stubs/QueueManagerServer.java as its own process, with the JVM running the tests, on a
 * free port of 127.0.0.1, serving queue manager QM with queues Q1 and Q2.
 */
public class StandIn implements AutoCloseable {
    public static final String QM = "QM";
    public static final String HOST = "127.0.0.1";
    public final int port;
    private Process process;

    public StandIn() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            port = socket.getLocalPort();
        }
        start();
    }

    /** Starts the stand-in on this port and waits for the line it prints once it listens. */
    public void start() throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/QueueManagerServer.java", String.valueOf(port), QM, "Q1", "Q2")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.contains("listening")) {
            throw new IOException("stand-in did not start: " + line);
        }
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /** Sends a signal to the stand-in: STOP freezes it with its connections open, CONT resumes it. */
    public void signal(String name) throws IOException, InterruptedException {
        new ProcessBuilder("kill", "-" + name, String.valueOf(process.pid())).start().waitFor();
    }

    @Override
    public void close() throws InterruptedException {
        stop();
    }

    /** A context made as the program makes it: the pooled factory's context over its own pool. */
    public CnccqJmsContext context(String queueManager) {
        CnccqJmsConnectionPooledFactory factory = new CnccqJmsConnectionPooledFactory(HOST, port, queueManager);
        return factory.createContext(new GenericObjectPool<TcpConnection>(factory));
    }

    /** Sends the texts with the given priority on a producer of its own and commits them. */
    public void queue(String queue, int priority, String... texts) {
        CnccqJmsContext context = context(QM);
        CnccqDestination destination = context.createDestination(queue);
        CnccqJmsProducer producer = (CnccqJmsProducer) context.createProducer(destination, false);
        for (String text : texts) {
            CnccqTextMessage message = new CnccqTextMessage(text);
            message.setJMSPriority(priority);
            producer.send(destination, message);
        }
        producer.commit();
        producer.close();
        context.close();
    }

    /**
     * Waits up to 5 s for the queue's visible count to reach the expected one, since a closed
     * connection is rolled back by the server after the client has gone on.
     */
    public void assertCount(String queue, int expected) throws InterruptedException {
        CnccqJmsContext context = context(QM);
        CnccqJmsProducer producer = (CnccqJmsProducer) context.createProducer(context.createDestination(queue), true);
        int count = producer.getMessageCount(queue);
        for (int i = 0; i < 50 && count != expected; i++) {
            Thread.sleep(100);
            count = producer.getMessageCount(queue);
        }
        context.close();
        assertEquals(expected, count);
    }
}
