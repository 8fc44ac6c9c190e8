package com.syvitra.common.workflow.provider;

import com.syvitra.common.workflow.IWorkFlowContext;

import java.util.List;

/**
 * Provides data for branch of work-flow.
 *
 */
public interface IStepDataProvider {
	/**
	 * Returns all the data available for this provider
	 */
	public List<ProviderStepData> getSteps(IWorkFlowContext context);
	
	/**
	 * The provider's own data name, as opposed to the names of the steps it yields.
	 */
	public String getName();
	
}
