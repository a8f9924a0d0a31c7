// Stand-in for Jira's API.
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.Issue;

public class WorkflowManager {

    private final JiraWorkflow defaultWorkflow;

    public WorkflowManager(JiraWorkflow defaultWorkflow) {
        this.defaultWorkflow = defaultWorkflow;
    }

    public JiraWorkflow getWorkflow(Long projectId, String issueTypeId) {
        // Both arguments are ignored here; Jira picks the workflow from the project's workflow
        // scheme.
        return defaultWorkflow;
    }

    public JiraWorkflow getWorkflow(Issue issue) {
        return getWorkflow(issue.getProjectObject().getId(), issue.getIssueTypeId());
    }
}
