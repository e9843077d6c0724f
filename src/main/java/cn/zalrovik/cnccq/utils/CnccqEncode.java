package cn.zalrovik.cnccq.utils;

import cn.zalrovik.cnccq.netty.NettyMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 发送消息时的编码器
 */
public class CnccqEncode extends MessageToByteEncoder {
    /**
     * Writes one request: a 576-byte header followed by the body bytes. The frame is built in a
     * temporary buffer and then copied into the outbound buffer.
     */
    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, Object object, ByteBuf byteBuf) throws Exception {
        NettyMessage cnccqMessage = (NettyMessage) object;
        if (cnccqMessage == null) return;
        //int(4) 消息体部分字节数长度
        int bodyLength = 0;
        if (cnccqMessage.getByteSequence() != null) {
            bodyLength = cnccqMessage.getByteSequence().getLength();
        }
        UnpooledByteBufAllocator unpooledByteBufAllocator = new UnpooledByteBufAllocator(false);
        // Sized for header plus body, so no resize is needed.
        ByteBuf producerByteBuf = unpooledByteBufAllocator.heapBuffer(576 + bodyLength);
        // order() returns a little-endian view; the integers below are written through it.
        producerByteBuf = producerByteBuf.order(ByteOrder.LITTLE_ENDIAN);
        //int(4) 固定包头长度(576)
        producerByteBuf.writeInt(576);
        //int(4) 操作码(根据CnccqCommandEnum对应操作码)
        producerByteBuf.writeInt(cnccqMessage.getCommand().getCode());
        //int(4) 参数未知-默认存00 00 00 00(十六进制)
        byte[] bytes1 = {00, 00, 00,00};
        producerByteBuf.writeBytes(bytes1);
        //int(4) 参数未知-默认存00 00 00 00(十六进制)
        byte[] bytes2 = {00, 00, 00, 00};
        producerByteBuf.writeBytes(bytes2);
        //int(4) 参数未知-默认存00 00 00 00(十六进制)
        byte[] bytes3 = {00, 00, 00, 00};
        producerByteBuf.writeBytes(bytes3);
        //int(4) 参数未知-默认存00 00 00 00(十六进制)
        byte[] bytes4 = {00, 00, 00, 00};
        producerByteBuf.writeBytes(bytes4);
        //int(4) 在消息读完后用来读ack
        producerByteBuf.writeInt(cnccqMessage.getToken());
        //int(4) 存等待时间 (默认存00 00 00 00)
        byte[] bytes5 = new byte[4];
        producerByteBuf.writeBytes(bytes5);
        //String(64) 队列管理器名称(原本参数)
        byte[] queueMangerBytes = new byte[64];
        // A null queue manager leaves the 64-byte field all zero. The same applies to queue name
        // and msgId.
        if (cnccqMessage.getQueueManager() != null) {
            queueMangerBytes = StringToBytesUtils.stringToBytes(cnccqMessage.getQueueManager(), 64);
        }
        producerByteBuf.writeBytes(queueMangerBytes);
        //String(64) 队列名称
        byte[] queueNameBytes = new byte[64];
        if (cnccqMessage.getQueueName() != null) {
            queueNameBytes = StringToBytesUtils.stringToBytes(cnccqMessage.getQueueName(), 64);
        }
        producerByteBuf.writeBytes(queueNameBytes);
        //byte(4) 队列类型(默认存00 00 00 00)
        byte[] bytes6 = new byte[]{0,0,0,0};
        producerByteBuf.writeBytes(bytes6);
        //String(64) channelName(管道名称)
        byte[] bytes7 = new byte[64];
        producerByteBuf.writeBytes(bytes7);
        //String(64) fromAddress(00)(发来源地址)
        byte[] bytes8 = new byte[64];
        producerByteBuf.writeBytes(bytes8);
        //String(64) messageId(消息ID)
        byte[] bytes9 = new byte[64];
        if (cnccqMessage.getMsgId() != null) {
            bytes9 = StringToBytesUtils.stringToBytes(cnccqMessage.getMsgId(), 64);
        }
        producerByteBuf.writeBytes(bytes9);
        //String(64) correlationId(00)(关联ID)
        byte[] bytes10 = new byte[64];
        producerByteBuf.writeBytes(bytes10);
        //int(4) crc(代表CheckSum校验和)
        byte[] bytes11 = new byte[4];
        producerByteBuf.writeBytes(bytes11);
        //int(4) 优先级
        producerByteBuf.writeInt(cnccqMessage.getPriority());
        //int(4) 持久化标志(默认存00 00 00 00)
        byte[] bytes12 = new byte[4];
        producerByteBuf.writeBytes(bytes12);
        //int(4) 默认存00 00 00 00(十六进制)
        byte[] bytes13 = new byte[4];
        producerByteBuf.writeBytes(bytes13);
        //int(4) 或许代表了事务交易(默认存00 00 00 00)
        byte[] bytes14 = new byte[4];
        producerByteBuf.writeBytes(bytes14);
        //int(4) 消息长度
        producerByteBuf.writeInt(bodyLength);
        //int(4) 最大消息长度
        byte[] bytes16 = new byte[4];//置零
        producerByteBuf.writeBytes(bytes16);
        //put时间戳部分
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String nowTime = "";
        byte[] putDate = new byte[64];
        byte[] putTime = new byte[64];
        // A sendTime of 0 means unset, so the current local time is stamped instead.
        if (cnccqMessage.getSendTime() == 0){
            nowTime = simpleDateFormat.format(new Date());
            if (nowTime != null) {
                // Splits "yyyy-MM-dd HH:mm:ss" at the single space into the 64-byte date and time
                // fields. If the split does not give two parts, both fields stay zero.
                String[] split = nowTime.split(" ");
                if (split != null && split.length == 2) {
                    putDate = StringToBytesUtils.stringToBytes(split[0], 64);
                    putTime = StringToBytesUtils.stringToBytes(split[1], 64);
                }
            }
        } else {
            // DateFormat.format accepts a Number as epoch milliseconds, so the long sendTime is
            // formatted directly.
            nowTime = simpleDateFormat.format(cnccqMessage.getSendTime());
            if (nowTime != null) {
                String[] split = nowTime.split(" ");
                if (split != null && split.length == 2) {
                    putDate = StringToBytesUtils.stringToBytes(split[0], 64);
                    putTime = StringToBytesUtils.stringToBytes(split[1], 64);
                }
            }

        }

        //String(64) putDate(发送日期)
        producerByteBuf.writeBytes(putDate);
        //String(64) putTime(发送时间)
        producerByteBuf.writeBytes(putTime);
        //byte[messageBytes.size] 消息本身
        if (bodyLength > 0) {
            byte[] bytes21 = cnccqMessage.getByteSequence().getData();
            producerByteBuf.writeBytes(bytes21);
        }
        byteBuf.writeBytes(producerByteBuf);
        // The temporary buffer is released once its bytes are copied. byteBuf itself is managed by
        // the encoder pipeline.
        producerByteBuf.release();
    }


}
