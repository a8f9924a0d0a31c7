// Stand-in for Jira's API.
package com.atlassian.jira.issue.issuetype;

public class IssueType {

    private final String id;
    private final String name;
    private final String description;
    private final boolean subTask;

    public IssueType(String id, String name, String description, boolean subTask) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.subTask = subTask;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSubTask() {
        return subTask;
    }
}
