package com.amazon.dcp.framework.iuc;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens connections that carry the credentials of an authentication method.
 */
public abstract class AuthenticatedConnectionFactory {
    /**
     * @param url The url to open.
     * @return A connection, not yet connected, carrying the credentials.
     * @throws IOException If the connection cannot be opened.
     */
    public abstract URLConnection openConnection(URL url) throws IOException;
}
