/*
 * Write-only holder for a single error message.
 */
package com.evmelin.jira.dto;

public class ErrorDto {

    private String message;

    public void setMessage(String message) {
        this.message = message;
    }
}
