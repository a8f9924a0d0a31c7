/*
 * Write-only record of a project's id, name, key and self value, each kept as a string.
 */
package com.evmelin.jira.dto;

public class ProjectInfo {

    private String id;
    private String name;
    private String key;
    private String self;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setSelf(String self) {
        this.self = self;
    }
}
