/*
 * Source of int values; each read may fail with an IOException.
 */
package net.tornetro.sdk.utils;

import java.io.IOException;

public interface ValueReader {
	public int	readInt() throws IOException;
}
