/*
 * Empty marker type, extended by both the simple and composite step interfaces.
 */
package com.syvitra.common.workflow;

public interface IWorkFlowStep<IPT>
{
}
