/*
 * Tests the Netty client's connection handling: a pooled connection reconnects after the server
 * restarts, a channel whose heartbeat reply times out is closed and replaced, and replies are
 * matched to requests by token, so a late reply is not taken as the next answer. The first two
 * tests borrow a connection straight from the context's pool and return it before closing the
 * context. The third drives NettyClientHandler on an EmbeddedChannel with no server at all.
 */
package cn.zalrovik.cnccq.netty;

import cn.zalrovik.cnccq.StandIn;
import cn.zalrovik.cnccq.commons.CnccqCommandEnum;
import cn.zalrovik.cnccq.exceptions.CnccqJmsRuntimeException;
import cn.zalrovik.cnccq.jms.CnccqDestination;
import cn.zalrovik.cnccq.jms.CnccqJmsContext;
import cn.zalrovik.cnccq.jms.CnccqTextMessage;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class NettyClientTest {

    @Test
    public void heartbeatReconnectsThePooledConnectionAfterTheServerRestarts() throws Exception {
        try (StandIn standIn = new StandIn()) {
            CnccqJmsContext context = standIn.context(StandIn.QM);
            CnccqDestination destination = context.createDestination("Q1");
            // Borrowed directly rather than through a consumer or producer, so the test must
            // return it to the pool itself.
            TcpConnection connection = context.getConnectPool().borrowObject();
            assertTrue(connection.getMessageNumber(destination).isSuccess());

            standIn.stop();
            standIn.start();
            // Poll for up to 60 s. Calls on the connection throw until it has reconnected, and
            // each failure waits 500 ms before trying again.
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

            // A full send, commit and receive over the same connection object shows it is usable
            // again, not just reachable.
            assertTrue(connection.sendMessage(destination, new CnccqTextMessage("again")).isSuccess());
            assertTrue(connection.sendCmd(CnccqCommandEnum.COMMIT, destination).isSuccess());
            assertEquals("again", new CnccqTextMessage(connection.receiveMessage(destination).getData()).getText());
            context.getConnectPool().returnObject(connection);
            context.close();
        }
    }

    @Test
    public void heartbeatTimeoutClosesTheChannelItGivesUp() throws Exception {
        try (StandIn standIn = new StandIn()) {
            CnccqJmsContext context = standIn.context(StandIn.QM);
            NettyClient client = (NettyClient) context.getConnectPool().borrowObject();
            // Remember the current channel; a reconnect shows up as getChannel returning a
            // different one.
            Channel abandoned = client.getChannel();
            // The server stops answering but keeps the connection open; the heartbeat's reply
            // times out after 10 s and the client connects again.
            standIn.signal("STOP");
            try {
                long deadline = System.currentTimeMillis() + 30_000;
                // Wait up to 30 s for the client to swap in a new channel.
                while (client.getChannel() == abandoned && System.currentTimeMillis() < deadline) {
                    Thread.sleep(200);
                }
                // The replaced channel must then finish closing within 5 s.
                assertTrue(abandoned.closeFuture().await(5, TimeUnit.SECONDS));
            } finally {
                // In finally so the server answers again even if an assertion fails; closing the
                // context afterwards needs a responsive server.
                standIn.signal("CONT");
            }
            context.getConnectPool().returnObject(client);
            context.close();
        }
    }

    @Test
    public void aReplyThatComesAfterTheTimeoutIsNotTakenByTheNextRequest() {
        // Token 1 marks the reply that arrives too late; token 2 marks the answer to the second
        // request.
        NettyMessage late = new NettyMessage();
        late.setToken(1);
        NettyMessage answer = new NettyMessage();
        answer.setToken(2);
        NettyClientHandler handler = new NettyClientHandler(null);
        // The peer leaves the first request unanswered and answers the second at once.
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
            private int requests;

            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                // The first write gets no reply, so the first sendMessage times out and throws.
                // The second write gets the token-2 answer at once, passed inbound to the handler.
                if (++requests == 2) {
                    ctx.fireChannelRead(answer);
                }
                // The write itself always succeeds; only the missing reply makes the first request
                // fail.
                promise.setSuccess();
            }
        }, handler);
        NettyMessage request = new NettyMessage(CnccqCommandEnum.GET_MESSAGE_NUMBER, StandIn.QM, "Q1");
        assertThrows(CnccqJmsRuntimeException.class, () -> handler.sendMessage(request, channel));
        // The token-1 reply arrives after its request has timed out. The next request must still
        // get token 2, so the handler has to discard the stale reply rather than hand it on.
        channel.writeInbound(late);
        assertEquals(2, handler.sendMessage(request, channel).getToken());
    }
}
