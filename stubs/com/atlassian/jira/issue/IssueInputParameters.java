// Stand-in for Jira's API.
package com.atlassian.jira.issue;

public class IssueInputParameters {

    private Long projectId;
    private String reporterId;
    private String summary;
    private String description;
    private String issueTypeId;

    public Long getProjectId() {
        return projectId;
    }

    /**
     * Jira's setters return the parameters object for chaining. These setters return void.
     */
    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getReporterId() {
        return reporterId;
    }

    public void setReporterId(String reporterId) {
        this.reporterId = reporterId;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIssueTypeId() {
        return issueTypeId;
    }

    public void setIssueTypeId(String issueTypeId) {
        this.issueTypeId = issueTypeId;
    }
}
