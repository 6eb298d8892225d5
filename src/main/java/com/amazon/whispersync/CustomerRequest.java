/*
 * Abstract base whose constructor only runs HttpRequest's; customer request types such as
 * CreateDatasetRequest extend it.
 */
package com.amazon.whispersync;

/**
 * Base of the requests made on behalf of a customer's data. It adds no fields, so hashing and
 * ordering are those of HttpRequest.
 */
public abstract class CustomerRequest extends HttpRequest {

    public CustomerRequest() {
        super();
    }
}
