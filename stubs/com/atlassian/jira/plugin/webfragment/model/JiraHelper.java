// Stand-in for Jira's API.
package com.atlassian.jira.plugin.webfragment.model;

import java.util.Map;

public class JiraHelper {

    /**
     * Jira's helper also holds the request and the project.
     */
    private final Map<String, Object> contextParams;

    public JiraHelper(Map<String, Object> contextParams) {
        this.contextParams = contextParams;
    }

    public Map<String, Object> getContextParams() {
        return contextParams;
    }
}
