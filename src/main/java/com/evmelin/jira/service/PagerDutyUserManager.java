/*
 * Supplies the Jira account the plugin acts as. getUser looks up the user named PagerDuty and,
 * when it is absent, creates it, gives it an avatar from the user.png class-path resource and adds
 * it to the jira-administrators group. Either way, it then sets that user as logged in on the
 * authentication context and returns it. getCurrentUser only reads the authentication context,
 * which getUser changes.
 */
package com.evmelin.jira.service;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.avatar.Selection;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserDetails;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;

import java.io.InputStream;

import javax.inject.Named;

@Named("PagerDutyUserManager")
public class PagerDutyUserManager {

    /**
     * Returns the PagerDuty user, creating it on first use, and logs it in.
     */
    public ApplicationUser getUser() throws PagerDutyAccessException {
        UserManager userManager = ComponentAccessor.getUserManager();
        UserUtil userUtil = ComponentAccessor.getUserUtil();
        ApplicationUser pagerDuty = userManager.getUserByName("PagerDuty");
        if (pagerDuty == null) {
            UserDetails userDetails = new UserDetails("PagerDuty", "PagerDuty");
            Group group = userManager.getGroup("jira-administrators");
            // Any failure while creating the user, adding the avatar or joining the group is
            // printed and rethrown as PagerDutyAccessException with the original message; steps
            // already done, such as creating the user, are not undone.
            try {
                pagerDuty = userManager.createUser(userDetails);

                AvatarManager avatarManager = ComponentAccessor.getAvatarManager();
                AvatarService avatarService = ComponentAccessor.getAvatarService();

                InputStream icon = Thread.currentThread().getContextClassLoader().getResourceAsStream("user.png");
                // The crop selection is a 260 by 260 square starting at the image's top-left
                // corner.
                Avatar avatar = avatarManager.create("", "image/png", pagerDuty, icon, new Selection(0, 0, 260, 260));

                avatarService.setCustomUserAvatar(authenticate(pagerDuty), pagerDuty, avatar.getId());
                userUtil.addUserToGroup(group, pagerDuty);
            } catch (Exception e) {
                e.printStackTrace();
                throw new PagerDutyAccessException(e.getMessage());
            }
        }

        return authenticate(pagerDuty);
    }

    public ApplicationUser getCurrentUser() {

        final JiraAuthenticationContext jAC = ComponentAccessor.getJiraAuthenticationContext();
        return jAC.getLoggedInUser();
    }

    /**
     * Replaces the logged-in user of the authentication context and returns the user the context
     * then reports.
     */
    private ApplicationUser authenticate(ApplicationUser user) {
        final JiraAuthenticationContext jAC = ComponentAccessor.getJiraAuthenticationContext();
        jAC.setLoggedInUser(user);
        return jAC.getLoggedInUser();
    }
}
