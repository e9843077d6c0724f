/*
 * Runs TestUtils.main as a command-line tool against StandIn and captures what it prints by
 * swapping System.out. It must print result 0 and the message text while leaving the message
 * queued, and it must print the usage line when given fewer than four arguments.
 */
package cn.zalrovik.cnccq.utils;

import cn.zalrovik.cnccq.StandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class TestUtilsTest {

    private static String run(String... args) throws Exception {
        // Keep the real System.out so finally can restore it even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            TestUtils.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void receivesAndPrintsWithoutCommitting() throws Exception {
        try (StandIn standIn = new StandIn()) {
            standIn.queue("Q1", 1, "hello queue");
            // Arguments in order: queue manager, queue, host, port.
            String printed = run(StandIn.QM, "Q1", StandIn.HOST, String.valueOf(standIn.port));
            assertTrue(printed, printed.contains("result:0\nhello queue\n"));
            // The message is still queued because the tool receives without committing.
            standIn.assertCount("Q1", 1);
        }
    }

    @Test
    public void printsUsageWithFewerThanFourArguments() throws Exception {
        String printed = run(StandIn.QM, "Q1", StandIn.HOST);
        assertTrue(printed, printed.contains("cnccqRecvMsg_notcommit qmName queName ip port"));
    }
}
