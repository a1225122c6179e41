package net.tornetro.sdk.fetch;

/**
 * Holds per-file fetch state plus an optional URL callback and an opaque tag for that callback.
 */
public class FetchState
{
	/**
	 * Zero means the file was never served from the network while in this state. A cache hit
	 * leaves this value unchanged.
	 */
	private long lastServeFromNetworkTime = 0;

	public IUrlCallback urlCallback = null;
	public Object callbackTag = null;
	
	/**
	 * 
	 * @return UTC time in milliseconds the last time the file was served
	 *         from the network. When it is served from cache, this value is left
	 *         intact. If it is not in state this returns 0
	 */
	public long getLastServeFromNetworkTime()
	{
		return lastServeFromNetworkTime;
	}
	
	/**
	 * Set the UTC time in milliseconds that the file was last served, if it was served from the network
	 * @param lastServeFromNetworkTimeUtcMillis
	 */
	public void setLastServeFromNetworkTime(long lastServeFromNetworkTimeUtcMillis)
	{
		this.lastServeFromNetworkTime = lastServeFromNetworkTimeUtcMillis;
	}
}
