/*
 * Runs HTTP GET and POST requests over HttpURLConnection. Every request is opened by
 * prepareConnection, which applies the optional static proxySelector and then the SSL
 * configurator. connectAndGetResponse then sets timeouts and headers, connects and records status
 * and header fields. From there, readBody buffers the whole body and disconnects, while the stream
 * variants return the live response stream without closing anything. POST methods write the
 * request body, optionally gzip-compressed, before the response is read.
 */
package net.tornetro.sdk.utils;

import android.support.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.utils.ParamsEncoder;

import org.apache.commons.io.IOUtils;

@Singleton
public class HttpUtil {

	/**
	 * Generic URI splitter: group 2 is the scheme, 4 the authority, 5 the path, 7 the query
	 * without '?', and 9 the fragment without '#'.
	 */
	private static final Pattern URL_PATTERN = Pattern
			.compile("^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?");

	private static final Pattern PATH_PATTERN = Pattern
			.compile("^(/[-\\w:@&?=+,.!/~*'%$_;\\(\\)]*)?$");

	/**
	 * Process-wide proxy hook read by openConnection; when it is null, url.openConnection() is
	 * called with no proxy argument.
	 */
	public static ProxySelector proxySelector = null;

	private final SystemClock clock;
	private final TornetroSslConfigurator serverCertificate;

	public static interface DownloadListener {

		public void onStreamOpened(HttpURLConnection connection,
				InputStream download);

		public void onStreamFinished();

	}

	public static enum CompressionMode {
		COMPRESS, NONE
	};

	@Inject
	public HttpUtil(SystemClock clock, TornetroSslConfigurator serverCertificate) {
		this.clock = clock;
		this.serverCertificate = serverCertificate;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	// MISC HTTP AND URL HELPER METHODS
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////

	// Percent-encodes characters in the path that java.net.URL does not accept.
	private static String encodeUrl(String url) {
		Matcher m = URL_PATTERN.matcher(url);

		StringBuilder finalUrl = new StringBuilder();
		if (m.matches()) {
			String newHost = m.group(5).replace("{", "%7B").replace("}", "%7D")
					.replace("|", "%7C").replace("\\", "%5C")
					.replace("^", "%5E").replace("[", "%5B")
					.replace("]", "%5D").replace("`", "%60");

			String query = (m.group(7) == null ? "" : "?" + m.group(7));
			String fragment = (m.group(9) == null ? "" : "#" + m.group(9));

			finalUrl.append(m.group(2)).append("://").append(m.group(4))
					.append(newHost).append(query).append(fragment);
		}

		return finalUrl.toString();
	}

	/**
	 * Applies timeouts and caller headers, connects, and captures status, header fields and the
	 * current clock time in an HttpResponse. It neither reads the body nor disconnects.
	 */
	private HttpResponse connectAndGetResponse(URL url,
			Map<String, String> requestHeaders, int readTimeoutMillis,
			int connectTimeoutMillis, HttpURLConnection conn)
			throws IOException {
		conn.setReadTimeout(readTimeoutMillis);
		conn.setConnectTimeout(connectTimeoutMillis);

		if (requestHeaders != null) {
			for (Entry<String, String> entry : requestHeaders.entrySet()) {
				String name = entry.getKey();
				String val = entry.getValue();

				// Any header whose name contains "Host" (case-sensitive) is dropped, so the
				// connection sets that header itself.
				if (name.contains("Host")) {
					continue;
				}

				conn.setRequestProperty(name, val);
				Logger.d("HttpUtil: setRequestProperty " + name + ":" + val);
			}
		}

		Logger.d("Http Util: trying to connect to " + url);

		conn.connect();
		int responseCode = conn.getResponseCode();
		HttpResponse httpResponse = new HttpResponse(responseCode,
				conn.getHeaderFields(), clock.currentTimeMillis());

		// 200, 304 and 206 pass silently. Any other status is logged as a warning and the response
		// is still returned without an exception, so callers must check the code.
		switch (responseCode) {
		case HttpURLConnection.HTTP_OK:
		case HttpURLConnection.HTTP_NOT_MODIFIED:
		case HttpURLConnection.HTTP_PARTIAL:
			break;

		default:
			final String errorMessage = "HTTP response code is ["
					+ responseCode + ": " + conn.getResponseMessage()
					+ "] for url " + url;

			Logger.w(Logger.LOG_PREFETCH | Logger.LOG_FETCH, errorMessage);
			break;
		}
		return httpResponse;
	}

	/**
	 * Buffers the whole body in memory and disconnects in finally, whether it returns or throws.
	 * Latency is measured from before connecting to the end of the read, so it includes connection
	 * setup as well as transfer.
	 */
	private ResponseData readBody(URL url, Map<String, String> requestHeaders,
			int readTimeoutMillis, int connectTimeoutMillis,
			HttpURLConnection conn, boolean allowZip,
			DownloadListener itemDownloadStatus) throws IOException {
		final long startTime = clock.currentTimeMillis();
		HttpResponse httpResponse = connectAndGetResponse(url, requestHeaders,
				readTimeoutMillis, connectTimeoutMillis, conn);
		int responseCode = httpResponse.getResponseCode();

		try {

			InputStream networkInputStream = HttpHeaders.getResponseStream(conn,
					responseCode);

			// The listener gets the raw stream before it is consumed, and onStreamFinished runs in
			// the finally even when the read throws.
			if (itemDownloadStatus != null) {
				itemDownloadStatus.onStreamOpened(conn, networkInputStream);
			}

			// Set to the body length; the -1 start value is never returned, because a failed read
			// throws out of the method.
			int requestBytesSent = -1;
			final byte[] requestBody;
			try {
				requestBody = IOUtils.toByteArray(networkInputStream);
				requestBytesSent = requestBody.length;
			} finally {
				if (networkInputStream != null) {
					networkInputStream.close();
				}

				if (itemDownloadStatus != null) {
					itemDownloadStatus.onStreamFinished();
				}
			}

			long downloadFinishTime = clock.currentTimeMillis();
			long measuredLatencyInMillis = downloadFinishTime - startTime;

			return new ResponseData(requestBody, httpResponse,
					measuredLatencyInMillis, requestBytesSent);

		} finally {

			conn.disconnect();
		}
	}

	/**
	 * Unlike readBody, this leaves the connection open and returns the live response stream;
	 * nothing here closes the stream or disconnects.
	 */
	private CachedStreamResponse streamBody(URL url,
			Map<String, String> requestHeaders, int readTimeoutMillis,
			int connectTimeoutMillis, HttpURLConnection conn,
			boolean allowZip, DownloadListener itemDownloadStatus)
			throws IOException {

		HttpResponse httpResponse = connectAndGetResponse(url, requestHeaders,
				readTimeoutMillis, connectTimeoutMillis, conn);

		int responseCode = httpResponse.getResponseCode();

		InputStream networkInputStream = HttpHeaders.getResponseStream(conn,
				responseCode);

		return new CachedStreamResponse(networkInputStream, httpResponse, false);
	}

	private ResponseData readBodyWithoutHeaders(URL url, int readTimeoutMillis,
			int connectTimeoutMillis, HttpURLConnection conn, boolean allowZip)
			throws IOException {
		return readBody(url, null, readTimeoutMillis, connectTimeoutMillis,
				conn, allowZip, null);
	}

	/**
	 * With a proxySelector set, the first proxy in its list for this URL is used. A URI syntax
	 * error is wrapped in InvalidUrlException, which is an IOException, so the declared throws
	 * clause covers it.
	 */
	public static HttpURLConnection openConnection(URL url, String httpMethod)
			throws IOException {
		try {

			HttpURLConnection conn;
			if (proxySelector != null) {
				List<Proxy> proxies = proxySelector.select(url.toURI());
				Proxy proxy = proxies.get(0);
				conn = (HttpURLConnection) url.openConnection(proxy);
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setRequestMethod(httpMethod);
			return conn;
		} catch (URISyntaxException e) {
			throw new InvalidUrlException(e);
		}
	}

	private HttpURLConnection prepareConnection(URL url, String httpMethod)
			throws IOException {
		HttpURLConnection conn = openConnection(url, httpMethod);
		serverCertificate.configureConnection(conn);

		return conn;
	}

	public ResponseData download(URL url,
			Map<String, String> requestHeaders, int readTimeoutMillis,
			int connectTimeoutMillis, final DownloadListener itemDownloadStatus)
			throws IOException {
		Logger.d("Network: HTTP GET (no proxy) for", url, "using proxy",
				proxySelector);
		HttpURLConnection conn = prepareConnection(url, "GET");

		return readBody(url, requestHeaders, readTimeoutMillis,
				connectTimeoutMillis, conn, true, itemDownloadStatus);
	}

	public ResponseData download(URL url, int readTimeoutMillis,
			int connectTimeoutMillis) throws IOException {
		return download(url, (Map<String, String>) null, readTimeoutMillis,
				connectTimeoutMillis, (DownloadListener) null);
	}

	/**
	 * @param input
	 *            - the streaming input
	 */
	public ResponseData postStream(URL url, InputStream input,
			int readTimeoutMillis, int connectTimeoutMillis,
			CompressionMode zip) throws IOException {
		Logger.d("Network: HTTP POST (no proxy) for ", url);

		HttpURLConnection conn = prepareConnection(url, "POST");
		// These settings come before getOutputStream because obtaining the output stream opens the
		// connection; chunked mode in particular cannot be set after that.
		conn.setReadTimeout(readTimeoutMillis);
		conn.setConnectTimeout(connectTimeoutMillis);
		conn.setDoOutput(true);

		// The gzip body length is not known in advance, so the body is sent in 4096-byte chunks
		// instead of with a fixed length.
		if (zip == CompressionMode.COMPRESS) {
			conn.setChunkedStreamingMode(4096);
			conn.setRequestProperty("Content-Encoding", "gzip");
		}

		OutputStream os = conn.getOutputStream();

		if (zip == CompressionMode.COMPRESS) {
			os = new GZIPOutputStream(os);
		}

		try {
			IOUtils.copyLarge(input, os);
			os.flush();

		} finally {
			// Closing writes the gzip trailer and ends the request body, and the response is read
			// only after this point.
			os.close();
		}

		// readBody's connect() finds the connection already open; no headers are passed because
		// the request has already been written.
		return readBodyWithoutHeaders(url, readTimeoutMillis,
				connectTimeoutMillis, conn, false);
	}

	public ResponseData postParams(URL url,
			Map<String, String> params, int readTimeoutMillis,
			int connectTimeoutMillis, CompressionMode zip) throws IOException {

		// getBytes() uses the platform default charset; the byte count logged below is the size
		// before any compression.
		byte[] bytes = ParamsEncoder.encode(params).getBytes();
		InputStream input = new ByteArrayInputStream(bytes);

		Logger.i(Logger.LOG_POST, "Transmit", url, bytes.length, "bytes");

		try {
			return postStream(url, input, readTimeoutMillis,
					connectTimeoutMillis, zip);
		} finally {
			input.close();
		}
	}

	/**
	 * Sends the same request as postParams, but returns the response as an open stream through
	 * streamBody instead of buffering it.
	 */
	public CachedStreamResponse postParamsForStream(URL url,
			Map<String, String> params, int readTimeoutMillis,
			int connectTimeoutMillis, CompressionMode zip) throws IOException {

		byte[] bytes = ParamsEncoder.encode(params).getBytes();
		InputStream input = new ByteArrayInputStream(bytes);

		Logger.i(Logger.LOG_POST, "Transmit", url, bytes.length, "bytes");

		try {
			Logger.d("Network: HTTP GLOBES POST (no proxy) for ", url);

			HttpURLConnection conn = prepareConnection(url, "POST");
			conn.setReadTimeout(readTimeoutMillis);
			conn.setConnectTimeout(connectTimeoutMillis);
			conn.setDoOutput(true);

			if (zip == CompressionMode.COMPRESS) {
				conn.setChunkedStreamingMode(4096);
				conn.setRequestProperty("Content-Encoding", "gzip");
			}

			OutputStream os = conn.getOutputStream();

			if (zip == CompressionMode.COMPRESS) {
				os = new GZIPOutputStream(os);
			}

			try {
				IOUtils.copyLarge(input, os);
				os.flush();

			} finally {
				os.close();
			}

			return streamBody(url, (Map<String, String>) null,
					readTimeoutMillis, connectTimeoutMillis, conn, false,
					(DownloadListener) null);
		} finally {
			input.close();
		}
	}

	/**
	 * Both defaults are 2*60*1000 = 120000 ms, i.e. two minutes.
	 */
	private static final int CONNECT_TIMEOUT = 2 * 60 * 1000;
	private static final int READ_TIMEOUT = 2 * 60 * 1000;

	public ResponseData download(URL url,
			Map<String, String> requestHeaders,
			final DownloadListener itemDownloadStatus) throws IOException {

		return download(url, requestHeaders, READ_TIMEOUT, CONNECT_TIMEOUT,
				itemDownloadStatus);
	}

	public ResponseData download(URL url,
			final DownloadListener itemDownloadStatus) throws IOException {

		return download(url, null, itemDownloadStatus);
	}

	@NonNull
	public CachedStreamResponse httpGetStream(String urlString,
			Map<String, String> headers,
			int readTimeoutMillis, int connectTimeoutMillis)
			throws IOException {

		URL url = new URL(encodeUrl(urlString));
		final HttpURLConnection conn = prepareConnection(url, "GET");
		HttpResponse httpResponse = connectAndGetResponse(url, headers, readTimeoutMillis,
				connectTimeoutMillis, conn);


		final InputStream networkInputStream = HttpHeaders.getResponseStream(
				conn,
				httpResponse.getResponseCode());

		Logger.d("httpUtil: returning stream of", urlString, "response message:",
				conn.getResponseMessage());

		// Wraps the stream in a CountingInputStream with no listeners attached; the connection is
		// left open.
		return new CachedStreamResponse(new CountingInputStream(networkInputStream), httpResponse, false);
	}

	public ConnectionResponse httpGetCachedStream(String urlString,
												  Map<String, String> headers,
												  boolean avoidHttpCache,
												  int readTimeoutMillis,
												  int connectTimeoutMillis) throws IOException {
		final URL url = new URL(encodeUrl(urlString));
		final HttpURLConnection conn = prepareConnection(url, "GET");
		// Passing avoidHttpCache=true turns off use of the HTTP response cache for this request.
		conn.setUseCaches(!avoidHttpCache);

		HttpResponse httpResponse = connectAndGetResponse(url, headers, readTimeoutMillis, connectTimeoutMillis, conn);

		int responseCode = httpResponse.getResponseCode();
		InputStream networkInputStream = HttpHeaders.getResponseStream(conn, responseCode);
		Logger.d("httpUtil: returning stream of", urlString, "response message:", conn.getResponseMessage());

		// Returns the connection together with the stream and the response.
		return new ConnectionResponse(networkInputStream, conn, httpResponse);
	}

	/**
	 * Linear, case-insensitive scan that returns the first match in the map's iteration order, or
	 * null when no name matches.
	 */
	public static <T> T getHeader(Map<String, T> headers, String headerName) {
		for (Entry<String, T> entry : headers.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(headerName)) {
				return entry.getValue();
			}
		}
		return null;
	}
}
