/*
 * Decodes reply frames from the server into NettyMessage objects on the inbound side of the
 * pipeline. Each call waits until a whole frame, a fixed header plus the body whose length the
 * header carries, is buffered. It then reads the header fields in wire order, turns the date and
 * time text into epoch milliseconds, copies the body and emits one message. Header slots with no
 * use are still consumed so that every later offset stays aligned.
 */
package cn.zalrovik.cnccq.utils;

import cn.zalrovik.cnccq.commons.Constant;
import cn.zalrovik.cnccq.jms.ByteSequence;
import cn.zalrovik.cnccq.netty.NettyMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CnccqDecoder extends ByteToMessageDecoder {
    /**
     * 每条消息的固定包头长度为704字节，消息体长度位于第696字节处，
     * 包头之后紧跟消息体。
     */
    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) throws Exception {
        // Returning without reading leaves the bytes in the buffer; Netty calls decode again once
        // more data arrives.
        if (byteBuf.readableBytes() < Constant.CONSUMER_HEADER_LENGTH) {
            return;
        }

        //获取从696开始的4位数(消息体长度)
        int bodyLength = byteBuf.getInt(Constant.CONSUMER_HEADER_BODY_BIT);
        // bodyLength was read at an absolute index, in the buffer's default big-endian order and
        // without moving the reader index; a negative value cannot be a length, so decoding fails
        // with CorruptedFrameException.
        if (bodyLength < 0) {
            throw new CorruptedFrameException("negative body length: " + bodyLength);
        }
        //若可读字节数不小于包头加消息体长度，则准备读取
        if (byteBuf.readableBytes() - Constant.CONSUMER_HEADER_LENGTH < bodyLength) {
            // Reached when, for example, 46 body bytes follow the header but bodyLength is 100;
            // nothing has been consumed, so the next call rereads the header from the start.
            return;
        }

        byte[] bytes1 = new byte[Constant.HEADER_BODY_LENGTH_16];
        byteBuf.readBytes(bytes1);//未知16 读取过

        int actCode = byteBuf.readInt();
        int errorCode = byteBuf.readInt();
        //int(4) 获取实际码 (用于判断请求是否成功)
        //int(4) 获取操作码(用于下次操作使用)
        int token = byteBuf.readInt();
        //队列名
        byte[] queueNameBytes = new byte[Constant.HEADER_BODY_LENGTH_64];
        byteBuf.readBytes(queueNameBytes);
        // The whole fixed-width field is decoded, so any padding bytes stay in the string.
        String queueName = new String(queueNameBytes, StandardCharsets.UTF_8);
        byte[] bytes2 = new byte[Constant.HEADER_BODY_LENGTH_196];
        byteBuf.readBytes(bytes2);//未知196 读取过

        //int(4) 读取消息内容中消息数量
        int msgNum = byteBuf.readInt();

        //String 读取消息id
        byte[] msgIdBytes = new byte[Constant.HEADER_BODY_LENGTH_64];
        byteBuf.readBytes(msgIdBytes);
        String msgId = new String(msgIdBytes, StandardCharsets.UTF_8);

        byte[] cmsgIdBytes = new byte[Constant.HEADER_BODY_LENGTH_64];
        byteBuf.readBytes(cmsgIdBytes);
        String cmsgId = new String(cmsgIdBytes, StandardCharsets.UTF_8);
        
        byte[] bytes3 = new byte[Constant.HEADER_BODY_LENGTH_4];
        byteBuf.readBytes(bytes3);//未知 跳过

        int priority = byteBuf.readInt();

        byte[] sendDateBytes = new byte[Constant.HEADER_BODY_LENGTH_64];
        byteBuf.readBytes(sendDateBytes);
        String sendDate = new String(sendDateBytes, StandardCharsets.UTF_8);

        byte[] sendTimeBytes = new byte[Constant.HEADER_BODY_LENGTH_64];
        byteBuf.readBytes(sendTimeBytes);
        String sendTime = new String(sendTimeBytes, StandardCharsets.UTF_8);

        byte[] transDateBytes = new byte[Constant.HEADER_BODY_LENGTH_64];
        byteBuf.readBytes(transDateBytes);
        String transDate = new String(transDateBytes, StandardCharsets.UTF_8);

        byte[] transTimeBytes = new byte[Constant.HEADER_BODY_LENGTH_64];
        byteBuf.readBytes(transTimeBytes);
        String transTime = new String(transTimeBytes, StandardCharsets.UTF_8);

        byte[] bytes4 = new byte[Constant.HEADER_BODY_LENGTH_12];
        byteBuf.readBytes(bytes4);//未知12 读取过

        // Reads and discards one int to keep the following offsets aligned.
        byteBuf.readInt();

        byte[] bytes5 = new byte[Constant.HEADER_BODY_LENGTH_4];
        byteBuf.readBytes(bytes5);//未知4 读取过

        //读取消息体
        byte[] dataBytes = new byte[bodyLength];
        byteBuf.readBytes(dataBytes);
        NettyMessage nettyMessage = new NettyMessage();
        nettyMessage.setMsgId(msgId);
        nettyMessage.setCmsgId(cmsgId);
        nettyMessage.setPriority(priority);
        if (transDate != null && !transDate.trim().isEmpty()) {
            // SimpleDateFormat is created per call and uses the JVM default time zone, so the same
            // text maps to different milliseconds on hosts in different zones.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The first eight characters of the time text, the length of HH:mm:ss, are appended
            // untrimmed; a shorter time or text that does not parse throws out of decode.
            String transDateTime = transDate.trim() + " " + transTime.substring(0,8);
            Date parse = format.parse(transDateTime);
            nettyMessage.setTransTime(parse.getTime());
        }
        if (sendDate != null && !sendDate.trim().isEmpty()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Unlike the transfer time, the send time is trimmed before its first eight characters
            // are taken.
            String sendDateTime = sendDate.trim() +
                    " " +
                    sendTime.trim().substring(0,8);
            Date parse = format.parse(sendDateTime);
            nettyMessage.setSendTime(parse.getTime());
        }
        ByteSequence byteSequence = new ByteSequence(dataBytes);
        nettyMessage.setByteSequence(byteSequence);
        // msgLength always equals bodyLength here.
        nettyMessage.setMsgLength(byteSequence.length);
        nettyMessage.setActCode(actCode);
        nettyMessage.setErrorCode(errorCode);
        nettyMessage.setToken(token);
        nettyMessage.setMsgNum(msgNum);
        list.add(nettyMessage);
        // Drops only this frame's bytes, so a following reply in the same read starts at index 0,
        // where the offsets above expect it.
        byteBuf.discardReadBytes();
    }
}
