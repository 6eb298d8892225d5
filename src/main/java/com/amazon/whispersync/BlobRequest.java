/*
 * Abstract, so only its subclasses are created; its constructor just runs HttpRequest's.
 */
package com.amazon.whispersync;

/**
 * Base of the blob requests. It adds no fields, so hashing and ordering are those of HttpRequest.
 */
public abstract class BlobRequest extends HttpRequest {

    public BlobRequest() {
        super();
    }
}
