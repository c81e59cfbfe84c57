package com.norlelio.jruby;

import java.io.OutputStreamWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This implementation of OutputStreamWriter is used to get output to the STDOUT
 * and STDERR from a JRuby ScriptingContainer to a Log4j Logger. Essentially
 * this delegates directly to a LogOutputStream.
 */
public class LogOutputStreamWriter extends OutputStreamWriter {

    /**
     * The OutputStreamWriter encodes and buffers on its own. Text reaches the logger once the
     * writer flushes.
     */
    public LogOutputStreamWriter(Logger logger, Level level, String prefix) {
        super(new LogOutputStream(logger, level, prefix));
    }
}
