package cn.zalrovik.cnccq.netty;

import cn.zalrovik.cnccq.StandIn;
import cn.zalrovik.cnccq.commons.CnccqCommandEnum;
import cn.zalrovik.cnccq.jms.CnccqDestination;
import cn.zalrovik.cnccq.jms.CnccqJmsContext;
import cn.zalrovik.cnccq.jms.CnccqTextMessage;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NettyClientTest {

    @Test
    public void heartbeatReconnectsThePooledConnectionAfterTheServerRestarts() throws Exception {
        try (StandIn standIn = new StandIn()) {
            CnccqJmsContext context = standIn.context(StandIn.QM);
            CnccqDestination destination = context.createDestination("Q1");
            TcpConnection connection = context.getConnectPool().borrowObject();
            assertTrue(connection.getMessageNumber(destination).isSuccess());

            standIn.stop();
            standIn.start();
            long deadline = System.currentTimeMillis() + 60_000;
            boolean reconnected = false;
            while (!reconnected && System.currentTimeMillis() < deadline) {
                try {
                    reconnected = connection.getMessageNumber(destination).isSuccess();
                } catch (RuntimeException notYet) {
                    Thread.sleep(500);
                }
            }
            assertTrue(reconnected);

            assertTrue(connection.sendMessage(destination, new CnccqTextMessage("again")).isSuccess());
            assertTrue(connection.sendCmd(CnccqCommandEnum.COMMIT, destination).isSuccess());
            assertEquals("again", new CnccqTextMessage(connection.receiveMessage(destination).getData()).getText());
            context.getConnectPool().returnObject(connection);
            context.close();
        }
    }
}
