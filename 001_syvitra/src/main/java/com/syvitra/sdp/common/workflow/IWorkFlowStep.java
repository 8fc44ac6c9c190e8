package com.syvitra.sdp.common.workflow;

/**
 * The most primitive work item of a workflow
 *
 * @param <IT> Input parameter
 */
public interface IWorkFlowStep<IT> {

}
