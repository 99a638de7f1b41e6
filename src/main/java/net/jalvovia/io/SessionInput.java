/*
 * Declares the blocking input side of a session: reads into byte arrays, single bytes and
 * character lines, plus a timed availability check and metrics access.
 */
package net.jalvovia.io;

import com.elvalio.http.util.CharArrayBuffer;

import java.io.IOException;

import metrics.HttpMetrics;

public interface SessionInput {

	int read(byte[] b, int off, int len) throws IOException;

	int readByte() throws IOException;

	boolean isDataAvailable(int timeout) throws IOException;

	HttpMetrics getMetrics();
	
	int readLine(CharArrayBuffer s)throws IOException;
}
