/*
 * Static helpers for UTF-8 console output, closing streams while ignoring IOException, and cutting
 * file names around the first underscore and last dot.
 */
package zennoto.ocr.translator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class StreamUtils {
	/**
	 * Returns null if UTF-8 is reported unsupported.
	 */
	public static PrintStream getUTF8Stream() {
		PrintStream ps = null;
		try {
			ps = new PrintStream(System.out, true, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			// Ignore
		}
		return ps;
	}
	
	public static void closeQuietly(Reader reader) {
		try {
			reader.close();
		}
		catch (IOException e) {
			// Do nothing
		}
	}
	
	public static void closeQuietly(Writer writer) {
		try {
			writer.close();
		}
		catch (IOException e) {
			// Do nothing
		}
	}
	
	public static void closeQuietly(InputStream inputStream) {
		try {
			inputStream.close();
		}
		catch (IOException e) {
			// Do nothing
		}
	}
	
	public static void closeQuietly(OutputStream outputStream) {
		try {
			outputStream.close();
		}
		catch (IOException e) {
			// Do nothing
		}
	}
	
	/**
	 * Keeps the text between the first underscore and the last dot, so "a_b.gif" gives "b"; with
	 * no underscore the start is 0, so "punctuation.gif" gives "punctuation".
	 */
	public static String removePrefixAndSuffix(File file) {
		String filename = file.getName();
		int postUnderscore = filename.indexOf("_") + 1;
		int dot = filename.lastIndexOf(".");
		return filename.substring(postUnderscore, dot);
	}
	
	/**
	 * Empty when the name has no underscore.
	 */
	public static String getPrefix(File file) {
		String filename = file.getName();
		int underscore = filename.indexOf("_");
		if (underscore == -1) return "";
		return filename.substring(0, underscore);
	}
}
