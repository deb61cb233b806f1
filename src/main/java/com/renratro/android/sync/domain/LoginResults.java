/*
 * Holds the outcome of a login call in public fields set by the caller, and formats them into one
 * bracketed string.
 */
package com.renratro.android.sync.domain;

public class LoginResults {

    public boolean authenticated;
    public boolean accountAlreadyExists;
    public boolean endpointAlreadyExists;
    /**
     * Boxed so it can be null, in which case toString prints the text null.
     */
    public Long subscriptionLevel;
    public String securitySessionId;

    /**
     * Appends each field as a bracketed label and value.
     */
    public String toString() {

        StringBuilder loginResults = new StringBuilder();
        loginResults.append("{").append("[Authenticated: ").append(authenticated).append("]");
        loginResults.append("[AccountExists: ").append(accountAlreadyExists).append("]");
        loginResults.append("[EndpointExists: ").append(endpointAlreadyExists).append("]}");
        loginResults.append("[SuscriptionLevel: ").append(subscriptionLevel).append("]");
        loginResults.append("[SecuritySessionId: ").append(securitySessionId).append("]");
        loginResults.append("}");

        return loginResults.toString();
    }
}
