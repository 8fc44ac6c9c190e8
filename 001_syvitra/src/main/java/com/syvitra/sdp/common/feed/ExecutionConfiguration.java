/*
 * Holds the tuning values for a feed load: writer thread count, buffer size and buffer count. Each
 * starts at a default and has a setter that rejects any value below its minimum, so the fields
 * never drop below 1, 3 and 4.
 */
package com.syvitra.sdp.common.feed;

public class ExecutionConfiguration {
	private int writerThreadCount = 1;
	private int bufferSize = 100;
	private int bufferCount = 4;

	public int getWriterThreadCount() {
		return writerThreadCount;
	}

	public void setWriterThreadCount(int writerThreadCount) {
		if (writerThreadCount < 1) {
			throw new IllegalArgumentException("Invalid number of writer threads specified: " + writerThreadCount + ". Minimum expected value is - " + 1);
		}
		this.writerThreadCount = writerThreadCount;
	}
	public int getBufferSize() {
		return bufferSize;
	}
	public void setBufferSize(int bufferSize) {
		// A size of 2 is refused; 3 is the smallest value accepted.
		if (bufferSize < 3) {
			throw new IllegalArgumentException("Invalid buffer size specified: " + bufferSize + ". Minimum expected value is - " + 3);
		}
		this.bufferSize = bufferSize;
	}
	public int getBufferCount() {
		return bufferCount;
	}
	public void setBufferCount(int bufferCount) {
		// The default of 4 is also the smallest accepted count, so this value can only be raised.
		if (bufferCount < 4) {
			throw new IllegalArgumentException("Invalid buffer count specified: " + bufferCount + ". Minimum expected value is - " + 4);
		}
		this.bufferCount = bufferCount;
	}
	
}
