// Stand-in for Jira's API.
package com.atlassian.crowd.embedded.api;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Unlike Jira's Group, this stub holds members.
 */
public class Group {

    private final String name;
    private final Set<String> members = new CopyOnWriteArraySet<String>();

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Set<String> getMembers() {
        return members;
    }
}
