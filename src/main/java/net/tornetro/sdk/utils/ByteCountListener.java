package net.tornetro.sdk.utils;

/**
 * Receives per-read counts and the final total from a CountingInputStream.
 */
public interface ByteCountListener {
	// called after every read. bytesRead is the number in the last read
	// or 0 for no read
	public void onBytesRead(int bytesRead);

	// called when the stream is closed
	public void onStreamClosed(int finalReadCount);
}
