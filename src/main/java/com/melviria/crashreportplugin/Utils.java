/*
 * Turns a throwable, with every cause in its chain, into one block of text, and reads an input
 * stream into a UTF-8 string. Both are static helpers with no shared state.
 */
package com.melviria.crashreportplugin;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utils converts throwables and streams to text for the crash report.
 *
 */
public class Utils {

	/**
	 * A null throwable gives an empty string, because buildFullStackTrace appends nothing for
	 * null.
	 */
	public static String convertThrowableToString(Throwable throwable) {
		StringBuilder stringBuilder = new StringBuilder();
		buildFullStackTrace(stringBuilder, throwable);
		return stringBuilder.toString();
	}

	/**
	 * Appends each trace in the cause chain in turn. Recursion stops at the first null cause.
	 */
	private static void buildFullStackTrace(StringBuilder stringBuilder, Throwable throwable) {
		if (throwable != null) {
			stringBuilder.append(Log.getStackTraceString(throwable));
			stringBuilder.append("\n");
			// Each level ends with a newline, so a throwable with one cause gives two blocks,
			// outer first.
			buildFullStackTrace(stringBuilder, throwable.getCause());
		}
	}

	/**
	 * Reads the stream to its end; the server's response body is UTF-8 text.
	 */
	public static String convertStreamToString(InputStream inputStream) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		while ((length = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, length);
		}
		// Decoding once at the end, rather than after each read, keeps a multi-byte character
		// intact when it is split across two 4096-byte reads. The stream is never closed here, so
		// closing it is up to the caller.
		return outputStream.toString("UTF-8");
	}
}
