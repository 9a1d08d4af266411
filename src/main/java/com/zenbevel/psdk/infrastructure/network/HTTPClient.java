package com.zenbevel.psdk.infrastructure.network;

import com.zenbevel.psdk.PlatformSDK;
import com.zenbevel.psdk.infrastructure.Logger;
import com.zenbevel.psdk.infrastructure.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * URL fetcher that should be used any time the platform needs to fetch things from across the Internet.
 * NOTE: Requests block, and so should be made on a background thread.
 */
public class HTTPClient {

    /*-----------------------------------------------------------------------*
    |-- Classes ----------------------------------------------------------- |
    *-----------------------------------------------------------------------*/

    /**
     * Returned from any HTTP request made by this class.
     */
    public final static class ResponseData {
        public int statusCode;
        public String responseBody;
        public Map<String, String> responseHeaders = new HashMap<>();
    }

    /**
     * Thrown if a request cannot be started before the timeout is reached.
     */
    public final static class RequestTimeoutException extends Exception {
        public RequestTimeoutException() {
            super("The HTTP client received more requests than could be sent off, and they began timing out.");
        }
    }

    /*-----------------------------------------------------------------------*
    |-- Singleton interface ----------------------------------------------- |
    *-----------------------------------------------------------------------*/

    private static HTTPClient instance;

    public static synchronized HTTPClient getInstance() {
        if ( null == instance ) instance = new HTTPClient();
        return instance;
    }

    private HTTPClient() {
        timer = new Timer(true);
        // maxSimultaneousConnections is already 4 here because field initializers run before the
        // constructor body.
        ticketPool = new ArrayBlockingQueue<>(maxSimultaneousConnections);
        // One ticket per allowed connection; a full pool means no request is running.
        for ( int i = 0; i < maxSimultaneousConnections; i++ ) ticketPool.add(new Object());
    }

    /*-----------------------------------------------------------------------*
    |-- Properties -------------------------------------------------------- |
    *-----------------------------------------------------------------------*/

    /** A timer created along with the client; no request uses it. */
    private Timer timer;
    /** This collection of objects is used to limit the number of simultaneous HTTP requests. If an object is not available in the blocking queue in time, then the request should cancel. */
    private ArrayBlockingQueue<Object> ticketPool;
    /** The maximum number of connections the app is allowed to attempt to make simultaneously. */
    private int maxSimultaneousConnections = 4;

    /*-----------------------------------------------------------------------*
    |-- Private HTTP Logic ------------------------------------------------ |
    *-----------------------------------------------------------------------*/

    /**
     * Wait for a ticket for up to timeoutMs. The ticket will allow the app to make an HTTP request.
     * Once the HTTP request has completed, return the ticket so that a new HTTP request can be made.
     * @param timeoutMs         the timeout to wait for before returning NULL if no ticket was available.
     * @return                  the ticket that allows one to make an HTTP request, or NULL if no ticket was available by the time the timeout was reached.
     */
    private Object waitForTicket(long timeoutMs) {
        long startTime = System.currentTimeMillis();
        while ( true ) {
            //try to get a ticket; if we don't get one within a few ms, then check the time and retry
            Object ticket;
            try {
                // The short poll lets the loop recheck elapsed time, so a wait can run up to about
                // 50 ms past timeoutMs.
                ticket = ticketPool.poll(50, TimeUnit.MILLISECONDS);
                if (null != ticket) return ticket;

                long elapsed = System.currentTimeMillis() - startTime;
                if ( elapsed > timeoutMs ) {
                    //too much time has elapsed...
                    Logger.write("Could not get an HTTP ticket after " + elapsed + " ms.");
                    return null;
                }
            } catch (InterruptedException e) {
                //keep the interrupt for the caller, and give up waiting
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /**
     * Return a ticket back to the system after an HTTP request has completed.
     * @param ticket                the ticket to return.
     */
    private void returnTicket(Object ticket) {
        ticketPool.offer(ticket);
    }

    /**
     * Get the current number of active connections to a server.
     * @return      the number of ongoing connections.
     */
    public int getNumCurrentConnections() {
        // Counts tickets currently taken, from 0 to maxSimultaneousConnections.
        return maxSimultaneousConnections - ticketPool.size();
    }

    /**
     * Helper method to execute requests against an HTTP server.
     * @param urlConnection                 the connection to use.
     * @param timeoutMs                     the timeout in ms.
     * @return                              the data from the server.
     * @throws RequestTimeoutException      if a request cannot be performed because of a timeout.
     */
    private ResponseData executeRequest(HttpURLConnection urlConnection, long timeoutMs) throws RequestTimeoutException {
        //wait for a ticket to send a request
        long startTimeMs = System.currentTimeMillis();
        Object ticket = waitForTicket(timeoutMs);
        // Thrown before the try, so no ticket is taken and none is returned when this happens.
        if (ticket == null) throw new RequestTimeoutException();

        try {
            //calculate how much time is left
            long timeLeftMs = timeoutMs - (System.currentTimeMillis() - startTimeMs);
            // If the ticket wait used up the whole timeout, the method returns null without
            // connecting, and the finally block still returns the ticket.
            if (timeLeftMs < 0) return null;

            //make the connection
            urlConnection.setConnectTimeout((int)timeLeftMs);
            // getInputStream throws for error status codes, so such responses end in the catch
            // block and return null rather than a ResponseData.
            BufferedReader in = new BufferedReader ( new InputStreamReader ( urlConnection.getInputStream() ) );

            //get the data
            String line;
            StringBuilder b = new StringBuilder();
            ResponseData data = new ResponseData();
            data.statusCode = urlConnection.getResponseCode();
            Map<String, List<String>> headerMap = urlConnection.getHeaderFields();
            for (String key : headerMap.keySet()) {
                for (String value : headerMap.get(key)) {
                    // A header with several values keeps only the last one because each put
                    // replaces the previous value.
                    data.responseHeaders.put(key, value);
                }
            }
            while ( null != ( line = in.readLine() ) ) {
                // readLine drops line terminators, so lines are joined with "\n" and a trailing
                // newline is lost.
                if ( b.length() > 0 ) b.append("\n");
                b.append(line);
            }

            data.responseBody = b.toString();
            return data;
        }
        catch ( Exception ex ) {
            PlatformSDK.barf(ex);
            return null;
        } finally {
            // Runs for both success and failure, so the ticket is always returned once taken.
            urlConnection.disconnect();
            returnTicket(ticket);
        }
    }

    /**
     * Add headers to the HTTP request.
     * @param headers               the headers to add.
     * @param urlConnection         the connection that is being made.
     */
    private void addHeadersToRequest(Map<String, String> headers, HttpURLConnection urlConnection) {
        if ( null != headers ) {
            for ( String header : headers.keySet() ) {
                urlConnection.addRequestProperty(header, headers.get(header));
            }
        }
    }

    /*-----------------------------------------------------------------------*
    |-- Public API -------------------------------------------------------- |
    *-----------------------------------------------------------------------*/

    /**
     * Send an HTTP GET.
     * @param urlString                     the base URL.
     * @param timeoutMs                     the timeout in ms.
     * @return                              the data returned.
     */
    public ResponseData get ( String urlString, long timeoutMs ) throws RequestTimeoutException {
        return get(urlString, null, timeoutMs);
    }

    /**
     * Send an HTTP GET with headers.
     * @param urlString                     the base URL.
     * @param headers                       headers to add to the request.
     * @param timeoutMs                     the timeout in ms.
     * @return                              the data returned.
     */
    public ResponseData get ( String urlString, Map<String, String> headers, long timeoutMs ) throws RequestTimeoutException {
        HttpURLConnection u = null;
        try {
            URL url = new URL(urlString);
            u = (HttpURLConnection)url.openConnection();
            addHeadersToRequest(headers, u);
        } catch (Exception e) {
            // barf rethrows, so a malformed URL ends the request here, before any ticket is taken.
            PlatformSDK.barf(e);
        }

        return executeRequest(u, timeoutMs);
    }

    /**
     * Send an HTTP POST
     * @param urlString         the base URL
     * @param postBody          the data to be posted
     * @return                  the data retured 
     */
    public ResponseData post ( String urlString, String postBody, long timeoutMs ) throws RequestTimeoutException {
        return post(urlString, postBody, null, timeoutMs);
    }

    /**
     * Send an HTTP POST
     * @param urlString         the base URL
     * @param postBody          the data to be posted
     * @param headers           headers to add to the request.
     * @return                  the data retured
     */
    public ResponseData post ( String urlString, String postBody, Map<String, String> headers, long timeoutMs ) throws RequestTimeoutException {
        // A blank body is posted as an empty string; a null body would otherwise fail at getBytes.
        if ( StringUtils.isBlank(postBody ) ) postBody = "";
        HttpURLConnection u = null;
        try {
            URL url = new URL ( urlString );

            u = (HttpURLConnection)url.openConnection();
            addHeadersToRequest(headers, u);
            u.setDoOutput(true);

            // The body is written before any ticket is taken, so this connection opens outside the
            // simultaneous-connection limit.
            BufferedOutputStream out = new BufferedOutputStream( u.getOutputStream() );
            // getBytes uses the platform's default charset.
            out.write(postBody.getBytes());
            out.flush();
        } catch (Exception e) {
            PlatformSDK.barf(e);
        }

        return executeRequest(u, timeoutMs);
    }

    /**
     * Download a file from the Internet.
     * @param urlString             the URL to download from.
     * @param localFile             the location to download the file to.
     * @param expectedNumBytes      the expected number of bytes to be downloaded from the server.
     * @param timeoutMs             the timeout in ms.
     * @return                      TRUE if the download succeeded.
     */
    public boolean download(String urlString, String localFile, long expectedNumBytes, long timeoutMs) throws RequestTimeoutException {
        Logger.write("Downloading file from " + urlString + "...");
        if ( StringUtils.isBlank(urlString) ) {
            Logger.write("Could not open a blank URL.");
            return false;
        }

        // The download holds its ticket for the whole transfer, so a long download takes one of
        // the connection slots for its duration.
        Object ticket = waitForTicket(timeoutMs);
        if (ticket == null) throw new RequestTimeoutException();

        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        boolean hadError;
        try {
            in = new BufferedInputStream(new URL(urlString).openStream());
            out = new BufferedOutputStream(new FileOutputStream(localFile));

            byte[] data = new byte[1024];
            long transferred = 0;
            // The counter bounds the loop, and i % 1000 logs progress once every 1000 reads of up
            // to 1024 bytes each.
            for (int i = 0; i < Integer.MAX_VALUE; i++) {
                int count = in.read(data);
                if (count == -1) {
                    Logger.write("Downloading from " + urlString + ": 100%");
                    break;
                }
                out.write(data, 0, count);
                transferred += count;
                if ( i % 1000 == 0 ) {
                    // Integer arithmetic truncates before the division by 10: 512 of 1024 bytes
                    // gives 500 / 10 = 50.0%; an expectedNumBytes of 0 throws ArithmeticException.
                    double percentCompleted = 1000 * transferred / expectedNumBytes / 10D;
                    Logger.write("Downloading from " + urlString + ": " + percentCompleted + "%");
                }
            }

            //close the streams so that the file is fully written before its size is checked
            try { in.close(); } catch ( Exception ex2 ) { /* ignore */ }
            try { out.close(); } catch ( Exception ex2 ) { /* ignore */ }

            //check to see if the files are the same size
            File file = new File(localFile);
            // A file of the wrong size is deleted, and the download counts as failed.
            hadError = file.length() != expectedNumBytes;
            if ( hadError ) {
                //the file does not have the expected number of bytes, so delete it
                Logger.write("The downloaded file from " + urlString + " was not the right size. Expected: " + expectedNumBytes + "; got: " + file.length() + ". Deleting it.");
                if ( !file.delete() ) Logger.write("Could not delete the file at " + file.getAbsolutePath() + "!");
            }
        } catch (Exception ex) {
            Logger.write ("There was an exception when downloading a file from " + urlString, ex);

            //close the input and output streams if they are available
            if ( null != in ) try { in.close(); } catch ( Exception ex2 ) { /* ignore */ }
            if ( null != out ) try { out.close(); } catch ( Exception ex2) { /* ignore */}

            //delete the file that we tried to download
            File file = new File(localFile);
            // The partial file is deleted here; if the output stream was never opened the file may
            // not exist and the delete failure is logged.
            if ( !file.delete() ) Logger.write("Could not delete the file at " + file.getAbsolutePath() + "!");
            hadError = true;
        } finally {
            returnTicket(ticket);
            // Streams may be closed a second time here; the errors are ignored.
            if ( null != in ) try { in.close(); } catch ( Exception ex2 ) { /* ignore */ }
            if ( null != out ) try { out.close(); } catch ( Exception ex2) { /* ignore */}
        }

        return !hadError;
    }
}
