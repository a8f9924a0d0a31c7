/*
 * Checked exception carrying the message of a failed PagerDuty or Jira operation.
 */
package com.evmelin.jira.service;

public class PagerDutyAccessException extends Exception {
    public PagerDutyAccessException(String message) {
        super(message);
    }
}
