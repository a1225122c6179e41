/*
 * Presents a list of segments, each a byte range of one of several source streams, as a single
 * continuous stream. Every read goes through readWithRetry. It opens the current segment on first
 * use, and at the end of a segment it moves on through advanceToNextStream and openSegment.
 * openSegment skips the segment's leading bytes and, when an end is given, bounds the stream to
 * the segment's length. The segment index, the open stream and the onLastStream flag carry over
 * between calls. An IOException raised while reading stream index segmentCount - 1 is rethrown
 * wrapped in InvalidUrlException.
 */
package net.tornetro.sdk.utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.BoundedInputStream;

import net.tornetro.sdk.fetch.FetchPlaylist;

/**
 * An input stream that reads the segments of a fetch list one after another,
 * each segment being taken from one of the given streams.
 */
public class CombiningInputStream extends InputStream {

	/**
	 * Two entries, so segmentCount is 2 and onLastStream is set only for segments taken from
	 * stream index 1.
	 */
	public static final int[] segmentIndices = { 0, 1 };
	public static final int segmentCount = segmentIndices.length;

	private final InputStream[] streams;
	private final FetchPlaylist fetchList;
	/**
	 * Index into fetchList.segments of the segment being read; only advanceToNextStream moves it
	 * forward.
	 */
	private int currentIndex;
	/**
	 * Null until the first read opens segment 0; after that it may be a BoundedInputStream
	 * wrapping one of streams.
	 */
	private InputStream currentStream = null;
	private boolean onLastStream;


	public CombiningInputStream(InputStream[] feeds, FetchPlaylist fetchList) {
		this.streams = feeds;
		this.fetchList = fetchList;
		this.currentIndex = 0;
	}

	@Override
	public int read() throws IOException {
		return readWithRetry(new ValueReader() {
			@Override
			public int readInt() throws IOException {
				return currentStream.read();
			}
		});
	}

	@Override
	public int read(final byte[] buffer, final int byteOffset, final int byteCount) throws IOException {
		return readWithRetry(new ValueReader() {
			@Override
			public int readInt() throws IOException {
				return currentStream.read(buffer, byteOffset, byteCount);
			}
		});
	}

	@Override
	public int read(final byte[] buffer) throws IOException {
		return readWithRetry(new ValueReader() {
			@Override
			public int readInt() throws IOException {
				return currentStream.read(buffer);
			}
		});
	}

	/**
	 * At most one segment advance happens per call. If the next segment is also empty, this call
	 * returns -1.
	 */
	private int readWithRetry(ValueReader op) throws IOException {
		try {
			if (currentStream == null) {
				openSegment(currentIndex);
			}
			int readHere = op.readInt();
			if (readHere < 0 && advanceToNextStream()) {
				readHere = op.readInt();
			}
			return readHere;
		} catch (IOException e) {
			if (onLastStream) {
				throw new InvalidUrlException(e);
			} else {
				throw e;
			}
		}
	}

	private boolean advanceToNextStream() throws IOException {
		currentIndex++;
		if (currentIndex < fetchList.segments.size()) {
			openSegment(currentIndex);
			return true;
		}

		Logger.d("CombiningInputStream: No more streams, EOF");
		return false;
	}

	private void openSegment(int segmentIndex) throws IOException {
		// move to the next input stream - skipping the header so that it starts
		// at the offset we expect.
		FetchPlaylist.Segment2 segment = fetchList.segments.get(segmentIndex);
		currentStream = streams[segment.stream];
		onLastStream = segment.stream == segmentCount - 1;
		// When skip returns 0, a single read tells end of stream apart from a stream that skipped
		// nothing, and that read counts as one byte. Example: skip 10 with skip returning 4, then
		// 0 with a byte read, then 5, gives 10, 6, 5, 0.
		for (long skipCount = segment.skip; skipCount > 0; ) {
			long skipped = currentStream.skip(skipCount);
			if (skipped == 0 && currentStream.read() == -1) {
				break; // the stream ends before the segment
			}
			skipCount -= skipped == 0 ? 1 : skipped;
		}
		if (segment.end != -1) {
			// The end is inclusive, so start 100 and end 199 bound the stream to 100 bytes.
			currentStream = new BoundedInputStream(currentStream, segment.end - segment.start + 1);
		}

		Logger.d("CombiningInputStream: moving to index", segmentIndex , ",stream", currentStream,
				"skipping", segment.skip);
	}

	@Override
	public String toString() {
		return streams.toString() + " " + fetchList.toString();
	}

	@Override
	public int hashCode() {
		int primeNum = 37;
		return streams.hashCode() * primeNum + fetchList.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof CombiningInputStream) {
			CombiningInputStream other = (CombiningInputStream)o;
			return other.streams == streams && other.fetchList == fetchList;
		}

		return false;
	}

	@Override
	public long skip(long byteCount) throws IOException {
		// Reads at most 8192 bytes per call through read(byte[]), so callers may get fewer bytes
		// than they asked for. At end of data it returns 0 instead of -1.
		byte[] temp = new byte[(int)Math.min(byteCount, 8192)];
		int read = read(temp);
		return read < 0 ? 0 : read;
	}

	@Override
	public synchronized void reset() throws IOException {
		currentStream.reset();
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public void mark(int readLimit) {
		currentStream.mark(readLimit);
	}

	@Override
	public void close() throws IOException {
		// Closes every non-null source stream and logs each failure, so one failing close does not
		// stop the rest.
		for(int i = 0; i < streams.length; i++) {
			InputStream is = streams[i];
			if(is != null) {
				Logger.d("CombiningInputStream: closing input index",i,"stream",is);
				try {
					is.close();
				} catch (IOException e) {
					Logger.e(e, "CombiningInputStream: failed to close input stream");
				}
			}
		}
		super.close();
	}

	@Override
	public int available() throws IOException {
		return currentStream == null ? 0 : currentStream.available();
	}

}
