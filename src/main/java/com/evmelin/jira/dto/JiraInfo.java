/*
 * Write-only holder for a single message string.
 */
package com.evmelin.jira.dto;

public class JiraInfo {

    private String message;

    public void setMessage(String message) {
        this.message = message;
    }
}
