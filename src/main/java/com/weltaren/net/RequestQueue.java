/*
 * A small HTTP client: add queues a request on a four-thread pool. There performRequest sends it,
 * again on timeouts, and parseNetworkResponse turns the bytes into a Response. Success or failure
 * is then posted to the main looper, so request callbacks never run on the worker. Response bodies
 * are copied through buffers from one shared ByteArrayPool.
 */
package com.weltaren.net;

import android.os.Handler;
import android.os.Looper;

import com.weltaren.net.http.ByteArrayPool;
import com.weltaren.net.http.PooledByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each added request on a worker thread over HttpURLConnection (the Network), parses it
 * there, and delivers the result or the error on the main thread (the ResponseDelivery). A
 * timed-out request is tried again as DefaultRetryPolicy allows.
 */
public class RequestQueue implements Network, ResponseDelivery
{
	/**
	 * Indexed by Request's method code, so code 1 sends POST.
	 */
	private static final String[] METHODS = { "GET", "POST", "PUT", "DELETE" };

	private final ExecutorService executor = Executors.newFixedThreadPool(4);
	/**
	 * Bound to the main looper, so posting works from worker threads and every delivery lands on
	 * the UI thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ByteArrayPool pool = new ByteArrayPool(4096 * 4);

	/**
	 * Returns at once with the same request; the work runs later on the pool.
	 */
	public <T> Request<T> add(final Request<T> request)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					NetworkResponse networkResponse = performRequest(request);
					Response<T> response = request.parseNetworkResponse(networkResponse);
					// A parse that returns a failed Response is routed to the error path with the
					// error the parser set.
					if (response.isSuccess())
					{
						deliverResponse(request, response);
					}
					else
					{
						deliverError(request, response.error);
					}
				}
				catch (NetworkException e)
				{
					deliverError(request, e);
				}
				catch (RuntimeException e)
				{
					// Unchecked failures from sending or parsing are wrapped, so each request
					// still ends in exactly one callback.
					deliverError(request, new NetworkException(e));
				}
			}
		});
		return request;
	}

	@Override
	public NetworkResponse performRequest(Request<?> request) throws NetworkException
	{
		// A fresh policy per call, so retry counts never carry over between requests.
		RetryPolicy retryPolicy = new DefaultRetryPolicy();
		// The loop exits only by returning a response or by an exception, so ending timeout
		// retries depends on retryPolicy.retry throwing.
		while (true)
		{
			try
			{
				return performOnce(request, retryPolicy.getCurrentTimeout());
			}
			catch (SocketTimeoutException e)
			{
				retryPolicy.retry(new TimeoutError());
			}
			catch (UnknownHostException | ConnectException e)
			{
				// An unknown host or a refused connection is not retried; it fails at once as
				// NoConnectionError.
				throw new NoConnectionError();
			}
			catch (IOException e)
			{
				throw new NetworkException(e);
			}
		}
	}

	private NetworkResponse performOnce(Request<?> request, int timeoutMs) throws IOException, NetworkException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		try
		{
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			int method = request.getMethod();
			connection.setRequestMethod(method >= 0 && method < METHODS.length ? METHODS[method] : "GET");
			byte[] body = request.getBody();
			// A body is written only for POST (1) and PUT (2); GET and DELETE send none even if
			// getBody returns one.
			if (body != null && (method == 1 || method == 2))
			{
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", request.getBodyContentType());
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = connection.getResponseCode();
			Map<String, String> headers = new HashMap<String, String>();
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
			{
				// HttpURLConnection reports the status line under a null key, which is skipped; a
				// repeated header keeps only its first value.
				if (header.getKey() != null && !header.getValue().isEmpty())
				{
					headers.put(header.getKey(), header.getValue().get(0));
				}
			}
			// From status 400 up the body comes from the error stream, which can be null; readAll
			// then gives an empty array.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			NetworkResponse response = new NetworkResponse(status, readAll(in), headers);
			// Any status outside 200 to 299, such as 304 or 404, throws ServerError carrying the
			// full response.
			if (status < 200 || status > 299)
			{
				throw new ServerError(response);
			}
			return response;
		}
		finally
		{
			// Runs on every path, including timeouts, so each attempt opens and drops its own
			// connection.
			connection.disconnect();
		}
	}

	private byte[] readAll(InputStream in) throws IOException
	{
		if (in == null)
		{
			return new byte[0];
		}
		PooledByteArrayOutputStream bytes = new PooledByteArrayOutputStream(pool, 1024);
		// The 1024-byte read buffer is borrowed from the pool and returned in finally, even when
		// reading fails.
		byte[] buffer = pool.getBuf(1024);
		try
		{
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				bytes.write(buffer, 0, count);
			}
			return bytes.toByteArray();
		}
		finally
		{
			in.close();
			pool.returnBuf(buffer);
			bytes.close();
		}
	}

	@Override
	public void deliverResponse(Request<?> request, Response<?> response)
	{
		deliverResponse(request, response, null);
	}

	/**
	 * The optional runnable runs after the request's own deliverResponse, inside the same
	 * main-thread post.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void deliverResponse(final Request<?> request, final Response<?> response, final Runnable runnable)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				((Request<Object>) request).deliverResponse(response.result);
				if (runnable != null)
				{
					runnable.run();
				}
			}
		});
	}

	@Override
	public void deliverError(final Request<?> request, final NetworkException error)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				request.deliverError(error);
			}
		});
	}
}
