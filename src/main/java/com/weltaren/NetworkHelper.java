/*
 * Network access for the SDK: a connection-type probe, a blocking GET that returns the response
 * body as text, and asynchronous wrappers. The wrappers run that GET on an AsyncTask and hand the
 * result to a listener on the main thread. JsonFetchTask parses the body into a JSONObject and
 * reports some failure statuses through ErrorReporter; StringFetchTask passes the text on
 * unchanged. Both tasks treat the marker "CONNECTION_ERROR" returned by fetchUrl as failure. POST
 * requests go instead through one WeltarenHttpClient kept in a static field and created on first
 * use.
 */
package com.weltaren;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkHelper
{
    /**
     * Created by the first postAsync call from that call's context, then reused by every later
     * call.
     */
    private static WeltarenHttpClient httpClient;

    /**
     * Maps the active network to "WIFI", "MOBILE", "OTHER" for any other connected type, or
     * "NO_CONNECTION" when there is no active network or it is not connected.
     */
    public static String getConnectionType(final Context context)
    {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isConnected())
        {
            if(networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            {
                return "WIFI";
            }
            else if(networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                return "MOBILE";
            }
            else
            {
                return "OTHER";
            }
        }
        else
        {
            return "NO_CONNECTION";
        }
    }

    /**
     * This call blocks, so it must run off the main thread. It never returns null. A malformed URL
     * yields "". An IO error yields "CONNECTION_ERROR", and HttpURLConnection's getInputStream
     * throws an IOException for 4xx and 5xx codes, which also ends there.
     */
    public static String fetchUrl(final Context context, final String fetchingUrl)
    {
        HttpURLConnection urlConnection = null;
        String responseString = "";
        Logger.logMessage("Connecting " + fetchingUrl, 0);
        try
        {
            URL requestedURL = new URL(fetchingUrl);
            urlConnection = (HttpURLConnection) requestedURL.openConnection();

            // No request method is set, so HttpURLConnection performs a GET; getInputStream sends
            // the request and waits for the response.
            InputStream is = new BufferedInputStream(urlConnection.getInputStream());
            InputStreamReader isr = new InputStreamReader(is);

            StringBuilder responseBuilder = new StringBuilder();

            // Decodes with the reader's default charset one char at a time; the whole body is
            // buffered before the status code is checked.
            int data = isr.read();
            while (data != -1)
            {
                char currentChar = (char)data;
                responseBuilder.append(currentChar);
                data = isr.read();
                System.out.print(currentChar);
            }

            responseString = responseBuilder.toString();

            int responseCode = urlConnection.getResponseCode();
            // Integer division maps 200..399 to 1, so any 2xx or 3xx counts as success. For
            // example, 204/200 = 1 but returns "", while 404/200 = 2 and 150/200 = 0 take the else
            // branch.
            if((responseCode / 200) == 1)
            {
                // Check if response is empty
                if(responseCode == 204)
                {
                    return "";
                }
                else
                {
                    return responseString;
                }
            }
            else
            {
                // The status is logged, but the body is still returned as an ordinary result
                // without the CONNECTION_ERROR marker.
                Logger.logMessage("CONNECTION_ERROR " + responseCode + ", Response: " + responseString, 0);
                return responseString;
            }
        }
        catch(MalformedURLException e)
        {
            // responseString is still "" here, so callers see a malformed URL as an empty
            // response.
            Logger.logException(e, 0);
        }
        catch(IOException e)
        {
            Logger.logException(e, 0);
            // An error status or a failed connection is marked, so that the tasks report it as an
            // error.
            responseString = "CONNECTION_ERROR";
        }
        finally
        {
            if(urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }
        // This is reached only after an exception.
        return responseString;
    }

    /**
     * Receives the outcome of fetchJsonAsync on the main thread: either a parsed object or an
     * exception.
     */
    public static interface JsonResultListener
    {
        public void onSuccess(JSONObject res);
        public void onError(Exception ex);
    }

    private static class JsonFetchTask extends AsyncTask<String, Void, String>
    {
        private JsonResultListener listener;
        /**
         * Set in the background step and read in onPostExecute, which AsyncTask always runs
         * afterwards, so error reports can name the URL.
         */
        private String url;
        private Context context;

        public JsonFetchTask(final Context context, JsonResultListener listener)
        {
            this.listener = listener;
            this.context = context;
        }

        protected String fetchInBackground (String... arg)
        {
            String url = arg[0];
            this.url = url;
            return NetworkHelper.fetchUrl(context, url);
        }

        protected void deliverJsonResult(String result)
        {
            if(result == null)
            {
                if(listener != null)
                {
                    listener.onError(new Exception("Server response is null."));
                }
            }
            else if(result.startsWith("CONNECTION_ERROR"))
            {
                try
                {
                    // Strips the marker and expects a space and a status code after it. The bare
                    // marker from fetchUrl leaves "", which has no leading space, so the code
                    // becomes -1. A text like "CONNECTION_ERROR 404" would give 404. A non-numeric
                    // remainder makes Integer.valueOf throw, and the catch below handles it.
                    String responseString = result.replaceFirst("CONNECTION_ERROR", "");

                    if(responseString.startsWith(" "))
                    {
                        responseString = responseString.replaceFirst(" ", "");
                    }
                    else
                    {
                        responseString = "-1";
                    }

                    int responseCode = Integer.valueOf(responseString);
                    if(isErrorStatus(responseCode))
                    {
                        ErrorReporter.reportServerResponseError(context, url, responseCode);
                        Logger.logMessage("Unexpected response (" + responseCode + ") from server, reporting..", 1);
                    }
                    else
                    {
                        Logger.logMessage("Server expected error (500), reporting..", 1);
                    }
                }
                catch(Exception e)
                {
                    Logger.logException(e, 0);
                    listener.onError(e);
                    return;
                }
                // Reached after the report or log step; the listener gets the whole marker text as
                // the exception message.
                listener.onError(new Exception(result));
            }
            else
            {
                try
                {
                    JSONObject json = null;
                    // An empty body, as from a 204 or a malformed URL, reaches onError rather than
                    // producing an empty object.
                    if(!result.isEmpty())
                    {
                        json = new JSONObject(result);
                        Logger.logMessage(json.toString(), 1);
                        if(listener != null)
                        {
                            listener.onSuccess(json);
                        }
                    }
                    else
                    {
                        if(listener != null)
                        {
                            listener.onError(new Exception("Server response is empty."));
                        }
                    }
                }
                catch(JSONException e)
                {
                    Logger.logException(e, 0);
                    if(listener != null)
                    {
                        listener.onError(e);
                    }
                }
            }
        }

        private boolean isErrorStatus(int responseCode)
        {
            // Examples: 204 gives true, 301 and 404 give true, 200, 300 and 500 give false, and -1
            // from the bare marker gives false.
            return responseCode==204 || (responseCode>300 && responseCode!=500);
        }

        /**
         * Runs on the main thread after doInBackground returns, so listener callbacks run there
         * too.
         */
        @Override
        protected void onPostExecute(String result)
        {
            deliverJsonResult(result);
        }

        @Override
        protected String doInBackground(String... arg)
        {
            return fetchInBackground(arg);
        }
    }

    /**
     * Returns at once and the listener is called later. AsyncTask requires execute on the main
     * thread, and each call needs a new task because an AsyncTask runs only once.
     */
    public static void fetchJsonAsync(final Context context, final String url, final JsonResultListener listener)
    {
        new JsonFetchTask(context, listener).execute(url);
    }

    public static interface StringResultListener
    {
        public void onSuccess(String res);
        public void onError(Exception ex);
    }

    /**
     * Same flow as JsonFetchTask, without JSON parsing or error reporting.
     */
    private static class StringFetchTask extends AsyncTask<String, Void, String>
    {
        private StringResultListener listener;
        private Context context;

        public StringFetchTask(final Context context, StringResultListener listener)
        {
            this.listener = listener;
            this.context = context;
        }

        protected String fetchInBackground (String... arg)
        {
            String url = arg[0];
            String result = NetworkHelper.fetchUrl(context, url);
            // Keeps result non-null so that deliverStringResult can call startsWith without a
            // check.
            if(result == null)
            {
                result = "";
            }

            return result;
        }

        protected void deliverStringResult(String result)
        {
            // Only the marker counts as failure. An empty string, from a 204 or a malformed URL,
            // and a body returned with a logged status both reach onSuccess.
            if(result.startsWith("CONNECTION_ERROR"))
            {
                if(listener != null)
                {
                    listener.onError(new Exception(result));
                }
            }
            else
            {
                if(listener != null)
                {
                    listener.onSuccess(result);
                }
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            deliverStringResult(result);
        }

        @Override
        protected String doInBackground(String... arg)
        {
            return fetchInBackground(arg);
        }
    }

    public static void fetchStringAsync(final Context context, final String url, final StringResultListener listener)
    {
        new StringFetchTask(context, listener).execute(url);
    }

    public static interface PostResultListener
    {
        public void onResponse(String res);
        public void onError(Exception ex);
    }

    /**
     * The HTTP call is delegated to the shared client; its callbacks are forwarded to
     * postListener, with failures logged first. postListener is used without a null check, so it
     * must be non-null.
     */
    public static void postAsync(final Context context, final String url, String content, String contentType, final PostResultListener postListener)
    {
        // The first call fixes the client with its context; later contexts are only passed on to
        // postRequest.
        if(httpClient == null)
        {
            httpClient = WeltarenHttpClient.getInstance(context);
        }
        httpClient.postRequest(context, url, content, contentType, new WeltarenHttpClient.ResponseListener()
        {
            @Override
            public void onSuccess(String response)
            {
                postListener.onResponse(response);
            }

            @Override
            public void onFailure(Exception e)
            {
                Logger.logException(e, 0);
                postListener.onError(e);
            }
        });
    }
}
