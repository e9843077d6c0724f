/*
 * Library example: sends the messages given on the command line with a producer and commits them,
 * then reads them back through a consumer's message listener and prints them. With --keep before
 * the messages it stops after the commit, so the messages stay queued (for TestUtils, say).
 *
 * java --add-exports java.base/sun.net.util=ALL-UNNAMED -cp target/cnccq-client.jar \
 *     examples/SendAndListen.java IP PORT QM_NAME QUEUE [--keep] MESSAGE...
 */
import cn.zalrovik.cnccq.jms.CnccqDestination;
import cn.zalrovik.cnccq.jms.CnccqJmsConsumer;
import cn.zalrovik.cnccq.jms.CnccqJmsContext;
import cn.zalrovik.cnccq.jms.CnccqJmsProducer;
import cn.zalrovik.cnccq.jms.CnccqTextMessage;
import cn.zalrovik.cnccq.netty.TcpConnection;
import cn.zalrovik.cnccq.pool.CnccqJmsConnectionPooledFactory;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;

import org.apache.commons.pool2.impl.GenericObjectPool;

public class SendAndListen {

    public static void main(String[] args) throws Exception {
        CnccqJmsConnectionPooledFactory factory = new CnccqJmsConnectionPooledFactory(args[0], Integer.parseInt(args[1]), args[2]);
        CnccqJmsContext context = factory.createContext(new GenericObjectPool<TcpConnection>(factory));
        CnccqDestination destination = context.createDestination(args[3]);
        boolean keep = args.length > 4 && args[4].equals("--keep");
        List<String> texts = Arrays.asList(args).subList(keep ? 5 : 4, args.length);

        CnccqJmsProducer producer = (CnccqJmsProducer) context.createProducer(destination, false);
        for (String text : texts) {
            producer.send(destination, new CnccqTextMessage(text));
        }
        producer.commit();
        producer.close();
        System.out.println("sent and committed: " + texts);

        if (!keep) {
            CnccqJmsConsumer consumer = (CnccqJmsConsumer) context.createConsumer(destination, true);
            CountDownLatch received = new CountDownLatch(texts.size());
            consumer.setMessageListener(message -> {
                try {
                    System.out.println("received: " + ((CnccqTextMessage) message).getText());
                } catch (JMSException e) {
                    throw new RuntimeException(e);
                }
                received.countDown();
            });
            consumer.init();
            received.await(30, TimeUnit.SECONDS);
            // The context commits after each message; wait for the last commit before closing.
            while (consumer.getMessageCount(args[3]) > 0) {
                Thread.sleep(100);
            }
            consumer.close();
        }
        context.close();
        // The listener thread may be sleeping on the empty queue.
        System.exit(0);
    }
}
