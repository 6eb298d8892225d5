/*
 * Supplies the metrics transport with OAuth access tokens by passing each request to the injected
 * account manager; Guice fills the field, so instances must come from the injector.
 */
package com.amazon.device.sync.metrics;

import com.amazon.client.metrics.transport.OAuthHelper;
import com.google.inject.Inject;
import com.amazon.dcp.framework.auth.DcpAccountManager;

import java.io.IOException;

public class OAuthHelperImpl implements OAuthHelper {
    @Inject
    private DcpAccountManager mDcpAccountManager;

    /**
     * Gets access token from {@link com.amazon.dcp.framework.auth.DcpAccountManager}
     *
     * @return String access token.
     */
    @Override
    public String getAccessToken() throws IOException {
        return mDcpAccountManager.getToken();
    }
}
