/*
 * Pairs an account id with a DcpAuthType. The connection code picks the signing path from the
 * type, and a null account makes the call go unsigned.
 */
package com.amazon.dcp.framework.auth;

/**
 * The account and the authentication type a connection is opened with. The account may be
 * null for an anonymous call.
 */
public class DcpAuthMethod {
    private final String mAccountId;
    private final DcpAuthType mAuthType;

    public DcpAuthMethod(final String accountId, final DcpAuthType authType) {
        mAccountId = accountId;
        mAuthType = authType;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public DcpAuthType getAuthType() {
        return mAuthType;
    }
}
