/*
 * Runs the Test class's main with System.out redirected into an in-memory buffer, then checks that
 * the captured text has one received line for each of the numbers 0 to 99 and a completion line
 * from both the sender and the receiver.
 */
package org.pritetix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Timeout;

/**
 * Job 1: needs a RabbitMQ broker on localhost.
 */
public class SendReceiveTest {

    @org.junit.jupiter.api.Test
    @Timeout(value = 120, unit = TimeUnit.SECONDS)
    public void receivesEveryMessageAndBothThreadsEnd() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // The finally block restores the real stream even when main throws, so later output is not
        // lost in the buffer.
        System.setOut(new PrintStream(out, true));
        try {
            // Test is a class in this package, not the JUnit annotation, which is why the test
            // annotation above is written fully qualified.
            Test.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        String printed = out.toString();
        for (int i = 0; i < 100; ++i) {
            assertTrue(printed.contains("Received [" + i + "]\n"), "missing message " + i);
        }
        assertTrue(printed.contains("Sender is done"));
        assertTrue(printed.contains("Receiver is done"));
    }
}
