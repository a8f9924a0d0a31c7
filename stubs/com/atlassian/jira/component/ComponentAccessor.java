// Stand-in for Jira's API.
package com.atlassian.jira.component;

import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;

public class ComponentAccessor {

    /**
     * Static instances created at class load replace Jira's component container lookup, so their
     * state lasts for the whole JVM.
     */
    private static final UserManager userManager = new UserManager();
    private static final UserUtil userUtil = new UserUtil();
    private static final AvatarManager avatarManager = new AvatarManager();
    private static final AvatarService avatarService = new AvatarService();
    private static final JiraAuthenticationContext authenticationContext = new JiraAuthenticationContext();

    public static UserManager getUserManager() {
        return userManager;
    }

    public static UserUtil getUserUtil() {
        return userUtil;
    }

    public static AvatarManager getAvatarManager() {
        return avatarManager;
    }

    public static AvatarService getAvatarService() {
        return avatarService;
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return authenticationContext;
    }
}
