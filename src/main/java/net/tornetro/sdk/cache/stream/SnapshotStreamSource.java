/*
 * Reads cached response streams from a DiskCache snapshot, mapping logical stream indexes through
 * CacheEntry.STREAM_SLOTS, and closes the snapshot on close. File size comes from the stored
 * response headers, not from stream lengths.
 */
package net.tornetro.sdk.cache.stream;

import java.io.InputStream;

import net.tornetro.sdk.cache.CacheEntry;
import net.tornetro.sdk.cache.CacheMetadata;
import net.tornetro.sdk.cache.disk.DiskCache;
import net.tornetro.sdk.utils.Logger;

public class SnapshotStreamSource extends CachedResponse {

	private final DiskCache.CacheSnapshot snapshot;

	public SnapshotStreamSource(DiskCache.CacheSnapshot snapshot, CacheMetadata metadata) {
		super(metadata);
		this.snapshot = snapshot;
	}

	@Override
	public InputStream openStream(int stream) {
		return snapshot.getInputStream(CacheEntry.STREAM_SLOTS[stream]);
	}

	@Override
	public long getStreamLength(int stream) {
		if (stream < CacheEntry.STREAM_COUNT)
			return snapshot.getLength(CacheEntry.STREAM_SLOTS[stream]);
		else
			return snapshot.getLength(CacheEntry.STREAM_COUNT);	
	}

	@Override
	public void close() {
		snapshot.close();	
	}

	@Override
	//Getting the file size from the content range header, else from the content length header
	public long getFileSize() {
		String contentRange = getHeader("content-range");
		if(contentRange == null){
			// Long.parseLong throws NumberFormatException on a non-numeric Content-Length, and
			// nothing here catches it.
			String contentLengthStr = getHeader("content-length");
			if(contentLengthStr == null)
				return -1;
			else
				return Long.parseLong(contentLengthStr);
		}
		else {
			int slashIdx = contentRange.indexOf('/');
			if(slashIdx == -1) {
				Logger.w(Logger.LOG_GENERAL | Logger.LOG_CACHE, "Illegal fileSize found in range response", contentRange);
				return -1;
			}
			if (contentRange.endsWith("/*")) { // the total size is unknown
				return -1;
			}
			// The total is everything after the first slash; a non-numeric value throws
			// NumberFormatException to the caller.
			return Long.parseLong(contentRange.substring(slashIdx+1));
		}
	}
}
