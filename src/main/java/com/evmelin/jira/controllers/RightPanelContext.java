/*
 * Builds the model for an issue sidebar panel. It holds the frame URL for the current issue with
 * the stored token and issue details appended, the HTML fetched from that URL, and the current
 * user's name plus the issue's summary and description.
 */
package com.evmelin.jira.controllers;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.evmelin.jira.PluginSettings;
import com.evmelin.jira.service.PagerDutyRequestService;
import com.evmelin.jira.service.PagerDutyUserManager;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class RightPanelContext extends AbstractJiraContextProvider {

    @Inject
    private PluginSettings settings;

    @Inject
    private PagerDutyRequestService requestService;

    @Inject
    private PagerDutyUserManager pagerDutyUserManager;

    @Override
	public Map getContextMap(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        String frameUrl = settings.getFrameUrl();
        String token = settings.getAuthToken();
        // The issue comes from the web fragment's context parameters, and the code below relies on
        // it being present.
        Issue currentIssue = (Issue)jiraHelper.getContextParams().get("issue");
        ApplicationUser currentUser = pagerDutyUserManager.getCurrentUser();
        // For example, frame URL F, token t and issue ABC-1 of type 10001 give
        // F?jwt=t&issue_key=ABC-1&issue_type=10001; the values are appended as they are.
        frameUrl = frameUrl + "?jwt=" + token + "&issue_key=" + currentIssue.getKey();
        frameUrl = frameUrl + "&issue_type=" + currentIssue.getIssueTypeId();

        Map<String, String> model = new HashMap<>();
        // The sidebar HTML is requested server-side with the same URL the frame is given.
        String html = requestService.getSidebarHtml(frameUrl);

        model.put("frameUrl", frameUrl);
        model.put("html", html);
        model.put("currentUser", currentUser.getDisplayName());
        model.put("issueSummary", currentIssue.getSummary());
        model.put("issueDescription", currentIssue.getDescription());
		return model;
	}
}
