/*
 * Wraps another InputStream and counts the bytes returned by its three read overloads, telling
 * each registered ByteCountListener the size of every read. Each read goes to the wrapped stream
 * first. countBytes then clamps the result, notifies listeners and adds it to the running total.
 * On close, the wrapped stream is closed, the total is logged and sent to listeners through
 * onStreamClosed, and the registry is cleared. skip, mark, reset, available and the Object methods
 * delegate straight to the wrapped stream and change no count.
 */
package net.tornetro.sdk.utils;

import java.io.IOException;
import java.io.InputStream;

import net.tornetro.sdk.utils.callbacks.CallbackRegistry;
import net.tornetro.sdk.utils.callbacks.CallbackRegistry.Invoker;

public class CountingInputStream extends InputStream {
	private final Object lock;
	private final InputStream wrappedStream;
	private final boolean debugPrintEnabled;
	/**
	 * Running total, changed only by countBytes, so bytes passed over by skip are not included.
	 */
	private int bytesRead;
	private final CallbackRegistry<ByteCountListener> listeners;

	public CountingInputStream(InputStream originalStream) {
		this.lock = new Object();
		this.listeners = new CallbackRegistry<ByteCountListener>();
		this.wrappedStream = originalStream;
		this.debugPrintEnabled = false;
		this.bytesRead = 0;
	}
	
	/**
	 * A -1 end-of-stream result is clamped to 0, so the total never shrinks and listeners receive
	 * 0 for that read.
	 */
	private void countBytes(int cntArg) {
		final int adding = (cntArg < 0) ? 0 : cntArg;
		notifyBytesRead(adding);
		bytesRead += adding;
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {
		int cnt = wrappedStream.read(buffer, byteOffset, byteCount);
		countBytes(cnt);
		// Copies only the cnt bytes actually read before decoding them with the platform default
		// charset; the constructor sets the flag to false.
		if (debugPrintEnabled && cnt > 0) {
			byte[] temp = new byte[cnt];
			System.arraycopy(buffer, byteOffset, temp, 0, cnt);
			String text = new String(temp);
			Logger.d("debugPrintEnable: read ", text);
		}
		return cnt;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		int cnt = wrappedStream.read(buffer);
		countBytes(cnt);
		if (debugPrintEnabled && cnt > 0) {
			byte[] temp = new byte[cnt];
			System.arraycopy(buffer, 0, temp, 0, cnt);
			String text = new String(temp);
			Logger.d("debugPrintEnable: read ", text);
		}
		return cnt;
	}

	@Override
	public int read() throws IOException {
		int val = wrappedStream.read();
		// A returned byte counts as one, and end of stream (-1) counts as zero.
		countBytes((val < 0) ? 0 : 1);
		if (debugPrintEnabled && val >= 0 ) {
			Logger.d("debugPrintEnable: read ", Character.toChars(val));
		}
		return val;
	}

	public String toString() {
		return wrappedStream.toString();
	}

	public int hashCode() {
		return wrappedStream.hashCode();
	}

	public boolean equals(Object o) {
		return wrappedStream.equals(o);
	}

	public long skip(long byteCount) throws IOException {
		return wrappedStream.skip(byteCount);
	}

	public synchronized void reset() throws IOException {
		wrappedStream.reset();
	}

	public boolean markSupported() {
		return wrappedStream.markSupported();
	}

	public void mark(int readLimit) {
		wrappedStream.mark(readLimit);
	}

	public void close() throws IOException {
		wrappedStream.close();
		Logger.d("LoggingInputStream: closing input stream after reading ", bytesRead, " from ",
				wrappedStream);
		listeners.dispatch(new Invoker<ByteCountListener>() {
			@Override
			public void invoke(ByteCountListener callback) {
				callback.onStreamClosed(bytesRead);
			}
		});
		listeners.clear();
	}
	
	private void notifyBytesRead(final int adding) {
		listeners.dispatch(new Invoker<ByteCountListener>() {
			@Override
			public void invoke(ByteCountListener callback) {
				callback.onBytesRead(adding);
			}
		});
	}

	public int available() throws IOException {
		return wrappedStream.available();
	}

	public void addListener(ByteCountListener callback) {
		listeners.add(callback);
	}
}
