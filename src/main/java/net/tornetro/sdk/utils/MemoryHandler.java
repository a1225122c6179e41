/*
 * Memory debugging helpers. collectGarbage always requests a collection, and only when
 * Logger.logLevel is exactly DEBUG does it log runtime memory figures and write a heap dump to
 * external storage. A failed dump is logged as a warning, not thrown.
 */
package net.tornetro.sdk.utils;

import android.os.Debug;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class MemoryHandler {

	private static void dumpHeap() {
		try {
			final String heapDumpPath = new File(
					Environment.getExternalStorageDirectory(), "tenheap.xhprof")
					.getAbsolutePath();
			Logger.d("MemoryHandler: trying to dump hprof to", heapDumpPath);
			Debug.dumpHprofData(heapDumpPath);
		} catch (IOException e) {
			Logger.w(Logger.LOG_GENERAL, e,
					"MemoryHandler: dump hprof failed");
		} catch (UnsupportedOperationException u) {
			Logger.w(Logger.LOG_GENERAL, u,
					"MemoryHandler: dump hprof failed, the VM was built without HPROF support");
		}

	}

	public static void logMemoryStats() {
		// Uses equals rather than a priority comparison, so any level other than DEBUG skips the
		// logging.
		if (Logger.logLevel.equals(Logger.LogLevel.DEBUG)) {
			Runtime info = Runtime.getRuntime();
			Logger.d("MemoryHandler: MaxMemory", info.maxMemory(),
					"totalMemory", info.totalMemory(), "freeMemory",
					info.freeMemory());
		}
	}

	public static void collectGarbage() {
		System.gc();
		if (Logger.logLevel.equals(Logger.LogLevel.DEBUG)) {
			logMemoryStats();

			dumpHeap();
		}
	}
}
