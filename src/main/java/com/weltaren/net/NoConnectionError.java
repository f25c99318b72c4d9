package com.weltaren.net;

/**
 * Error indicating that no connection could be established when performing a
 * request.
 */
@SuppressWarnings("serial")
public class NoConnectionError extends NetworkException
{

}
