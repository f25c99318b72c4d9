package com.weltaren.net;

import com.weltaren.net.cache.CacheEntry;

/**
 * Encapsulates a parsed response for delivery.
 *
 * @param <T> Parsed type of this response
 */
public class Response<T>
{

	/**
	 * Callback interface for delivering parsed responses.
	 */
	public interface Listener<T>
	{
		/**
		 * Called with a parsed response.
		 * @param response The parsed response.
		 */
		public void onResponse(T response);
	}

	/**
	 * Callback interface for {@link ErrorListener#onErrorResponse(NetworkException)} delivering NetworkException errors.
	 */
	public interface ErrorListener
	{
		/**
		 * Called with the error of a failed response.
		 * @param exception Exception related to response.
		 */
		public void onErrorResponse(NetworkException exception);
	}

	/**
	 * Returns a successful response containing the parsed result.
	 */
	public static <T> Response<T> success(T result, CacheEntry cacheEntry)
	{
		// isSuccess depends only on error, so a null result still counts as success.
		return new Response<T>(result, cacheEntry);
	}

	/**
	 * Returns a failed response containing the given error.
	 */
	public static <T> Response<T> failure(NetworkException exception)
	{
		// Passing a null exception produces a response that isSuccess reports as successful.
		return new Response<T>(exception);
	}

	/**
	 * Parsed response, or null in the case of error.
	 */
	public final T result;

	/**
	 * Cache metadata for this response, or null in the case of error.
	 */
	public final CacheEntry cacheEntry;

	/**
	 * Error of this response, or null on success.
	 */
	public final NetworkException error;

	/**
	 * Whether this response is an intermediate one.
	 */
	public boolean intermediate = false;

	/**
	 * Returns whether this response is considered successful.
	 */
	public boolean isSuccess()
	{
		return error == null;
	}


	/**
	 * Private constructors force the factories. The success form always has a null error, and the
	 * failure form always has a null result and cacheEntry.
	 */
	private Response(T result, CacheEntry cacheEntry)
	{
		this.result = result;
		this.cacheEntry = cacheEntry;
		this.error = null;
	}

	private Response(NetworkException error)
	{
		this.result = null;
		this.cacheEntry = null;
		this.error = error;
	}
}
