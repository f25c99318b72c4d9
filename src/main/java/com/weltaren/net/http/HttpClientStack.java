/*
 * Runs a Request through an Apache HttpClient. createHttpRequest turns the request's integer
 * method code into the matching Apache request object and attaches a Content-Type header and a
 * body for the body-carrying methods. performRequest then copies headers onto it and runs the
 * prepareRequest hook. Finally it sets the connect and read timeouts and executes the request
 * synchronously, returning the raw HttpResponse. An unknown method code throws
 * IllegalStateException.
 */
package com.weltaren.net.http;

import com.weltaren.net.Request;
import com.weltaren.net.RequestError;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientStack implements HttpStack {
    protected final HttpClient httpClient;

    /**
     * @param httpClient the HttpClient instance to use for this object
     */
    public HttpClientStack( HttpClient httpClient ) {
        this.httpClient = httpClient;
    }

    /**
     * setHeader replaces any existing header with the same name, so a later call wins.
     */
    private static void addHeaders( HttpUriRequest httpRequest, Map<String, String> headers ) {
        for( String key : headers.keySet() ) {
            httpRequest.setHeader( key, headers.get( key ) );
        }
    }

    @Override
    public HttpResponse performRequest( Request<?> request, Map<String, String> additionalHeaders ) throws IOException, RequestError {
        HttpUriRequest httpRequest = createHttpRequest( request, additionalHeaders );

        // additionalHeaders go on first and the request's own headers second, so a request header
        // overrides an additional header with the same name.
        addHeaders( httpRequest, additionalHeaders );
        addHeaders( httpRequest, request.getHeaders() );
        // This runs after headers are set and before timeouts and execution. The default does
        // nothing; subclasses can override it to adjust the request.
        prepareRequest( httpRequest );

        HttpParams httpParams = httpRequest.getParams();
        int timeoutMs = request.getTimeoutMs();

        // The connect timeout is fixed at 5000 ms, while the read timeout comes from the request.
        // For example, getTimeoutMs() returning 2500 gives a 5 s connect limit and a 2.5 s read
        // limit.
        HttpConnectionParams.setConnectionTimeout( httpParams, 5000 );
        HttpConnectionParams.setSoTimeout( httpParams, timeoutMs );

        // IOExceptions from execute propagate to the caller unchanged.
        return httpClient.execute( httpRequest );
    }

    static HttpUriRequest createHttpRequest( Request<?> request, Map<String, String> additionalHeaders ) throws RequestError {
        switch( request.getMethod() ) {
            // Code -1 chooses the verb from getPostBody: POST with that body when it is non-null,
            // and plain GET when it is null.
            case -1:
                byte[] postBody = request.getPostBody();
                if( postBody != null ) {
                    HttpPost postRequest = new HttpPost( request.getUrl() );
                    postRequest.addHeader( "Content-Type", request.getPostBodyContentType() );
                    HttpEntity entity = new ByteArrayEntity( postBody );
                    postRequest.setEntity( entity );
                    return postRequest;
                } else {
                    return new HttpGet( request.getUrl() );
                }
            case 0: // GET
                return new HttpGet( request.getUrl() );
            case 3: // DELETE
                return new HttpDelete( request.getUrl() );
            // POST, PUT and PATCH all take Content-Type from getBodyContentType, while the -1 path
            // uses getPostBodyContentType.
            case 1: // POST
                HttpPost postRequest = new HttpPost( request.getUrl() );
                postRequest.addHeader( "Content-Type", request.getBodyContentType() );
                addBody( postRequest, request );
                return postRequest;
            case 2: // PUT
                HttpPut putRequest = new HttpPut( request.getUrl() );
                putRequest.addHeader( "Content-Type", request.getBodyContentType() );
                addBody( putRequest, request );
                return putRequest;
            case 4: // HEAD
                return new HttpHead( request.getUrl() );
            case 5: // OPTIONS
                return new HttpOptions( request.getUrl() );
            case 6: // TRACE
                return new HttpTrace( request.getUrl() );
            case 7: // PATCH
                // Uses the nested HttpPatchRequest so that PATCH can carry a body like POST and
                // PUT.
                HttpPatchRequest pathPostRequest = new HttpPatchRequest( request.getUrl() );
                pathPostRequest.addHeader( "Content-Type", request.getBodyContentType() );
                addBody( pathPostRequest, request );
                return pathPostRequest;
            default:
                throw new IllegalStateException( "Unknown request method." );
        }
    }

    /**
     * A null body sets no entity, so the request goes out with its Content-Type header but no
     * content.
     */
    private static void addBody( HttpEntityEnclosingRequestBase httpRequest, Request<?> request ) throws RequestError {
        byte[] body = request.getBody();
        if( body != null ) {
            HttpEntity entity = new ByteArrayEntity( body );
            httpRequest.setEntity( entity );
        }
    }

    protected void prepareRequest( HttpUriRequest request ) throws IOException {
    }

    /**
     * Extends the entity-enclosing base so that a body can be attached, and reports "PATCH" as its
     * verb. URI.create throws IllegalArgumentException for a malformed URL.
     */
    public static final class HttpPatchRequest extends HttpEntityEnclosingRequestBase {
        public HttpPatchRequest() {
            super();
        }

        public HttpPatchRequest( String uri ) {
            super();
            setURI( URI.create( uri ) );
        }

        public String getMethod() {
            return "PATCH";
        }
    }
}
