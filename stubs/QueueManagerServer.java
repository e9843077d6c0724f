/*
 * STAND-IN, not the real queue-manager server: a small in-memory replacement so that the client
 * library can be run and tested on this machine. Written only from what the client's codec
 * (CnccqEncode, CnccqDecoder) sends and reads. It serves one queue manager with a fixed set of
 * queues, keeps messages in memory and forgets them when it stops.
 *
 * Start: java stubs/QueueManagerServer.java PORT QM_NAME QUEUE [QUEUE...]
 * It listens on 127.0.0.1:PORT, prints one line once it listens, and runs until killed.
 *
 * A request is a 576-byte header with little-endian ints, then the body; a reply is a 704-byte
 * header with big-endian ints, then the body. Each connection has one open transaction: its sends
 * stay invisible and its receives stay out of the queue until COMMIT; ROLLBACK, or the connection
 * closing, drops the sends and puts the receives back.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class QueueManagerServer {
    // CnccqCommandEnum codes
    static final int CONNECT_SERVER = 20, CREATE_SESSION = 22, COMMIT = 24, ROLLBACK = 25,
            SEND_MESSAGE = 26, RECEIVE_MESSAGE = 27, GET_MESSAGE_NUMBER = 31;
    // CnccqResultEnum codes
    static final int SUCCESS = 0, PARAM_ERROR = 3, NOT_CONNECT_QUEUEMANAGER = 6, QUEUE_MESSAGE_EMPTY = 12,
            QUEUEMANAGER_NOT_EXIST = 22, QUEUE_NOT_EXIST = 30;

    static final class Message {
        String queue, msgId, cmsgId, putDate, putTime, arrivalDate, arrivalTime;
        int priority;
        long seq;
        byte[] body;
    }

    static String queueManager;
    /** Visible messages of each queue; every access holds this map's lock. */
    static final Map<String, List<Message>> queues = new HashMap<>();
    static long nextSeq;

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.out.println("usage: java stubs/QueueManagerServer.java PORT QM_NAME QUEUE [QUEUE...]");
            System.exit(2);
        }
        queueManager = args[1];
        for (String queue : Arrays.copyOfRange(args, 2, args.length)) {
            queues.put(queue, new ArrayList<>());
        }
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])));
        System.out.println("QueueManagerServer " + queueManager + " listening on 127.0.0.1:" + args[0]);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> new Connection(socket).run()).start();
        }
    }

    static final class Connection {
        final Socket socket;
        final List<Message> sent = new ArrayList<>();
        final List<Message> received = new ArrayList<>();
        boolean connected, session;
        int token;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                while (true) {
                    byte[] header = new byte[576];
                    in.readFully(header);
                    ByteBuffer request = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    byte[] body = new byte[request.getInt(440)];
                    in.readFully(body);
                    out.write(handle(request, body));
                    out.flush();
                }
            } catch (IOException closed) {
                // the client went away
            } finally {
                synchronized (queues) {
                    rollback();
                }
            }
        }

        byte[] handle(ByteBuffer request, byte[] body) {
            int command = request.getInt(4);
            String queueName = text(request, 96);
            ByteBuffer reply = ByteBuffer.allocate(704);
            Message message = null;
            int code = SUCCESS;
            synchronized (queues) {
                List<Message> queue = queues.get(queueName);
                if (command == CONNECT_SERVER) {
                    connected = queueManager.equals(text(request, 32));
                    code = connected ? SUCCESS : QUEUEMANAGER_NOT_EXIST;
                } else if (command == CREATE_SESSION && connected) {
                    session = true;
                } else if (!session) {
                    code = NOT_CONNECT_QUEUEMANAGER;
                } else if (command == GET_MESSAGE_NUMBER && queueName.isEmpty()) {
                    // heartbeat
                } else if (command == COMMIT) {
                    for (Message m : sent) {
                        queues.get(m.queue).add(m);
                    }
                    sent.clear();
                    received.clear();
                } else if (command == ROLLBACK) {
                    rollback();
                } else if (command != SEND_MESSAGE && command != RECEIVE_MESSAGE && command != GET_MESSAGE_NUMBER) {
                    code = PARAM_ERROR;
                } else if (queue == null) {
                    code = QUEUE_NOT_EXIST;
                } else if (command == GET_MESSAGE_NUMBER) {
                    reply.putInt(288, queue.size());
                } else if (command == SEND_MESSAGE) {
                    sent.add(newMessage(queueName, request, body));
                } else {
                    message = take(queue);
                    code = message == null ? QUEUE_MESSAGE_EMPTY : SUCCESS;
                }
            }
            reply.putInt(16, code).putInt(20, code).putInt(24, ++token);
            put(reply, 28, queueName);
            byte[] replyBody = new byte[0];
            if (message != null) {
                put(reply, 292, message.msgId);
                put(reply, 356, message.cmsgId);
                reply.putInt(424, message.priority);
                put(reply, 428, message.putDate);
                put(reply, 492, message.putTime);
                put(reply, 556, message.arrivalDate);
                put(reply, 620, message.arrivalTime);
                replyBody = message.body;
            }
            reply.putInt(696, replyBody.length);
            byte[] frame = Arrays.copyOf(reply.array(), 704 + replyBody.length);
            System.arraycopy(replyBody, 0, frame, 704, replyBody.length);
            return frame;
        }

        /** The highest priority, oldest visible message leaves the queue into this transaction. */
        Message take(List<Message> queue) {
            Message best = null;
            for (Message m : queue) {
                if (best == null || m.priority > best.priority || (m.priority == best.priority && m.seq < best.seq)) {
                    best = m;
                }
            }
            if (best != null) {
                queue.remove(best);
                received.add(best);
            }
            return best;
        }

        /** Drops this transaction's sends and puts its receives back; the caller holds the lock. */
        void rollback() {
            for (Message m : received) {
                queues.get(m.queue).add(m);
            }
            sent.clear();
            received.clear();
        }
    }

    static Message newMessage(String queueName, ByteBuffer request, byte[] body) {
        Message m = new Message();
        m.queue = queueName;
        m.seq = nextSeq++;
        m.priority = request.getInt(424);
        m.msgId = text(request, 292);
        if (m.msgId.isEmpty()) {
            m.msgId = UUID.randomUUID().toString();
        }
        m.cmsgId = text(request, 356);
        m.putDate = text(request, 448);
        m.putTime = text(request, 512);
        Date now = new Date();
        m.arrivalDate = new SimpleDateFormat("yyyy-MM-dd").format(now);
        m.arrivalTime = new SimpleDateFormat("HH:mm:ss").format(now);
        m.body = body;
        return m;
    }

    /** A 64-byte zero-padded field as text. */
    static String text(ByteBuffer buffer, int offset) {
        byte[] field = Arrays.copyOfRange(buffer.array(), offset, offset + 64);
        int end = 0;
        while (end < field.length && field[end] != 0) {
            end++;
        }
        return new String(field, 0, end, StandardCharsets.UTF_8);
    }

    /** Writes text into a 64-byte zero-padded field. */
    static void put(ByteBuffer buffer, int offset, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, buffer.array(), offset, Math.min(bytes.length, 64));
    }
}
