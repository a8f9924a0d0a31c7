// Stand-in for Jira's API.
package com.atlassian.jira.user;

public class ApplicationUser {

    private final String key;
    private final String name;
    private final String displayName;

    public ApplicationUser(String key, String name, String displayName) {
        this.key = key;
        this.name = name;
        this.displayName = displayName;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}
