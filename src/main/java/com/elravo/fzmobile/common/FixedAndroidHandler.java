/*
 * Turns each loggable record into one android.util.Log line. The message gets the stack trace
 * appended when a throwable is attached, and SEVERE, WARNING and INFO map to ERROR, WARN and INFO,
 * with anything lower becoming DEBUG.
 */
package com.elravo.fzmobile.common;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Writes java.util.logging records to android.util.Log, tagged with the logger's short name.
 */
public class FixedAndroidHandler extends Handler {

	@Override
	public void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		String name = record.getLoggerName() == null ? "" : record.getLoggerName();
		// For "a.b.Foo" the tag is "Foo"; a name with no dot, or a null name read as "", is used
		// whole.
		String tag = name.substring(name.lastIndexOf('.') + 1);
		String message = record.getMessage();
		if (record.getThrown() != null) {
			message += '\n' + Log.getStackTraceString(record.getThrown());
		}
		Log.println(priority(record.getLevel()), tag, message);
	}

	private static int priority(Level level) {
		int value = level.intValue();
		if (value >= Level.SEVERE.intValue()) {
			return Log.ERROR;
		} else if (value >= Level.WARNING.intValue()) {
			return Log.WARN;
		} else if (value >= Level.INFO.intValue()) {
			return Log.INFO;
		}
		return Log.DEBUG;
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
