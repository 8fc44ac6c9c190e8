/*
 * Lifecycle states shared by workflow runs and their individual steps.
 */
package com.syvitra.common.workflow;

public enum WorkFlowStatus {
    NOT_STARTED,
    IN_PROGRESS,
    ERRORED,
    SKIPPED,
    COMPLETED,
    RESTART_REQUIRED,
    DISCARDED;
}
