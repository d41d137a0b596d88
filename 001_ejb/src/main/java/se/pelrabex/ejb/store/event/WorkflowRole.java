/*
 * Recipient roles for workflow emails; their names also form template resource paths.
 */
package se.pelrabex.ejb.store.event;

public enum WorkflowRole {
    CREATOR, MAINTAINER, REVIEWER, APPROVER, DRAFT_ACCEPTER;
}
