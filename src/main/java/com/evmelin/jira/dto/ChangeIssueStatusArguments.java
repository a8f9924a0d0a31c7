/*
 * Carries the status id that a status-change request asks for.
 */
package com.evmelin.jira.dto;

public class ChangeIssueStatusArguments {

    private String statusId;

    public String getStatusId() {
        return statusId;
    }
}
