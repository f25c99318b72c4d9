package com.weltaren.net;

/**
 * Indicates that there was an error parsing the server response.
 */
@SuppressWarnings("serial")
public class ParseError extends NetworkException
{
	public ParseError()
	{
	}

	/**
	 * A response or a cause, never both; whichever is absent stays null.
	 */
	public ParseError(NetworkResponse networkResponse)
	{
		super(networkResponse);
	}

	public ParseError(Throwable cause)
	{
		super(cause);
	}
}
