// Stand-in for Jira's API.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;

/**
 * Jira's Issue is an interface with many more fields, such as reporter and assignee. This stub
 * holds only seven.
 */
public class Issue {

    private final Long id;
    private final String key;
    private final Project project;
    private final String issueTypeId;
    private final String summary;
    private final String description;
    protected Status status;

    public Issue(Long id, String key, Project project, String issueTypeId, String summary, String description, Status status) {
        this.id = id;
        this.key = key;
        this.project = project;
        this.issueTypeId = issueTypeId;
        this.summary = summary;
        this.description = description;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Project getProjectObject() {
        return project;
    }

    public String getIssueTypeId() {
        return issueTypeId;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public Status getStatus() {
        return status;
    }

    public String getStatusId() {
        return status.getId();
    }
}
