/*
 * Bridges Netty's event loop and blocking callers: channelRead queues each decoded NettyMessage,
 * and sendMessage writes a request and then waits on that queue for the reply. The initializer
 * creates one instance per channel.
 */
package cn.zalrovik.cnccq.netty;

import cn.zalrovik.cnccq.exceptions.CnccqJmsRuntimeException;
import cn.zalrovik.cnccq.logging.Log;
import cn.zalrovik.cnccq.logging.LogFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class NettyClientHandler extends ChannelInboundHandlerAdapter {
  private final Log log = LogFactory.getLog(NettyClientHandler.class);
  /**
   * Filled by channelRead on the event loop and polled by the thread waiting in sendMessage.
   */
  private LinkedBlockingDeque<NettyMessage> resultDeque = new LinkedBlockingDeque<NettyMessage>();
  private NettyClient nettyClient;

  public NettyClientHandler(NettyClient nettyClient) {
    this.nettyClient = nettyClient;
  }

  /**
   * synchronized keeps one request in flight per handler, so callers cannot take each other's
   * replies. Waits at most 10 s for the reply; a reply that arrives after that is dropped before
   * the next request is written.
   */
  public synchronized NettyMessage sendMessage(NettyMessage message, Channel channel) {
    resultDeque.clear();
    channel.writeAndFlush(message);
    NettyMessage res = null;
    try {
      res = resultDeque.poll(10, TimeUnit.SECONDS);
    } catch (Exception e) {
      log.info(e.getMessage());
      throw new CnccqJmsRuntimeException(e.getMessage());
    } finally {
      // Also reached when poll() is interrupted: the exception thrown here replaces the one from
      // the catch, so an interrupt surfaces as Return Timeout.
      if (res == null) {
        log.info("[INFO] Return Timeout");
        throw new CnccqJmsRuntimeException("Return Timeout");
      }
    }
    return res;
  }

  @Override
  public void channelActive(ChannelHandlerContext ctx) throws Exception {
    super.channelActive(ctx);
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    super.channelInactive(ctx);
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    NettyMessage message = null;
    if (msg instanceof NettyMessage) {
      message = (NettyMessage) msg;
    }
    // Inputs the decoder did not turn into a NettyMessage are logged and dropped, so they never
    // reach a waiting caller.
    if (message == null) {
      log.info("[INFO] Receive Null Message");
      return;
    }
    resultDeque.add(message);
  }

  /**
   * Empty override: the read-complete event is not passed further along the pipeline.
   */
  @Override
  public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
  }

  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
    super.userEventTriggered(ctx, evt);
  }
}
