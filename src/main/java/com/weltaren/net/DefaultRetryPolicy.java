package com.weltaren.net;

/**
 * Default retry policy for com.weltaren.net.
 */
public class DefaultRetryPolicy implements RetryPolicy
	{

	/**
	 * The current timeout in milliseconds.
	 */
	private int currentTimeoutMs;

	/**
	 * The current retry count.
	 */
	private int currentRetryCount;

	/**
	 * The maximum number of attempts.
	 */
	private final int maxNumRetries;

	/**
	 * The backoff multiplier for the policy.
	 */
	private final float backoffMultiplier;


	/**
	 * Constructs a new retry policy using the default timeouts.
	 */
	public DefaultRetryPolicy()
	{
		// 2500 ms, one retry, multiplier 1, so the timeout doubles to 5000 ms on the retry.
		this(2500, 1, 1f);
	}

	/**
	 * Constructs a new retry policy.
	 * @param initialTimeoutMs The initial timeout for the policy.
	 * @param maxNumRetries The maximum number of retries.
	 * @param backoffMultiplier Backoff multiplier for the policy.
	 */
	public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier)
	{
		currentTimeoutMs = initialTimeoutMs;
		this.maxNumRetries = maxNumRetries;
		this.backoffMultiplier = backoffMultiplier;
	}

	/**
	 * Returns the current timeout.
	 */
	@Override
	public int getCurrentTimeout()
	{
		return currentTimeoutMs;
	}

	/**
	 * Returns the current retry count.
	 */
	@Override
	public int getCurrentRetryCount()
	{
		return currentRetryCount;
	}

	/**
	 * Prepares for the next retry by applying a backoff to the timeout.
	 * @param error The error code of the last attempt.
	 */
	@Override
	public void retry(NetworkException error) throws NetworkException
	{
		currentRetryCount++;
		// Float product is truncated back to int by the compound assignment. For example, 2500
		// with multiplier 1.5 becomes 6250.
		currentTimeoutMs += (currentTimeoutMs * backoffMultiplier);
		if (!hasAttemptsRemaining())
		{
			throw error;
		}
	}

	/**
	 * Returns true if this policy has attempts remaining, false otherwise.
	 */
	protected boolean hasAttemptsRemaining()
	{
		// "<=" allows maxNumRetries retries after the first attempt. With 1, the first retry
		// passes and the second throws after the count and timeout were already bumped.
		return currentRetryCount <= maxNumRetries;
	}
}
