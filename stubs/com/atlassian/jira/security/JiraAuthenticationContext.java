// Stand-in for Jira's API.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

public class JiraAuthenticationContext {

    private final ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<ApplicationUser>();

    public ApplicationUser getLoggedInUser() {
        return loggedInUser.get();
    }

    public void setLoggedInUser(ApplicationUser user) {
        loggedInUser.set(user);
    }
}
