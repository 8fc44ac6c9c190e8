/*
 * Base type for step executors, plus a per-thread stack of the step details currently running.
 * Pushes and pops must be paired, as SimpleStepExecutor does in a finally block, so a nested
 * step's pop brings the outer step back to the top. getCurrentStep reads the top, letting code
 * inside a running step find its step details.
 */
package com.syvitra.sdp.common.workflow.executor;

import com.syvitra.sdp.common.workflow.ThreadPool;
import com.syvitra.sdp.common.workflow.WorkFlowStep;
import com.syvitra.sdp.common.workflow.data.ExecutionContext;
import com.syvitra.sdp.common.workflow.data.StepDetails;

public abstract class StepExecutor {
	
	/**
	 * Stack node linked to the previous top, so the stack needs no separate collection.
	 */
	private static class StepDetailsObject {
		private StepDetails stepDetails;
		private StepDetailsObject prevStepDetails;
		public StepDetailsObject(StepDetails stepDetails, StepDetailsObject prevStepDetails) {
			this.stepDetails = stepDetails;
			this.prevStepDetails = prevStepDetails;
		}
	}
	
	/**
	 * Kept per thread, so steps running on different pool threads never see each other's entries.
	 */
	private static ThreadLocal<StepDetailsObject> stepDetailsThreadLocal = new ThreadLocal<StepDetailsObject>();
	
	protected static void pushCurrentStepDetails(StepDetails stepDetails) {
		StepDetailsObject currentObj = stepDetailsThreadLocal.get();
		stepDetailsThreadLocal.set(new StepDetailsObject(stepDetails, currentObj));
	}
	
	/**
	 * Popping an empty stack does nothing; popping the last node leaves the thread's value set to
	 * null.
	 */
	protected static void popCurrentStepDetails() {
		StepDetailsObject currentStepDetails = stepDetailsThreadLocal.get();
		if (currentStepDetails == null) {
			return;
		}
		
		stepDetailsThreadLocal.set(currentStepDetails.prevStepDetails);
	}
	
	public static StepDetails getCurrentStep() {
		StepDetailsObject currentStepDetails = stepDetailsThreadLocal.get();
				
		if (currentStepDetails == null) {
			return null;
		}
		return currentStepDetails.stepDetails;
	}
	
	/**
	 * Null for a step with no parent details; used only as the parent name in log messages.
	 */
	protected String getParentStepName(StepDetails stepDetails) {
		StepDetails parentStepDetails = stepDetails.getParentStepDetails();
		if (parentStepDetails == null) {
			return null;
		}
		return parentStepDetails.getStepInfo().getName();
	}
	
	public abstract void execute(ExecutionContext econtext, IExecutorCallback callback, ThreadPool threadPool);

	public abstract void executeAsync(ExecutionContext econtext, IExecutorCallback callback, ThreadPool threadPool);

	public abstract WorkFlowStep getWorkFlowStep(); 
	
	public abstract StepDetails getStepDetails();
	
	public abstract void buildTree(String tab, String prefix, StringBuilder builder);

	public abstract void executeAsyncWithDelay(ExecutionContext econtext, IExecutorCallback callback, final ThreadPool threadPool, long delay);

	public abstract void reset(long delay, boolean restart);
}
