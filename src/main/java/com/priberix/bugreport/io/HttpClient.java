/*
 * Posts a Streamable as JSON to a URL with HttpURLConnection, streaming the body in chunks and
 * sending a JSON content type and the Constant.token Authorization header. Any IOException during
 * the exchange is wrapped in NetworkException. A finished exchange with a non-2xx status raises
 * BadResponseException.
 */
package com.priberix.bugreport.io;

import com.priberix.bugreport.Constant;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class HttpClient {
    /**
     * Exception for network connection error
     */
    public static class NetworkException extends IOException {
        public NetworkException(String url, Exception e) {
            super(String.format("Network error when posting to %s", url));
            // initCause keeps the original exception reachable because the superclass constructor
            // here takes only a message.
            initCause(e);
        }
    }

    /**
     * Exception for non-200 response from server
     */
    public static class BadResponseException extends Exception {
        public BadResponseException(String url, int responseCode) {
            super(String.format(Locale.US,
                    "Got non-200 response code (%d) from %s", responseCode, url));
        }
    }

    /**
     * Send POST request to given json content
     */
    public static void post(String url, JsonStream.Streamable content)
            throws NetworkException, BadResponseException {
        HttpURLConnection connection = null;
        OutputStream urlOut = null;

        int responseCode;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000); //10 seconds
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            // A chunk length of 0 selects the default chunk size, so the body streams out without
            // being buffered to find its length.
            connection.setChunkedStreamingMode(0);
            connection.addRequestProperty("Content-Type", "application/json");
            connection.addRequestProperty("Authorization", Constant.token);

            try {
                urlOut = connection.getOutputStream();
                JsonStream stream = new JsonStream(new OutputStreamWriter(urlOut));
                content.toStream(stream);
                // Closing the JsonStream flushes its writer, so the whole JSON body reaches the
                // connection before the status is read.
                stream.close();
            } finally {
                IoUtil.closeQuietly(urlOut);
            }
            // Reading the response code completes the request and waits for the server's reply.
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            //Network error
            throw new NetworkException(url, e);
        } finally {
            // The connection is released whether the exchange succeeded or threw.
            IoUtil.closeQuietly(connection);
        }
        // Integer division accepts every 2xx status: 204 / 100 is 2 and passes, while 301 / 100 is
        // 3 and is rejected.
        if (responseCode / 100 != 2) {
            throw new BadResponseException(url, responseCode);
        }
    }
}
