/*
 * Serves cached response streams from in-memory arrays of InputStreams and lengths, mapping each
 * logical stream index to an array slot through CacheEntry.STREAM_SLOTS. close closes every
 * non-null slot, logging any IOException and continuing.
 */
package net.tornetro.sdk.cache.stream;

import java.io.IOException;
import java.io.InputStream;

import net.tornetro.sdk.cache.CacheEntry;
import net.tornetro.sdk.cache.CacheMetadata;
import net.tornetro.sdk.utils.Logger;

public class ArrayStreamSource extends CachedResponse {

	private final InputStream[] streams;
	private final long[] lengths;

	public ArrayStreamSource(CacheMetadata metadata, InputStream[] streams, long[] lengths){
		super(metadata);
		this.streams = streams;
		this.lengths = lengths;
	}

	@Override
	public InputStream openStream(int stream) {
		return streams[CacheEntry.STREAM_SLOTS[stream]];
	}

	@Override
	public long getStreamLength(int stream) {
		// Any index at or beyond STREAM_COUNT reads the extra length entry at position
		// STREAM_COUNT, the full-stream length.
		if (stream < CacheEntry.STREAM_COUNT)
			return lengths[CacheEntry.STREAM_SLOTS[stream]];
		else
			return lengths[CacheEntry.STREAM_COUNT];
	}

	@Override
	public void close() {
		// The loop runs over SLOT_COUNT, so the streams array must hold at least that many
		// entries.
		for (int i = 0; i < CacheEntry.SLOT_COUNT ; i++) {
			try {
				if (streams[i] != null)
					streams[i].close();
			} catch (IOException e) {Logger.e(e);}
		}
	}

	@Override
	public long getFileSize() {
		// File size is taken as the length of logical stream 0.
		return getStreamLength(0);
	}
}
