package io.provis.nexus;

/**
 * A command that failed; the type that handlers catch.
 */
public class CommandFailedException extends Exception
{
	public CommandFailedException(final Command command, final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
