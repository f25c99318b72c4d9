package com.weltaren.net;

/**
 * An interface for performing requests.
 */
public interface Network
{
	/**
	 * Performs the specified request.
	 * @param request Request to process
	 * @return A {@link com.weltaren.net.NetworkResponse} for the request
	 * @throws com.weltaren.net.NetworkException on errors
	 */
	public NetworkResponse performRequest(Request<?> request) throws NetworkException;
}
