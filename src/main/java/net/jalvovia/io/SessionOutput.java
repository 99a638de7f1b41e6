/*
 * Declares the output side of a session: writing byte ranges, single bytes, strings and character
 * lines, flushing, and exposing metrics for the written traffic.
 */
package net.jalvovia.io;

import com.elvalio.http.util.CharArrayBuffer;

import java.io.IOException;

import metrics.HttpMetrics;

public interface SessionOutput {
	
	void write(final byte[] b, final int off, final int len) throws IOException;
	
	void writeLine(CharArrayBuffer s) throws IOException;
	
	void writeByte(int b) throws IOException;
	
	void writeString(String s) throws IOException;
	
	void flush() throws IOException;

	HttpMetrics getMetrics();
}
