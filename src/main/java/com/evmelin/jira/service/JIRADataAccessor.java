/*
 * Reads and changes Jira data for the PagerDuty integration: it lists projects, lists each issue
 * type of a project with the statuses of its workflow, creates issues and moves issues to a
 * requested status. Projects are found by key or numeric id through getProjectByIdOrKey. Writes
 * run as the user from PagerDutyUserManager.getUser, which also makes that user the logged-in user
 * of the authentication context. createIssue creates the issue through IssueService's
 * validate-then-create pair, then passes the new key to updateIssueStatus, which finds a workflow
 * action leading to the target status and runs it. Failures surface as PagerDutyAccessException.
 */
package com.evmelin.jira.service;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.evmelin.jira.dto.CreateIssueArguments;
import com.evmelin.jira.dto.IssueReference;
import com.evmelin.jira.dto.IssueStatus;
import com.evmelin.jira.dto.IssueType;
import com.evmelin.jira.dto.ProjectInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

@Named("JIRADataAccessor")
public class JIRADataAccessor {

    @ComponentImport
    private ProjectManager projectManager;

    @ComponentImport
    private WorkflowManager workflowManager;

    @ComponentImport
    private IssueService issueService;

    private PagerDutyUserManager userManager;

    @Inject
    public JIRADataAccessor(ProjectManager projectManager, WorkflowManager workflowManager, PagerDutyUserManager userManager, IssueService issueService) {
        this.projectManager = projectManager;
        this.workflowManager = workflowManager;
        this.userManager = userManager;
        this.issueService = issueService;
    }

    /**
     * Maps each project the ProjectManager returns to a ProjectInfo holding the id as a decimal
     * string, name, key and URL; with no projects the list is empty.
     */
    public List<ProjectInfo> getProjects() {
        List<Project> projects = projectManager.getProjects();
        List<ProjectInfo> result = new ArrayList<ProjectInfo>();
        for (Project project : projects) {
            ProjectInfo projectInfo = new ProjectInfo();
            result.add(projectInfo);
            projectInfo.setId(project.getId().toString());
            projectInfo.setName(project.getName());
            projectInfo.setKey(project.getKey());
            projectInfo.setSelf(project.getUrl());
        }
        return result;
    }

    /**
     * For each issue type of the project, records its id, name, description and subtask flag, plus
     * every status linked to the workflow for that project and issue type. Throws if projectId
     * matches no project key or id.
     */
    public List<IssueType> getIssueTypes(String projectId) throws PagerDutyAccessException {

        Project project = getProjectByIdOrKey(projectId);

        ArrayList<IssueType> result = new ArrayList<IssueType>();
        Collection<com.atlassian.jira.issue.issuetype.IssueType> issueTypes = project.getIssueTypes();

        for (com.atlassian.jira.issue.issuetype.IssueType issueType : issueTypes) {
            IssueType res = new IssueType();
            res.setId(issueType.getId());
            res.setDescription(issueType.getDescription());
            res.setName(issueType.getName());
            res.setSubtask(issueType.isSubTask());

            // The workflow is looked up per issue type, so two types in one project may list
            // different statuses.
            JiraWorkflow workflow = workflowManager.getWorkflow(project.getId(), issueType.getId());
            List<Status> linkedStatusObjects = workflow.getLinkedStatusObjects();

            for (Status linkedStatusObject : linkedStatusObjects) {
                IssueStatus issueStatus = new IssueStatus();
                issueStatus.setId(linkedStatusObject.getId());
                issueStatus.setName(linkedStatusObject.getName());
                res.getStatuses().add(issueStatus);
            }

            result.add(res);
        }

        return result;
    }

    /**
     * Creates the issue as the PagerDuty user, then moves it to the requested status; a null
     * status id leaves it in the status it was created in. Validation and creation errors are
     * joined into the exception message.
     */
    public IssueReference createIssue(CreateIssueArguments arguments) throws PagerDutyAccessException {

        Project project = getProjectByIdOrKey(arguments.getProjectKey());
        ApplicationUser user = userManager.getUser();

        IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();
        issueInputParameters.setProjectId(project.getId());
        issueInputParameters.setReporterId(user.getKey());
        issueInputParameters.setSummary(arguments.getSummary());
        issueInputParameters.setDescription(arguments.getDescription());
        issueInputParameters.setIssueTypeId(arguments.getIssueTypeId());

        IssueService.CreateValidationResult createValidationResult = issueService.validateCreate(user, issueInputParameters);

        if (!createValidationResult.isValid()) {
            throw new PagerDutyAccessException(formatErrorString(createValidationResult.getErrorCollection()));
        }

        IssueService.IssueResult issueResult = issueService.create(user, createValidationResult);

        if (!issueResult.isValid()) {
            throw new PagerDutyAccessException(formatErrorString(issueResult.getErrorCollection()));
        }

        MutableIssue issue = issueResult.getIssue();

        // If this step throws, the issue has already been created, and the exception reports only
        // the status change.
        return updateIssueStatus(issue.getKey(), arguments.getIssueStatusId());
    }

    /**
     * Moves the issue to statusId when it is set and differs from the current status; otherwise
     * the issue is left unchanged. The returned reference carries the requested statusId, which is
     * null when none was requested.
     */
    public IssueReference updateIssueStatus(String issueKey, String statusId) throws PagerDutyAccessException {

        ApplicationUser user = userManager.getUser();
        IssueService.IssueResult issueRef = issueService.getIssue(user, issueKey);
        if (issueRef == null) {
            throw new PagerDutyAccessException("issue " + issueKey + " not found");
        }

        MutableIssue issue = issueRef.getIssue();

        if (issue == null) {
            throw new PagerDutyAccessException("issue " + issueKey + " not found");
        }

        // Equal ids skip the workflow entirely, so asking for the current status succeeds without
        // any transition.
        if (statusId != null && !statusId.equals(issue.getStatusId())) {
            ActionDescriptor action = getActionTransition(issue, statusId);
            if (action == null) {
                throw new PagerDutyAccessException("JIRA Does not allow direct status change to requested state");
            }

            // transition accepts only the result of validateTransition, so validation has to run
            // first.
            IssueService.TransitionValidationResult transitionValidationResult = issueService.validateTransition(user, issue.getId(), action.getId(), issueService.newIssueInputParameters());
            if (! transitionValidationResult.isValid()) {
                throw new PagerDutyAccessException("failed to udate status (transition validation not passed)");
            }

            IssueService.IssueResult transition = issueService.transition(user, transitionValidationResult);

            if (! transition.isValid()) {
                throw new PagerDutyAccessException("failed to udate status (invalid transition)");
            }
        }

        IssueReference issueReference = new IssueReference();
        issueReference.setId(issue.getId().toString());
        issueReference.setKey(issue.getKey());
        issueReference.setStatusId(statusId);

        return issueReference;
    }

    /**
     * Joins the error messages, without their field keys, each followed by a space, in the map's
     * iteration order; e.g. errors {summary: A, issuetype: B} give "A B " or "B A ". An empty
     * collection gives an empty string.
     */
    private String formatErrorString(ErrorCollection errorCollection) {
        StringBuilder builder = new StringBuilder();
        Map<String, String> errors = errorCollection.getErrors();
        for (String s : errors.keySet()) {
            builder.append(errors.get(s)).append(' ');
        }

        return builder.toString();
    }

    /**
     * Finds an action from the issue's current step whose unconditional result leads to the given status.
     */
    private ActionDescriptor getActionTransition(Issue issue, String to) {
        // Only actions of the step linked to the issue's current status are considered, so a
        // status reachable only through several transitions yields null.
        JiraWorkflow workflow = workflowManager.getWorkflow(issue);
        Status status = issue.getStatus();

        StepDescriptor currentStep = workflow.getLinkedStep(status);
        List<ActionDescriptor> actions = currentStep.getActions();

        for (ActionDescriptor action : actions) {

            // Conditional results are not examined; an action matches only if the step of its
            // unconditional result is linked to the target status. The first match in the step's
            // action order wins.
            ResultDescriptor unconditionalResult = action.getUnconditionalResult();
            Status nextStatus = workflow.getLinkedStatusObject(workflow.getDescriptor().getStep(unconditionalResult.getStep()));

            if (to.equals(nextStatus.getId())) {
                return action;
            }
        }

        return null;
    }

    /**
     * Compares the argument with each project's key, then with its id as a string, and returns the
     * first project matching either; e.g. "10000" matches the project with id 10000 and "ABC" the
     * one keyed ABC. Null is rejected up front, and no match throws.
     */
    private Project getProjectByIdOrKey(String key) throws PagerDutyAccessException {
        if (key == null) {
            throw new PagerDutyAccessException("project key or id must not be null");
        }

        List<Project> projects = projectManager.getProjects();
        for (Project project : projects) {
            if (key.equals(project.getKey())) {
                return project;
            }
            if (key.equals(project.getId().toString())) {
                return project;
            }
        }

        throw new PagerDutyAccessException("project " + key + " not found");
    }
}
