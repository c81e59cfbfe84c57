/*
 * Turns a byte stream into Log4j log lines by buffering bytes written one at a time until the
 * buffer ends with a UTF-8 newline. write appends each byte and checks for that suffix with
 * arrayEndsWith, then calls flush. flush decodes the buffer as UTF-8, logs any non-blank text with
 * the prefix at the current level, and empties the buffer.
 */
package com.norlelio.jruby;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogOutputStream extends OutputStream {

    private static final byte[] newlineBytes;
    private Logger logger;
    private Level level;
    private String prefix;
    private ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

    static {
        try {
            newlineBytes = "\n".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 encoding not supported.", e);
        }
    }

    public LogOutputStream(Logger logger, Level level) {
        this(logger, level, "");
    }

    public LogOutputStream(Logger logger, Level level, String prefix) {
        this.logger = logger;
        this.level = level;
        this.prefix = prefix;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void write(int b) {
        byteStream.write(b);
        if (arrayEndsWith(byteStream.toByteArray(), newlineBytes)) {
            flush();
        }
    }

    @Override
    public void flush() {
        try {
            // chomp drops one trailing "\n", "\r\n" or "\r", so "ok\r\n" is logged as "ok".
            String message = StringUtils.chomp(byteStream.toString("UTF-8"));
            if (StringUtils.isNotBlank(message)) {
                logger.log(level, prefix + message);
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 encoding not supported.", e);
        }
        // The buffer is cleared even when nothing was logged, so blank lines are discarded.
        byteStream.reset();
    }

    /**
     * Compares from the end backwards, e.g. {'a','\n'} with suffix {'\n'} gives true; an array
     * shorter than the suffix gives false.
     */
    public boolean arrayEndsWith(byte[] array, byte[] suffix) {
        for (int i = 0; i < suffix.length; i++) {
            final int arrayIndex = array.length - 1 - i;
            final int suffixIndex = suffix.length - 1 - i;
            if (arrayIndex < 0 || suffixIndex < 0 || array[arrayIndex] != suffix[suffixIndex]) {
                return false;
            }
        }
        return true;
    }
}
