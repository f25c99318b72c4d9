/*
 * Base for every queued request. The queue reads its method, URL, body and content type to send it
 * and calls parseNetworkResponse on the worker. It then calls deliverResponse or deliverError on
 * the main thread.
 */
package com.weltaren.net;

/**
 * A request the RequestQueue runs: method codes 0 GET, 1 POST, 2 PUT, 3 DELETE. Subclasses parse
 * the raw response on a worker thread and deliver the result on the main thread.
 *
 * @param <T> Parsed type of the response
 */
public abstract class Request<T>
{
	/**
	 * RequestQueue sends any code outside 0 to 3 as GET.
	 */
	private final int method;
	private final String url;
	private final Response.ErrorListener errorListener;

	public Request(int method, String url, Response.ErrorListener errorListener)
	{
		this.method = method;
		this.url = url;
		this.errorListener = errorListener;
	}

	public int getMethod()
	{
		return method;
	}

	public String getUrl()
	{
		return url;
	}

	/**
	 * The body sent with POST and PUT; null sends none.
	 */
	public byte[] getBody() throws RequestError
	{
		return null;
	}

	/**
	 * Sent as Content-Type only when a POST or PUT actually has a body.
	 */
	public String getBodyContentType()
	{
		return "application/x-www-form-urlencoded; charset=UTF-8";
	}

	/**
	 * Parses the raw response on the worker thread.
	 */
	protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

	/**
	 * Called on the main thread with the parsed result.
	 */
	protected abstract void deliverResponse(T response);

	/**
	 * Called on the main thread with the error of a failed request.
	 */
	public void deliverError(NetworkException error)
	{
		// With no error listener the error is dropped.
		if (errorListener != null)
		{
			errorListener.onErrorResponse(error);
		}
	}
}
