/*
 * Tests CnccqJmsConnectionPooledFactory. The constructor refuses host strings that are not IPv4
 * with JMSRuntimeException, and connection failures surface at createConsumer as
 * CnccqJmsRuntimeException, whose code tells an unknown queue manager name apart from an
 * unreachable server.
 */
package cn.zalrovik.cnccq.pool;

import cn.zalrovik.cnccq.StandIn;
import cn.zalrovik.cnccq.commons.CnccqResultEnum;
import cn.zalrovik.cnccq.exceptions.CnccqJmsRuntimeException;
import cn.zalrovik.cnccq.jms.CnccqJmsConsumer;
import cn.zalrovik.cnccq.jms.CnccqJmsContext;

import javax.jms.JMSRuntimeException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class CnccqJmsConnectionPooledFactoryTest {

    /**
     * Expects createConsumer to fail, returns the error code string, and closes the context in
     * finally, even when assertThrows itself fails.
     */
    private static String connectFailure(CnccqJmsContext context) {
        try {
            return assertThrows(CnccqJmsRuntimeException.class,
                    () -> context.createConsumer(context.createDestination("Q1"), false)).getErrorCode();
        } finally {
            context.close();
        }
    }

    @Test
    public void refusesAnAddressThatIsNotIpv4() {
        // A host name is refused even if it resolves locally, and so is the IPv6 loopback literal.
        assertThrows(JMSRuntimeException.class, () -> new CnccqJmsConnectionPooledFactory("localhost", 1, StandIn.QM));
        assertThrows(JMSRuntimeException.class, () -> new CnccqJmsConnectionPooledFactory("::1", 1, StandIn.QM));
    }

    @Test
    public void contextConnectsOrFailsWithTheConnectCode() throws Exception {
        try (StandIn standIn = new StandIn()) {
            CnccqJmsContext context = standIn.context(StandIn.QM);
            CnccqJmsConsumer consumer = (CnccqJmsConsumer) context.createConsumer(context.createDestination("Q1"), false);
            assertEquals(0, consumer.getMessageCount("Q1"));
            consumer.close();
            context.close();

            assertEquals(String.valueOf(CnccqResultEnum.QUEUEMANAGER_NOT_EXIST.getCode()), connectFailure(standIn.context("OTHER")));
            standIn.stop();
            // With the server stopped, the right queue manager name gives UNKNOWN_ERROR instead of
            // QUEUEMANAGER_NOT_EXIST.
            assertEquals(String.valueOf(CnccqResultEnum.UNKNOWN_ERROR.getCode()), connectFailure(standIn.context(StandIn.QM)));
        }
    }
}
