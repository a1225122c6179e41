/*
 * Base for cached entries that reads response details from CacheMetadata: per-stream policy and
 * content versions, an expiration time and the stored HTTP response headers. Its core is
 * computeRanges, which turns each stream's stored start offset and length into a byte
 * RangeSection. It can limit this to streams whose policy version matches, or to streams whose
 * entry is still fresh. findRangeIndex then uses those ranges to pick the stream that fully
 * contains a requested range, or the one that covers the whole resource.
 */
package net.tornetro.sdk.cache.stream;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.Map;

import net.tornetro.sdk.cache.CacheEntry;
import net.tornetro.sdk.cache.CacheMetadata;
import net.tornetro.sdk.utils.HttpResponse;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.RangeSection;

public abstract class CachedResponse extends StreamSource {

	protected CachedResponse(CacheMetadata metadata) {
		super(metadata);
	}

	/**
	 * A missing entry yields -1 rather than null.
	 */
	public long getPolicyVersion(int streamIdx) {
		CacheMetadata m = getMetadata();
		String key = CacheMetadata.lastPolicyKey(streamIdx);
		Long version = (Long) m.get(key);
		return version == null ? -1L : version;
	}


	public long getStreamVersion(int streamIdx) {
		Long l = (Long) getMetadata().get(CacheMetadata.versionKey(streamIdx));
		return l == null ? -1L : l;
	}

	/**
	 * A missing "et" entry becomes 0, so the entry counts as expired for any positive nowTime.
	 */
	public Long getExpiration() {
		Long l = (Long) getMetadata().get("et");
		if (l == null)
			l = 0L;
		return l;
	}

	public String getHeader(String key) {
		HttpResponse responseHeaders = (HttpResponse) getMetadata().get("rh");
		// Only the first value of a header is returned; a missing header map and a missing header
		// both give null.
		final List<String> val = responseHeaders == null ? null : responseHeaders.getHeaders().get(key);
		if (val == null) {
			Logger.w(Logger.LOG_CACHE, "In cache, metadata for", key, "is null");
			return null;
		}
		return val.get(0);
	}

	/*
	 * Returns the CONTENT TYPE field of the metadata (as cached from the network), or null if CONTENT TYPE is missing
	 */
	public String getContentType() {
		String ct = getHeader("content-type");

		if(ct == null) {
			Logger.w(Logger.LOG_CACHE,"CONTENT TYPE Field is missing in cache");
		}

		return ct;
	}

	public HttpResponse getHttpResponse() {
		return (HttpResponse) getMetadata().get("rh");
	}

	public Map<String, List<String>> getResponseHeaders() {
		HttpResponse httpResponseHeaders = getHttpResponse();
		if (httpResponseHeaders != null) {
			return httpResponseHeaders.getHeaders();
		}
		return null;
	}

	public static String findStreamKey(CacheMetadata metadata, int stream) {
		String key = CacheMetadata.rangeKey(stream);
		return metadata.containsKey(key) ? key : null;
	}

	public boolean isFresh(long nowTime) {
		final Long expiration = getExpiration();

		return (expiration != null && expiration > nowTime);
	}

	/**
	 * A stream's key is returned when its recorded policy version equals the requested one, or
	 * else when the entry is fresh; freshness applies to the whole entry, not to each stream.
	 */
	public String findValidStreamKey(CacheMetadata metadata, int stream, @NonNull Long policyVersion, long nowTime) {
		Long policyVersionForStream = (Long) metadata.get(CacheMetadata.lastPolicyKey(stream));

		if (policyVersion.equals(policyVersionForStream)) {
			return findStreamKey(metadata, stream);
		} else if(isFresh(nowTime)) {
			return findStreamKey(metadata, stream);
		} else {
			return null;
		}
	}
	/**
	 * A full range is start 0 with open end -1, the form computeRanges gives the stream named by
	 * "es".
	 */
	public static int findFullRange(RangeSection[] ranges) {
		for (int i = 0 ; i < ranges.length ; i++)
			if (ranges[i].start == 0 && ranges[i].end == -1)
				return i;
		return -1;
	}

	// a null policy version skips the policy check
	public RangeSection[] computeRanges(Long policyVersion, long nowTime) {
		CacheMetadata metadata = getMetadata();
		// Lengths are indexed by logical stream, so rangeCount must not exceed STREAM_COUNT.
		long[] length = getStreamLengths();
		RangeSection[] result = new RangeSection[CacheEntry.rangeCount()];

		for (int i = 0; i < CacheEntry.rangeCount(); i++) {
			String key;
			if (policyVersion == null) {
				key = findStreamKey(metadata, i);
			} else {
				key = findValidStreamKey(metadata, i, policyVersion, nowTime);
			}
			if (key != null) {
				long start = (Long) metadata.get(key);
				// The stream whose index equals "es" gets open end -1; the others end at start +
				// length - 1, so start 100 with length 50 gives 100 to 149. A missing "es" throws
				// NullPointerException on unboxing.
				long end = ((i == (Integer) metadata.get("es")) ? -1 : (start+length[i]-1));
				result[i] = new RangeSection(start, end);
			} else {
				// -3, -3 marks a stream with no usable range.
				result[i] = new RangeSection(-3, -3);
			}
		}

		return result;
	}

	private int findWholeRange() {
		// A null policy version means every stored range counts, whatever its version or
		// freshness.
		RangeSection[] ranges = computeRanges(null, 0L);
		return findFullRange(ranges);
	}

	public int findRangeIndex(RangeSection requestedRange) {
		if (requestedRange == null) //no range requested: look for the full stream
			return findWholeRange();
		RangeSection[] ranges = computeRanges(null, 0); // no policy version
		for (int i = 0; i < ranges.length; i++) {
			// The first containing stream wins, in stream index order.
			if (ranges[i].relationTo(requestedRange) == RangeSection.RangeRelation.FULLY_CONTAINED) {
				return i;
			}
		}
		return -1;
	}

	public boolean isVersionValid(int stream, long serverVersion, String url) {
		long cachedVersion = getStreamVersion(stream);
		// A stream is valid when its cached version is at least the server's: cached 5 against
		// server 5 passes, against server 6 fails. A missing cached version (-1) fails against any
		// non-negative server version.
		boolean isValid = cachedVersion >= serverVersion;

		if (Logger.logLevel.equals(Logger.LogLevel.DEBUG)) {
			if (!isValid)
				Logger.d("Cache version EXPIRED for", url, "Stream:", stream, ", serverVersion:", serverVersion, "> cachedVersion:", cachedVersion);
		}
		return isValid;
	}



}
