/*
 * Runs one workflow step. It resolves the step implementation through the context's factory,
 * converts the step's init parameter, then drives a runnable that checks the step's conditions,
 * executes it, records each status in the state manager and reports the outcome to the parent
 * callback. When the step returns false or its startup conditions are unmet, the same runnable
 * reschedules itself on the thread pool after the step's repeat delay, so one step may run several
 * times on different pool threads. The context, callback, pool, implementation and init object set
 * in execute are shared by the runnable and by reset, so execute must have run before reset is
 * called.
 */
package com.syvitra.sdp.common.workflow.executor;

import com.syvitra.sdp.common.workflow.ISimpleWorkFlowStep;
import com.syvitra.sdp.common.workflow.SkipStepException;
import com.syvitra.sdp.common.workflow.ThreadPool;
import com.syvitra.sdp.common.workflow.WorkFlowStatus;
import com.syvitra.sdp.common.workflow.WorkFlowStep;
import com.syvitra.sdp.common.workflow.data.BranchDetails;
import com.syvitra.sdp.common.workflow.data.ExecutionContext;
import com.syvitra.sdp.common.workflow.data.StepDetails;
import com.syvitra.sdp.common.workflow.exception.ExecutionFailedException;
import com.syvitra.sdp.common.workflow.exception.RestartFromStepException;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleStepExecutor extends StepExecutor {
	private static Logger logger = LogManager.getLogger(SimpleStepExecutor.class);
	
	/**
	 * Step definition this executor runs; its in-memory status is also changed here, by the
	 * WAITING update and by reset.
	 */
	private WorkFlowStep workFlowStep;
	/**
	 * Implementation resolved on each execute call; for a data step it is the parent step's
	 * implementation.
	 */
	private ISimpleWorkFlowStep<Object> iworkFlowStep;
	private ExecutionContext econtext; 
	private BranchDetails parentBranch;
	
	/**
	 * Init parameter converted for the implementation's class; stays null when no implementation
	 * was resolved.
	 */
	private Object initObject = null;
	private IExecutorCallback parentCallback;
	private ThreadPool threadPool;
	/**
	 * Built once from the parent step details and branch; pushed on the thread-local step stack
	 * while the runnable runs.
	 */
	private StepDetails stepDetails;
	
	public SimpleStepExecutor(WorkFlowStep workFlowStep, BranchDetails parentBranch, StepDetails parentStepDetails) {
		this.workFlowStep = workFlowStep;
		this.parentBranch = parentBranch;
				
		this.stepDetails = new StepDetails(workFlowStep, parentStepDetails, parentBranch);
	}
	
	@Override
	public StepDetails getStepDetails() {
		return stepDetails;
	}


	/**
	 * Makes the first attempt synchronously on the calling thread; later attempts run on pool
	 * threads scheduled by StepRunnable. Any exception that reaches the catch marks the step
	 * ERRORED, calls errored on the callback and is rethrown wrapped in IllegalStateException.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void execute(ExecutionContext econtext, IExecutorCallback callback, ThreadPool threadPool) {
		this.econtext=econtext;
		this.parentCallback = callback;
		this.threadPool = threadPool;
		try {
			// A data step runs the implementation of getParentStep() but keeps its own init
			// parameter, read from workFlowStep below.
			if (workFlowStep.isDatStep()) {
				iworkFlowStep = (ISimpleWorkFlowStep<Object>) econtext.getFactory().getStepInstance(econtext.getWorkFlowContext(), workFlowStep.getParentStep());
			}
			else {
				iworkFlowStep = (ISimpleWorkFlowStep<Object>) econtext.getFactory().getStepInstance(econtext.getWorkFlowContext(), workFlowStep);
			}
			
			//Execute the step
			if (iworkFlowStep != null) {
				this.initObject = ExecutorUtils.toInitObject(econtext, workFlowStep.getInitparam(), iworkFlowStep.getClass());
			}

			// run() is called directly, so this attempt stays on the current thread; this same
			// instance is what gets rescheduled, which keeps its firstTime flag across retries.
			StepRunnable stepRunnable = new StepRunnable(econtext);
			stepRunnable.run();
		} catch(Exception ex) {
			logger.error("Exection failed during step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", workFlowStep, getParentStepName(stepDetails), econtext, parentBranch.getBranchInfo().getName(),ex);
			econtext.logError("Unhandled exception occurred during step execution - " + ex);
			econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.ERRORED, null, null, new Date());
			callback.errored(ex);
			throw new IllegalStateException(ex);
		}
	}
	
	/**
	 * Hands execute to the pool under the execution id and the task name "SStep-" plus the step
	 * id, so the caller returns at once and hears the outcome through the callback.
	 */
	public void executeAsync(ExecutionContext econtext, IExecutorCallback callback, final ThreadPool threadPool) {
		threadPool.execute(
				econtext.getWorkFlowContext().getExecutionId(),
				"SStep-" + workFlowStep.getStepId(), new Runnable() {
					
					@Override
					public void run() {
						execute(econtext, callback, threadPool);				
					}
				});
	}
	
	public WorkFlowStep getWorkFlowStep() {
		return workFlowStep;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("Executor [");
		builder.append(workFlowStep);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Each run is one attempt: check conditions, then execute once or hand off to
	 * GroupStepHandler.
	 */
	private class StepRunnable implements Runnable {
		
		private boolean firstTime = true;
		private ExecutionContext econtext;
		
		public StepRunnable(ExecutionContext econtext) {
			this.econtext = econtext;
		}
		
		/**
		 * Outcomes: true from the step gives COMPLETED and completed(); SkipStepException gives
		 * SKIPPED and completed(); RestartFromStepException gives RESTART_REQUIRED and errored(e);
		 * ExecutionFailedException or any other exception gives ERRORED and errored(e). A false
		 * return leaves executed false, so the step is stopped or retried below.
		 */
		private void handleSingleExecution() throws Exception {
			boolean executed = false;
			Exception error = null;
			try {

				if (firstTime) {
					logger.debug("Started step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", workFlowStep, getParentStepName(stepDetails), econtext, parentBranch.getBranchInfo().getName());
					// Written only on the first attempt, since firstTime is cleared right after;
					// retries keep the first IN_PROGRESS entry.
					econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.IN_PROGRESS, null, new Date(), null);
					firstTime = false;
				}
				
				logger.debug("Executing step: {}", stepDetails);
				
				if (iworkFlowStep.execute(econtext.getWorkFlowContext(), initObject)) {
					logger.debug("Updating step {} as COMPLETED", workFlowStep);
					econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.COMPLETED, null, null, new Date());
					executed = true;
					logger.debug("Completed step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", workFlowStep, getParentStepName(stepDetails), econtext, parentBranch.getBranchInfo().getName());
					// The listener is optional and hears only real completions, not skips or
					// errors.
					if (econtext.getWorkFlowListener() != null) {
						econtext.getWorkFlowListener().stepCompleted(econtext.getWorkFlowContext(), stepDetails);
					}
				}
			} catch (SkipStepException e) {
				econtext.logWarning("Step is skipped with message - " + e.getMessage());
				econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.SKIPPED, null, null, new Date());
				executed = true;
				logger.debug("Skip-step occurred during step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", workFlowStep, getParentStepName(stepDetails), econtext, parentBranch.getBranchInfo().getName());
			} catch (RestartFromStepException e) {
				econtext.logWarning("Requested for restart from step '" + e.getFromStep() + "' with message - " + e.getMessage());
				// The restart request goes to the parent as the error object itself.
				error = e;
				econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.RESTART_REQUIRED, null, null, new Date());
				executed = true;
				logger.debug("Restart-from-step-exection occurred during step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", workFlowStep, getParentStepName(stepDetails), econtext, parentBranch.getBranchInfo().getName());
			} catch (ExecutionFailedException efe) {
				econtext.logError("Step execution failed with message [Restart requested from: '" + efe.getFromStep() + "'] - " + efe.getMessage());
				error = efe;
				econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.ERRORED, null, null, new Date());
				executed = true;
				logger.error("Exection failed during step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", workFlowStep, getParentStepName(stepDetails), econtext, parentBranch.getBranchInfo().getName(),efe);
			} catch (Exception e) {
				econtext.logError("Unhandled error occurred - " + e);
				error = e;
				econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.ERRORED, null, null, new Date());
				executed = true;
				logger.error("Exception occurred during step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", workFlowStep, getParentStepName(stepDetails), econtext, parentBranch.getBranchInfo().getName(),e);
			}
			
			// "executed" means the attempt reached a final status, success or failure; only an
			// unfinished attempt falls through to the stop check.
			if (executed) {
				if (error == null) {
					parentCallback.completed();
				} else {
					parentCallback.errored(error);
				}
	        } else if (econtext.getStateManager().isWorkflowStopping(econtext.getExecutionId())) {
				econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.STOPPED, null, null, new Date());
				parentCallback.stopped();
	        } else {
				// Reschedules this runnable; with a repeat delay of 5000 the next attempt starts
				// about 5 s later and goes through checkForStartability again first.
				logger.debug("As step is not completed re-scheduling step {} after {} millis", workFlowStep, workFlowStep.getRepeatDelay());
				threadPool.schedule(
						econtext.getWorkFlowContext().getExecutionId(),
						"SStep-" + workFlowStep.getStepId(), this, workFlowStep.getRepeatDelay(), TimeUnit.MILLISECONDS);
			}
		}
		
		/**
		 * Returns true only when the step should execute now. Every false path has already acted:
		 * non-executable steps are SKIPPED and reported completed; unmet startup conditions set
		 * WAITING and reschedule a poll, or call restartRequired if the workflow is erroring or
		 * stopping; exceptions set ERRORED and call errored.
		 */
		private boolean checkForStartability() {
			try {
				boolean isStepExecutable = StepUtils.isStepExecutable(workFlowStep, econtext);
				
				if (!isStepExecutable) {
					econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.SKIPPED, null, null, new Date());
					parentCallback.completed();
					return false;
				}
				
				if (!StepUtils.isStepStartable(workFlowStep, econtext)) {
					// The status check keeps repeated polls from rewriting WAITING each time.
					if (workFlowStep.getStatus() != WorkFlowStatus.WAITING) {
						//Not in waiting state. So update the status as waiting.
						econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.WAITING, null, null, null);
						workFlowStep.setStatus(WorkFlowStatus.WAITING);
					}
					
					// The erroring and stopping checks come before rescheduling, so a waiting step
					// stops polling once the workflow leaves the normal path.
					if (econtext.isWorkflowErroring()) {
						logger.debug("Stopping waiting for startup conditions as the workflow is getting into error state.");
						parentCallback.restartRequired();
						return false;
					}
					
					if (econtext.getStateManager().isWorkflowStopping(econtext.getExecutionId())) {
						logger.debug("Stopping waiting for startup conditions as the workflow is getting into stopped state.");
						parentCallback.restartRequired();
						return false;
					}
					
					threadPool.schedule(
							econtext.getWorkFlowContext().getExecutionId(),
							"SStep-" + workFlowStep.getStepId(), this, workFlowStep.getRepeatDelay(), TimeUnit.MILLISECONDS);
					
					return false;
				}
	
				// firstTime is false only after an earlier attempt returned false, so this marks a
				// retry.
				if (!firstTime) {
					logger.debug("Re-executing step: {}", stepDetails);
				}
				
				return true;
			} catch (Exception e) {
				logger.error("Exection failed during step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", workFlowStep, getParentStepName(stepDetails), econtext, parentBranch.getBranchInfo().getName(),e);
				econtext.logError("Unhandled exception occurred during step execution - " + e);
				econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.ERRORED, null, null, new Date());
				parentCallback.errored(e);
			}
			return false;
		}

		@Override
		public void run() {
			// Pairs with the pop in finally, so getCurrentStep returns this step's details while
			// the attempt runs, and the previous entry comes back even on early return or
			// exception.
			StepExecutor.pushCurrentStepDetails(stepDetails);
			try {
				if (!checkForStartability()) {
					return;
				}
	
				// Without a data provider the step runs once per attempt; exceptions thrown after
				// handleSingleExecution's own catches, from callbacks or scheduling, are only
				// logged here.
				if (workFlowStep.getDataProvider() == null) {
					//Single iteration over the step execution
					try {
						handleSingleExecution();
					} catch (Exception e) {
						logger.error("Exection failed during step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", workFlowStep, getParentStepName(stepDetails), econtext, parentBranch.getBranchInfo().getName(),e);
						econtext.logError("Unhandled exception occurred during step execution - " + e);
					}
				} else {
					//If data provider is specified, then it needs to handled as a group step.
					GroupStepHandler groupStepHandler = new GroupStepHandler(workFlowStep, econtext, parentBranch, stepDetails, threadPool, parentCallback);
					// With a data provider, GroupStepHandler receives the pool and the parent
					// callback, so execution and reporting are done there instead of here.
					groupStepHandler.handleDynamicExecution(workFlowStep.getDataProvider());
				}
			} finally {
				StepExecutor.popCurrentStepDetails();
			}
		}
	}


	/**
	 * A simple step is a leaf: it adds a single line, prefix then the step, and does not use tab.
	 */
	@Override
	public void buildTree(String tab, String prefix, StringBuilder builder) {
		builder.append(prefix).append(workFlowStep).append("\n");
	}

	/**
	 * Same as executeAsync but run after the given delay, under the same task name.
	 */
	@Override
	public void executeAsyncWithDelay(ExecutionContext econtext, IExecutorCallback callback, final ThreadPool threadPool, long delay) {
		logger.error("Executing step after {} millSecs [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", delay, workFlowStep, getParentStepName(stepDetails), econtext, parentBranch.getBranchInfo().getName());
		threadPool.schedule(
				econtext.getWorkFlowContext().getExecutionId(),
				"SStep-" + workFlowStep.getStepId(), new Runnable() {
					
					@Override
					public void run() {
						execute(econtext, callback, threadPool);				
					}
				}, delay);
		
	}

	/**
	 * With restart true the step is marked RESTART_REQUIRED in memory and in the state manager,
	 * then the whole executor reruns after delay with the context, callback and pool saved by the
	 * last execute; for example reset(2000, true) runs execute again about 2000 later. With
	 * restart false it is only marked ERRORED.
	 */
	@Override
	public void reset(long delay, boolean restart) {
		WorkFlowStatus newStatus = (restart) ? WorkFlowStatus.RESTART_REQUIRED : WorkFlowStatus.ERRORED;
		workFlowStep.setStatus(newStatus);
		econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), newStatus, null, null, new Date());
		if (restart) {
			this.executeAsyncWithDelay(econtext, this.parentCallback, this.threadPool, delay);
		}
	}
}
