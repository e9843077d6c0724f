/*
 * Tests CnccqEncode and CnccqDecoder on EmbeddedChannels, with no network. Encoding is checked by
 * reading header fields at fixed offsets of the 576-byte request header: little-endian ints and
 * 64-byte text fields padded with zero bytes. Decoding is checked with 704-byte reply frames built
 * by hand with big-endian ints. The decode tests cover partial frames, two frames in one buffer
 * and a negative body length.
 */
package cn.zalrovik.cnccq.utils;

import cn.zalrovik.cnccq.commons.CnccqCommandEnum;
import cn.zalrovik.cnccq.jms.ByteSequence;
import cn.zalrovik.cnccq.netty.NettyMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.CorruptedFrameException;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

public class CnccqCodecTest {

    private static String field(ByteBuf buf, int offset) {
        // Reads a 64-byte text field and strips the NUL padding.
        return buf.toString(offset, 64, StandardCharsets.UTF_8).replace("\0", "");
    }

    private static void putField(ByteBuf buf, int offset, String value) {
        // Writes value as a 64-byte field, encoded by StringToBytesUtils.stringToBytes.
        buf.setBytes(offset, StringToBytesUtils.stringToBytes(value, 64));
    }

    private static ByteBuf encode(NettyMessage message) {
        EmbeddedChannel channel = new EmbeddedChannel(new CnccqEncode());
        channel.writeOutbound(message);
        // Takes the first buffer the encoder wrote; the tests expect one buffer per message.
        return channel.readOutbound();
    }

    @Test
    public void encodeWritesHeaderFieldsWhereTheLayoutPutsThem() throws Exception {
        NettyMessage message = new NettyMessage(CnccqCommandEnum.SEND_MESSAGE, "QM", "Q1", 7, 3, "id-1",
                new ByteSequence("body".getBytes(StandardCharsets.UTF_8)));
        long sendTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-03-04 05:06:07").getTime();
        message.setSendTime(sendTime);
        ByteBuf frame = encode(message);
        // 576 header bytes plus the 4 bytes of "body".
        assertEquals(576 + 4, frame.readableBytes());
        // Header integers are little-endian.
        assertEquals(576, frame.getIntLE(0));
        assertEquals(CnccqCommandEnum.SEND_MESSAGE.getCode(), frame.getIntLE(4));
        assertEquals(7, frame.getIntLE(24));
        assertEquals("QM", field(frame, 32));
        assertEquals("Q1", field(frame, 96));
        assertEquals("id-1", field(frame, 292));
        assertEquals(3, frame.getIntLE(424));
        // The int at 440 is the body length, here 4.
        assertEquals(4, frame.getIntLE(440));
        // The send time is split into a date field at 448 and a time field at 512.
        assertEquals("2026-03-04", field(frame, 448));
        assertEquals("05:06:07", field(frame, 512));
        assertEquals("body", frame.toString(576, 4, StandardCharsets.UTF_8));

        // No body, no names and no send time: a bare header stamped with the current date.
        ByteBuf bare = encode(new NettyMessage(CnccqCommandEnum.COMMIT, null, null));
        assertEquals(576, bare.readableBytes());
        assertEquals(0, bare.getIntLE(440));
        // A null queue manager name encodes as an empty field.
        assertEquals("", field(bare, 32));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), field(bare, 448));
    }

    private static ByteBuf reply(int bodyLength, byte[] body) {
        // 704 zero header bytes, then the body.
        ByteBuf buf = Unpooled.buffer(704 + body.length);
        buf.writeZero(704);
        // ByteBuf.setInt is big-endian, unlike the little-endian request header. Values set: act
        // code 12 at 16, error code 30 at 20, token 99 at 24, message count 5 at 288, priority 8
        // at 424, body length at 696.
        buf.setInt(16, 12).setInt(20, 30).setInt(24, 99).setInt(288, 5).setInt(424, 8).setInt(696, bodyLength);
        putField(buf, 28, "Q1");
        putField(buf, 292, "mid");
        putField(buf, 356, "cid");
        putField(buf, 428, "2026-03-04");
        putField(buf, 492, "05:06:07");
        putField(buf, 556, "2026-03-05");
        putField(buf, 620, "08:09:10");
        return buf.writeBytes(body);
    }

    @Test
    public void decodeTurnsAWholeReplyIntoANettyMessage() throws Exception {
        EmbeddedChannel channel = new EmbeddedChannel(new CnccqDecoder());
        byte[] body = "payload".getBytes(StandardCharsets.UTF_8);
        ByteBuf frame = reply(body.length, body);

        // A partial frame, first without the whole header and then without the whole body, waits.
        channel.writeInbound(frame.readRetainedSlice(700));
        assertNull(channel.readInbound());
        // With 708 bytes the header is complete but only 4 of the 7 body bytes have arrived, so
        // the decoder still waits; the last 3 bytes complete the frame.
        channel.writeInbound(frame.readRetainedSlice(8));
        assertNull(channel.readInbound());
        channel.writeInbound(frame);

        NettyMessage message = channel.readInbound();
        assertEquals(12, message.getActCode());
        assertEquals(30, message.getErrorCode());
        assertEquals(99, message.getToken());
        assertEquals(5, message.getMsgNum());
        // Compared after trim, so padding left around the field text does not matter.
        assertEquals("mid", message.getMsgId().trim());
        assertEquals("cid", message.getCmsgId().trim());
        assertEquals(8, message.getPriority());
        assertArrayEquals(body, message.getByteSequence().getData());
        assertEquals(body.length, message.getMsgLength());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals(format.parse("2026-03-04 05:06:07").getTime(), message.getSendTime());
        assertEquals(format.parse("2026-03-05 08:09:10").getTime(), message.getTransTime());

        // Two replies that arrive in one read are both decoded.
        channel.writeInbound(Unpooled.wrappedBuffer(reply(body.length, body), reply(0, new byte[0])));
        assertArrayEquals(body, ((NettyMessage) channel.readInbound()).getByteSequence().getData());
        assertEquals(0, ((NettyMessage) channel.readInbound()).getMsgLength());
    }

    @Test
    public void decodeFailsOnANegativeBodyLength() {
        EmbeddedChannel channel = new EmbeddedChannel(new CnccqDecoder());
        // A body length of -1 at 696 makes the decoder throw CorruptedFrameException.
        assertThrows(CorruptedFrameException.class, () -> channel.writeInbound(reply(-1, new byte[0])));
    }
}
