/*
 * Describes an issue type by its id, name, description and subtask flag, together with the
 * statuses an issue of that type can have.
 */
package com.evmelin.jira.dto;

import java.util.ArrayList;
import java.util.List;

public class IssueType {

    private String id;
    private String name;
    private String description;
    private boolean subtask;
    /**
     * Starts empty, and the getter returns this same list, so statuses are added through the
     * getter.
     */
    private List<IssueStatus> statuses = new ArrayList<IssueStatus>();

    public List<IssueStatus> getStatuses() {
        return statuses;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSubtask(boolean subtask) {
        this.subtask = subtask;
    }
}
