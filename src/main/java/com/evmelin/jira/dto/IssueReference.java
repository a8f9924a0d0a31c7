/*
 * Write-only reference to an issue: its id and key, plus its current status id.
 */
package com.evmelin.jira.dto;

public class IssueReference {

    private String id;
    private String key;
    private String statusId;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }
}
