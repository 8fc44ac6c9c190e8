/*
 * Runs one child step for each data item a step-data provider returns and reports the group's
 * outcome to the parent callback. handleDynamicExecution fetches and validates the items, then for
 * each item either reuses a sub-step with the item's name or clones the group step into a new one,
 * and starts it asynchronously with a HandlerCallback. Each callback reports into stepToStatus
 * through setStatus. checkForComplete runs from setStatus and once after the loop, and finishes
 * the group only when every started child has reported. Start-up and reports share the handler's
 * lock, so the parent hears completed or errored once.
 */
package com.syvitra.common.workflow.executor;

import com.syvitra.common.workflow.IInternalWorkFlowContext;
import com.syvitra.common.workflow.IWorkFlowStateManager;
import com.syvitra.common.workflow.StepExecutionType;
import com.syvitra.common.workflow.ThreadPool;
import com.syvitra.common.workflow.WorkFlowStatus;
import com.syvitra.common.workflow.WorkFlowStep;
import com.syvitra.common.workflow.data.BranchDetails;
import com.syvitra.common.workflow.data.ExecutionContext;
import com.syvitra.common.workflow.data.StepDetails;
import com.syvitra.common.workflow.exception.ExecutionFailedException;
import com.syvitra.common.workflow.exception.RestartFromStepException;
import com.syvitra.common.workflow.provider.IStepDataProvider;
import com.syvitra.common.workflow.provider.ProviderStepData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles the execution of a grouped step. This handles step execution for each of the data object
 * produced by {@link IStepDataProvider}.
 *
 */
class GroupStepHandler {

	private static Logger logger = LogManager.getLogger(GroupStepHandler.class);

	/**
	 * The group step whose data provider creates the children; its status in the state manager is
	 * the one updated to IN_PROGRESS, SKIPPED, ERRORED or COMPLETED.
	 */
	private WorkFlowStep workFlowStep;
	private ExecutionContext econtext;
	private BranchDetails parentBranch;
	private StepDetails stepDetails;
	/**
	 * Handed to every child's executeAsync, so the children run on this pool and report from its
	 * threads.
	 */
	private ThreadPool threadPool;

	/**
	 * Each dynamic child gets its own callback; its reports reach the shared stepToStatus map
	 * through setStatus, under one lock for the whole group.
	 */
	private class HandlerCallback implements IExecutorCallback {

		/**
		 * Stored with the callback but not read by its methods.
		 */
		private ProviderStepData providerStepData;
		private WorkFlowStep newStep;
		private StepExecutor stepExecutor;

		public HandlerCallback(ProviderStepData providerStepData, WorkFlowStep newStep, StepExecutor stepExecutor) {
			this.providerStepData = providerStepData;
			this.newStep = newStep;
			this.stepExecutor = stepExecutor;
		}

		@Override
		public synchronized void completed() {
			logger.debug("Completed dynamic-step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", newStep.getName(), stepDetails.getStepInfo().getName(), econtext, parentBranch.getBranchInfo().getName());

			setStatus(newStep.getName(), true);
		}

		@Override
		public synchronized void errored(Exception exception) {
			logger.error("Dynamic-step execution errored out [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", newStep.getName(), stepDetails.getStepInfo().getName(), econtext, parentBranch.getBranchInfo().getName(), exception);
			// A restart resets the child with the exception's delay and records no status, so the
			// group keeps waiting on this child rather than counting it as failed.
			if (exception instanceof RestartFromStepException) {
				stepExecutor.reset(((RestartFromStepException) exception).getDelay(), true);
				return;
			} else if (exception instanceof ExecutionFailedException) {
				ExecutionFailedException e = (ExecutionFailedException) exception;
				// The child is reset, but the failure is still recorded as false below.
				if (e.isResetCurrentStep()) {
					stepExecutor.reset(0, false);
				}
			}

			setStatus(newStep.getName(), false);
		}
	}

	/**
	 * Child name to outcome: true when completed, false when errored. Names are unique per run, so
	 * its size counts the children that have reported.
	 */
	private Map<String, Boolean> stepToStatus = new HashMap<>();
	/**
	 * Read only by the completion debug log, to show which children are expected.
	 */
	private Set<String> childStepNames = new HashSet<>();
	/**
	 * Only children actually started are added; children skipped as already COMPLETED are neither
	 * added nor awaited.
	 */
	private List<StepExecutor> childStepExecutors = new ArrayList<>();
	/**
	 * The parent's callback; each early return below calls it once, as does checkForComplete when
	 * the group finishes.
	 */
	private IExecutorCallback mainCallback;
	/**
	 * Set once every child has been started, so no report completes the group before that.
	 */
	private boolean stepsLoaded;

	/**
	 * Only stores its arguments; no work starts until handleDynamicExecution is called.
	 */
	public GroupStepHandler(WorkFlowStep workFlowStep, ExecutionContext econtext, BranchDetails parentBranch, StepDetails stepDetails, ThreadPool threadPool,
	        IExecutorCallback mainCallback) {
		this.workFlowStep = workFlowStep;
		this.econtext = econtext;
		this.parentBranch = parentBranch;
		this.stepDetails = stepDetails;
		this.threadPool = threadPool;
		this.mainCallback = mainCallback;
	}

	/**
	 * Returns the existing sub-step whose name matches the data item, or null when there are no
	 * sub-steps or none match, which leads to a new clone.
	 */
	private WorkFlowStep getChildStep(String stepName) {
		List<WorkFlowStep> childSteps = workFlowStep.getSubSteps();
		if (childSteps == null) {
			return null;
		}
		for (WorkFlowStep step : childSteps) {
			if (step.getName().equals(stepName)) {
				return step;
			}
		}
		return null;
	}

	private void removeDefinitionFlag(List<WorkFlowStep> childSteps) {
		if (childSteps == null) {
			return;
		}
		for (WorkFlowStep step : childSteps) {
			step.setDefinition(false);
		}
	}

	/**
	 * Must be called once per handler: it marks the group IN_PROGRESS, fetches the items, starts a
	 * child per item and then sets stepsLoaded. Every failure before any child starts marks the
	 * group ERRORED and calls the parent's errored, then returns.
	 */
	public void handleDynamicExecution(IStepDataProvider dataProvider) {
		econtext.getFactory().customize(dataProvider);

		IInternalWorkFlowContext context = econtext.getWorkFlowContext();
		IWorkFlowStateManager stateManager = econtext.getStateManager();

		WorkFlowStep newStep = null;
		StepExecutor stepExecutor = null;
		List<ProviderStepData> stepDataLst = null;

		logger.debug("Started spanning data-threads [Step: {}, Work Flow: {}, Branch: {}]", stepDetails.getStepInfo().getName(), econtext, parentBranch.getBranchInfo().getName());

		econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.IN_PROGRESS, null, new Date(), null);
		// A composite group without definition sub-steps cannot build children, so it fails before
		// the provider is asked for data.
		if (workFlowStep.getExecutionType() == StepExecutionType.COMPOSITE_STEP_EXECUTOR && workFlowStep.getDefinitionSubsteps().isEmpty()) {
			econtext.logError("No step definitions found under composite-step " + workFlowStep + " for spanning data-provider steps.");
			mainCallback.errored(new IllegalStateException("No step definitions found under composite-step " + workFlowStep + " for spanning data-provider steps."));
			econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.ERRORED, null, null, new Date());
			return;
		}
		try {
			stepDataLst = dataProvider.getSteps(context);
			// With no items the group is marked SKIPPED and the parent is told it completed, with
			// no child started.
			if (stepDataLst == null || stepDataLst.isEmpty()) {
				econtext
				        .logWarning("Empty or null data is provided by data provider '" + dataProvider + "'. Hence skipping execution of step: " + stepDetails);
				econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.SKIPPED, null, null, new Date());
				mainCallback.completed();
				return;
			}
			// Verify whether multiple steps are provided with same name for the given workFlowStep
			Set<String> stepNames = new HashSet<>();
			for (ProviderStepData step : stepDataLst) {
				// For example names a, b, a: the second a is already in the set, so the whole
				// group errors and no child is started.
				if (stepNames.contains(step.getName())) {
					econtext.logError("Multiple dynamic steps are provided by data provider with same name: " + step.getName() + "\n Steps Provided: " + stepDataLst);
					econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.ERRORED, null, null, new Date());
					mainCallback.errored(new IllegalStateException(
					        "Multiple dynamic steps are provided by data provider with same name: " + step.getName() + "\n Steps Provided: " + stepDataLst));
					return;
				}
				stepNames.add(step.getName());
			}
		} catch (Exception ex) {
			logger.error("An error occurred while fetching dynamic step data from step: " + stepDetails, ex);
			econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.ERRORED, null, null, new Date());
			mainCallback.errored(ex);
			return;
		}
		logger.debug("Data-step provided by step {} are - {}", workFlowStep, stepDataLst);
		for (ProviderStepData stepData : stepDataLst) {
			logger.debug("Spanning data-thread for data '{}' for step - [Step: {}, Branch: {}, Workflow: {}]", stepData.getName(), stepDetails.getStepInfo().getName(),
			        parentBranch.getBranchInfo().getName(), econtext);
			newStep = getChildStep(stepData.getName());

			if (newStep == null) {
				// No existing sub-step has this name, so the group step is cloned and turned into
				// a data step named after the item. Its sub-steps come from the definition
				// sub-steps, and the new step is saved through the state manager before it runs.
				newStep = workFlowStep.clone();
				newStep.setDataProvider(null);
				newStep.setName(stepData.getName());
				newStep.setParentStep(workFlowStep);
				newStep.setDatStep(true);
				newStep.setSubSteps(newStep.getDefinitionSubsteps());
				removeDefinitionFlag(newStep.getSubSteps());
				// The check repeats on the clone because a composite child without sub-steps has
				// nothing to run.
				if (newStep.getExecutionType() == StepExecutionType.COMPOSITE_STEP_EXECUTOR && CollectionUtils.isEmpty(newStep.getSubSteps())) {
					econtext.logError("No step definitions found under new data composite-step - " + newStep);
					mainCallback.errored(new IllegalStateException("No step definitions found under new data composite-step - " + newStep));
					econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.ERRORED, null, null, new Date());
					return;
				}
				logger.debug(
				        "Found data-step to be NEW for data '{}' for step - [Step: {}, Branch: {}, Workflow: {}]. Creating this step with child steps: {}",
				        stepData.getName(), stepDetails.getStepInfo().getName(), parentBranch.getBranchInfo().getName(), econtext, newStep.getSubSteps());
				stateManager.saveStep(econtext.getWorkFlowContext(), newStep);
			} else {
				// A child that finished in an earlier run is skipped, so a rerun only starts the
				// unfinished items.
				if (newStep.getStatus() == WorkFlowStatus.COMPLETED) {
					logger.debug("Found data-step to be COMPLETED for data '{}' for step - [Step: {}, Branch: {}, Workflow: {}]", stepData.getName(),
					        stepDetails.getStepInfo().getName(), parentBranch.getBranchInfo().getName(), econtext);
					continue;
				}
				logger.debug("Found data-step to be EXISTING for data '{}' for step - [Step: {}, Branch: {}, Workflow: {}]", stepData.getName(),
				        stepDetails.getStepInfo().getName(), parentBranch.getBranchInfo().getName(), econtext);
				// An existing child gets the same data-step setup as a fresh clone, including the
				// cleared data provider.
				newStep.setDatStep(true);
				newStep.setParentStep(workFlowStep);
				newStep.setDataProvider(null);

			}

			// The executor type comes from the child's execution type, and the item's data is
			// attached under the provider's name.
			stepExecutor = newStep.getExecutionType().toStepExecutor(parentBranch, stepDetails, newStep);
			stepExecutor.getStepDetails().setStepData(dataProvider.getName(), stepData.getData());
			// Counted before it starts, so the loaded count includes it even if it reports at
			// once.
			childStepExecutors.add(stepExecutor);
			childStepNames.add(newStep.getName());

			// The finally keeps push and pop balanced even if executeAsync throws.
			StepExecutor.pushCurrentStepDetails(stepDetails);
			try {
				stepExecutor.executeAsync(econtext, new HandlerCallback(stepData, newStep, stepExecutor), threadPool);
			} finally {
				StepExecutor.popCurrentStepDetails();
			}
		}

		// All children are started. Under the lock the reports share, the group completes here when
		// every child was skipped as completed or has already reported.
		synchronized (this) {
			stepsLoaded = true;
			checkForComplete();
		}
	}

	/**
	 * Records a child's outcome and checks for completion under one lock for the whole group, so
	 * the parent is notified exactly once.
	 */
	private synchronized void setStatus(String stepName, boolean status) {
		stepToStatus.put(stepName, status);
		checkForComplete();
	}

	private void checkForComplete() {
		logger.debug("Checking for state of dynamic substeps of step '{}'. Current status: {}. Expected child steps to complete are: {}", stepDetails, stepToStatus, childStepNames);
		// The group finishes only once every child is started and every started child has
		// reported.
		if (!stepsLoaded || childStepExecutors.size() != stepToStatus.size()){
			return;
		}
		// A single failed child step marks the whole group step as errored
		for (Boolean state : stepToStatus.values()) {
			// Values are never null, since setStatus takes a primitive boolean. For example
			// {a=true, b=false} errors the group.
			if (state == false) {
				logger.debug("Errored step execution [Step: {}, Work Flow: {}, Branch: {}] \n Child Step Status map: {}", stepDetails.getStepInfo().getName(),
				        econtext, parentBranch.getBranchInfo().getName(), stepToStatus);
				econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.ERRORED, null, null, new Date());
				// The parent gets a null exception, not the child's, because only a boolean is
				// kept per child.
				mainCallback.errored(null);
				return;
			}
		}
		logger.debug("Completed step execution [Step: {}, Work Flow: {}, Branch: {}] \n Child Step Status map: {}", stepDetails.getStepInfo().getName(), econtext,
		        parentBranch.getBranchInfo().getName(), stepToStatus);
		// Reached only when every recorded outcome is true.
		econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.COMPLETED, null, null, new Date());
		mainCallback.completed();

	}
}
