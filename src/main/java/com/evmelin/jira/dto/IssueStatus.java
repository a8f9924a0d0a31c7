/*
 * Write-only pair of a status id and its name.
 */
package com.evmelin.jira.dto;

public class IssueStatus {

    private String id;
    private String name;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
