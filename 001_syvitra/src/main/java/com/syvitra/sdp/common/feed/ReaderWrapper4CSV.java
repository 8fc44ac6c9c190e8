/*
 * Reader that passes through the wrapped reader's text and then adds one CRLF, so the stream
 * always ends with a line break, even if the source already ends with one.
 */
package com.syvitra.sdp.common.feed;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public class ReaderWrapper4CSV extends Reader{

	private Reader reader;
	private StringReader tailReader;
	private boolean readReader = true;
	
	public ReaderWrapper4CSV(Reader reader) {
		this.reader = reader;
		this.tailReader = new StringReader("\r\n");
	}
	
	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		int read = 0;
		// When the wrapped reader reports -1, the same call reads from the tail instead, so the
		// caller gets the CRLF rather than -1. After the tail is used up, -1 is returned.
		if (readReader) {
			read = this.reader.read(cbuf, off, len);
			if (read < 0) {
				readReader = false;
			}
		}
		if (!readReader) {
			read = this.tailReader.read(cbuf, off, len);
		}
		return read;
	}

	@Override
	public void close() throws IOException {
		this.reader.close();
	}

}
