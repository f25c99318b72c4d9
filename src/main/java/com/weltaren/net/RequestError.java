/*
 * Thrown from getBody while RequestQueue sends the request, so it ends at the request's error
 * listener like any other send failure.
 */
package com.weltaren.net;

/**
 * Error indicating that a request could not be built, for example its body.
 */
@SuppressWarnings("serial")
public class RequestError extends NetworkException
{
	public RequestError(Throwable cause)
	{
		super(cause);
	}
}
