/*
 * Unchecked exception that carries a numeric position next to its message, readable by subclasses.
 */
package net.tornetro.error;

public class PositionException extends RuntimeException
{
	private static final long serialVersionUID = -2545520779937163861L;

	protected final long position;

	public PositionException(long position, String reason)
	{
		super(reason);
		this.position = position;
	}
}
