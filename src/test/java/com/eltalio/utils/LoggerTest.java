/*
 * JUnit tests for Logger's level filtering, its stderr output when a cause is given, and its time
 * string. Before each test System.out and System.err are swapped for byte-array streams.
 * Afterwards the originals come back and the level returns to INFO, so no test leaks state into
 * the next.
 */
package com.eltalio.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LoggerTest {

    /**
     * These are captured at construction, before capture() swaps the streams, so restore() has the
     * originals.
     */
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private final ByteArrayOutputStream capturedErr = new ByteArrayOutputStream();

    @Before
    public void capture() {
        System.setOut(new PrintStream(captured, true));
        System.setErr(new PrintStream(capturedErr, true));
    }

    @After
    public void restore() {
        System.setOut(out);
        System.setErr(err);
        Logger.setLevel(Logger.LEVEL_INFO);
    }

    @Test
    public void levelFiltersMessages() {
        Logger.setLevel(Logger.LEVEL_WARN);
        Logger.debug("d");
        Logger.info("i");
        Logger.warn("w");
        Logger.error("e");
        assertFalse(Logger.isInfo());
        // At WARN, debug and info are dropped, while warn and error each print a bare line to
        // stdout.
        assertEquals("w" + System.lineSeparator() + "e" + System.lineSeparator(), captured.toString());
    }

    @Test
    public void errorWithCauseGoesToStderrWithTimestamp() {
        Logger.error("failed", new RuntimeException("cause"));
        assertEquals("", captured.toString());
        // Expects one stderr line such as "12.345:failed: cause": a decimal number, the message,
        // then the cause's message, with nothing on stdout.
        assertTrue(capturedErr.toString(), capturedErr.toString().trim().matches("\\d+\\.\\d+:failed: cause"));
    }

    @Test
    public void timeStrIsFormatted() {
        // With a null argument the result still has date, time and milliseconds, followed by a
        // space.
        assertTrue(Logger.getTimeStr(null).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3} "));
    }
}
