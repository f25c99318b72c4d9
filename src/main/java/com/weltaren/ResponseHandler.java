/*
 * Receives a response either as a whole string or as a raw stream.
 */
package com.weltaren;

import java.io.InputStream;

public interface ResponseHandler {

    public void onStringReceived(String content);

    public void onStreamReceived(InputStream networkStream);
}
