package cn.zalrovik.cnccq.utils;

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

/**
 * Splits the inbound stream into NettyMessage replies. Each reply is a 704-byte header followed by
 * a body whose length is the int at header offset 696.
 */
public class CnccqDecoder extends ByteToMessageDecoder {
    /**
     * 每条消息的固定包头长度为704字节，消息体长度位于第696字节处，
     * 包头之后紧跟消息体。
     */
    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) throws Exception {
        // A full header has not arrived yet, so wait for more bytes.
        if (byteBuf.readableBytes() < 704) {
            return;
        }

        //获取从696开始的4位数(消息体长度)
        int bodyLength = byteBuf.getInt(696);
        // A negative length can never be satisfied, so the channel fails here instead of waiting
        // forever.
        if (bodyLength < 0) {
            throw new CorruptedFrameException("negative body length: " + bodyLength);
        }
        //若可读字节数不小于包头加消息体长度，则准备读取
        if (byteBuf.readableBytes() - 704 < bodyLength) {
            return;
        }

        int messageLength = byteBuf.readableBytes();
        
        byte[] bytes1 = new byte[16];
        byteBuf.readBytes(bytes1);//未知16 读取过

        int actOut = byteBuf.readInt();
        int errorcode = byteBuf.readInt();
        //int(4) 获取实际码 (用于判断请求是否成功)
        //int(4) 获取操作码(用于下次操作使用)
        int token = byteBuf.readInt();
        //队列名
        byte[] queueNameBytes = new byte[64];
        byteBuf.readBytes(queueNameBytes);
        // Fixed 64-byte fields keep their padding as trailing characters. Only the date and time
        // fields below are trimmed.
        String queueName = new String(queueNameBytes, StandardCharsets.UTF_8);
        byte[] bytes2 = new byte[196];
        byteBuf.readBytes(bytes2);//未知196 读取过

        //int(4) 读取消息内容中消息数量
        int msgNum = byteBuf.readInt();

        //String 读取消息id
        byte[] msgIdBytes = new byte[64];
        byteBuf.readBytes(msgIdBytes);
        String msgId = new String(msgIdBytes, StandardCharsets.UTF_8);

        byte[] cmsgIdBytes = new byte[64];
        byteBuf.readBytes(cmsgIdBytes);
        String cmsgId = new String(cmsgIdBytes, StandardCharsets.UTF_8);
        
        byte[] bytes3 = new byte[4];
        byteBuf.readBytes(bytes3);//未知 跳过

        int priority = byteBuf.readInt();

        byte[] sendDateBytes = new byte[64];
        byteBuf.readBytes(sendDateBytes);
        String sendDate = new String(sendDateBytes, StandardCharsets.UTF_8);

        byte[] sendTimeBytes = new byte[64];
        byteBuf.readBytes(sendTimeBytes);
        String sendTime = new String(sendTimeBytes, StandardCharsets.UTF_8);

        byte[] transDateBytes = new byte[64];
        byteBuf.readBytes(transDateBytes);
        String transDate = new String(transDateBytes, StandardCharsets.UTF_8);

        byte[] transTimeBytes = new byte[64];
        byteBuf.readBytes(transTimeBytes);
        String transTime = new String(transTimeBytes, StandardCharsets.UTF_8);

        byte[] bytes4 = new byte[12];
        byteBuf.readBytes(bytes4);//未知12 读取过

        // These 4 bytes sit at header offset 696 (16+12+64+196+4+64+64+8+256+12), the body-length
        // field read above. The 4 skipped bytes after them bring the total to 704.
        int bizTyle = byteBuf.readInt();

        byte[] bytes5 = new byte[4];
        byteBuf.readBytes(bytes5);//未知4 读取过

        //读取消息体
        byte[] dataBytes;
        dataBytes = new byte[bodyLength];
        byteBuf.readBytes(dataBytes);
        NettyMessage nettyMessage = new NettyMessage();
        nettyMessage.setMsgId(msgId);
        nettyMessage.setCmsgId(cmsgId);
        nettyMessage.setPriority(priority);
        // Blank padding trims to empty, so an unset date leaves transTime at 0. The first 8
        // characters of the time field are taken as HH:mm:ss, and parsing uses the JVM's default
        // time zone.
        if (transDate != null && !transDate.trim().isEmpty()) {
            // A local instance per frame, so no SimpleDateFormat is shared between threads.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String transDateTime = transDate.trim() + " " + transTime.substring(0,8);
            Date parse = format.parse(transDateTime);
            nettyMessage.setTransTime(parse.getTime());
        }
        if (sendDate != null && !sendDate.trim().isEmpty()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String sendDateTime = sendDate.trim() +
                    " " +
                    sendTime.trim().substring(0,8);
            Date parse = format.parse(sendDateTime);
            nettyMessage.setSendTime(parse.getTime());
        }
        ByteSequence byteSequence = new ByteSequence(dataBytes);
        nettyMessage.setByteSequence(byteSequence);
        nettyMessage.setMsgLength(byteSequence.length);
        nettyMessage.setActCode(actOut);
        nettyMessage.setErrorCode(errorcode);
        nettyMessage.setToken(token);
        nettyMessage.setMsgNum(msgNum);
        list.add(nettyMessage);
        // Drops only this frame's bytes, so a following reply in the same read starts at index 0,
        // where the offsets above expect it.
        byteBuf.discardReadBytes();
    }
}
