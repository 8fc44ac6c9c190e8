package com.syvitra.sdp.common.feed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Reads items on one thread into a bounded set of buffers while writer threads drain the buffers in
 * parallel.
 */
public class BufferedReadWrite<T> {

	public interface Reader<T> {
		/**
		 * Returns the next item, or null when reading is over.
		 */
		T readNext(BufferedReadWrite<T> bufferedReadWrite);

		void close() throws Exception;
	}

	public interface Writer<T> {
		void write(BufferedReadWrite<T> bufferedReadWrite, T item) throws Exception;

		/**
		 * Called once, after all items are written, telling whether reading or writing failed.
		 */
		void close(boolean error) throws Exception;
	}

	// Tells a writer thread that no more buffers follow
	private final List<T> endOfData = new ArrayList<T>();

	private Reader<T> reader;
	private Writer<T> writer;

	/**
	 * Queue capacity: once this many filled buffers are waiting, the reader blocks until a writer
	 * takes one.
	 */
	private int buffersCount = 4;
	private int bufferSize = 100;
	private int writerThreadCount = 1;

	private BlockingQueue<List<T>> buffers;
	private List<Thread> threads = new ArrayList<Thread>();

	/**
	 * Holds only the first failure; volatile so every thread sees it without locking.
	 */
	private volatile Throwable error;
	private volatile boolean readError;

	public BufferedReadWrite(Reader<T> reader, Writer<T> writer) {
		this.reader = reader;
		this.writer = writer;
	}

	public void setBuffersCount(int buffersCount) {
		this.buffersCount = buffersCount;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void setWriterThreadCount(int writerThreadCount) {
		this.writerThreadCount = writerThreadCount;
	}

	public void start() {
		// Setters must be called before start, since the queue and threads are built here from
		// their values.
		buffers = new ArrayBlockingQueue<List<T>>(buffersCount);
		threads.add(new Thread(this::read, "feed-reader"));
		for (int i = 0; i < writerThreadCount; i++) {
			threads.add(new Thread(this::write, "feed-writer-" + i));
		}
		for (Thread thread : threads) {
			thread.start();
		}
	}

	/**
	 * Waits for the reader and writers, then closes the writer. Throws BufferedException when
	 * reading or writing failed.
	 */
	public void join() throws InterruptedException {
		for (Thread thread : threads) {
			thread.join();
		}
		try {
			// Runs only after every thread has ended, so close never overlaps a write.
			writer.close(error != null);
		} catch (Exception ex) {
			// A failure in close is reported only when nothing failed earlier.
			fail(ex, false);
		}
		if (error != null) {
			throw new BufferedException("An error occurred while " + (readError ? "reading" : "writing") + " data: " + error.getMessage(),
					error, readError);
		}
	}

	private synchronized void fail(Throwable ex, boolean whileReading) {
		// The first failure wins; later ones from other threads are dropped.
		if (error == null) {
			error = ex;
			readError = whileReading;
		}
	}

	private void read() {
		List<T> buffer = new ArrayList<T>(bufferSize);
		try {
			T item = null;
			// Reading stops early once any thread has failed
			while (error == null && (item = reader.readNext(this)) != null) {
				buffer.add(item);
				if (buffer.size() >= bufferSize) {
					buffers.put(buffer);
					buffer = new ArrayList<T>(bufferSize);
				}
			}
			// A part-filled last buffer is sent too, so no item that was read is lost.
			if (!buffer.isEmpty()) {
				buffers.put(buffer);
			}
		} catch (Throwable ex) {
			fail(ex, true);
		} finally {
			try {
				reader.close();
			} catch (Throwable ex) {
				fail(ex, true);
			}
			// One end marker per writer, put even after a failure, so every writer ends and join
			// can return.
			for (int i = 0; i < writerThreadCount; i++) {
				putEnd();
			}
		}
	}

	private void putEnd() {
		try {
			// Writers compare the marker by identity, so no data buffer, even an empty one, is
			// taken for the end.
			buffers.put(endOfData);
		} catch (InterruptedException ex) {
			fail(ex, true);
			// Restores the interrupt flag that was cleared when InterruptedException was thrown.
			Thread.currentThread().interrupt();
		}
	}

	private void write() {
		try {
			List<T> buffer = null;
			// Buffers are drained even after a failure, so the reader is never left blocked
			while ((buffer = buffers.take()) != endOfData) {
				for (T item : buffer) {
					// After any failure the rest of the buffer is skipped, but the buffer is still
					// taken off the queue.
					if (error != null) {
						break;
					}
					try {
						writer.write(this, item);
					} catch (Throwable ex) {
						fail(ex, false);
					}
				}
			}
		} catch (InterruptedException ex) {
			fail(ex, false);
			Thread.currentThread().interrupt();
		}
	}
}
