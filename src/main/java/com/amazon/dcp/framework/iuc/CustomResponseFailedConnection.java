/*
 * Lets a request that fails before any network use still give the caller a status code and an
 * error body. The caller's normal HttpURLConnection response handling reads them like any other
 * reply.
 */
package com.amazon.dcp.framework.iuc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * A connection that never reaches the network: it answers with the status code and message it
 * was built from, so a failure found before connecting goes through the caller's usual response
 * handling. A written body is discarded; the message is the error body.
 */
public class CustomResponseFailedConnection extends HttpURLConnection {
    public CustomResponseFailedConnection(final URL url, final int statusCode, final String message) {
        super(url);
        // The answer lives in the inherited responseCode and responseMessage fields. Nothing later
        // overwrites them, because no request is ever sent.
        responseCode = statusCode;
        responseMessage = message;
    }

    @Override
    public void connect() {
        connected = true;
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean usingProxy() {
        return false;
    }

    @Override
    public OutputStream getOutputStream() {
        // Each call returns a new buffer, so anything written is dropped and never sent.
        return new ByteArrayOutputStream();
    }

    @Override
    public InputStream getErrorStream() {
        // The message is the only body. It is encoded as UTF-8 on each call, or null when the
        // connection was built without a message.
        return responseMessage == null ? null
                : new ByteArrayInputStream(responseMessage.getBytes(Charset.forName("UTF-8")));
    }
}
