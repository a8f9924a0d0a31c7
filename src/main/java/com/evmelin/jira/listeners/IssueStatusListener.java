/*
 * Listens for Jira issue events and, when an issue's status has actually changed, posts the
 * project, issue key and old and new status ids to the PagerDuty webhook through
 * PagerDutyRequestService. Spring builds the bean with its three collaborators. afterPropertiesSet
 * registers it with the EventPublisher so onIssueEvent starts receiving events, and destroy
 * unregisters it. Events are ignored until PluginSettings holds an auth token, and events without
 * a change log are ignored as well. The previous status comes from the change items stored under
 * the event's change log.
 */
package com.evmelin.jira.listeners;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.evmelin.jira.PluginSettings;
import com.evmelin.jira.dto.IssueStatusUpdateDto;
import com.evmelin.jira.service.PagerDutyAccessException;
import com.evmelin.jira.service.PagerDutyRequestService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IssueStatusListener implements DisposableBean, InitializingBean {

    @ComponentImport
    private EventPublisher eventPublisher;

    private PagerDutyRequestService requestService;

    private PluginSettings pluginSettings;

    @Autowired
    public IssueStatusListener(EventPublisher eventPublisher, PagerDutyRequestService pagerDutyRequestService, PluginSettings pluginSettings) {
        this.eventPublisher = eventPublisher;
        this.requestService = pagerDutyRequestService;
        this.pluginSettings = pluginSettings;
    }

    /**
     * Reports issue status changes to PagerDuty.
     */
    @EventListener
    public void onIssueEvent(IssueEvent issueEvent)
    {
        // With no token stored nothing is sent, since the request service would put this token in
        // the bearer header.
        if (pluginSettings.getAuthToken() == null) {
            return;
        }

        // Without a change log, getPreviousStatusId has nothing to look the old status up from.
        if (issueEvent.getChangeLog() == null) {
            return;
        }

        Issue issue = issueEvent.getIssue();
        String currentStatus = issue.getStatusId();
        String oldStatus = getPreviousStatusId(issueEvent);

        // getPreviousStatusId falls back to the current status when no status item exists, so
        // edits that leave the status alone stop here; e.g. an assignee-only change gives two
        // equal ids.
        if (currentStatus.equals(oldStatus)) {
            return;
        }

        IssueStatusUpdateDto statusUpdate = new IssueStatusUpdateDto();

        statusUpdate.setProjectKey(issue.getProjectObject().getKey());
        statusUpdate.setProjectId(issue.getProjectObject().getId().toString());

        statusUpdate.setIssueKey(issue.getKey());

        statusUpdate.setNewStatusId(currentStatus);
        statusUpdate.setOldStatusId(oldStatus);

        // These two failure types are only printed to standard output and not rethrown, so a
        // PagerDuty failure does not propagate out of the event handler.
        try {
            requestService.postIssueStatusUpdate(statusUpdate);
        } catch (PagerDutyAccessException e) {
            System.out.println(e.toString());
        } catch (IOException e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Looks up the ChangeItem rows whose group is the change log's id and returns the old value of
     * the first one for the status field. On any exception during the lookup it prints the stack
     * trace and falls back to the issue's current status, the same result as when no status item
     * exists.
     */
    private String getPreviousStatusId(IssueEvent event) {
            try {
                GenericValue changeLog = event.getChangeLog();

                Map<String, Object> fields = new HashMap<String, Object>();
                fields.put("group", changeLog.get("id"));

                List<GenericValue> changes = changeLog.internalDelegator.findByAnd("ChangeItem", fields);

                for (GenericValue changeVal : changes) {
                    String field = changeVal.getString("field");
                    if ("status".equals(field)) {
                        return changeVal.getString("oldvalue");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // no status change recorded, so the status is unchanged
            return event.getIssue().getStatusId();
    }

    /**
     * Called when the plugin has been enabled.
     */
    public void afterPropertiesSet() throws Exception {
        // register ourselves with the EventPublisher
        eventPublisher.register(this);
    }

    /**
     * Called when the plugin is being disabled or removed.
     */
    public void destroy() throws Exception {
        // unregister ourselves with the EventPublisher
        eventPublisher.unregister(this);
    }
}
