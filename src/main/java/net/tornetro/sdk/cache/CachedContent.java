/*
 * Cached body bytes with their version, held as an AsyncResult, plus the cached content type.
 */
package net.tornetro.sdk.cache;

import net.tornetro.utils.AsyncResult;

public class CachedContent extends AsyncResult<byte[]>
{
	public final String contentType;

	public CachedContent(byte[] s, long version, String contentType)
	{
		super(s, version);
		this.contentType = contentType;
	}
}
