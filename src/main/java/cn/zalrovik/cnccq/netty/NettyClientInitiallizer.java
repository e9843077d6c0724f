/*
 * Sets up each new client channel with keep-alive, no Nagle delay, and a pipeline of decoder, idle
 * detector, reply handler and encoder tied to the owning client.
 */
package cn.zalrovik.cnccq.netty;

import cn.zalrovik.cnccq.utils.CnccqDecoder;
import cn.zalrovik.cnccq.utils.CnccqEncode;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

public class NettyClientInitiallizer extends ChannelInitializer {
  private NettyClient nettyClient;

  public NettyClientInitiallizer(NettyClient nettyClient) {
    this.nettyClient = nettyClient;
  }

  @Override
  protected void initChannel(Channel channel) throws Exception {
    SocketChannel ch = (SocketChannel) channel;
    //长连接
    ch.config().setKeepAlive(true);
    //是否启用Nagle算法
    ch.config().setTcpNoDelay(true);
    // Inbound bytes pass the decoder before the handler, so the handler receives NettyMessage
    // objects, and the encoder handles outbound writes. The IdleStateHandler raises an event after
    // 20 s without reads, which the handler passes on unchanged.
    ch.pipeline()
            .addLast(new CnccqDecoder())
            .addLast(new IdleStateHandler(20, 0, 0, TimeUnit.SECONDS))
            .addLast(new NettyClientHandler(nettyClient))
            .addLast(new CnccqEncode())
    ;
  }
}
