package com.welmelix.quabevik.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a log record on one line: time, level and message, followed by
 * the stack trace when the record carries an exception.
 */
public class LogFormatter extends Formatter {

	/**
	 * SimpleDateFormat holds state while formatting, so this one instance is used only inside the
	 * synchronized format().
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public synchronized String format(LogRecord record) {
		StringBuffer b = new StringBuffer();
		b.append(dateFormat.format(new Date(record.getMillis())));
		b.append(" ").append(record.getLevel()).append(" ");
		b.append(formatMessage(record));
		// When there is a stack trace, it starts on the line after the message.
		b.append(System.getProperty("line.separator"));
		if (record.getThrown() != null) {
			StringWriter w = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(w));
			b.append(w);
		}
		return b.toString();
	}
}
