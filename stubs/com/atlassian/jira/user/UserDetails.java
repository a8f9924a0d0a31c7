// Stand-in for Jira's API.
package com.atlassian.jira.user;

public class UserDetails {

    private final String username;
    private final String displayName;

    public UserDetails(String username, String displayName) {
        this.username = username;
        this.displayName = displayName;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }
}
