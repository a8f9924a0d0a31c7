// Stand-in for Jira's API.
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;

import org.ofbiz.core.entity.GenericValue;

/**
 * Unlike Jira's, this event has no event type.
 */
public class IssueEvent {

    private final Issue issue;
    private final GenericValue changeLog;

    public IssueEvent(Issue issue, GenericValue changeLog) {
        this.issue = issue;
        this.changeLog = changeLog;
    }

    public Issue getIssue() {
        return issue;
    }

    public GenericValue getChangeLog() {
        return changeLog;
    }
}
