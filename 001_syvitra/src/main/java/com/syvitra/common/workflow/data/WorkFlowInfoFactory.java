/*
 * Loads workflow and shared-step definitions from XML resources into one WorkFlowData, then serves
 * them by name and creates step and handler objects by reflection from class names. setResources
 * must be called before init, and init before any lookup, since lookups read only what init has
 * parsed.
 */
package com.syvitra.common.workflow.data;

import com.syvitra.common.test.IWorkFlowHandler;
import com.syvitra.common.workflow.IWorkFlowContext;
import com.syvitra.common.workflow.IWorkFlowStep;
import com.syvitra.common.workflow.StepCondition;
import com.syvitra.common.workflow.WorkFlowStep;
import com.syvitra.common.workflow.provider.IStepDataProvider;
import com.yukthitech.ccg.xml.XMLBeanParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class WorkFlowInfoFactory 
{
	private WorkFlowData workFlowData = new WorkFlowData();
	
	private List<String> resources;
	
	public WorkFlowInfoFactory()
	{
	}
	
	public void init()
	{
		// All resources are parsed into the same data object, so definitions from every listed
		// file end up together.
		for(String resource : resources)
		{
			// Resolved against this class's location, so a path without a leading slash is taken
			// from this package. The stream is closed after parsing, whether it succeeds or not.
			try(InputStream is = WorkFlowInfoFactory.class.getResourceAsStream(resource))
			{
				XMLBeanParser.parse(is, workFlowData);
			}catch(RuntimeException | IOException ex)
			{
				// Any failure stops loading at the failing resource; resources parsed before it
				// stay in the data.
				throw new IllegalStateException("An error occurred while loading resource: " + resource, ex);
			}
		}
	}
	
	public IWorkFlowStep<?> getStepInstance(WorkFlowStep step)
	{
		try
		{
			String name = step.getClassName();
			Class<?> stepClass = Class.forName(name);
			
			// Needs a public no-argument constructor; a missing class, failed construction or a
			// type that is not a step all end up wrapped in IllegalStateException.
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
			
			// A null definition class name means no definition object, not an error; StepRef
			// conversion sets this name from the referenced composite's class.
			if(name == null)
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

	public void setResources(List<String> resources) 
	{
		this.resources = resources;
	}

	public WorkFlowData getWorkFlowData() 
	{
		return workFlowData;
	}
	
	public void customize(IStepDataProvider stepDataProvider)
	{
	}
	
	public boolean evaluateCondition(IWorkFlowContext context, StepCondition condition)
	{
		// Returns false for every condition in this class.
		return false;
	}

	/**
	 * Unlike the step methods, reflection errors here reach the caller unwrapped.
	 */
	public IWorkFlowHandler getHandlerForWorkflow(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		Class<?> handlerClass = Class.forName(className);
		return (IWorkFlowHandler)handlerClass.newInstance();
	}

}
