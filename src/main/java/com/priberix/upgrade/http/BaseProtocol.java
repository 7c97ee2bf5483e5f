/*
 * Base class for requests to the update server. A subclass supplies the URL, its query parameters,
 * a cache key and a parser from JSON text to T. loadServer performs the GET itself. The shared
 * Gson instance is there for the subclasses' parseJson.
 */
package com.priberix.upgrade.http;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A server request whose JSON answer is parsed into T.
 */
public abstract class BaseProtocol<T> {

    protected Gson gson = new Gson();

    /**
     * Query fragment that getUrl appends.
     */
    public abstract String getParams();

    public abstract String getUrl();

    public abstract T parseJson(String json);

    /**
     * Name that tells this request's cache files apart.
     */
    public abstract String getKey();

    /**
     * HTTP GET of getUrl(). Returns the body decoded as UTF-8, or null for a non-200 code or any
     * failure.
     */
    protected String loadServer() {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(getUrl()).openConnection();
            connection.setConnectTimeout(10000); //10 seconds
            connection.setReadTimeout(10000);
            connection.setRequestMethod("GET");
            // Bypasses the connection's cache, so every call asks the server again.
            connection.setUseCaches(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = connection.getInputStream();
            // The whole body is collected as bytes before decoding, so a multi-byte UTF-8
            // character split across two reads is still decoded intact.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // Timeouts, unknown hosts and malformed URLs all end here, so callers see every
            // failure as null.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
