/*
 * Checks that LogOutputStream and LogOutputStreamWriter turn written bytes or characters into one
 * log4j event per line, at a chosen level and with an optional prefix. Each test records the
 * logger's events in a StringWriter using the layout "%p %m|", so every event shows up as its
 * level and message followed by a bar.
 */
package com.norlelio.jruby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.StringWriter;
import java.io.Writer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Before;
import org.junit.Test;

public class LogOutputStreamTest {

    private final Logger logger = Logger.getLogger(LogOutputStreamTest.class);
    private final StringWriter log = new StringWriter();

    @Before
    public void captureEvents() {
        // The logger is shared by every test instance, so appenders from earlier tests are removed
        // first. Turning off additivity keeps events from reaching the root logger's appenders.
        logger.removeAllAppenders();
        logger.setAdditivity(false);
        logger.setLevel(Level.ALL);
        logger.addAppender(new WriterAppender(new PatternLayout("%p %m|"), log));
    }

    @Test
    public void writerLogsEachLineWithPrefixAtLevel() throws Exception {
        Writer writer = new LogOutputStreamWriter(logger, Level.TRACE, "[STDOUT] ");
        writer.write("first line\nsecond line\n");
        writer.flush();
        assertEquals("TRACE [STDOUT] first line|TRACE [STDOUT] second line|", log.toString());
    }

    @Test
    public void partialAndBlankLines() {
        LogOutputStream stream = new LogOutputStream(logger, Level.INFO);
        for (byte b : "partial".getBytes()) {
            stream.write(b);
        }
        // A line without a newline is held until flush.
        assertEquals("", log.toString());

        stream.flush();
        assertEquals("INFO partial|", log.toString());

        for (byte b : "  \n\n".getBytes()) {
            stream.write(b);
        }
        stream.flush();
        // The whitespace-only line and the empty line produce no events.
        assertEquals("INFO partial|", log.toString());
    }

    @Test
    public void arrayShorterThanSuffixDoesNotEndWithIt() {
        LogOutputStream stream = new LogOutputStream(logger, Level.INFO);
        // A one-byte array cannot end with the two-byte CR LF suffix.
        assertFalse(stream.arrayEndsWith(new byte[] {'\n'}, new byte[] {'\r', '\n'}));
    }
}
