/*
 * Callback reporting completion through onDone and passing text through onMessage.
 */
package com.weltaren;

interface SimpleCallback
{
	void onDone();
	void onMessage(String message);
}
