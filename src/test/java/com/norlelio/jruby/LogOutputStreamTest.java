package com.norlelio.jruby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Before;
import org.junit.Test;

public class LogOutputStreamTest {

    private final Logger logger = Logger.getLogger(LogOutputStreamTest.class);
    private final List<LoggingEvent> events = new ArrayList<LoggingEvent>();

    @Before
    public void captureEvents() {
        logger.removeAllAppenders();
        logger.setAdditivity(false);
        logger.setLevel(Level.ALL);
        logger.addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                events.add(event);
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
    }

    @Test
    public void writerLogsEachLineWithPrefixAtLevel() throws Exception {
        Writer writer = new LogOutputStreamWriter(logger, Level.TRACE, "[STDOUT] ");
        writer.write("first line\nsecond line\n");
        writer.flush();

        assertEquals(2, events.size());
        assertEquals("[STDOUT] first line", events.get(0).getMessage());
        assertEquals("[STDOUT] second line", events.get(1).getMessage());
        assertEquals(Level.TRACE, events.get(0).getLevel());
        assertEquals(Level.TRACE, events.get(1).getLevel());
    }

    @Test
    public void partialAndBlankLines() {
        LogOutputStream stream = new LogOutputStream(logger, Level.INFO);
        for (byte b : "partial".getBytes()) {
            stream.write(b);
        }
        assertTrue(events.isEmpty());

        stream.flush();
        assertEquals(1, events.size());
        assertEquals("partial", events.get(0).getMessage());

        for (byte b : "  \n\n".getBytes()) {
            stream.write(b);
        }
        stream.flush();
        assertEquals(1, events.size());
    }

    @Test
    public void arrayShorterThanSuffixDoesNotEndWithIt() {
        LogOutputStream stream = new LogOutputStream(logger, Level.INFO);
        assertFalse(stream.arrayEndsWith(new byte[] {'\n'}, new byte[] {'\r', '\n'}));
    }
}
