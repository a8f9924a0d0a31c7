// Stand-in for Jira's API.
package com.atlassian.sal.api.user;

/**
 * This stub has no equals or hashCode, unlike SAL's UserKey, so two keys compare by identity.
 */
public class UserKey {

    private final String userKey;

    public UserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getStringValue() {
        return userKey;
    }
}
