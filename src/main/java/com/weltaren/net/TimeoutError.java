package com.weltaren.net;

/**
 * Indicates that the server did not respond to a request in the allotted
 * timeout period.
 */
@SuppressWarnings("serial")
public class TimeoutError extends NetworkException
{
	public TimeoutError(NetworkResponse networkResponse)
	{
		super(networkResponse);
	}

	/**
	 * Built without a response, so networkResponse stays null.
	 */
	public TimeoutError()
	{
	}
}
