/*
 * Command-line test harness for a queue client: each private method sends or receives messages on
 * one queue and prints the outcome to standard output. Every method starts with the same four
 * leading arguments (qmName, queName, ip, port) and builds the same chain: a
 * CnccqJmsConnectionPooledFactory, a commons-pool2 GenericObjectPool of TcpConnection objects, a
 * CnccqJmsContext over that pool, then one producer or consumer for a CnccqDestination. After the
 * send or receive step, each method either commits, rolls back or does neither, and then closes
 * the producer or consumer before the context. readFileByLines is the only shared helper, and no
 * fields are kept between calls. main runs just one of these scenarios.
 */
package cn.zalrovik.cnccq.utils;

import cn.zalrovik.cnccq.commons.CnccqResultEnum;
import cn.zalrovik.cnccq.exceptions.CnccqJmsRuntimeException;
import cn.zalrovik.cnccq.jms.ByteSequence;
import cn.zalrovik.cnccq.jms.CnccqDestination;
import cn.zalrovik.cnccq.jms.CnccqJmsConsumer;
import cn.zalrovik.cnccq.jms.CnccqJmsContext;
import cn.zalrovik.cnccq.jms.CnccqJmsProducer;
import cn.zalrovik.cnccq.jms.CnccqMessage;
import cn.zalrovik.cnccq.netty.TcpConnection;
import cn.zalrovik.cnccq.pool.CnccqJmsConnectionPooledFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Scanner;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * 包括消费者,生产者的测试case
 */
public class TestUtils {

    /**
     * Sends one message and commits it. The body is "test java" unless a file path is given as the
     * fifth argument. After the commit it prints the queue depth and the message priority. Each
     * stage (connect, send, commit) has its own try block, so the printed text shows which step
     * failed. Failure branches close what was opened and return early, so later steps never run on
     * a failed producer.
     */
    private void cnccqSendMsg(String[] args) {
        // Fewer than four arguments prints usage and returns before any network work. The optional
        // file is read only when exactly five arguments are given (see the args.length == 5 check
        // below), so a sixth argument makes the file path be ignored.
        if (args.length < 4) {
            System.out.println("使用方法:");
            System.out.println("cnccqSendMsg qmName queName ip port filePath");
            System.out.println("必填参数, 需按顺序填写:");
            System.out.println("qmName");
            System.out.println("queName");
            System.out.println("ip");
            System.out.println("port");
            System.out.println("选填参数:");
            System.out.println("filePath, 选点参数的第一个参数，后续参数顺序随意，但该参数必须为第4个参数");
            return;
        }
        try {

            String qmName = args[0];
            String queName = args[1];
            String ip = args[2];
            // A non-numeric port such as "14a4" makes parseInt throw NumberFormatException. The
            // outer catch at the end of the method handles it by printing the exception and
            // exiting with status -1.
            int port = Integer.parseInt(args[3]);

            CnccqJmsConnectionPooledFactory connectionPooledFactory = null;
            try {
                // Any exception from building the factory is reported as an address error. Nothing
                // has been opened yet, so the method can return without closing anything.
                connectionPooledFactory = new CnccqJmsConnectionPooledFactory(ip, port, qmName);
            } catch (Exception e) {
                System.out.println("ip address error");
                return;
            }
            // These pool settings are repeated unchanged in every method. At most 5 connections
            // exist (maxTotal). When all are borrowed, a caller blocks for up to 3000 ms before
            // the pool throws. The pool validates a connection through the factory on every borrow
            // and every return, but not when it is created. The evictor runs every 1800000 ms (30
            // minutes) and does not validate idle connections because testWhileIdle is false.
            GenericObjectPoolConfig<TcpConnection> poolConfig = new GenericObjectPoolConfig<>();
            poolConfig.setMaxIdle(5);
            poolConfig.setMaxTotal(5);
            poolConfig.setMinIdle(5);
            poolConfig.setBlockWhenExhausted(true);
            poolConfig.setMaxWaitMillis(3000);
            poolConfig.setTestOnCreate(false);
            poolConfig.setTestOnBorrow(true);
            poolConfig.setTestOnReturn(true);
            poolConfig.setTimeBetweenEvictionRunsMillis(1800000);
            poolConfig.setTestWhileIdle(false);

            // JMX is switched off, so the pool does not register itself as a platform MBean.
            poolConfig.setJmxEnabled(false);

            CnccqJmsProducer cnccqJmsProducer = null;

            CnccqDestination destination = new CnccqDestination(queName, qmName);
            GenericObjectPool genericObjectPool = new GenericObjectPool<>(connectionPooledFactory, poolConfig);
            // The context gets the queue manager name and the pool. The producer below is created
            // through this context, and on the paths that end normally the context is closed last,
            // after the producer.
            CnccqJmsContext cnccqJmsContext = new CnccqJmsContext(qmName, genericObjectPool);
            try {
                // The cast to CnccqJmsProducer is needed because commit, getMessageCount and close
                // are called on that concrete type later in this method.
                cnccqJmsProducer = (CnccqJmsProducer) cnccqJmsContext.createProducer(destination, false);
            } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                System.out.println("create connection fail:" + cnccqJmsRuntimeException.getMessage());
                // Only three error codes get an extra explanatory line. Any other code shows only
                // the generic "create connection fail" line printed just above.
                if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.CONNECT_FULL.getCode()) {
                    System.out.println("create connection fail:connect full");
                } else if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.UNKNOWN_ERROR.getCode()) {
                    System.out.println("create connection fail:queueManager stop");
                } else if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.QUEUEMANAGER_NOT_EXIST.getCode()) {
                    System.out.println("create connection fail:queManager not exists");
                }
                // If createProducer threw, the assignment never happened and the producer is still
                // null here, so in practice only the context is closed on this path.
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
                return;
            } catch (Exception e) {
                System.out.println("create connection fail:" + e.getMessage());
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
                return;
            }
            String msgInfo = "test java";
            // getBytes() without an argument uses the platform default charset. The other send
            // methods pass UTF-8 explicitly. "test java" is plain ASCII, so both give the same
            // nine bytes under common charsets.
            byte[] bytes = msgInfo.getBytes();
            if (args.length == 5) {
                System.out.println("read file start");
                File file = new File(args[4]);
                // System.exit ends the JVM at once, so the producer and context opened above are
                // not closed on this path.
                if (!file.exists()) {
                    System.out.println("file not exists");
                    System.exit(-1);
                    return;
                }
                // The test looks for "txt", "json" or "xml" anywhere in the path, not only at the
                // end. For example "/data/txt_in/a.bin" is accepted while "a.csv" is rejected.
                if (args[4].indexOf("txt") == -1 && args[4].indexOf("json") == -1 && args[4].indexOf("xml") == -1) {
                    System.out.println("not txt or folder:" + args[4]);
                    System.exit(-1);
                    return;
                }
                try {
                    // The whole file becomes the message body as raw bytes and replaces the
                    // default text. A read failure exits the process with -1.
                    bytes = readFileByLines(args[4]);
                } catch (Exception e) {
                    System.out.println("read file fail:" + args[4]);
                    System.exit(-1);
                }
                System.out.println("read file complate");
            }


            // A fresh message is built with priority 1. The payload is wrapped in a ByteSequence
            // before it is set as content.
            CnccqMessage cnccqMessage = new CnccqMessage();
            try {
                ByteSequence byteSequence = new ByteSequence(bytes);
                cnccqMessage.setJMSPriority(1);
                cnccqMessage.setContent(byteSequence);
                // Send and commit are kept as separate steps, each with its own error handling.
                // cnccqSendMsg_notcommit and cnccqSendMsg_rollback reuse this same send and then
                // skip the commit or replace it with rollback.
                cnccqJmsProducer.send(destination, cnccqMessage);
            } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                System.out.println("send message fail:" + cnccqJmsRuntimeException.getMessage());
                System.out.println("errCode:" + cnccqJmsRuntimeException.getErrorCode());
                // An oversized message and a missing queue each get their own explanation line,
                // printed after the raw error message and code.
                if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.MESSAGE_OVER_LENGTH.getCode()) {
                    System.out.println("message length oversize");
                } else if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.QUEUE_NOT_EXIST.getCode()) {
                    System.out.println("queue not exists");
                }
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
                return;
            } catch (Exception e) {
                System.out.println("send message fail:" + e.getMessage());
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
                return;
            }
            try {
                // Commit runs only after send has returned normally. Any send failure has already
                // returned above, so nothing is committed for a failed send.
                cnccqJmsProducer.commit();
            } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                System.out.println("commit message fail:" + cnccqJmsRuntimeException.getMessage());
                System.out.println("errCode:" + cnccqJmsRuntimeException.getErrorCode());
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
                return;
            } catch (Exception e) {
                System.out.println("commit message fail:" + e.getMessage());
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
                return;
            }
            System.out.println("send message success");
            // The printed errCode is the literal 0 and is not read from the producer. It marks
            // that both send and commit returned without throwing.
            System.out.println("errCode:" + 0);
            try {
                // The depth is read after the commit has succeeded. A failure here prints a
                // message and closes the producer and context inside the catch.
                int msgNum = cnccqJmsProducer.getMessageCount(queName);
                System.out.println("msgNum:" + msgNum);
            } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                System.out.println("get message num fail:" + cnccqJmsRuntimeException.getMessage());
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
            }
            // The priority is read back from the local message object, so it prints the 1 set
            // before sending, not a value returned by the server.
            System.out.println("getMsgPrior:" + cnccqMessage.getJMSPriority());
            cnccqJmsProducer.close();
            cnccqJmsContext.close();

        } catch (Exception e) {
            // This catch covers a bad port number and anything the inner blocks do not catch. It
            // prints the exception and exits the JVM with status -1.
            System.out.println(e);
            System.exit(-1);
        }
    }

    /**
     * Despite its name, this reads the whole file at once as raw bytes and does not split it into
     * lines. The array size comes from File.length() cast to int, and a single read call fills it.
     * The try-with-resources block closes the stream even if the read throws. An IOException goes
     * to the caller.
     */
    private byte[] readFileByLines(String fileName) throws IOException {
        //读取消息
        File file = new File(fileName);
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream fileInputStream = new FileInputStream(fileName)) {
            fileInputStream.read(bytes);
        }
        return bytes;
    }

    /**
     * Receives from the queue in one of two modes. Without a file path (four arguments), it
     * receives one message, prints it and commits. With a path as the fifth argument, it asks for
     * confirmation and then receives a number of messages. Each message is written to its own
     * numbered file and committed.
     */
    private void cnccqRecvMsg(String[] args) {

        if (args.length < 4) {
            System.out.println("使用方法:");
            System.out.println("cnccqRecvMsg qmName queName tcp://ip:port filePath num -wWaitname");
            System.out.println("必填参数, 需按顺序填写:");
            System.out.println("qmName");
            System.out.println("queName");
            System.out.println("ip");
            System.out.println("port");
            System.out.println("选填参数:");
            System.out.println("filePath, 选填参数的第一个参数，后续参数顺序随意，但该参数必须为第5个参数");
            System.out.println("num, 该参数不填时，获取全部消息");
            System.out.println("-cClose, 测试参数, 前缀-c, 0:不关闭程序自己退出, 1:只关闭session, 2:只关闭connect, 3:先session后connect关闭");
            return;
        }
        try {
            String qmName = args[0];
            String queName = args[1];
            String ip = args[2];
            int port = Integer.parseInt(args[3]);

            // Defaults when no option is given: numTmp of -1 means "receive as many as the queue
            // currently holds", waitTime 0 means an empty queue ends the run, and closeFlag 0
            // selects mode 0.
            String fileName = "";
            int numTmp = -1;
            int waitTime = 0;
            int fileNameFlag = 0;
            int closeFlag = 0;//测试参数,0:不关闭,1:只关闭session,2:只关闭connect,3:先session后connect关闭

            // The part of the path before its last '/' must already exist. For example
            // "/tmp/out/msg" checks "/tmp/out". A path with no '/' such as "msg" gives index -1,
            // so substring throws, and the outer catch prints it and exits with -1.
            if (args.length >= 5) {
                fileName = args[4];
                fileNameFlag = 1;
                int index = fileName.lastIndexOf('/');
                String newFilePath = fileName.substring(0, index);
                System.out.println(newFilePath);
                File file = new File(newFilePath);
                if (!file.exists()) {
                    System.out.println("file not exists");
                    System.exit(-1);
                    return;
                }
                // A path ending in '/' is treated as a directory, and the queue name becomes the
                // file stem. For example "/tmp/" with queue Q1 produces files "/tmp/Q1_0",
                // "/tmp/Q1_1", and so on.
                if (fileName.endsWith("/")) {
                    fileName += queName;
                }
            }

            // Options after the path can come in any order. "-w" followed by a number sets
            // waitTime, "-c" followed by a number sets closeFlag, and any other argument is parsed
            // as the message count. For example the arguments "5 -c3" set numTmp 5 and closeFlag
            // 3. A non-numeric value ends in the outer catch.
            for (int i = 5; i < args.length; i++) {
                if (args[i].startsWith("-w")) {
                    waitTime = Integer.parseInt(args[i].substring(2));
                } else if (args[i].startsWith("-c")) {
                    closeFlag = Integer.parseInt(args[i].substring(2));
                } else {
                    numTmp = Integer.parseInt(args[i]);
                }
            }

            boolean sesCloseFlag = false;
            boolean connCloseFlag = false;
            // closeFlag values 0 to 3 map to the two booleans. Any other value, such as "-c7",
            // prints an error and returns before a connection is made.
            if (closeFlag == 0) {
                sesCloseFlag = false;
                connCloseFlag = false;
            } else if (closeFlag == 1) {
                sesCloseFlag = true;
            } else if (closeFlag == 2) {
                connCloseFlag = true;
            } else if (closeFlag == 3) {
                sesCloseFlag = true;
                connCloseFlag = true;
            } else {
                System.out.println("-c参数错误");
                return;
            }

            CnccqJmsConnectionPooledFactory connectionPooledFactory = null;
            try {
                connectionPooledFactory = new CnccqJmsConnectionPooledFactory(ip, port, qmName);
            } catch (Exception e) {
                System.out.println("ip address error");
                return;
            }
            GenericObjectPoolConfig<TcpConnection> poolConfig = new GenericObjectPoolConfig<>();
            poolConfig.setMaxIdle(5);
            poolConfig.setMaxTotal(5);
            poolConfig.setMinIdle(5);
            poolConfig.setBlockWhenExhausted(true);
            poolConfig.setMaxWaitMillis(3000);
            poolConfig.setTestOnCreate(false);
            poolConfig.setTestOnBorrow(true);
            poolConfig.setTestOnReturn(true);
            poolConfig.setTimeBetweenEvictionRunsMillis(1800000);
            poolConfig.setTestWhileIdle(false);

            poolConfig.setJmxEnabled(false);

            GenericObjectPool genericObjectPool = new GenericObjectPool<>(connectionPooledFactory, poolConfig);
            CnccqJmsContext cnccqJmsContext = new CnccqJmsContext(qmName, genericObjectPool);
            CnccqDestination destination = new CnccqDestination(queName, qmName);
            CnccqJmsConsumer consumer = null;
            try {
                // The consumer is created the same way as the producers in the send methods. The
                // same three error codes get explanation lines, and the consumer is still null
                // when this call throws.
                consumer = (CnccqJmsConsumer) cnccqJmsContext.createConsumer(destination, false);
            } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                System.out.println("create connection fail:" + cnccqJmsRuntimeException.getMessage());
                if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.CONNECT_FULL.getCode()) {
                    System.out.println("create connection fail:connect full");
                } else if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.UNKNOWN_ERROR.getCode()) {
                    System.out.println("create connection fail:queueManager stop");
                } else if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.QUEUEMANAGER_NOT_EXIST.getCode()) {
                    System.out.println("create connection fail:queManager not exists");
                }
                if (consumer != null) {
                    consumer.close();
                }
                cnccqJmsContext.close();
                return;
            } catch (Exception e) {
                System.out.println("create connection fail:" + e.getMessage());
                if (consumer != null) {
                    consumer.close();
                }
                cnccqJmsContext.close();
                return;
            }

            //1套1消息
            if (fileNameFlag == 0) {
                try {
                    CnccqMessage cnccqMessage = consumer.receive();
                    if (cnccqMessage != null) {
                        // The content bytes are decoded with the platform default charset before
                        // printing.
                        String msg = new String(cnccqMessage.getContent().getData());
                        System.out.println(msg);
                        System.out.println("recv success,num:" + 1);
                    } else {
                        System.out.println("recv fail,queue empty");
                    }
                    // Commit runs whether or not a message arrived, so an empty receive is also
                    // followed by a commit.
                    consumer.commit();
                } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                    System.out.println("recv fail,successNum:0,failNum:1,actCode:" + cnccqJmsRuntimeException.getMessage());
                    if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.QUEUE_NOT_EXIST.getCode()) {
                        System.out.println("queue not exists");
                    }
                    if (consumer != null) {
                        consumer.close();
                    }
                    cnccqJmsContext.close();
                    return;
                } catch (Exception e) {
                    System.out.println("recv fail,successNum:0,failNum:1,actCode:" + e.getMessage());
                    if (consumer != null) {
                        consumer.close();
                    }
                    cnccqJmsContext.close();
                    return;
                }
                consumer.close();
                cnccqJmsContext.close();
                return;
            }

            //1套n消息
            System.out.println("请确认" + fileName + "_0不存在，否则会覆盖写入");
            while (true) {
                System.out.println("请输入 y 或 n 决定是否继续");
                // A new Scanner over System.in is made on each pass. Tokens longer than one
                // character repeat the prompt. A single character other than y, Y, n or N falls
                // through both checks and also repeats it.
                Scanner scanner = new Scanner(System.in);
                String str = scanner.next();
                if (str.length() != 1) {
                    continue;
                }
                if ("y".equals(str) || "Y".equals(str)) {
                    break;
                } else if ("n".equals(str) || "N".equals(str)) {
                    consumer.close();
                    cnccqJmsContext.close();
                    return;
                }
            }
            int msgNum = 0;
            try {
                // The queue depth taken here is the default receive count. A failure closes the
                // consumer and context and returns, with an extra line when the queue does not
                // exist.
                msgNum = consumer.getMessageCount(queName);
            } catch (CnccqJmsRuntimeException e) {
                System.out.println("get message num fail:" + e.getMessage());
                if (Integer.valueOf(e.getErrorCode()) == CnccqResultEnum.QUEUE_NOT_EXIST.getCode()) {
                    System.out.println("queue not exists");
                }
                if (consumer != null) {
                    consumer.close();
                }
                cnccqJmsContext.close();
                return;
            }
            // When the depth is 0 and no positive -w value was given, the run stops here. With a
            // positive waitTime it only prints a notice. A negative depth matches neither branch
            // and goes straight on.
            if (msgNum > 0) {
                System.out.println("msg num:" + msgNum);
            } else if (msgNum == 0) {
                if (waitTime <= 0) {
                    System.out.println("queue empty message");
                    if (consumer != null) {
                        consumer.close();
                    }
                    cnccqJmsContext.close();
                    return;
                } else {
                    System.out.println("queue empty,wait put message...");
                }
            }
            int num;
            // An explicit count from the arguments overrides the queue depth. For example, with
            // depth 12 and no count, 12 receives are tried, while "5" tries 5. With depth 0, -w
            // set and no count, num is 0 and the loop below does not run.
            if (numTmp == -1) {
                num = msgNum;
            } else {
                num = numTmp;
            }

            int i = 0;

            // The loop stops at the first error. It does not skip over a failing message, so i
            // ends as the number of messages written and committed before that error.
            for (i = 0; i < num; i++) {
                try {
                    CnccqMessage cnccqMessage = consumer.receive();
                    String msg = new String(cnccqMessage.getContent().getData());
                    // Each message goes to its own file named by its loop index, for example
                    // "/tmp/Q1_0", "/tmp/Q1_1". If receive returns null, the getContent call
                    // throws NullPointerException, which the generic catch turns into a stack
                    // trace and a break.
                    FileWriter fw = new FileWriter(fileName + "_" + i);
                    fw.write(msg);
                    fw.close();
                    // Commit comes only after the file has been written and closed. A failed write
                    // skips this commit for that message.
                    consumer.commit();
                } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                    System.out.println("recv fail!errorCode:" + cnccqJmsRuntimeException.getMessage());
                    if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.QUEUE_NOT_EXIST.getCode()) {
                        System.out.println("queue not exists");
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }

            // i is read after the loop. It equals num when every pass succeeded, or the index of
            // the failing pass after a break.
            System.out.println("recv success!num:" + i);
            consumer.close();
            cnccqJmsContext.close();
        } catch (Exception e) {
            System.out.println(e);
            System.exit(-1);
            return;
        }
    }

    //接收消息后不提交
    private void cnccqRecvMsg_notcommit(String[] args) {

        // Receives one message, prints it and closes without calling commit or rollback, so the
        // receive is left uncommitted when the consumer and context close. main calls this method.
        // Only the four leading arguments are used.
        if (args.length < 4) {
            System.out.println("使用方法:");
            System.out.println("cnccqRecvMsg_notcommit qmName queName ip port");
            System.out.println("必填参数, 需按顺序填写:");
            System.out.println("qmName");
            System.out.println("queName");
            System.out.println("ip");
            System.out.println("port");
            return;
        }
        try {
            String qmName = args[0];
            String queName = args[1];
            String ip = args[2];
            int port = Integer.parseInt(args[3]);

            CnccqJmsConnectionPooledFactory connectionPooledFactory = null;
            try {
                connectionPooledFactory = new CnccqJmsConnectionPooledFactory(ip, port, qmName);
            } catch (Exception e) {
                System.out.println("ip address error");
                return;
            }
            GenericObjectPoolConfig<TcpConnection> poolConfig = new GenericObjectPoolConfig<>();
            poolConfig.setMaxIdle(5);
            poolConfig.setMaxTotal(5);
            poolConfig.setMinIdle(5);
            poolConfig.setBlockWhenExhausted(true);
            poolConfig.setMaxWaitMillis(3000);
            poolConfig.setTestOnCreate(false);
            poolConfig.setTestOnBorrow(true);
            poolConfig.setTestOnReturn(true);
            poolConfig.setTimeBetweenEvictionRunsMillis(1800000);
            poolConfig.setTestWhileIdle(false);

            poolConfig.setJmxEnabled(false);

            GenericObjectPool genericObjectPool = new GenericObjectPool<>(connectionPooledFactory, poolConfig);
            // Connection setup and consumer creation are the same as in cnccqRecvMsg.
            CnccqJmsContext cnccqJmsContext = new CnccqJmsContext(qmName, genericObjectPool);
            CnccqDestination destination = new CnccqDestination(queName, qmName);
            CnccqJmsConsumer consumer = null;
            try {
                consumer = (CnccqJmsConsumer) cnccqJmsContext.createConsumer(destination, false);
            } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                System.out.println("create connection fail:" + cnccqJmsRuntimeException.getMessage());
                if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.CONNECT_FULL.getCode()) {
                    System.out.println("create connection fail:connect full");
                } else if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.UNKNOWN_ERROR.getCode()) {
                    System.out.println("create connection fail:queueManager stop");
                } else if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.QUEUEMANAGER_NOT_EXIST.getCode()) {
                    System.out.println("create connection fail:queManager not exists");
                }
                if (consumer != null) {
                    consumer.close();
                }
                cnccqJmsContext.close();
                return;
            } catch (Exception e) {
                System.out.println("create connection fail:" + e.getMessage());
                if (consumer != null) {
                    consumer.close();
                }
                cnccqJmsContext.close();
                return;
            }

            try {
                // "result:0" is printed only after receive returns. If the queue gives back null,
                // getContent throws NullPointerException, which the generic catch reports as a
                // receive failure before closing.
                CnccqMessage message = consumer.receive();
                System.out.println("result:" + 0);
                System.out.println(new String(message.getContent().getData()));
            } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                System.out.println("recv fail,successNum:0,failNum:1,actCode:" + cnccqJmsRuntimeException.getMessage());
                if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.QUEUE_NOT_EXIST.getCode()) {
                    System.out.println("queue not exists");
                }
                if (consumer != null) {
                    consumer.close();
                }
                cnccqJmsContext.close();
                return;
            } catch (Exception e) {
                System.out.println("recv fail,successNum:0,failNum:1,actCode:" + e.getMessage());
                if (consumer != null) {
                    consumer.close();
                }
                cnccqJmsContext.close();
                return;
            }
            // Closing goes straight from the receive to close, with no commit in between. This is
            // the difference from cnccqRecvMsg's single-message mode.
            consumer.close();
            cnccqJmsContext.close();

        } catch (Exception e) {
            System.out.println(e);
            System.exit(-1);
        }
    }

    //接收消息后回滚
    private void cnccqRecvMsg_rollback(String[] args) {

        // Receives one message, prints it and then rolls back the receive before closing. Only the
        // four leading arguments are used.
        if (args.length < 4) {
            System.out.println("使用方法:");
            System.out.println("cnccqRecvMsg_rollback qmName queName ip port");
            System.out.println("必填参数, 需按顺序填写:");
            System.out.println("qmName");
            System.out.println("queName");
            System.out.println("ip");
            System.out.println("port");
            return;
        }
        try {
            String qmName = args[0];
            String queName = args[1];
            String ip = args[2];
            int port = Integer.parseInt(args[3]);

            CnccqJmsConnectionPooledFactory connectionPooledFactory = null;
            try {
                connectionPooledFactory = new CnccqJmsConnectionPooledFactory(ip, port, qmName);
            } catch (Exception e) {
                System.out.println("ip address error");
                return;
            }
            GenericObjectPoolConfig<TcpConnection> poolConfig = new GenericObjectPoolConfig<>();
            poolConfig.setMaxIdle(5);
            poolConfig.setMaxTotal(5);
            poolConfig.setMinIdle(5);
            poolConfig.setBlockWhenExhausted(true);
            poolConfig.setMaxWaitMillis(3000);
            poolConfig.setTestOnCreate(false);
            poolConfig.setTestOnBorrow(true);
            poolConfig.setTestOnReturn(true);
            poolConfig.setTimeBetweenEvictionRunsMillis(1800000);
            poolConfig.setTestWhileIdle(false);

            poolConfig.setJmxEnabled(false);

            GenericObjectPool genericObjectPool = new GenericObjectPool<>(connectionPooledFactory, poolConfig);
            CnccqJmsContext cnccqJmsContext = new CnccqJmsContext(qmName, genericObjectPool);
            CnccqDestination destination = new CnccqDestination(queName, qmName);
            CnccqJmsConsumer consumer = null;
            try {
                consumer = (CnccqJmsConsumer) cnccqJmsContext.createConsumer(destination, false);
            } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                System.out.println("create connection fail:" + cnccqJmsRuntimeException.getMessage());
                if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.CONNECT_FULL.getCode()) {
                    System.out.println("create connection fail:connect full");
                } else if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.UNKNOWN_ERROR.getCode()) {
                    System.out.println("create connection fail:queueManager stop");
                } else if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.QUEUEMANAGER_NOT_EXIST.getCode()) {
                    System.out.println("create connection fail:queManager not exists");
                }
                if (consumer != null) {
                    consumer.close();
                }
                cnccqJmsContext.close();
                return;
            } catch (Exception e) {
                System.out.println("create connection fail:" + e.getMessage());
                if (consumer != null) {
                    consumer.close();
                }
                cnccqJmsContext.close();
                return;
            }

            try {
                CnccqMessage message = consumer.receive();
                System.out.println("result:" + 0);
                System.out.println(new String(message.getContent().getData()));
            } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                System.out.println("recv fail,successNum:0,failNum:1,actCode:" + cnccqJmsRuntimeException.getMessage());
                if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.QUEUE_NOT_EXIST.getCode()) {
                    System.out.println("queue not exists");
                }
                if (consumer != null) {
                    consumer.close();
                }
                cnccqJmsContext.close();
                return;
            } catch (Exception e) {
                System.out.println("recv fail,successNum:0,failNum:1,actCode:" + e.getMessage());
                if (consumer != null) {
                    consumer.close();
                }
                cnccqJmsContext.close();
                return;
            }

            try {
                // Rollback runs only if receive and printing succeeded. Any failure there has
                // already returned. Its own failures are reported with the "rollback fail" prefix.
                consumer.rollback();
            } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                System.out.println("rollback fail,successNum:0,failNum:1,actCode:" + cnccqJmsRuntimeException.getMessage());
                if (consumer != null) {
                    consumer.close();
                }
                cnccqJmsContext.close();
                return;
            } catch (Exception e) {
                System.out.println("rollback fail,successNum:0,failNum:1,actCode:" + e.getMessage());
                if (consumer != null) {
                    consumer.close();
                }
                cnccqJmsContext.close();
                return;
            }

            // This normal close is reached only when receive and rollback both returned without
            // throwing.
            consumer.close();
            cnccqJmsContext.close();

        } catch (Exception e) {
            System.out.println(e);
            System.exit(-1);
        }
    }

    //发送消息后不提交，统计队列消息数
    private void cnccqSendMsg_notcommit(String[] args) {

        // Sends one "test java" message, then reads the queue depth without ever committing, and
        // finally closes. Only the four leading arguments are used.
        if (args.length < 4) {
            System.out.println("使用方法:");
            System.out.println("cnccqSendMsg_notcommit qmName queName ip port");
            System.out.println("必填参数, 需按顺序填写:");
            System.out.println("qmName");
            System.out.println("queName");
            System.out.println("ip");
            System.out.println("port");
            return;
        }
        try {

            String qmName = args[0];
            String queName = args[1];
            String ip = args[2];
            int port = Integer.parseInt(args[3]);

            CnccqJmsConnectionPooledFactory connectionPooledFactory = null;
            try {
                connectionPooledFactory = new CnccqJmsConnectionPooledFactory(ip, port, qmName);
            } catch (Exception e) {
                System.out.println("ip address error");
                return;
            }
            GenericObjectPoolConfig<TcpConnection> poolConfig = new GenericObjectPoolConfig<>();
            poolConfig.setMaxIdle(5);
            poolConfig.setMaxTotal(5);
            poolConfig.setMinIdle(5);
            poolConfig.setBlockWhenExhausted(true);
            poolConfig.setMaxWaitMillis(3000);
            poolConfig.setTestOnCreate(false);
            poolConfig.setTestOnBorrow(true);
            poolConfig.setTestOnReturn(true);
            poolConfig.setTimeBetweenEvictionRunsMillis(1800000);
            poolConfig.setTestWhileIdle(false);

            poolConfig.setJmxEnabled(false);

            GenericObjectPool genericObjectPool = new GenericObjectPool<>(connectionPooledFactory, poolConfig);
            CnccqJmsContext cnccqJmsContext = new CnccqJmsContext(qmName, genericObjectPool);
            CnccqDestination destination = new CnccqDestination(queName, qmName);
            CnccqJmsProducer cnccqJmsProducer = null;
            try {
                cnccqJmsProducer = (CnccqJmsProducer) cnccqJmsContext.createProducer(destination, false);
            } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                System.out.println("create connection fail:" + cnccqJmsRuntimeException.getMessage());
                if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.CONNECT_FULL.getCode()) {
                    System.out.println("create connection fail:connect full");
                } else if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.UNKNOWN_ERROR.getCode()) {
                    System.out.println("create connection fail:queueManager stop");
                } else if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.QUEUEMANAGER_NOT_EXIST.getCode()) {
                    System.out.println("create connection fail:queManager not exists");
                }
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
                return;
            } catch (Exception e) {
                System.out.println("create connection fail:" + e.getMessage());
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
                return;
            }
            String msgInfo = "test java";

            CnccqMessage cnccqMessage = new CnccqMessage();
            try {
                // UTF-8 is named explicitly here, so the nine body bytes do not depend on the
                // platform default charset.
                ByteSequence byteSequence = new ByteSequence(msgInfo.getBytes(StandardCharsets.UTF_8));
                cnccqMessage.setJMSPriority(1);
                cnccqMessage.setContent(byteSequence);
                cnccqJmsProducer.send(destination, cnccqMessage);
            } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                System.out.println("send message fail:" + cnccqJmsRuntimeException.getMessage());
                if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.QUEUE_NOT_EXIST.getCode()) {
                    System.out.println("queue not exists");
                }
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
                return;
            } catch (Exception e) {
                System.out.println("send message fail:" + e.getMessage());
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
                return;
            }
            System.out.println("send message success");
            // Both the result and the errCode labels print the same producer.getResult() value,
            // which is read right after the uncommitted send.
            System.out.println("result:" + cnccqJmsProducer.getResult() + " errCode:" + cnccqJmsProducer.getResult());

            try {
                // The depth is read while the send is still uncommitted. This count is the figure
                // the scenario reports.
                int msgNum = cnccqJmsProducer.getMessageCount(queName);
                System.out.println("msgNum:" + msgNum);
            } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                System.out.println("get message num fail:" + cnccqJmsRuntimeException.getMessage());
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
                return;
            } catch (Exception e) {
                System.out.println("get message num fail:" + e.getMessage());
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
                return;
            }

            cnccqJmsProducer.close();
            cnccqJmsContext.close();

        } catch (Exception e) {
            System.out.println(e);
            System.exit(-1);
        }
    }

    //发送消息后回滚，统计队列消息数
    private void cnccqSendMsg_rollback(String[] args) {

        // Sends one "test java" message, rolls it back, prints the producer result and then the
        // queue depth. Only the four leading arguments are used.
        if (args.length < 4) {
            System.out.println("使用方法:");
            System.out.println("cnccqSendMsg_rollback qmName queName ip port");
            System.out.println("必填参数, 需按顺序填写:");
            System.out.println("qmName");
            System.out.println("queName");
            System.out.println("ip");
            System.out.println("port");
            return;
        }
        try {
            String qmName = args[0];
            String queName = args[1];
            String ip = args[2];
            int port = Integer.parseInt(args[3]);

            CnccqJmsConnectionPooledFactory connectionPooledFactory = null;
            try {
                connectionPooledFactory = new CnccqJmsConnectionPooledFactory(ip, port, qmName);
            } catch (Exception e) {
                System.out.println("ip address error");
                return;
            }
            GenericObjectPoolConfig<TcpConnection> poolConfig = new GenericObjectPoolConfig<>();
            poolConfig.setMaxIdle(5);
            poolConfig.setMaxTotal(5);
            poolConfig.setMinIdle(5);
            poolConfig.setBlockWhenExhausted(true);
            poolConfig.setMaxWaitMillis(3000);
            poolConfig.setTestOnCreate(false);
            poolConfig.setTestOnBorrow(true);
            poolConfig.setTestOnReturn(true);
            poolConfig.setTimeBetweenEvictionRunsMillis(1800000);
            poolConfig.setTestWhileIdle(false);

            poolConfig.setJmxEnabled(false);

            GenericObjectPool genericObjectPool = new GenericObjectPool<>(connectionPooledFactory, poolConfig);
            CnccqJmsContext cnccqJmsContext = new CnccqJmsContext(qmName, genericObjectPool);
            CnccqDestination destination = new CnccqDestination(queName, qmName);
            CnccqJmsProducer cnccqJmsProducer = null;
            try {
                cnccqJmsProducer = (CnccqJmsProducer) cnccqJmsContext.createProducer(destination, false);
            } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                System.out.println("create connection fail:" + cnccqJmsRuntimeException.getMessage());
                if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.CONNECT_FULL.getCode()) {
                    System.out.println("create connection fail:connect full");
                } else if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.UNKNOWN_ERROR.getCode()) {
                    System.out.println("create connection fail:queueManager stop");
                } else if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.QUEUEMANAGER_NOT_EXIST.getCode()) {
                    System.out.println("create connection fail:queManager not exists");
                }
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
                return;
            } catch (Exception e) {
                System.out.println("create connection fail:" + e.getMessage());
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
                return;
            }
            String msgInfo = "test java";

            CnccqMessage cnccqMessage = new CnccqMessage();
            try {
                ByteSequence byteSequence = new ByteSequence(msgInfo.getBytes(StandardCharsets.UTF_8));
                cnccqMessage.setJMSPriority(1);
                cnccqMessage.setContent(byteSequence);
                cnccqJmsProducer.send(destination, cnccqMessage);
            } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                System.out.println("send message fail:" + cnccqJmsRuntimeException.getMessage());
                if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.QUEUE_NOT_EXIST.getCode()) {
                    System.out.println("queue not exists");
                }
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
                return;
            } catch (Exception e) {
                System.out.println("send message fail:" + e.getMessage());
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
                return;
            }
            System.out.println("send message success");

            // Unlike the other steps, rollback has no try block of its own. An exception from it
            // goes to the outer catch, which exits with -1 without closing the producer or
            // context.
            cnccqJmsProducer.rollback();
            System.out.println("result:" + cnccqJmsProducer.getResult() + " errCode:" + cnccqJmsProducer.getResult());

            try {
                // The depth is read after the rollback, so it is the count the rollback scenario
                // reports.
                int msgNum = cnccqJmsProducer.getMessageCount(queName);
                System.out.println("msgNum:" + msgNum);
            } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                System.out.println("get message num fail:" + cnccqJmsRuntimeException.getMessage());
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
                return;
            } catch (Exception e) {
                System.out.println("get message num fail:" + e.getMessage());
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
                return;
            }

            cnccqJmsProducer.close();
            cnccqJmsContext.close();

        } catch (Exception e) {
            System.out.println(e);
            System.exit(-1);
        }
    }



    /**
     * Load test for sending. It reads one payload file and sends it either repeatedly for sendTime
     * seconds or sendNum times, committing after each send. It writes one timing line per message
     * to ./putMsgInfo.csv. The first send or commit failure closes everything and returns.
     */
    private void putMsgTest(String[] args) throws IOException {
        // Eight arguments are required: the four connection values, then file path, sendTime in
        // seconds, message count and priority. An optional ninth argument "-i<ms>" sets the pause
        // used in timed mode.
        if (args.length < 8) {
            System.out.println("使用方法:");
            System.out.println("putMsgTest qmName queName ip port filePath sendTime num proity");
            System.out.println("必填参数, 需按顺序填写:");
            System.out.println("qmName");
            System.out.println("queName");
            System.out.println("ip");
            System.out.println("port");
            System.out.println("filePath,文件路径");
            System.out.println("sendTime,发包时间");
            System.out.println("num,发包数量");
            System.out.println("proity,优先级");
            return;
        }
        try {
            String qmName = args[0];
            String queName = args[1];
            String ip = args[2];
            int port = Integer.parseInt(args[3]);

            String fileName = args[4];
            File file = new File(fileName);
            // The file checks run before any connection is made, so a bad path exits with -1
            // without opening the pool.
            if (!file.exists()) {
                System.out.println("file not exists");
                System.exit(-1);
                return;
            }
            // The same substring test as in cnccqSendMsg: "txt", "json" or "xml" may appear
            // anywhere in the path.
            if (args[4].indexOf("txt") == -1 && args[4].indexOf("json") == -1 && args[4].indexOf("xml") == -1) {
                System.out.println("not txt or folder:" + args[4]);
                System.exit(-1);
                return;
            }

            CnccqJmsConnectionPooledFactory connectionPooledFactory = null;
            try {
                connectionPooledFactory = new CnccqJmsConnectionPooledFactory(ip, port, qmName);
            } catch (Exception e) {
                System.out.println("ip address error");
                return;
            }
            GenericObjectPoolConfig<TcpConnection> poolConfig = new GenericObjectPoolConfig<>();
            poolConfig.setMaxIdle(5);
            poolConfig.setMaxTotal(5);
            poolConfig.setMinIdle(5);
            poolConfig.setBlockWhenExhausted(true);
            poolConfig.setMaxWaitMillis(3000);
            poolConfig.setTestOnCreate(false);
            poolConfig.setTestOnBorrow(true);
            poolConfig.setTestOnReturn(true);
            poolConfig.setTimeBetweenEvictionRunsMillis(1800000);
            poolConfig.setTestWhileIdle(false);

            poolConfig.setJmxEnabled(false);

            GenericObjectPool genericObjectPool = new GenericObjectPool<>(connectionPooledFactory, poolConfig);
            CnccqJmsContext cnccqJmsContext = new CnccqJmsContext(qmName, genericObjectPool);
            CnccqDestination destination = new CnccqDestination(queName, qmName);
            CnccqJmsProducer cnccqJmsProducer = null;

            try {
                cnccqJmsProducer = (CnccqJmsProducer) cnccqJmsContext.createProducer(destination, false);
            } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                System.out.println("create connection fail:" + cnccqJmsRuntimeException.getMessage());
                if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.CONNECT_FULL.getCode()) {
                    System.out.println("create connection fail:connect full");
                } else if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.UNKNOWN_ERROR.getCode()) {
                    System.out.println("create connection fail:queueManager stop");
                } else if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.QUEUEMANAGER_NOT_EXIST.getCode()) {
                    System.out.println("create connection fail:queManager not exists");
                } else if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.CONNECT_ENOUGH.getCode()) {
                    System.out.println("create connection fail:connect full");
                }
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
                return;
            } catch (Exception e) {
                System.out.println("create connection fail:" + e.getMessage());
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
                return;
            }

            // The CSV path is relative to the working directory, and any existing file there is
            // overwritten on each run.
            FileWriter fileWriter = new FileWriter("./putMsgInfo.csv");

            int sendTime = Integer.parseInt(args[5]);
            int sendNum = Integer.parseInt(args[6]);

            int interval = 0;//毫秒
            // The interval is read only when there are exactly nine arguments and the ninth starts
            // with "-i". For example "-i20" gives 20 ms. Otherwise it stays 0, and Thread.sleep(0)
            // below returns at once.
            if(args.length == 9 && args[8].startsWith("-i")){
                interval = Integer.parseInt(args[8].substring(2));
            }

            // startTime is taken before the payload file is read, so both the timeout and the
            // printed duration include the file read.
            long startTime = System.nanoTime();
            int count = 0;


            // The file is read once, and every message wraps the same byte array in a new
            // ByteSequence.
            byte[] msgInfo = readFileByLines(args[4]);


            //定时循环发送消息
            if (sendTime != 0) {
                int i = 0;

                while (true) {
                    // pkgWatch marks the start of this message. The CSV line below measures from
                    // here to after the commit, and on a hundredth message also includes the
                    // pause.
                    long pkgWatch = System.nanoTime();

                    CnccqMessage cnccqMessage = new CnccqMessage();
                    ByteSequence byteSequence = new ByteSequence(msgInfo);

                    cnccqMessage.setContent(byteSequence);
                    // The priority argument is parsed again on every message. A non-numeric value
                    // throws here, after the connection is open, and the outer catch then exits
                    // with -1.
                    int priority = Integer.parseInt(args[7]);
                    cnccqMessage.setJMSPriority(priority);
                    try {
                        cnccqJmsProducer.send(destination, cnccqMessage);
                    }catch(CnccqJmsRuntimeException jmsRuntimeException) {
                        if (Integer.valueOf(jmsRuntimeException.getErrorCode()) == CnccqResultEnum.QUEUE_NOT_EXIST.getCode()) {
                            System.out.println("queue not exists");
                        }
                        System.out.println("send message fail:" + jmsRuntimeException.getErrorCode());
                        System.out.println("result:" + -1 + " errCode:" + jmsRuntimeException.getErrorCode());
                        if (cnccqJmsProducer != null) {
                            cnccqJmsProducer.close();
                        }
                        cnccqJmsContext.close();
                        fileWriter.close();
                        return;
                    }catch(Exception e) {
                        System.out.println("send message fail");
                        System.out.println("result:" + -1 + " errCode:" + -1);
                        if (cnccqJmsProducer != null) {
                            cnccqJmsProducer.close();
                        }
                        cnccqJmsContext.close();
                        fileWriter.close();
                        return;
                    }
                    try {
                        // A commit failure closes the producer, context and CSV writer and
                        // returns. Only CnccqJmsRuntimeException is caught here, and other
                        // exceptions go to the outer catch.
                        cnccqJmsProducer.commit();
                    } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                        System.out.println("commit message fail:" + cnccqJmsRuntimeException.getMessage());
                        if (cnccqJmsProducer != null) {
                            cnccqJmsProducer.close();
                        }
                        cnccqJmsContext.close();
                        fileWriter.close();
                        return;
                    }
                    //每发送100条休眠一次
                    if(++count == 100){
                        // count returns to 0 at every hundredth message. For example, with "-i50",
                        // 1000 sends add ten 50 ms pauses. An interrupt during the sleep only
                        // prints a stack trace and sending goes on.
                        count = 0;
                        try{
                            Thread.sleep(interval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Each line holds the zero-based message index and the elapsed time in
                    // microseconds (nanoseconds divided by 1000). For example "0 532" means the
                    // first message took 532 µs from build to commit.
                    fileWriter.append(i + " " + (System.nanoTime() - pkgWatch) / 1000 + "\n");
                    //判断超时
                    if ((System.nanoTime() - startTime) / 1000000000 >= sendTime) {
                        break;
                    }
                    i++;
                }
            }else if(sendNum != 0){  //发送特定数目消息
                // Count mode sends exactly sendNum messages with no pauses, because the interval
                // applies only to the timed loop. A negative sendNum makes the loop run zero
                // times.
                for (int i = 0; i < sendNum; i++) {
                    long pkgWatch = System.nanoTime();
                    CnccqMessage cnccqMessage = new CnccqMessage();
                    ByteSequence byteSequence = new ByteSequence(msgInfo);
                    cnccqMessage.setContent(byteSequence);
                    int priority = Integer.parseInt(args[7]);
                    cnccqMessage.setJMSPriority(priority);
                    try {
                        cnccqJmsProducer.send(destination, cnccqMessage);
                    }catch(CnccqJmsRuntimeException jmsRuntimeException) {
                        System.out.println("send message fail:" + jmsRuntimeException.getErrorCode());
                        System.out.println("result:" + -1 + " errCode:" + jmsRuntimeException.getErrorCode());
                        if (cnccqJmsProducer != null) {
                            cnccqJmsProducer.close();
                        }
                        cnccqJmsContext.close();
                        fileWriter.close();
                        return;
                    }catch(Exception e) {
                        System.out.println("send message fail");
                        System.out.println("result:" + -1 + " errCode:" + -1);
                        if (cnccqJmsProducer != null) {
                            cnccqJmsProducer.close();
                        }
                        cnccqJmsContext.close();
                        fileWriter.close();
                        return;
                    }
                    try {
                        cnccqJmsProducer.commit();
                    } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                        System.out.println("commit message fail:" + cnccqJmsRuntimeException.getMessage());
                        if (cnccqJmsProducer != null) {
                            cnccqJmsProducer.close();
                        }
                        cnccqJmsContext.close();
                        fileWriter.close();
                        return;
                    }
                    fileWriter.append(i + " " + (System.nanoTime() - pkgWatch) / 1000 + "\n");
                }
            }else {
                // Reached only when both sendTime and sendNum are 0. Nothing is sent, and the
                // duration, closing and CSV close below still run.
                System.out.println("发送时间和次数只能设置一个，另一个设置为0");
            }
            // The duration is printed in whole seconds, so a run of 2.9 s prints "2 s".
            System.out.printf("execution duration:%d s\n", ((System.nanoTime() - startTime) / 1000000000));
            fileWriter.close();
            cnccqJmsProducer.close();
            cnccqJmsContext.close();
        } catch (Exception e) {
            System.out.println(e);
            System.exit(-1);
        }
    }


    //发送失败时不中断，每次结果写入日志文件
    private void putMsgTestNotInterrupt(String[] args) throws IOException {
        // A variant of putMsgTest that keeps going after failures. Each send and commit outcome
        // becomes one line in a log file, and a pause follows every message. Ten arguments are
        // required: the eight of putMsgTest, then the log file path and "-i<ms>". The process ends
        // with System.exit(0) after a normal finish.
        if (args.length < 10) {
            System.out.println("使用方法:");
            System.out.println("putMsgTest qmName queName ip port filePath sendTime num proity");
            System.out.println("必填参数, 需按顺序填写:");
            System.out.println("qmName");
            System.out.println("queName");
            System.out.println("ip");
            System.out.println("port");
            System.out.println("filePath,文件路径");
            System.out.println("sendTime,发包时间");
            System.out.println("num,发包数量");
            System.out.println("proity,优先级");
            System.out.println("logFilePath,日志路径");
            System.out.println("sleepTime -i,间隔时间");
            return;
        }
        try {
            String qmName = args[0];
            String queName = args[1];
            String ip = args[2];
            int port = Integer.parseInt(args[3]);

            String fileName = args[4];
            File file = new File(fileName);
            if (!file.exists()) {
                System.out.println("file not exists");
                System.exit(-1);
                return;
            }
            if (args[4].indexOf("txt") == -1 && args[4].indexOf("json") == -1 && args[4].indexOf("xml") == -1) {
                System.out.println("not txt or folder:" + args[4]);
                System.exit(-1);
                return;
            }

            // The log path is the ninth argument. Its parent directory is checked the same way as
            // in cnccqRecvMsg, so a path with no '/' throws in substring and exits with -1.
            String logFilePath = args[8];

            //判断日志路径是否存在
            int index = logFilePath.lastIndexOf('/');
            String newFilePath = logFilePath.substring(0, index);
            System.out.println(newFilePath);

            File logFile = new File(newFilePath);
            if (!logFile.exists()) {
                System.out.println("file not exists");
                System.exit(-1);
                return;
            }



            int sleepTime = 0;
            String sleepTimeStr = args[9];
            // Every "-i" in the argument is removed before parsing. "-i50" gives 50, and a bare
            // "50" also works. Anything that does not parse as an int exits with -1.
            sleepTimeStr = sleepTimeStr.replace("-i", "");
            try{
                sleepTime = Integer.valueOf(sleepTimeStr);
            }catch(Exception e){
                System.out.println("sleepTime is not int");
                System.exit(-1);
                return;
            }



            CnccqJmsConnectionPooledFactory connectionPooledFactory = null;
            try {
                connectionPooledFactory = new CnccqJmsConnectionPooledFactory(ip, port, qmName);
            } catch (Exception e) {
                System.out.println("ip address error");
                return;
            }
            GenericObjectPoolConfig<TcpConnection> poolConfig = new GenericObjectPoolConfig<>();
            poolConfig.setMaxIdle(5);
            poolConfig.setMaxTotal(5);
            poolConfig.setMinIdle(5);
            poolConfig.setBlockWhenExhausted(true);
            poolConfig.setMaxWaitMillis(3000);
            poolConfig.setTestOnCreate(false);
            poolConfig.setTestOnBorrow(true);
            poolConfig.setTestOnReturn(true);
            poolConfig.setTimeBetweenEvictionRunsMillis(1800000);
            poolConfig.setTestWhileIdle(false);

            poolConfig.setJmxEnabled(false);

            GenericObjectPool genericObjectPool = new GenericObjectPool<>(connectionPooledFactory, poolConfig);
            CnccqJmsContext cnccqJmsContext = new CnccqJmsContext(qmName, genericObjectPool);
            CnccqDestination destination = new CnccqDestination(queName, qmName);
            CnccqJmsProducer cnccqJmsProducer = null;

            try {
                cnccqJmsProducer = (CnccqJmsProducer) cnccqJmsContext.createProducer(destination, false);
            } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                System.out.println("create connection fail:" + cnccqJmsRuntimeException.getMessage());
                if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.CONNECT_FULL.getCode()) {
                    System.out.println("create connection fail:connect full");
                } else if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.UNKNOWN_ERROR.getCode()) {
                    System.out.println("create connection fail:queueManager stop");
                } else if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.QUEUEMANAGER_NOT_EXIST.getCode()) {
                    System.out.println("create connection fail:queManager not exists");
                }
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
                return;
            } catch (Exception e) {
                System.out.println("create connection fail:" + e.getMessage());
                if (cnccqJmsProducer != null) {
                    cnccqJmsProducer.close();
                }
                cnccqJmsContext.close();
                return;
            }

            // The log file is truncated on open. Lines are appended to it one per message and it
            // is closed after the loop.
            FileWriter fileWriter = new FileWriter(logFilePath);

            int sendTime = Integer.parseInt(args[5]);
            int sendNum = Integer.parseInt(args[6]);

            // The payload is read after the connection is opened. Unlike putMsgTest, startTime is
            // taken after this read.
            byte[] msgInfo = readFileByLines(args[4]);

            long startTime = System.nanoTime();

            int count = 0;
            //定时循环发送消息
            if (sendTime != 0) {

                int i = 0;
                while (true) {
                    // Each log line starts with a 1-based attempt number. For example, the third
                    // message's line begins "第3次：".
                    StringBuffer sb = new StringBuffer("第" + (i + 1) + "次：");
                    boolean isSuccess = true;

                    CnccqMessage cnccqMessage = new CnccqMessage();
                    ByteSequence byteSequence = new ByteSequence(msgInfo);

                    cnccqMessage.setContent(byteSequence);
                    int priority = Integer.parseInt(args[7]);
                    cnccqMessage.setJMSPriority(priority);
                    try {
                        cnccqJmsProducer.send(destination, cnccqMessage);
                    }catch(CnccqJmsRuntimeException jmsRuntimeException) {
                        // A send failure is recorded in the line and marks the attempt as failed.
                        // The loop is not left, so the next message is still tried.
                        isSuccess = false;
                        if (Integer.valueOf(jmsRuntimeException.getErrorCode()) == CnccqResultEnum.QUEUE_NOT_EXIST.getCode()) {
                            System.out.println("queue not exists");
                            sb.append("queue not exists");
                        }
                        sb.append("send message fail:" + jmsRuntimeException.getErrorCode());
                        sb.append("result:" + -1 + " errCode:" + jmsRuntimeException.getErrorCode());
                    }catch(Exception e) {
                        isSuccess = false;
                        sb.append("send message fail");
                        sb.append("result:" + -1 + " errCode:" + -1);
                    }

                    try {
                        // Commit is tried only when the send succeeded, so a failed attempt's line
                        // never contains the success text.
                        if(isSuccess){
                            cnccqJmsProducer.commit();
                            sb.append("发送成功");
                        }
                    } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                        isSuccess = false;
                        sb.append("send message fail:" + cnccqJmsRuntimeException.getMessage());
                        sb.append("result:" + -1 + " errCode:" + cnccqJmsRuntimeException.getErrorCode());
                    } catch(Exception e) {
                        isSuccess = false;
                        sb.append("send message fail");
                        sb.append("result:" + -1 + " errCode:" + -1);
                    }

                    sb.append("\n");
                    // The finished line goes to the FileWriter, which may keep it in its buffer
                    // until the writer is closed after the loop.
                    fileWriter.append(sb);
                    //判断超时
                    if ((System.nanoTime() - startTime) / 1000000000 >= sendTime) {
                        break;
                    }
                    // In timed mode the pause comes after the timeout check, so no sleep follows
                    // the last message. A negative sleepTime makes Thread.sleep throw
                    // IllegalArgumentException, which exits with -1.
                    Thread.sleep(sleepTime);
                    i++;
                }
            }else if(sendNum != 0){  //发送特定数目消息
                // Count mode follows the same record-and-continue pattern, but a missing queue is
                // not singled out here the way it is in the timed loop.
                for (int i = 0; i < sendNum; i++) {
                    boolean isSuccess = true;
                    StringBuffer sb = new StringBuffer("第" + (i + 1) + "次：");
                    CnccqMessage cnccqMessage = new CnccqMessage();
                    ByteSequence byteSequence = new ByteSequence(msgInfo);
                    cnccqMessage.setContent(byteSequence);
                    int priority = Integer.parseInt(args[7]);
                    cnccqMessage.setJMSPriority(priority);
                    try {
                        cnccqJmsProducer.send(destination, cnccqMessage);
                    }catch(CnccqJmsRuntimeException jmsRuntimeException) {
                        sb.append("send message fail:" + jmsRuntimeException.getErrorCode());
                        sb.append("result:" + -1 + " errCode:" + jmsRuntimeException.getErrorCode());
                        isSuccess = false;
                    }catch(Exception e) {
                        sb.append("send message fail");
                        sb.append("result:" + -1 + " errCode:" + -1);
                        isSuccess = false;
                    }

                    try {
                        if(isSuccess){
                            cnccqJmsProducer.commit();
                            sb.append("发送成功");
                        }
                    } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                        isSuccess = false;
                        sb.append("send message fail:" + cnccqJmsRuntimeException.getMessage());
                        sb.append("result:" + -1 + " errCode:" + cnccqJmsRuntimeException.getErrorCode());
                    } catch(Exception e) {
                        isSuccess = false;
                        sb.append("send message fail");
                        sb.append("result:" + -1 + " errCode:" + -1);
                    }

                    sb.append("\n");
                    fileWriter.append(sb);
                    // In count mode the pause follows every message, including the last. For
                    // example, sendNum 3 with "-i100" adds about 300 ms.
                    Thread.sleep(sleepTime);
                }
            }else {
                System.out.println("发送时间和次数只能设置一个，另一个设置为0");
            }
            System.out.printf("execution duration:%d s\n", ((System.nanoTime() - startTime) / 1000000000));
            fileWriter.close();
            cnccqJmsProducer.close();
            cnccqJmsContext.close();
            //强制退出进程
            System.exit(0);
        } catch (Exception e) {
            System.out.println(e);
            System.exit(-1);
        }
    }


    /**
     * Drains messages without keeping them: each is received and committed, and its content is not
     * read. An optional fifth argument sets how many to drain. Otherwise the current queue depth
     * is used.
     */
    private void cnccqRecvMsgNotWrite(String[] args) {

        if (args.length < 4) {
            System.out.println("使用方法:");
            System.out.println("cnccqRecvMsg qmName queName tcp://ip:port filePath num -wWaitname");
            System.out.println("必填参数, 需按顺序填写:");
            System.out.println("qmName");
            System.out.println("queName");
            System.out.println("ip");
            System.out.println("port");
            System.out.println("选填参数:");
            System.out.println("num, 该参数不填时，获取全部消息");
            return;
        }
        try {
            String qmName = args[0];
            String queName = args[1];
            String ip = args[2];
            int port = Integer.parseInt(args[3]);

            int numTmp = -1;//需要接收的消息个数
            // waitTime is fixed at 0 here because no "-w" option is parsed, so an empty queue
            // always ends the run at the depth check below.
            int waitTime = 0;



            if (args.length >= 5) {
                // The fifth argument must be a plain integer such as "20". A non-numeric value
                // goes to the outer catch and exits with -1.
                numTmp = Integer.parseInt(args[4]);
            }

            CnccqJmsConnectionPooledFactory connectionPooledFactory = null;
            try {
                connectionPooledFactory = new CnccqJmsConnectionPooledFactory(ip, port, qmName);
            } catch (Exception e) {
                System.out.println("ip address error");
                return;
            }
            GenericObjectPoolConfig<TcpConnection> poolConfig = new GenericObjectPoolConfig<>();
            poolConfig.setMaxIdle(5);
            poolConfig.setMaxTotal(5);
            poolConfig.setMinIdle(5);
            poolConfig.setBlockWhenExhausted(true);
            poolConfig.setMaxWaitMillis(3000);
            poolConfig.setTestOnCreate(false);
            poolConfig.setTestOnBorrow(true);
            poolConfig.setTestOnReturn(true);
            poolConfig.setTimeBetweenEvictionRunsMillis(1800000);
            poolConfig.setTestWhileIdle(false);

            poolConfig.setJmxEnabled(false);

            GenericObjectPool genericObjectPool = new GenericObjectPool<>(connectionPooledFactory, poolConfig);
            CnccqJmsContext cnccqJmsContext = new CnccqJmsContext(qmName, genericObjectPool);
            CnccqDestination destination = new CnccqDestination(queName, qmName);
            CnccqJmsConsumer consumer = null;
            try {
                consumer = (CnccqJmsConsumer) cnccqJmsContext.createConsumer(destination, false);
            } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                System.out.println("create connection fail:" + cnccqJmsRuntimeException.getMessage());
                if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.CONNECT_FULL.getCode()) {
                    System.out.println("create connection fail:connect full");
                } else if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.UNKNOWN_ERROR.getCode()) {
                    System.out.println("create connection fail:queueManager stop");
                } else if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.QUEUEMANAGER_NOT_EXIST.getCode()) {
                    System.out.println("create connection fail:queManager not exists");
                }
                if (consumer != null) {
                    consumer.close();
                }
                cnccqJmsContext.close();
                return;
            } catch (Exception e) {
                System.out.println("create connection fail:" + e.getMessage());
                if (consumer != null) {
                    consumer.close();
                }
                cnccqJmsContext.close();
                return;
            }

            int msgNum = 0;
            try {
                // Same depth query and empty-queue handling as in cnccqRecvMsg, without the
                // confirmation prompt.
                msgNum = consumer.getMessageCount(queName);
            } catch (CnccqJmsRuntimeException e) {
                System.out.println("get message num fail:" + e.getMessage());
                if (Integer.valueOf(e.getErrorCode()) == CnccqResultEnum.QUEUE_NOT_EXIST.getCode()) {
                    System.out.println("queue not exists");
                }
                if (consumer != null) {
                    consumer.close();
                }
                cnccqJmsContext.close();
                return;
            }
            if (msgNum > 0) {
                System.out.println("msg num:" + msgNum);
            } else if (msgNum == 0) {
                if (waitTime <= 0) {
                    System.out.println("queue empty message");
                    if (consumer != null) {
                        consumer.close();
                    }
                    cnccqJmsContext.close();
                    return;
                } else {
                    System.out.println("queue empty,wait put message...");
                }
            }
            int num;
            if (numTmp == -1) {
                num = msgNum;
            } else {
                num = numTmp;
            }

            int i = 0;
            for (i = 0; i < num; i++) {
                try {
                    // The returned message is never looked at, so a null result does not throw
                    // here. Each pass counts as soon as receive and commit both return.
                    consumer.receive();
                    consumer.commit();

                } catch (CnccqJmsRuntimeException cnccqJmsRuntimeException) {
                    System.out.println("recv fail!errorCode:" + cnccqJmsRuntimeException.getMessage());
                    if (Integer.valueOf(cnccqJmsRuntimeException.getErrorCode()) == CnccqResultEnum.QUEUE_NOT_EXIST.getCode()) {
                        System.out.println("queue not exists");
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }


            // As in cnccqRecvMsg, i is the number of passes completed before any break.
            System.out.println("recv success!num:" + i);
            consumer.close();
            cnccqJmsContext.close();
        } catch (Exception e) {
            System.out.println(e);
            System.exit(-1);
            return;
        }
    }

    /**
     * The entry point runs only cnccqRecvMsg_notcommit with the full argument array. The other
     * scenarios are reached only by changing this call.
     */
    public static void main(String[] args) throws IOException {
        Date date = new Date();
        TestUtils utils = new TestUtils();
        utils.cnccqRecvMsg_notcommit(args);

        // Prints the wall-clock run time in milliseconds, from the difference between two Date
        // timestamps. When a scenario calls System.exit, this line is never reached.
        System.out.println(new Date().getTime() - date.getTime());
    }



}
