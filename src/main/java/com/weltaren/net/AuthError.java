/*
 * A ServerError subtype that can carry the throwable that caused it.
 */
package com.weltaren.net;

@SuppressWarnings("serial")
public class AuthError extends ServerError
{
	public AuthError()
	{
	}

	public AuthError(Throwable reason)
	{
		super(reason);
	}

}
