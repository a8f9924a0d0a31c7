// Stand-in for Jira's API.
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.status.Status;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JiraWorkflow {

    private final WorkflowDescriptor descriptor;
    private final Map<String, Status> statuses = new HashMap<String, Status>();

    public JiraWorkflow(WorkflowDescriptor descriptor, List<Status> statuses) {
        this.descriptor = descriptor;
        for (Status status : statuses) {
            this.statuses.put(status.getId(), status);
        }
    }

    public WorkflowDescriptor getDescriptor() {
        return descriptor;
    }

    public List<Status> getLinkedStatusObjects() {
        List<Status> result = new ArrayList<Status>();
        for (Object step : descriptor.getSteps()) {
            result.add(getLinkedStatusObject((StepDescriptor) step));
        }
        return result;
    }

    public Status getLinkedStatusObject(StepDescriptor step) {
        return statuses.get(step.getMetaAttributes().get("jira.status.id"));
    }

    public StepDescriptor getLinkedStep(Status status) {
        for (Object step : descriptor.getSteps()) {
            if (status.getId().equals(((StepDescriptor) step).getMetaAttributes().get("jira.status.id"))) {
                return (StepDescriptor) step;
            }
        }
        return null;
    }
}
