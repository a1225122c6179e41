package net.tornetro.sdk.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tornetro.utils.ExpirationUtils;

public class HttpHeaders extends ExpirationUtils{

	/**
	 * Computed once from the lower-case name, giving "Content-Type".
	 */
	public static final String contentTypeHeader = toCanonicalHeaderCase("content-type");

	private static String[] cacheDirectives = new String[] { "no-cache",
			"no-cache", "must-revalidate", "private" };

	/**
	 * returns whether or not the response code represents an error. The 1xx,
	 * 2xx and 3xx statuses are not considered errors. 4xx codes and above are
	 * considered errors.
	 */
	public static boolean isErrorStatus(int response) {
		// Everything from 400 up counts, including 5xx and any higher code.
		return response >= 400;
	}

	/**
	 * Returns true if the HTTP status code indicates a client error.
	 * 
	 * @param httpStatusCode
	 *            The HTTP status code to examine
	 * @return True if httpStatusCode falls in the range of 4xx
	 */
	public static boolean isClientErrorStatus(int httpStatusCode) {
		return (httpStatusCode >= 400 && httpStatusCode < 500);
	}

	/**
	 * Strips the "--gzip" marker from the etag header value, keeping the
	 * closing quote.
	 */
	public static void stripGzipFromEtag(Map<String, List<String>> httpHeaders) {
		// The key is looked up in lower case, and only the first value is examined.
		List<String> etagField = httpHeaders.get("etag");
		if (etagField != null) {
			String etag = etagField.get(0);
			final String gzip = "--gzip\"";
			// For example, "abc--gzip" in quotes becomes "abc" in quotes. A marker at index 0 is
			// ignored because of the i > 0 check. Every later occurrence is removed, and the list
			// is rewritten in place, so it must be mutable.
			int i = etag.indexOf(gzip);
			if (i > 0) {
				while (i >= 0) {
					etag = etag.substring(0, i) + etag.substring(i + "--gzip".length());
					i = etag.indexOf(gzip, i);
				}
				etagField.clear();
				etagField.add(etag);
			}
		}
	}

	/**
	 * Parses the range header string value and returns an object representation
	 * of it. Range start values have a special handling where under certain
	 * conditions, they need to be re-interpreted relative to the file end. -2
	 * start specifies this case.
	 */
	public static RangeSection parseRangeHeader(String rangeHeaderValue) {
		// "bytes=100-199" gives (100, 199), "bytes=100-" gives (100, -1) and "bytes=-500" gives
		// (-2, 500). A non-numeric start or end throws NumberFormatException.
		if (rangeHeaderValue == null) {
			return null;
		}
		long start;
		long end;

		int equalSeparator = rangeHeaderValue.indexOf('=');
		if (equalSeparator == -1) {
			Logger.w(Logger.LOG_GENERAL, "Illegal value found in range request", rangeHeaderValue);
			return null;
		}
		int separator = rangeHeaderValue.indexOf('-');

		if (separator == -1) {
			Logger.w(Logger.LOG_GENERAL, "Illegal value found in range request", rangeHeaderValue);
			return null;
		}

		if (separator == equalSeparator + 1) {
			start = -2;
		} else {
			start = Long.parseLong(rangeHeaderValue.substring(
					equalSeparator + 1, separator));
		}

		if (rangeHeaderValue.length() > separator + 1) {
			end = Long.parseLong(rangeHeaderValue.substring(separator + 1));
		} else {
			end = -1;
		}

		return new RangeSection(start, end);
	}

	/**
	 * Returns an string representing a bytes range header value
	 */
	public static String buildRangeHeader(long start, long end) {
		// An end of -1 leaves the range open, e.g. (100, -1) gives "bytes=100-".
		return "bytes=" + start + "-" + (end == -1 ? "" : end);
	}

	/**
	 * Compares the header field value in the new headers with the one in the
	 * cached headers, storing the new value in the cached headers when present.
	 * Returns false if the new headers do not contain the field.
	 */
	public static boolean isHeaderUnchanged(@NonNull Map<String, List<String>> headers, Map<String, List<String>> cachedHeaders,
			String headerField) {
		// The new value replaces the cached one even when it differs. With no new value the cache
		// is left as is and the result is false.
		List<String> source = headers.get(headerField);
		List<String> destination = cachedHeaders.get(headerField);

		if (source != null) {
			cachedHeaders.put(headerField, source);
		}
		return source != null && source.equals(destination);
	}

	private static void copyHeader(Map<String, List<String>> sourceHeaders, String sourceField,
			Map<String, String> destinationHeaders, String destinationField) {
		List<String> list = sourceHeaders.get(sourceField);
		if (list != null) {
			// Only the first value of a multi-valued header is copied.
			destinationHeaders.put(destinationField, list.get(0));
		}
	}

	/**
	 * Adds a cache conditional headers to the request header map. If range
	 * requests are made, then when a partial response exists, etag or last
	 * modified headers are used on the If-Range header. Otherwise,
	 * if-none-match and if-modified-since are used. These
	 * headers inform the server to only reply if the data was modified the
	 * ranges requested.
	 *
	 */
	public static void addConditionalHeaders(Map<String, String> newRequestHeaders,
			Map<String, List<String>> previousResponseHeaders,
			boolean nonValidatedDataFullyStoredLocally,
			String networkRangeRequest) {

		if (newRequestHeaders == null) {
			newRequestHeaders = new ArrayMap<>();
		}

		if (previousResponseHeaders != null) {
			if (networkRangeRequest != null && !nonValidatedDataFullyStoredLocally) {
				// If all of the content is not found in the cache, then as a
				// conditional request we want to only receive ranges of the
				// data all if the content has not changed. The code bellow
				// adds the If-Range header for this condition We do not use
				// weak etags, since by definition the content will either
				// change or not change at all.

				List<String> etagField = previousResponseHeaders.get("etag");
				if (etagField != null) {
					String etagValue = etagField.get(0);
					// A weak etag adds no If-Range at all, and last-modified is not tried in its
					// place.
					int i = etagValue.indexOf("W/");
					if (i == -1) {
						copyHeader(previousResponseHeaders, "etag",
								newRequestHeaders, "If-Range");
					}
				} else if (previousResponseHeaders.containsKey("last-modified")) {
					copyHeader(previousResponseHeaders, "last-modified",
							newRequestHeaders, "If-Range");
				}
			} else {

				// For regular requests that are not requesting ranges and 100%
				// requests that do not have ranges. Then add headers to inform
				// the
				// server to return 304 if the data was not modified.

				copyHeader(previousResponseHeaders, "etag", newRequestHeaders,
						"If-None-Match");
				copyHeader(previousResponseHeaders, "last-modified",
						newRequestHeaders, "If-Modified-Since");
			}
		}
	}

	public static InputStream getResponseStream(HttpURLConnection conn,
			int responseCode) throws IOException {
		InputStream networkStream;
		// Error statuses are read from the error stream, which can be null when the server sent no
		// body.
		if (isErrorStatus(responseCode)) {
			networkStream = conn.getErrorStream();
		} else {
			networkStream = conn.getInputStream();
		}

		return networkStream;
	}

	private static void removeHeaderIfNamed(Iterator<Map.Entry<String, String>> iterator, Map.Entry<String, String> headerEntry, String headerToRemove) {
		if (headerEntry.getKey().equalsIgnoreCase(headerToRemove)) {
			iterator.remove();
		}
	}

	/**
	 * Removes all headers that might inform the server to return 304 for an
	 * entity (such as if-modified-since).
	 */
	public static void stripConditionalHeaders(Map<String, String> header) {
		if (header != null) {
			// Removal goes through the iterator so the iteration stays valid while entries are
			// dropped. Names are compared ignoring case.
			for (Iterator<Map.Entry<String, String>> it = header.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<String, String> headerEntry = it.next();

				// if-modified-since
				removeHeaderIfNamed(it, headerEntry, "If-Modified-Since");

				// if-range
				removeHeaderIfNamed(it, headerEntry, "If-Range");

				// if-none-match
				removeHeaderIfNamed(it, headerEntry, "If-None-Match");

				// Multi-range requests, recognised by a comma, are dropped entirely; single ranges
				// are kept.
				if (headerEntry.getKey().equalsIgnoreCase("range")) {
					int multipleRange = headerEntry.getValue().indexOf(",");
					if (multipleRange >= 0) {
						it.remove();
					}
				}

			}
		}
	}

	/**
	 * Map the specified header into cannonical HTTP Header case.
	 */
	public static String toCanonicalHeaderCase(String httpHeader) {
		// "content-type" gives "Content-Type" and "ETAG" gives "Etag". An empty string, or an
		// empty part as in "a--b", makes substring throw.
		StringBuilder res = new StringBuilder();

		String[] words = httpHeader.split("-");

		for (String word : words) {
			res.append(word.substring(0, 1).toUpperCase())
					.append(word.substring(1).toLowerCase()).append("-");
		}

		return res.toString().substring(0, res.length() - 1);
	}


	public static class ContentType  {
		@Nullable
		public final String mimeType;
		@Nullable
		public final String encoding;

		public ContentType(@Nullable String mimeType, @Nullable String encoding) {
			this.mimeType = mimeType;
			this.encoding = encoding;
		}

		@Override
		public String toString() {
			return "ContentType{" +
					"mimeType='" + mimeType + '\'' +
					", encoding='" + encoding + '\'' +
					'}';
		}
	}

    @NonNull
    public static ContentType parseContentType(Map<String, String> httpResponseHeaders) {
        // The lookup uses the exact key "Content-Type", so keys stored in another case are not
        // found.
        String contentType = httpResponseHeaders.get(contentTypeHeader);
        String mimeType, encoding;

        if(contentType != null) {
            String[] contentTypeFragments = contentType.split(";");
            mimeType = contentTypeFragments[0].trim();
            String separator = "; charset=";
            int pos = contentType.indexOf(separator);
            // "text/html; charset=ISO-8859-1" gives mime "text/html" and encoding "ISO-8859-1".
            // Only the exact "; charset=" spelling matches; otherwise the encoding defaults to
            // "UTF-8". A missing header leaves both null.
            encoding = pos >= 0 ? contentType.substring(pos + separator.length()) : "UTF-8";
        }
        else {
            Logger.w(Logger.LOG_PROXY, "contentType is null");
            mimeType = null;
            encoding = null;
        }

        return new ContentType(mimeType, encoding);
    }
}
