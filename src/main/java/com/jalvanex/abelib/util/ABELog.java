/*
 * Wraps Android's Log behind a global switch that starts off, so nothing is written until
 * setEnabled(true) is called. Each level has three forms: a plain message, a String.format
 * message, and a message with a throwable. The first two forms go through log_cut, which splits
 * the text into pieces of at most 4096 characters. The throwable forms go straight to Log without
 * splitting.
 */
package com.jalvanex.abelib.util;

import android.util.Log;

public final class ABELog {
	
	/**
	 * Chunk size used by log_cut: a 10000-character message is written as pieces of 4096, 4096 and
	 * 1808 characters.
	 */
	private static final int MAX_LENGHT = 4096;
	
	/**
	 * Throws even when reached through reflection, so the class is only ever used through its
	 * static methods.
	 */
	private ABELog() {
		throw new UnsupportedOperationException("This is an utility class that should not be instantiated.");
	}

	/**
	 * A single static flag shared by every caller in the process; it defaults to false.
	 */
	private static boolean isEnabled = false;

	public static void setEnabled(boolean enabled) {
		ABELog.isEnabled = enabled;
	}

	public static boolean isEnabled() {
		return isEnabled;
	}

	public static void v(String tag, String msg) {
		if (isEnabled) {
			log_cut(tag, msg, Log.VERBOSE);
		}
	}

	/**
	 * String.format runs only when logging is enabled, so a disabled call does no formatting work.
	 */
	public static void v(String tag, String msg, Object... args) {
		if (isEnabled) {
			log_cut(tag, String.format(msg, args), Log.VERBOSE);
		}
	}

	public static void v(String tag, String msg, Throwable throwable) {
		if (isEnabled) {
			Log.v(tag, msg, throwable);
		}
	}

	public static void d(String tag, String msg) {
		if (isEnabled) {
			log_cut(tag, msg, Log.DEBUG);
		}
	}

	public static void d(String tag, String msg, Object... args) {
		if (isEnabled) {
			log_cut(tag, String.format(msg, args), Log.DEBUG);
		}
	}

	public static void d(String tag, String msg, Throwable throwable) {
		if (isEnabled) {
			Log.d(tag, msg, throwable);
		}
	}

	public static void w(String tag, String msg) {
		if (isEnabled) {
			log_cut(tag, msg, Log.WARN);
		}
	}

	public static void w(String tag, String msg, Object... args) {
		if (isEnabled) {
			log_cut(tag, String.format(msg, args), Log.WARN);
		}
	}

	public static void w(String tag, String msg, Throwable throwable) {
		if (isEnabled) {
			Log.w(tag, msg, throwable);
		}
	}

	public static void e(String tag, String msg) {
		if (isEnabled) {
			log_cut(tag, msg, Log.ERROR);
		}
	}

	public static void e(String tag, String msg, Object... args) {
		if (isEnabled) {
			log_cut(tag, String.format(msg, args), Log.ERROR);
		}
	}

	public static void e(String tag, String msg, Throwable throwable) {
		if (isEnabled) {
			Log.e(tag, msg, throwable);
		}
	}

	public static void i(String tag, String msg) {
		if (isEnabled) {
			log_cut(tag, msg, Log.INFO);
		}
	}

	public static void i(String tag, String msg, Object... args) {
		if (isEnabled) {
			log_cut(tag, String.format(msg, args), Log.INFO);
		}
	}

	public static void i(String tag, String msg, Throwable throwable) {
		if (isEnabled) {
			Log.i(tag, msg, throwable);
		}
	}

	// Splits long messages into chunks of at most MAX_LENGHT characters
	private static void log_cut(String tag, String msg, int mode) {
		// A null message logs nothing. An empty one also logs nothing, because the loop test 0 < 0
		// fails at once.
		if (isEnabled && msg != null) {
			int log_lenght = msg.length();
			// i counts chunks, and the loop ends once i * 4096 reaches the length. Math.min trims
			// the last chunk to the end of the message.
			for (int i = 0; i * MAX_LENGHT < log_lenght; i++) {
				String msg_cut = msg.substring(i * MAX_LENGHT,
						Math.min((i + 1) * MAX_LENGHT, log_lenght));
				// A mode other than the five levels handled here matches no case, so that chunk is
				// dropped.
				switch (mode) {
				case Log.VERBOSE:
					Log.v(tag, msg_cut);
					break;
				case Log.DEBUG:
					Log.d(tag, msg_cut);
					break;
				case Log.WARN:
					Log.w(tag, msg_cut);
					break;
				case Log.ERROR:
					Log.e(tag, msg_cut);
					break;
				case Log.INFO:
					Log.i(tag, msg_cut);
					break;
				}
			}
		}
	}
}
