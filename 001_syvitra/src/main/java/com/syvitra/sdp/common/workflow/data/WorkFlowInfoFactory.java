package com.syvitra.sdp.common.workflow.data;

import com.syvitra.sdp.common.test.IWorkFlowHandler;
import com.syvitra.sdp.common.workflow.IWorkFlowContext;
import com.syvitra.sdp.common.workflow.IWorkFlowStep;
import com.syvitra.sdp.common.workflow.WorkFlowCondition;
import com.syvitra.sdp.common.workflow.WorkFlowStep;
import com.syvitra.sdp.common.workflow.provider.IBranchDataProvider;
import com.syvitra.sdp.common.workflow.provider.IStepDataProvider;
import com.yukthitech.ccg.xml.XMLBeanParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 
 * Workflow information factory which will load abstraction objects from xml files.
 * 
 * Instance of this class can be customized by extending this one.
 * 
 *
 */
public class WorkFlowInfoFactory
{
	/**
	 * In memory representation of data from various xml resource files.
	 */
	private WorkFlowData workFlowData = new WorkFlowData();
	
	/**
	 * List of resources to be loaded.
	 */
	private List<String> resources;
	
	/**
	 * Loads resources and parses resources as xml's
	 */
	public void init()
	{
		// Resources are parsed in list order into one shared WorkFlowData, so later files override
		// same-named workflows and common steps. A null resource list throws NullPointerException.
		for(String resource : resources)
		{
			// Resolved relative to this class's package unless the path starts with "/"; a
			// missing resource gives a null stream. The stream is closed after parsing.
			try (InputStream is = WorkFlowInfoFactory.class.getResourceAsStream(resource))
			{
				XMLBeanParser.parse(is, workFlowData);
			} catch(RuntimeException | IOException ex)
			{
				// Wraps only runtime failures, adding the resource name so the failing file can be
				// found.
				throw new IllegalStateException("An error occurred while loading resource: " + resource, ex);
			}
		}
	}
	
	/**
	 * Gets the executor for specified parameters.
	 * Default behavior is to create instance of class mentioned in step class name.
	 * @param context Workflow context
	 * @param step Actual step to be executed
	 * @return
	 */
	public IWorkFlowStep<?> getStepInstance(IWorkFlowContext context, WorkFlowStep step)
	{
		try
		{
			String name = step.getClassName();
			// A new instance is created on every call, using the public no-arg constructor; any
			// failure, including a null class name, becomes IllegalStateException.
			Class<?> stepClass = Class.forName(name);
			return (IWorkFlowStep<?>) stepClass.newInstance();
		}catch(Exception ex)
		{
			throw new IllegalStateException("An error occurred while creating step-executor for step: " + step, ex);
		}
	}

	public IWorkFlowStep<?> getStepDefinitionInstance(WorkFlowStep step)
	{
		try
		{
			String name = step.getDefClassName();
			// Steps not built from a common step reference have no definition class, so null is
			// returned rather than an error.
			if (name == null)
			{
				return null;
			}
			Class<?> stepClass = Class.forName(name);
			return (IWorkFlowStep<?>) stepClass.newInstance();
		}catch(Exception ex)
		{
			throw new IllegalStateException("An error occurred while creating step-executor for step: " + step, ex);
		}
	}
	
	public WorkFlowInfo getWorkFlowInfoByName(String name)
	{
		return workFlowData.getWorkFlows().get(name);
	}
	
	public CompositeStepInfo getCommonStepByName(String name)
	{
		return workFlowData.getCommonSteps().get(name);
	}
	
	/**
	 * Sets the list of resources to be loaded.
	 * @param resources
	 */
	public void setResources(List<String> resources)
	{
		this.resources = resources;
	}
	
	/**
	 * Gets workflow data objects.
	 * @return
	 */
	public WorkFlowData getWorkFlowData()
	{
		return workFlowData;
	}
	
	/**
	 * Customizes step data provider. Default implementation does nothing.
	 * @param stepDataProvider
	 */
	public void customize(IStepDataProvider stepDataProvider)
	{
		//By default dont do anything.
	}
	
	/**
	 * Customizes branch data provider. Default implementation does nothing.
	 * @param branchDataProvider
	 */
	public void customize(IBranchDataProvider branchDataProvider)
	{
		//By default dont do anything.
	}
	
	public InitParam customizeInitParam(IWorkFlowContext context, InitParam initParam)
	{
		//by default does not do anything.
		return initParam;
	}
	
	/**
	 * Allows factory to override condition evaluation logic from default one.
	 * @param context
	 * @param condition
	 * @return
	 */
	public boolean evaluateCondition(IWorkFlowContext context, WorkFlowCondition condition)
	{
		//by default false... so that default logic gets executed
		return false;
	}
	/**
	 * Unlike the step lookups, reflection errors propagate as checked exceptions instead of being
	 * wrapped.
	 */
	public IWorkFlowHandler getHandlerForWorkflow(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		Class<?> handlerClass = Class.forName(className);
		return (IWorkFlowHandler) handlerClass.newInstance();
	}
	
	
}
