/*
 * Tests a producer that keeps its own transaction (false to createProducer): a send is counted
 * only after producer.commit, is dropped by rollback, and a send to an unknown queue throws.
 * getResult keeps the last result code, 0 after a successful commit and the numeric
 * QUEUE_NOT_EXIST code after the failed send.
 */
package cn.zalrovik.cnccq.jms;

import cn.zalrovik.cnccq.StandIn;
import cn.zalrovik.cnccq.commons.CnccqResultEnum;
import cn.zalrovik.cnccq.exceptions.CnccqJmsRuntimeException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class CnccqJmsProducerTest {

    @Test
    public void sendIsCountedOnlyAfterCommitAndGoneAfterRollback() throws Exception {
        try (StandIn standIn = new StandIn()) {
            CnccqJmsContext context = standIn.context(StandIn.QM);
            CnccqDestination destination = context.createDestination("Q1");
            CnccqJmsProducer producer = (CnccqJmsProducer) context.createProducer(destination, false);

            producer.send(destination, new CnccqTextMessage("first"));
            assertEquals(0, producer.getMessageCount("Q1"));
            producer.commit();
            assertEquals(0, producer.getResult());
            assertEquals(1, producer.getMessageCount("Q1"));

            producer.send(destination, new CnccqTextMessage("second"));
            // The uncommitted "second" is discarded, leaving only "first".
            producer.rollback();
            assertEquals(1, producer.getMessageCount("Q1"));

            CnccqJmsRuntimeException e = assertThrows(CnccqJmsRuntimeException.class,
                    () -> producer.send(context.createDestination("NOPE"), new CnccqTextMessage("lost")));
            assertEquals(String.valueOf(CnccqResultEnum.QUEUE_NOT_EXIST.getCode()), e.getErrorCode());
            // The exception carries the code as a string, while getResult returns the same code as
            // an int.
            assertEquals(CnccqResultEnum.QUEUE_NOT_EXIST.getCode(), producer.getResult());
            producer.close();
            context.close();
        }
    }
}
