/*
 * Tests the JMS consumer against a StandIn queue manager. Each test queues messages through
 * StandIn, builds a context for StandIn.QM and creates a consumer on a destination. When
 * createConsumer is given true, sends and receives end through context.commit and
 * context.rollback; when given false, they end through the consumer's own commit and rollback. The
 * listener tests set a listener, call init to start delivery, and wait on latches because messages
 * reach the listener on another thread. Try-with-resources closes StandIn even when an assertion
 * fails, and consumers are closed before their context.
 */
package cn.zalrovik.cnccq.jms;

import cn.zalrovik.cnccq.StandIn;
import cn.zalrovik.cnccq.commons.CnccqResultEnum;
import cn.zalrovik.cnccq.exceptions.CnccqJmsRuntimeException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.TextMessage;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class CnccqJmsConsumerTest {

    /**
     * Casts to javax.jms TextMessage and reads the text. Call it only where a message is expected:
     * a null from an empty queue would fail here rather than in an assertion.
     */
    private static String text(CnccqMessage message) throws Exception {
        return ((TextMessage) message).getText();
    }

    @Test
    public void receiveTakesHighestPriorityCommitRemovesRollbackRestoresUnknownQueueThrows() throws Exception {
        try (StandIn standIn = new StandIn()) {
            // "low" is queued at priority 1 before "high" at priority 5, so getting "high" first
            // shows that receive picks by priority, not by arrival order.
            standIn.queue("Q1", 1, "low");
            standIn.queue("Q1", 5, "high");
            CnccqJmsContext context = standIn.context(StandIn.QM);
            CnccqJmsConsumer consumer = (CnccqJmsConsumer) context.createConsumer(context.createDestination("Q1"), false);

            assertEquals("high", text(consumer.receive()));
            // The received message stays out of the count while its transaction is open, so the
            // count is 1, not 2.
            assertEquals(1, consumer.getMessageCount("Q1"));
            // Rollback puts "high" back, so the count returns to 2 and the next receive hands
            // "high" out again.
            consumer.rollback();
            assertEquals(2, consumer.getMessageCount("Q1"));

            assertEquals("high", text(consumer.receive()));
            consumer.commit();
            assertEquals("low", text(consumer.receive()));
            consumer.commit();
            // Both receives are committed, so the queue is empty, and a receive on an empty queue
            // returns null instead of throwing.
            assertEquals(0, consumer.getMessageCount("Q1"));
            assertNull(consumer.receive());
            consumer.close();

            // Creating a consumer on an unknown queue does not fail. The error appears only on
            // receive, and its code is the string form of the numeric QUEUE_NOT_EXIST code.
            CnccqJmsConsumer unknown = (CnccqJmsConsumer) context.createConsumer(context.createDestination("NOPE"), false);
            CnccqJmsRuntimeException e = assertThrows(CnccqJmsRuntimeException.class, unknown::receive);
            assertEquals(String.valueOf(CnccqResultEnum.QUEUE_NOT_EXIST.getCode()), e.getErrorCode());
            unknown.close();
            context.close();
        }
    }

    @Test
    public void autoCommitSendAndReceiveEndWithTheContextTransaction() throws Exception {
        try (StandIn standIn = new StandIn()) {
            CnccqJmsContext context = standIn.context(StandIn.QM);
            CnccqDestination destination = context.createDestination("Q1");
            CnccqJmsProducer producer = (CnccqJmsProducer) context.createProducer(destination, true);
            CnccqJmsConsumer consumer = (CnccqJmsConsumer) context.createConsumer(destination, true);

            // The send joins the context transaction, so it is not counted until context.commit.
            producer.send(destination, new CnccqTextMessage("kept"));
            assertEquals(0, producer.getMessageCount("Q1"));
            context.commit();
            assertEquals(1, producer.getMessageCount("Q1"));
            // context.rollback drops "dropped", so the count stays at 1.
            producer.send(destination, new CnccqTextMessage("dropped"));
            context.rollback();
            assertEquals(1, producer.getMessageCount("Q1"));

            assertEquals("kept", text(consumer.receive()));
            assertEquals(0, consumer.getMessageCount("Q1"));
            // The receive belongs to the same context transaction, so rollback restores the count
            // from 0 to 1.
            context.rollback();
            assertEquals(1, consumer.getMessageCount("Q1"));
            assertEquals("kept", text(consumer.receive()));
            context.commit();
            assertEquals(0, consumer.getMessageCount("Q1"));
            context.close();
        }
    }

    @Test
    public void listenerGetsEveryMessageAndTheContextCommits() throws Exception {
        try (StandIn standIn = new StandIn()) {
            // Two messages at the same priority are expected to come out in queue order, "one"
            // then "two".
            standIn.queue("Q1", 1, "one", "two");
            CnccqJmsContext context = standIn.context(StandIn.QM);
            CnccqJmsConsumer consumer = (CnccqJmsConsumer) context.createConsumer(context.createDestination("Q1"), true);
            // CopyOnWriteArrayList because the listener adds from the delivery thread while the
            // test thread later reads the list.
            List<String> texts = new CopyOnWriteArrayList<>();
            CountDownLatch handed = new CountDownLatch(2);
            consumer.setMessageListener(message -> {
                try {
                    texts.add(((CnccqTextMessage) message).getText());
                } catch (Exception e) {
                    // The listener lambda cannot throw a checked exception, so getText failures
                    // are wrapped.
                    throw new RuntimeException(e);
                }
                handed.countDown();
            });
            // init runs after setMessageListener, so the listener is in place when delivery
            // starts.
            consumer.init();
            assertTrue(handed.await(10, TimeUnit.SECONDS));
            // The queue is already empty while the context is still open.
            standIn.assertCount("Q1", 0);
            consumer.close();
            context.close();
            assertEquals("[one, two]", texts.toString());
            // Still empty once the context is closed: the receives were committed, not left open.
            standIn.assertCount("Q1", 0);
        }
    }

    @Test
    public void listenerThatThrowsLeavesItsMessageQueued() throws Exception {
        try (StandIn standIn = new StandIn()) {
            standIn.queue("Q1", 1, "poison");
            CnccqJmsContext context = standIn.context(StandIn.QM);
            CnccqJmsConsumer consumer = (CnccqJmsConsumer) context.createConsumer(context.createDestination("Q1"), true);
            // Handed twice only if the first failure rolled the message back into the queue.
            CountDownLatch handed = new CountDownLatch(2);
            consumer.setMessageListener(message -> {
                handed.countDown();
                throw new IllegalStateException("listener fails");
            });
            consumer.init();
            assertTrue(handed.await(10, TimeUnit.SECONDS));
            consumer.close();
            context.close();
            // After the listener has thrown on every hand-over and the context has closed, the
            // message is still queued.
            standIn.assertCount("Q1", 1);
        }
    }

    @Test
    public void listenerGoesOnAfterACommitFails() throws Exception {
        try (StandIn standIn = new StandIn()) {
            standIn.queue("Q1", 1, "first");
            CnccqJmsContext context = standIn.context(StandIn.QM);
            CnccqJmsConsumer consumer = (CnccqJmsConsumer) context.createConsumer(context.createDestination("Q1"), true);
            CountDownLatch stopped = new CountDownLatch(1);
            CountDownLatch handedAfterRestart = new CountDownLatch(1);
            consumer.setMessageListener(message -> {
                // Once the stop latch has been released, any further message counts as delivered
                // after the restart.
                if (stopped.getCount() == 0) {
                    handedAfterRestart.countDown();
                    return;
                }
                // The server goes away before this message is committed, so the commit fails.
                try {
                    standIn.stop();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                stopped.countDown();
            });
            consumer.init();
            assertTrue(stopped.await(10, TimeUnit.SECONDS));
            // Restart the server and queue a new message. Getting it within 60 s shows that
            // delivery kept going after the failed commit and reconnected.
            standIn.start();
            standIn.queue("Q1", 1, "second");
            assertTrue(handedAfterRestart.await(60, TimeUnit.SECONDS));
            consumer.close();
            context.close();
        }
    }

    @Test
    public void countOnALostConnectionThrowsAndReturnsTheBorrowedConnection() throws Exception {
        try (StandIn standIn = new StandIn()) {
            CnccqJmsContext context = standIn.context(StandIn.QM);
            CnccqJmsConsumer consumer = (CnccqJmsConsumer) context.createConsumer(context.createDestination("Q1"), true);
            // The first count succeeds. After stop, the next count throws, yet the pool reports no
            // active connections, so the connection borrowed for the count was returned despite
            // the failure.
            assertEquals(0, consumer.getMessageCount("Q1"));
            standIn.stop();
            assertThrows(CnccqJmsRuntimeException.class, () -> consumer.getMessageCount("Q1"));
            assertEquals(0, context.getConnectPool().getNumActive());
            context.close();
        }
    }
}
