// Stand-in for Jira's API.
package com.atlassian.jira.plugin.webfragment.contextproviders;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

public abstract class AbstractJiraContextProvider {

    public abstract Map getContextMap(ApplicationUser user, JiraHelper jiraHelper);

    public Map getContextMap(Map<String, Object> context) {
        return getContextMap(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), (JiraHelper) context.get("helper"));
    }
}
