package com.huawei.ock.launch.cluster;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Console log format: one line a record with time, level, logger name and message, then the stack
 * trace of an exception logged with it
 */
public class LogFormatter extends Formatter {
    @Override
    public String format(LogRecord record) {
        // Example: "2026-12-17 10:15:30.123 WARNING com.huawei.ock.launch.cluster.OckRunClient: message"
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis()));
        String line = time + " " + record.getLevel() + " " + record.getLoggerName() + ": " + formatMessage(record)
                + System.lineSeparator();
        if (record.getThrown() == null) {
            return line;
        }
        StringWriter trace = new StringWriter();
        record.getThrown().printStackTrace(new PrintWriter(trace));
        return line + trace;
    }
}
