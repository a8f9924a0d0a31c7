// Stand-in for Jira's API.
package com.atlassian.jira.project;

import java.util.Arrays;
import java.util.List;

public class ProjectManager {

    private final List<Project> projects;

    public ProjectManager(Project... projects) {
        this.projects = Arrays.asList(projects);
    }

    public List<Project> getProjects() {
        return projects;
    }

    public Project getProjectObj(Long id) {
        for (Project project : projects) {
            if (project.getId().equals(id)) {
                return project;
            }
        }
        return null;
    }
}
