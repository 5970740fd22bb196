/*
 * Throws a timeout for a 5000 ms command and expects it to be caught as a CommandFailedException,
 * with a message naming the limit and a null cause.
 */
package io.provis.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CommandTimeoutExceptionTest
{
	@Test
	public void aTimeoutIsCaughtAsACommandFailure()
	{
		try
		{
			throw new CommandTimeoutException( new Command( 5000 ) );
		}
		catch ( CommandFailedException e )
		{
			assertEquals( "did not complete in 5000", e.getMessage() );
			assertNull( e.getCause() );
		}
	}
}
