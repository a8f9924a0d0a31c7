// Stand-in for Jira's API.
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserDetails;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserManager {

    // by key, which is the lower-cased user name
    private final Map<String, ApplicationUser> users = new ConcurrentHashMap<String, ApplicationUser>();
    private final Map<String, Group> groups = new ConcurrentHashMap<String, Group>();

    public ApplicationUser getUserByName(String userName) {
        return users.get(userName.toLowerCase());
    }

    public ApplicationUser getUserByKey(String userKey) {
        return users.get(userKey);
    }

    public Group getGroup(String groupName) {
        return groups.get(groupName);
    }

    public Group createGroup(String groupName) {
        groups.putIfAbsent(groupName, new Group(groupName));
        return groups.get(groupName);
    }

    public synchronized ApplicationUser createUser(UserDetails userDetails) {
        String name = userDetails.getUsername().toLowerCase();
        if (users.containsKey(name)) {
            // A duplicate name throws IllegalArgumentException here, while Jira's createUser
            // declares CreateException and PermissionException instead.
            throw new IllegalArgumentException("A user with that username already exists.");
        }
        ApplicationUser user = new ApplicationUser(name, userDetails.getUsername(), userDetails.getDisplayName());
        users.put(name, user);
        return user;
    }
}
