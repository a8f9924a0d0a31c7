// Stand-in for Jira's API.
package com.atlassian.sal.api.auth;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

public class LoginUriProvider {

    public URI getLoginUri(URI returnUri) {
        try {
            return returnUri.resolve("/login.jsp?os_destination=" + URLEncoder.encode(returnUri.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
