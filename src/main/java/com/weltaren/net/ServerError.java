package com.weltaren.net;

/**
 * Error indicating that there was an unexpected server error.
 */
@SuppressWarnings("serial")
public class ServerError extends NetworkException
{
	public ServerError()
	{
	}

	public ServerError(Throwable cause)
	{
		super(cause);
	}

	/**
	 * Keeps the server reply on networkResponse for callers inspecting the failure.
	 */
	public ServerError(NetworkResponse networkResponse)
	{
		super(networkResponse);
	}
}
