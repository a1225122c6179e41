package net.tornetro.sdk.cache.stream;

import java.io.InputStream;

import net.tornetro.sdk.cache.CacheEntry;
import net.tornetro.sdk.cache.CacheMetadata;

/**
 * Base class for a cached resource: holds the metadata, while subclasses own the streams and
 * release them in close().
 */
public abstract class StreamSource {
	
	private final CacheMetadata metadata;

	protected StreamSource(CacheMetadata metadata) {
		this.metadata = metadata;
	}

	/*
	 * Returns the input stream of the specified stream.
	 */
	public abstract InputStream openStream(int stream);

	/*
	 * Returns the length in bytes of the specified stream
	 * Use stream == CacheEntry.STREAM_COUNT to access the full stream
	 */
	public abstract long getStreamLength(int stream);

	/*
	 * Returns the lengths in bytes of all streams
	 */
	public long[] getStreamLengths() {
		// Covers only the first STREAM_COUNT streams; the full-stream length at index STREAM_COUNT
		// is left out.
		long length[] = new long[CacheEntry.STREAM_COUNT];

		for (int stream = 0; stream < CacheEntry.STREAM_COUNT; ++stream) {
			length[stream] = getStreamLength(stream);
		}

		return length;
	}

	public InputStream openDefaultStream() {
		// Stream 0 is the default stream.
		return openStream(0);
	}

	public CacheMetadata getMetadata() {
		return metadata;
	}

	public abstract void close();
	
	/*
	 * Returns the total file size of the resource
	 */
	public abstract long getFileSize();
}
