/*
 * Mutable holder filled by HttpHeaderParser; softTtl is a wall-clock time in milliseconds, not a
 * duration.
 */
package com.weltaren.net.cache;

import java.util.Map;

/**
 * Cache metadata of a response: its body, ETag and the time until which it is fresh.
 */
public class CacheEntry
{
	public byte[] data;
	public String etag;
	public long softTtl;
	public Map<String, String> responseHeaders;
}
