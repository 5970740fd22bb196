/*
 * Failure raised when a command runs past its time limit.
 */
package io.provis.nexus;

public class CommandTimeoutException extends CommandFailedException
{
	public CommandTimeoutException(final Command command)
	{
		// The message includes the command's limit, and there is no cause.
		super(command, "did not complete in " + command.getTimeLimit(), null);
	}
}
