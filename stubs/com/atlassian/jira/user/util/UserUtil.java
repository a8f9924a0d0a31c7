// Stand-in for Jira's API.
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

public class UserUtil {

    public void addUserToGroup(Group group, ApplicationUser userToAdd) {
        group.getMembers().add(userToAdd.getName());
    }
}
