// Stand-in for Jira's API.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;

public class MutableIssue extends Issue {

    public MutableIssue(Long id, String key, Project project, String issueTypeId, String summary, String description, Status status) {
        super(id, key, project, issueTypeId, summary, description, status);
    }

    /**
     * Only the status can change in this stub.
     */
    public void setStatus(Status status) {
        this.status = status;
    }
}
