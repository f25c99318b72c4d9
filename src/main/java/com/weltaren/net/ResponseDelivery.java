package com.weltaren.net;

/**
 * Interface for delivering parsed responses and errors.
 */
public interface ResponseDelivery
{
	/**
	 * Delivers a parsed response.
	 */
	public void deliverResponse(Request<?> request, Response<?> response);

	/**
	 * Delivers a parsed response together with a Runnable.
	 */
	public void deliverResponse(Request<?> request, Response<?> response, Runnable runnable);

	/**
	 * Posts an error for the given request.
	 */
	public void deliverError(Request<?> request, NetworkException error);
}
