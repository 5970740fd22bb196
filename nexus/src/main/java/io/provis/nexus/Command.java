package io.provis.nexus;

/**
 * A command that must complete within its time limit, in milliseconds.
 */
public class Command
{
	private final long timeLimit;

	public Command(final long timeLimit)
	{
		this.timeLimit = timeLimit;
	}

	public long getTimeLimit()
	{
		return timeLimit;
	}
}
