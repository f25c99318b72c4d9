/*
 * Base checked exception for network requests, holding the failed NetworkResponse when one is
 * given, or a cause, plus a network time that only code in this package can set.
 */
package com.weltaren.net;

@SuppressWarnings("serial")
public class NetworkException extends Exception
{
	public final NetworkResponse networkResponse;

	private long networkTimeMs;

	public NetworkException()
	{
		networkResponse = null;
	}

	public NetworkException(NetworkResponse response)
	{
		networkResponse = response;
	}

	public NetworkException(Throwable cause)
	{
		super(cause);
		networkResponse = null;
	}

	/* package */void setNetworkTimeMs(long networkTimeMs)
	{
		this.networkTimeMs = networkTimeMs;
	}
}
