package com.meldetec.utils;

import android.util.Log;

/**
 * Writes the app's traces to the Android log. Constant.LOGGER_TYPE chooses what is written: ALL
 * writes every message, ERROR or VERBOSE only the messages printed with that type.
 */
public final class Logger {

	/**
	 * Kind of a message, and the kind of messages that Constant.LOGGER_TYPE lets through.
	 */
	public enum Type {
		ALL, ERROR, VERBOSE
	}

	private Logger() {
	}

	/**
	 * Writes a debug message.
	 *
	 * @param tag the tag, usually the caller's class name
	 * @param msg the message
	 */
	public static void print(String tag, String msg) {
		print(Type.ALL, tag, msg);
	}

	/**
	 * Writes a message of the given type: ERROR as an error, VERBOSE as verbose, ALL as debug.
	 *
	 * @param type the kind of message
	 * @param tag the tag, usually the caller's class name
	 * @param msg the message
	 */
	public static void print(Type type, String tag, String msg) {
		if (Constant.LOGGER_TYPE != Type.ALL && Constant.LOGGER_TYPE != type) {
			return;
		}
		String text = String.valueOf(msg);
		switch (type) {
			case ERROR:
				Log.e(tag, text);
				break;
			case VERBOSE:
				Log.v(tag, text);
				break;
			default:
				Log.d(tag, text);
				break;
		}
	}
}
