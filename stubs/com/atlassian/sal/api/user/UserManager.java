// Stand-in for Jira's API.
package com.atlassian.sal.api.user;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import javax.servlet.http.HttpServletRequest;

public class UserManager {

    public UserKey getRemoteUserKey(HttpServletRequest request) {
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        return user == null ? null : new UserKey(user.getKey());
    }

    public boolean isSystemAdmin(UserKey userKey) {
        com.atlassian.jira.user.util.UserManager users = ComponentAccessor.getUserManager();
        ApplicationUser user = users.getUserByKey(userKey.getStringValue());
        // Membership of the jira-administrators group decides here; Jira checks the system
        // administrator global permission instead.
        return user != null && users.getGroup("jira-administrators").getMembers().contains(user.getName());
    }
}
