/*
 * Builds a single-threaded Netty client, connects, and runs the CONNECT_SERVER then CREATE_SESSION
 * handshake. After that it keeps the link checked with a heartbeat every 5 s. A failed first
 * connect is retried synchronously by doConnect() and then thrown to the caller. Later, a failing
 * heartbeat hands over to reConnect(), which retries on the event loop without limit and redoes
 * the handshake on a separate executor. channel, token, retryNum and scheduledExecutorService are
 * shared between caller threads, the heartbeat thread and the event loop. check() turns a null
 * channel into a NOT_CONNECT_QUEUEMANAGER error while reconnecting, and release() stops
 * everything.
 */
package cn.zalrovik.cnccq.netty;

import cn.zalrovik.cnccq.commons.CnccqCommandEnum;
import cn.zalrovik.cnccq.commons.CnccqResultEnum;
import cn.zalrovik.cnccq.exceptions.CnccqJmsRuntimeException;
import cn.zalrovik.cnccq.jms.CnccqDestination;
import cn.zalrovik.cnccq.jms.CnccqMessage;
import cn.zalrovik.cnccq.jms.CnccqResult;
import cn.zalrovik.cnccq.logging.Log;
import cn.zalrovik.cnccq.logging.LogFactory;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.AdaptiveRecvByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelId;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * TCP client for one queue manager over a single Netty channel. Requests are answered in order on
 * that channel, and the token from every reply is sent with the next request. Each request holds
 * this client's lock until its reply, so the heartbeat and other callers take turns.
 */
public class NettyClient implements TcpConnection {
  private static final Log log = LogFactory.getLog(NettyClient.class);
  private EventLoopGroup group;
  private Bootstrap bootstrap;
  /**
   * Number of extra attempts doConnect() makes after the first fails: with retryNum counting 0 to
   * 5, the sixth consecutive failure throws.
   */
  private static final int maxRetry = 5;
  private static final int maxRetryTime = 60;
  private String ip;

  private int port;
  /**
   * Consecutive failed attempts in doConnect(); reset to 0 once a handshake succeeds there or in
   * reCreateSession().
   */
  private int retryNum = 0;
  private Channel channel;
  /**
   * Token from the latest reply, successful or not; each request carries it, so requests must go
   * out one at a time, which the synchronized senders provide. It is 0 before any reply.
   */
  private int token;
  private String queueManager;
  /**
   * Set only by release(); reConnect() checks it on entry, so attempts already scheduled on the
   * event loop also stop.
   */
  private boolean isClose;
  /**
   * Runs either the heartbeat or a one-off handshake task; each replacement shuts the previous
   * executor down first, so an older heartbeat schedules no further beats.
   */
  private ScheduledExecutorService scheduledExecutorService;

  /**
   * Only configures the bootstrap; no socket opens until start(). The group has one event loop
   * thread that does all I/O for the channel, and the receive allocator sizes buffers between 2048
   * and 1048576 bytes, starting at 10240. Any setup failure is logged and rethrown as Connect Fail
   * with the UNKNOWN_ERROR code.
   */
  public static NettyClient getInstance(String ip, int port, String queueManager) {
    try{
      Bootstrap bootstrap = new Bootstrap();
      EventLoopGroup group = new NioEventLoopGroup(1);
      // The client exists before the handler is set because the initializer hands it to each
      // channel's handler.
      NettyClient client = new NettyClient(ip, port, queueManager, bootstrap, group);
      bootstrap.group(group)
              .channel(NioSocketChannel.class)
              .option(ChannelOption.TCP_NODELAY, true)
              .option(ChannelOption.SO_KEEPALIVE, true)//长连接
              .option(ChannelOption.RCVBUF_ALLOCATOR, new AdaptiveRecvByteBufAllocator(2048, 10240, 1048576))
              .handler(new NettyClientInitiallizer(client));
      return client;
    } catch (Exception e) {
      log.error(e.getMessage());
      throw new CnccqJmsRuntimeException("Connect Fail", String.valueOf(CnccqResultEnum.UNKNOWN_ERROR.getCode()));
    }
  }

  private NettyClient(String ip, int port, String queueManager, Bootstrap bootstrap, EventLoopGroup group) {
    this.ip = ip;
    this.port = port;
    this.queueManager = queueManager;
    this.bootstrap = bootstrap;
    this.group = group;
  }

  @Override
  public void start() {
    doConnect();
  }

  /**
   * 链接
   */
  public void doConnect() {
    // A retry closes the channel of the attempt that failed. Cleared first so check() rejects
    // requests until the handshake below has a channel to use.
    if (channel != null) {
      channel.close();
    }
    channel = null;
    try {
      // sync() blocks the caller until the TCP connect finishes and rethrows its failure, so a
      // refused connection lands in the generic catch below.
      ChannelFuture future = bootstrap.connect(ip, port).sync();
      channel = future.channel();
      // Handshake errors arrive as CnccqJmsRuntimeException carrying the server's code, which the
      // first catch keeps when it finally gives up.
      createSession();
      retryNum = 0; // 重置

      // queue-manager链接成功，启动监听写定时任务
      sendHeart();
      log.info("[INFO] Connect Success");
    } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
      // Retries run at once by recursion, with no pause between them. For example, a server that
      // stays down costs six attempts; then the event loop group is shut down and the last error
      // is rethrown with its message and code.
      log.info("[INFO] Failed to connect to server. Will retry..." + cnccqJmsRuntimeException.getMessage());
      if (retryNum >= maxRetry) {
        // 重连失败
        group.shutdownGracefully();
        // 抛出异常
        throw new CnccqJmsRuntimeException(cnccqJmsRuntimeException.getMessage(), cnccqJmsRuntimeException.getErrorCode());
      } else {
        // 重连次数加1
        retryNum++;
        // 重连
        doConnect();
      }
    }
    catch (Exception e) {
      // Other failures, such as a refused TCP connect, use the same count but end with a generic
      // Connect Fail and UNKNOWN_ERROR.
      log.info("[INFO] Failed to connect to server. Will retry..." + e.getMessage());
      if (retryNum >= maxRetry) {
        // 重连失败
        group.shutdownGracefully();
        // 抛出异常
        throw new CnccqJmsRuntimeException("Connect Fail", String.valueOf(CnccqResultEnum.UNKNOWN_ERROR.getCode()));
      } else {
        // 重连次数加1
        retryNum++;
        // 重连
        doConnect();
      }
    }
  }

  /**
   * 重联
   */
  public void reConnect() {
    // Asynchronous: returns at once and may be called from the heartbeat thread, the handshake
    // thread or the event loop; after release() it does nothing.
    if (isClose) {
      return;
    }
    if (scheduledExecutorService != null) {
      // Stops the heartbeat so it stops firing at a channel being replaced; a new one starts only
      // after the handshake on the new channel succeeds.
      scheduledExecutorService.shutdown();
    }
    // The channel given up on may still be open, as after a reply timeout.
    if (channel != null) {
      channel.close();
    }
    channel = null;
    // No sync() here, so a caller that is itself the event loop is not blocked waiting for its own
    // connect.
    ChannelFuture channelFuture = bootstrap.connect(ip, port);
    channelFuture.addListener((ChannelFutureListener) future -> {
      Throwable cause = future.cause();
      if (cause != null) {
        log.info("[INFO] Failed to reConnect to server. Will retry..." + cause.getMessage());
        // Unlike doConnect() there is no retry limit: each failure reschedules on the failed
        // channel's event loop after 5 s until a connect works or release() sets isClose.
        channelFuture.channel().eventLoop().schedule(this::reConnect, 5, TimeUnit.SECONDS);
      } else {
        channel = future.channel();
        // The handshake is handed off, not run here. This listener runs on the only event loop
        // thread, and sendCmd() waits for a reply that same thread must read, so it would always
        // time out.
        reCreateSession();
      }
    });
  }

  /**
   * Both steps must succeed in this order; a non-success code aborts with that code as the error
   * code, and doConnect() counts it as a failed attempt.
   */
  private void createSession() {
    CnccqDestination cnccqDestination = new CnccqDestination(null, queueManager);
    // 发送-链接服务器
    CnccqResult cnccqConnectResult = sendCmd(CnccqCommandEnum.CONNECT_SERVER, cnccqDestination);
    if (cnccqConnectResult.getCode() != CnccqResultEnum.SUCCESS.getCode()) {
      throw new CnccqJmsRuntimeException("Connect Server Fail, ErrorCode" + cnccqConnectResult.getCode(),
              String.valueOf(cnccqConnectResult.getCode()));
    }

    // 发送-队列管理器链接
    CnccqResult cnccqSessionResult = sendCmd(CnccqCommandEnum.CREATE_SESSION, cnccqDestination);
    if (cnccqSessionResult.getCode() != CnccqResultEnum.SUCCESS.getCode()) {
      throw new CnccqJmsRuntimeException(
              "Create Session Fail, ErrorCode" + cnccqSessionResult.getCode(), String.valueOf(cnccqSessionResult.getCode()));
    }
  }

  /**
   * Runs the same handshake as createSession() once, at delay 0, on a new single-thread executor.
   * Any failure, including a reply timeout, starts a fresh reConnect() instead of throwing to a
   * caller.
   */
  private void reCreateSession() {
    if (scheduledExecutorService != null) {
      scheduledExecutorService.shutdown();
    }
    scheduledExecutorService = Executors.newScheduledThreadPool(1);

    Runnable task = new Runnable() {
      @Override
      public void run() {
        try {
          CnccqDestination cnccqDestination = new CnccqDestination(null, queueManager);
          // 发送-链接服务器
          CnccqResult cnccqConnectResult = sendCmd(CnccqCommandEnum.CONNECT_SERVER, cnccqDestination);
          if (cnccqConnectResult.getCode() != CnccqResultEnum.SUCCESS.getCode()) {
            log.error("[ERROR] Connect Server Fail, ErrorCode" + cnccqConnectResult.getCode());
            // 抛出异常
            throw new CnccqJmsRuntimeException("Connect Server Fail, ErrorCode" + cnccqConnectResult.getCode(),
                    String.valueOf(cnccqConnectResult.getCode()));
          }

          // 发送-队列管理器链接
          CnccqResult cnccqSessionResult = sendCmd(CnccqCommandEnum.CREATE_SESSION, cnccqDestination);
          if (cnccqSessionResult.getCode() != CnccqResultEnum.SUCCESS.getCode()) {
            log.error("[ERROR] Create Session Fail, ErrorCode" + cnccqSessionResult.getCode());
            // 抛出异常
            throw new CnccqJmsRuntimeException(
                    "Create Session Fail, ErrorCode" + cnccqSessionResult.getCode(), String.valueOf(cnccqSessionResult.getCode()));
          }

          // 成功
          retryNum = 0; // 重置
          // sendHeart() shuts down the executor running this task; shutdown() lets this run
          // finish, and the heartbeat continues on the new executor.
          sendHeart();
          log.info("[INFO] ReConnect Success");
        } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
          log.error("[ERROR] Connect Server Fail,Will try..." + cnccqJmsRuntimeException.getMessage());
          // 重连
          reConnect();
        } catch (Exception e) {
          log.error("[ERROR] Connect Server Fail,Will try..." + e.getMessage());
          // 重连
          reConnect();
        }
      }
    };

    scheduledExecutorService.schedule(task, 0, TimeUnit.SECONDS);
  }


  /**
   * 发送心跳检查和获取消息量
   */
  public void sendHeart() {
    // Shutting down the old executor cancels any earlier heartbeat before this one is scheduled.
    if (scheduledExecutorService != null) {
      scheduledExecutorService.shutdown();
    }
    scheduledExecutorService = Executors.newScheduledThreadPool(1);

    Runnable task = new Runnable() {
      @Override
      public void run() {
        // Runs on the executor thread. Because sendCmd() is synchronized, a beat waits behind any
        // request in progress, and a fixed-rate run that is late is delayed rather than
        // overlapped.
        try {
          CnccqDestination cnccqDestination = new CnccqDestination(null, queueManager);
          // 发送-心跳
          sendCmd(CnccqCommandEnum.GET_MESSAGE_NUMBER, cnccqDestination);
        } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
          // reConnect() shuts down this executor, so beats stop until a handshake on a new channel
          // succeeds.
          log.error("[ERROR] Send Heartbeat Fail,Will try..." + cnccqJmsRuntimeException.getMessage());
          // 重连
          reConnect();
        } catch (Exception e) {
          log.error("[ERROR] Send Heartbeat Fail,Will try..." + e.getMessage());
          // 重连
          reConnect();
        }
      }
    };

    // 每5s发送一次
    scheduledExecutorService.scheduleAtFixedRate(task, 0, 5, TimeUnit.SECONDS);
  }

  /**
   * Sends a command with no payload and blocks up to 10 s for the reply while holding this
   * client's lock. A success carries no data; any other action code becomes a failure with the
   * reply's error code. Other exceptions are rewrapped with only their message.
   */
  @Override
  public synchronized CnccqResult sendCmd(CnccqCommandEnum command, CnccqDestination cnccqDestination) {
    try {
      check();
      NettyMessage nettyMessage = new NettyMessage(command,cnccqDestination.getQueueManager(), cnccqDestination.getQueueName(),  token, "");
      // Looked up on each call because reConnect() swaps in a new channel, and each channel gets
      // its own handler.
      NettyClientHandler nettyClientHandler = channel.pipeline().get(NettyClientHandler.class);
      NettyMessage nettyReturnMessage = nettyClientHandler.sendMessage(nettyMessage, channel);
      token = nettyReturnMessage.getToken();
      if (nettyReturnMessage.getActCode() == CnccqResultEnum.SUCCESS.getCode()) {
        return new CnccqResult(nettyReturnMessage.getActCode(), null);
      } else {
        return CnccqResult.fail(nettyReturnMessage.getErrorCode());
      }
    } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
      log.error(cnccqJmsRuntimeException.getMessage());
      throw cnccqJmsRuntimeException;
    } catch (Exception e) {
      log.error(e.getMessage());
      throw new CnccqJmsRuntimeException(e.getMessage());
    }
  }

  /**
   * Same exchange as sendCmd() with the message's priority, id and content, and its delivery time
   * sent as the send time. Unlike sendCmd(), protocol errors are rethrown without being logged.
   */
  @Override
  public synchronized CnccqResult sendMessage(CnccqDestination cnccqDestination, CnccqMessage message) {
    try {
      check();
      NettyClientHandler nettyClientHandler = channel.pipeline().get(NettyClientHandler.class);
      NettyMessage nettyMessage = new NettyMessage(CnccqCommandEnum.SEND_MESSAGE, cnccqDestination.getQueueManager(),
              cnccqDestination.getQueueName(), token, message.getJMSPriority(), message.getJMSMessageID(), message.getContent());

      nettyMessage.setSendTime(message.getJMSDeliveryTime());

      NettyMessage nettyReturnMessage = nettyClientHandler.sendMessage(nettyMessage, channel);
      token = nettyReturnMessage.getToken();

      if (nettyReturnMessage.getActCode() == CnccqResultEnum.SUCCESS.getCode()) {
        return new CnccqResult(nettyReturnMessage.getActCode(), null);
      } else {
        // 返回错误码
        return CnccqResult.fail(nettyReturnMessage.getErrorCode());
      }
    } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
      throw cnccqJmsRuntimeException;
    } catch (Exception e) {
      log.error(e.getMessage());
      throw new CnccqJmsRuntimeException(e.getMessage());
    }
  }

  /**
   * An empty queue is reported as success with null data, so callers must check the message for
   * null, not just the code. Other codes fail with the action code itself, not the reply's error
   * code.
   */
  @Override
  public synchronized CnccqResult<CnccqMessage> receiveMessage(CnccqDestination destination) {
    try {
      check();
      log.info("[INFO] Acquire Channel id in channel pool is " + channel.id());
      NettyClientHandler nettyClientHandler = channel.pipeline().get(NettyClientHandler.class);
      ChannelId id = channel.id();
      NettyMessage nettyMessage = new NettyMessage(CnccqCommandEnum.RECEIVE_MESSAGE,
              destination.getQueueManager(), destination.getQueueName(), token, "");
      log.info("[INFO] Receive Message and Channel id " + id);
      NettyMessage nettyReturnMessage = nettyClientHandler.sendMessage(nettyMessage, channel);
      token = nettyReturnMessage.getToken();
      log.info("[INFO] Receive Message and Channel: " + channel.id() + " " + "Receive Code ：" + nettyReturnMessage.getActCode());
      // 返回
      if (nettyReturnMessage.getActCode() == CnccqResultEnum.SUCCESS.getCode()) {
        CnccqMessage cnccqMessage = new CnccqMessage();
        cnccqMessage.setJMSMessageID(nettyReturnMessage.getMsgId());//消息id
        cnccqMessage.setJMSCorrelationID(nettyReturnMessage.getCmsgId());//csmg消息id
        cnccqMessage.setJMSPriority(nettyReturnMessage.getPriority());//优先级
        // Null transmit and send times map to -1.
        cnccqMessage.setJMSTimestamp(Objects.nonNull(nettyReturnMessage.getTransTime()) ? nettyReturnMessage.getTransTime() : -1L);//发送时间
        cnccqMessage.setJMSDeliveryTime(Objects.nonNull(nettyReturnMessage.getSendTime()) ? nettyReturnMessage.getSendTime() : -1L);//投递时间
        cnccqMessage.setContent(nettyReturnMessage.getByteSequence());//消息主体

        return new CnccqResult<>(CnccqResultEnum.SUCCESS.getCode(), cnccqMessage);
      } else if (nettyReturnMessage.getActCode() == CnccqResultEnum.QUEUE_MESSAGE_EMPTY.getCode()) {
        // 返回null
        return new CnccqResult<>(CnccqResultEnum.SUCCESS.getCode(), null);
      } else {
        // 返回错误码
        return CnccqResult.fail(nettyReturnMessage.getActCode());
      }
    } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
      throw cnccqJmsRuntimeException;
    } catch (Exception e) {
      log.error(e.getMessage());
      throw new CnccqJmsRuntimeException(e.getMessage());
    }
  }

  /**
   * 获得消息数量
   *
   * @param destination 目的地
   * @return 结果对象
   */
  @Override
  public synchronized CnccqResult<Integer> getMessageNumber(CnccqDestination destination) {
    try {
      check();
      log.info("[INFO] Acquire Channel id in channel pool is " + channel.id());
      NettyClientHandler nettyClientHandler = channel.pipeline().get(NettyClientHandler.class);
      ChannelId id = channel.id();
      NettyMessage nettyMessage = new NettyMessage(CnccqCommandEnum.GET_MESSAGE_NUMBER,
              destination.getQueueManager(), destination.getQueueName(), token, "");
      log.info("[INFO] Get Message Number and Channel id " + id);
      NettyMessage nettyReturnMessage = nettyClientHandler.sendMessage(nettyMessage, channel);
      token = nettyReturnMessage.getToken();
      log.info("[INFO] Get Message Number and Channel: " + channel.id() + "Receive Code ：" + nettyReturnMessage.getActCode());
      // 返回
      if (nettyReturnMessage.getActCode() == CnccqResultEnum.SUCCESS.getCode()) {
        return new CnccqResult<>(CnccqResultEnum.SUCCESS.getCode(), nettyReturnMessage.getMsgNum());
      } else {
        // 返回错误码
        return CnccqResult.fail(nettyReturnMessage.getErrorCode());
      }
    } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
      throw cnccqJmsRuntimeException;
    } catch (Exception e) {
      log.error(e.getMessage());
      throw new CnccqJmsRuntimeException(e.getMessage());
    }
  }

  /**
   * isClose is set first so reConnect() calls triggered while closing return early. The close is
   * awaited before the group shuts down, and the channel is nulled so later requests fail in
   * check(). Not synchronized, so it does not wait for a request in progress.
   */
  @Override
  public void release() {
    isClose = true;
    if (channel != null) {
      channel.close().awaitUninterruptibly();
    }
    group.shutdownGracefully();
    channel = null;
    if (scheduledExecutorService != null) {
      scheduledExecutorService.shutdown();
    }
    log.info("[INFO] Release Channel Success");
  }

  /**
   * Null before start(), while reconnecting and after release().
   */
  public Channel getChannel() {
    return channel;
  }

  /**
   * Every sender calls this before touching channel, so a disconnected client fails with
   * NOT_CONNECT_QUEUEMANAGER instead of a null dereference.
   */
  private void check() {
    if (channel == null) {
      throw new CnccqJmsRuntimeException(CnccqResultEnum.NOT_CONNECT_QUEUEMANAGER.getDesc(),
              String.valueOf(CnccqResultEnum.NOT_CONNECT_QUEUEMANAGER.getCode()));
    }
  }
}
