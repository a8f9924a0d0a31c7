// Stand-in for Jira's API.
package com.atlassian.jira.bc.issue;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ofbiz.core.entity.GenericDelegator;
import org.ofbiz.core.entity.GenericValue;

public class IssueService {

    private final ProjectManager projectManager;
    private final WorkflowManager workflowManager;
    private final EventPublisher eventPublisher;
    private final GenericDelegator delegator = new GenericDelegator();
    private final Map<String, MutableIssue> issues = new LinkedHashMap<String, MutableIssue>();
    private long lastId = 10000;

    public IssueService(ProjectManager projectManager, WorkflowManager workflowManager, EventPublisher eventPublisher) {
        this.projectManager = projectManager;
        this.workflowManager = workflowManager;
        this.eventPublisher = eventPublisher;
    }

    public IssueInputParameters newIssueInputParameters() {
        return new IssueInputParameters();
    }

    /**
     * The user is ignored, so Jira's create-permission check is absent. Only the project, issue
     * type and summary are validated.
     */
    public CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters parameters) {
        ErrorCollection errors = new ErrorCollection();
        Project project = projectManager.getProjectObj(parameters.getProjectId());
        if (project == null) {
            errors.addError("pid", "You must specify a valid project.");
        } else if (!offersIssueType(project, parameters.getIssueTypeId())) {
            errors.addError("issuetype", "The issue type selected is invalid.");
        }
        if (parameters.getSummary() == null || parameters.getSummary().trim().isEmpty()) {
            errors.addError("summary", "You must specify a summary of the issue.");
        }
        return new CreateValidationResult(errors, parameters);
    }

    /**
     * The reporter id in the parameters is never stored, whereas Jira records it as the issue's
     * reporter.
     */
    public synchronized IssueResult create(ApplicationUser user, CreateValidationResult result) {
        IssueInputParameters parameters = result.parameters;
        Project project = projectManager.getProjectObj(parameters.getProjectId());
        JiraWorkflow workflow = workflowManager.getWorkflow(project.getId(), parameters.getIssueTypeId());
        ActionDescriptor create = (ActionDescriptor) workflow.getDescriptor().getInitialActions().get(0);
        int number = 1;
        for (MutableIssue issue : issues.values()) {
            if (issue.getProjectObject() == project) {
                number++;
            }
        }
        // Keys are numbered by counting the project's stored issues, whereas Jira takes the next
        // value of the project's counter.
        MutableIssue issue = new MutableIssue(++lastId, project.getKey() + "-" + number, project, parameters.getIssueTypeId(),
                parameters.getSummary(), parameters.getDescription(), resultStatus(workflow, create));
        issues.put(issue.getKey(), issue);
        eventPublisher.publish(new IssueEvent(issue, null));
        return new IssueResult(new ErrorCollection(), issue);
    }

    /**
     * The user is ignored, so there is no browse-permission check as in Jira.
     */
    public synchronized IssueResult getIssue(ApplicationUser user, String issueKey) {
        ErrorCollection errors = new ErrorCollection();
        MutableIssue issue = issues.get(issueKey);
        if (issue == null) {
            errors.addError("issue", "The issue no longer exists.");
        }
        return new IssueResult(errors, issue);
    }

    /**
     * The user is ignored, so there is no transition-permission check as in Jira.
     */
    public synchronized TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId, IssueInputParameters parameters) {
        ErrorCollection errors = new ErrorCollection();
        MutableIssue issue = null;
        for (MutableIssue candidate : issues.values()) {
            if (candidate.getId().equals(issueId)) {
                issue = candidate;
            }
        }
        ActionDescriptor action = workflowManager.getWorkflow(issue).getLinkedStep(issue.getStatus()).getAction(actionId);
        if (action == null) {
            errors.addError("action", "Workflow action " + actionId + " is not valid for the current state of " + issue.getKey() + ".");
        }
        return new TransitionValidationResult(errors, issue, action);
    }

    /**
     * No workflow conditions, validators or post functions run here. The status is set straight
     * from the action's unconditional result, whereas Jira executes the full transition.
     */
    public IssueResult transition(ApplicationUser user, TransitionValidationResult result) {
        MutableIssue issue = result.getIssue();
        GenericValue changeLog;
        synchronized (this) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("group", ++lastId);
            item.put("field", "status");
            item.put("oldvalue", issue.getStatusId());
            issue.setStatus(resultStatus(workflowManager.getWorkflow(issue), result.action));
            item.put("newvalue", issue.getStatusId());
            changeLog = delegator.create("ChangeGroup", Collections.singletonMap("id", lastId));
            delegator.create("ChangeItem", item);
        }
        eventPublisher.publish(new IssueEvent(issue, changeLog));
        return new IssueResult(new ErrorCollection(), issue);
    }

    private boolean offersIssueType(Project project, String issueTypeId) {
        for (IssueType issueType : project.getIssueTypes()) {
            if (issueType.getId().equals(issueTypeId)) {
                return true;
            }
        }
        return false;
    }

    private Status resultStatus(JiraWorkflow workflow, ActionDescriptor action) {
        return workflow.getLinkedStatusObject(workflow.getDescriptor().getStep(action.getUnconditionalResult().getStep()));
    }

    public static class IssueResult {

        private final ErrorCollection errorCollection;
        private final MutableIssue issue;

        public IssueResult(ErrorCollection errorCollection, MutableIssue issue) {
            this.errorCollection = errorCollection;
            this.issue = issue;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }

        public MutableIssue getIssue() {
            return issue;
        }
    }

    public static class CreateValidationResult extends IssueResult {

        private final IssueInputParameters parameters;

        public CreateValidationResult(ErrorCollection errorCollection, IssueInputParameters parameters) {
            super(errorCollection, null);
            this.parameters = parameters;
        }
    }

    public static class TransitionValidationResult extends IssueResult {

        private final ActionDescriptor action;

        public TransitionValidationResult(ErrorCollection errorCollection, MutableIssue issue, ActionDescriptor action) {
            super(errorCollection, issue);
            this.action = action;
        }
    }
}
