/*
 * Read-only holder for an issue-creation request: the project key, summary, description, issue
 * type id, and the status id that the new issue should end up in.
 */
package com.evmelin.jira.dto;

public class CreateIssueArguments {

    private String projectKey;
    private String summary;
    private String description;
    private String issueTypeId;
    private String issueStatusId;

    public String getProjectKey() {
        return projectKey;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getIssueTypeId() {
        return issueTypeId;
    }

    public String getIssueStatusId() {
        return issueStatusId;
    }
}
