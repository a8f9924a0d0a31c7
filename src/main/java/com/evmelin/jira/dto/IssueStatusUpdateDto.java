/*
 * Describes one issue status change: the project by both key and id, the issue key, and the old
 * and new status ids. Its fields can only be set through methods. In the test, an issue created in
 * status 3 reports old 1 and new 3.
 */
package com.evmelin.jira.dto;

public class IssueStatusUpdateDto {

    private String projectKey;
    private String projectId;
    private String issueKey;
    private String newStatusId;
    private String oldStatusId;

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    public void setNewStatusId(String newStatusId) {
        this.newStatusId = newStatusId;
    }

    public void setOldStatusId(String oldStatusId) {
        this.oldStatusId = oldStatusId;
    }
}
