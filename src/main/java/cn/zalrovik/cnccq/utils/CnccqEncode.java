/*
 * Serializes an outgoing NettyMessage into one request frame: a fixed header of little-endian
 * integers and zero-filled or 64-byte string slots, then the body bytes. It sizes a temporary heap
 * buffer for header plus body, writes the fields in the order the server expects and stamps a send
 * date and time. It then copies the result into Netty's output buffer and releases the temporary
 * one. Slots the code has no value for are written as zeros so later fields keep their offsets.
 */
package cn.zalrovik.cnccq.utils;

import cn.zalrovik.cnccq.commons.Constant;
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
    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, Object object, ByteBuf byteBuf) throws Exception {
        NettyMessage nettyMessage = (NettyMessage) object;
        // Only a null message is skipped; any other message must carry a non-null command, whose
        // code becomes the second header int.
        if (nettyMessage == null) return;
        //int(4) 消息体部分字节数长度
        int bodyLength = 0;
        if (nettyMessage.getByteSequence() != null) {
            // A missing body gives a zero length, and the body copy at the end is skipped.
            bodyLength = nettyMessage.getByteSequence().getLength();
        }
        UnpooledByteBufAllocator unpooledByteBufAllocator = new UnpooledByteBufAllocator(false);
        // Capacity is the header length constant plus the body length; if the 4- and 64-byte
        // constants match their names, the header fields written below add up to exactly 576
        // bytes. In the little-endian order set next, an int such as 300 goes out as 2C 01 00 00.
        ByteBuf producerByteBuf = unpooledByteBufAllocator.heapBuffer(Constant.PRODUCER_HEADER_BODY_BIT + bodyLength);
        // order() returns a little-endian view; the integers below are written through it.
        producerByteBuf = producerByteBuf.order(ByteOrder.LITTLE_ENDIAN);
        //int(4) 固定包头长度(576)
        producerByteBuf.writeInt(Constant.PRODUCER_HEADER_BODY_BIT);
        //int(4) 操作码(根据CnccqCommandEnum对应操作码)
        producerByteBuf.writeInt(nettyMessage.getCommand().getCode());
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
        producerByteBuf.writeInt(nettyMessage.getToken());
        //int(4) 存等待时间 (默认存00 00 00 00)
        byte[] waitTimeBytes = new byte[Constant.HEADER_BODY_LENGTH_4];
        producerByteBuf.writeBytes(waitTimeBytes);
        //String(64) 队列管理器名称(原本参数)
        byte[] queueManagerBytes = new byte[Constant.HEADER_BODY_LENGTH_64];
        if (nettyMessage.getQueueManager() != null) {
            // A null name leaves the slot as 64 zero bytes; otherwise StringToBytesUtils supplies
            // the 64-byte field.
            queueManagerBytes = StringToBytesUtils.stringToBytes(nettyMessage.getQueueManager(), Constant.HEADER_BODY_LENGTH_64);
        }
        producerByteBuf.writeBytes(queueManagerBytes);
        //String(64) 队列名称
        byte[] queueNameBytes = new byte[Constant.HEADER_BODY_LENGTH_64];
        if (nettyMessage.getQueueName() != null) {
            queueNameBytes = StringToBytesUtils.stringToBytes(nettyMessage.getQueueName(), Constant.HEADER_BODY_LENGTH_64);
        }
        producerByteBuf.writeBytes(queueNameBytes);
        //byte(4) 队列类型(默认存00 00 00 00)
        byte[] queueTypeBytes = new byte[]{0,0,0,0};
        producerByteBuf.writeBytes(queueTypeBytes);
        //String(64) channelName(管道名称)
        byte[] channelNameBytes = new byte[Constant.HEADER_BODY_LENGTH_64];
        // Channel name and source address are sent empty.
        producerByteBuf.writeBytes(channelNameBytes);
        //String(64) fromAddress(00)(发来源地址)
        byte[] fromAddressBytes = new byte[Constant.HEADER_BODY_LENGTH_64];
        producerByteBuf.writeBytes(fromAddressBytes);
        //String(64) messageId(消息ID)
        byte[] msgIdBytes = new byte[Constant.HEADER_BODY_LENGTH_64];
        if (nettyMessage.getMsgId() != null) {
            // The message id follows the same null rule as the queue names.
            msgIdBytes = StringToBytesUtils.stringToBytes(nettyMessage.getMsgId(), Constant.HEADER_BODY_LENGTH_64);
        }
        producerByteBuf.writeBytes(msgIdBytes);
        //String(64) correlationId(00)(关联ID)
        byte[] correlationIdBytes = new byte[Constant.HEADER_BODY_LENGTH_64];
        producerByteBuf.writeBytes(correlationIdBytes);
        //int(4) crc(代表CheckSum校验和)
        byte[] crcBytes = new byte[Constant.HEADER_BODY_LENGTH_4];
        producerByteBuf.writeBytes(crcBytes);
        //int(4) 优先级
        producerByteBuf.writeInt(nettyMessage.getPriority());
        //int(4) 持久化标志(默认存00 00 00 00)
        byte[] persistentFlagBytes = new byte[Constant.HEADER_BODY_LENGTH_4];
        producerByteBuf.writeBytes(persistentFlagBytes);
        //int(4) 默认存00 00 00 00(十六进制)
        byte[] bytes13 = new byte[Constant.HEADER_BODY_LENGTH_4];
        producerByteBuf.writeBytes(bytes13);
        //int(4) 或许代表了事务交易(默认存00 00 00 00)
        byte[] bytes14 = new byte[Constant.HEADER_BODY_LENGTH_4];
        producerByteBuf.writeBytes(bytes14);
        //int(4) 消息长度
        producerByteBuf.writeInt(bodyLength);
        //int(4) 最大消息长度
        byte[] maxMsgLengthBytes = new byte[Constant.HEADER_BODY_LENGTH_4];//置零
        // The int just before this carries the body length, so the receiver knows how many bytes
        // follow the header; the maximum-length slot is left zero.
        producerByteBuf.writeBytes(maxMsgLengthBytes);
        //put时间戳部分
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The pattern puts exactly one space between date and time, so split yields two parts and
        // each lands in its own 64-byte slot.
        String nowTime = "";
        byte[] putDate = new byte[Constant.HEADER_BODY_LENGTH_64];
        byte[] putTime = new byte[Constant.HEADER_BODY_LENGTH_64];
        // A send time of zero means none was set, so the current clock is used; otherwise the
        // stored milliseconds are formatted, which SimpleDateFormat accepts as a Long.
        if (nettyMessage.getSendTime() == 0){
            nowTime = simpleDateFormat.format(new Date());
            if (nowTime != null) {
                String[] split = nowTime.split(" ");
                if (split != null && split.length == 2) {
                    putDate = StringToBytesUtils.stringToBytes(split[0], Constant.HEADER_BODY_LENGTH_64);
                    putTime = StringToBytesUtils.stringToBytes(split[1], Constant.HEADER_BODY_LENGTH_64);
                }
            }
        } else {
            // Formatting uses the JVM default time zone, the same zone the decoder parses these
            // fields back with.
            nowTime = simpleDateFormat.format(nettyMessage.getSendTime());
            if (nowTime != null) {
                String[] split = nowTime.split(" ");
                if (split != null && split.length == 2) {
                    putDate = StringToBytesUtils.stringToBytes(split[0], Constant.HEADER_BODY_LENGTH_64);
                    putTime = StringToBytesUtils.stringToBytes(split[1], Constant.HEADER_BODY_LENGTH_64);
                }
            }

        }

        //String(64) putDate(发送日期)
        producerByteBuf.writeBytes(putDate);
        //String(64) putTime(发送时间)
        producerByteBuf.writeBytes(putTime);
        //byte[messageBytes.size] 消息本身
        if (bodyLength > 0) {
            // Body bytes follow the header directly, with no padding.
            byte[] dataBytes = nettyMessage.getByteSequence().getData();
            producerByteBuf.writeBytes(dataBytes);
        }
        // Copies the readable bytes of the temporary buffer into Netty's output buffer; the
        // release afterwards frees the temporary buffer, since the little-endian view shares its
        // storage and reference count.
        byteBuf.writeBytes(producerByteBuf);
        producerByteBuf.release();
    }


}
