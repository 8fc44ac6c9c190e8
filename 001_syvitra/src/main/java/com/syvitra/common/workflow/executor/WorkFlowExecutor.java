/*
 * Runs a workflow execution's branches one after another on a thread pool. The constructor wraps
 * each branch in a SimpleBranchExecutor. execute marks the workflow IN_PROGRESS, runs the optional
 * init step on the calling thread, and then schedules the first branch. Each branch reports back
 * through the inner callback. completed advances the shared currentBranchIndex and schedules the
 * next branch, or after the last branch marks the workflow COMPLETED and notifies the caller's
 * callback and listener. errored marks the workflow ERRORED and notifies them.
 */
package com.syvitra.common.workflow.executor;

import com.syvitra.common.test.IWorkFlowListener;
import com.syvitra.common.workflow.ISimpleWorkFlowStep;
import com.syvitra.common.workflow.ThreadPool;
import com.syvitra.common.workflow.WorkFlowBranch;
import com.syvitra.common.workflow.WorkFlowStatus;
import com.syvitra.common.workflow.WorkFlowStep;
import com.syvitra.common.workflow.data.ExecutionContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Executes the workflow
 *
 */ 

public class WorkFlowExecutor {
	
	private static Logger logger = LogManager.getLogger(WorkFlowExecutor.class);
	
	/**
	 * Holds one executor per branch, in the order the workflow execution returns its branches, and
	 * is indexed by currentBranchIndex.
	 */
	private List<SimpleBranchExecutor> branchExecutors;
	
	/**
	 * Reads the outer executor's fields, so execute must set threadPool, workflowCallback and
	 * workFlowListener before any branch is scheduled.
	 */
	private class WorkFlowExecutorCallback implements IExecutorCallback {

		/**
		 * Runs the branch on a pool thread after a 10-microsecond delay and passes this callback
		 * so the branch can report back. That report drives the next step.
		 */
		public void executeCurrentBranch() {
			threadPool.schedule(new Runnable() {
				
				@Override
				public void run() {
					branchExecutors.get(currentBranchIndex).execute(econtext, WorkFlowExecutorCallback.this,
							threadPool);
				}
			}, 10, TimeUnit.MICROSECONDS);
		}
		@Override
		public void completed() {
			// Increments before checking. With two branches, finishing the first gives index 1, so
			// the second is scheduled. Finishing the second gives index 2, which is at least size
			// 2, so the workflow completes.
			currentBranchIndex++;
			try {
			if (currentBranchIndex >= branchExecutors.size()) {
				logger.debug("Completed execution of work-flow-execution with execution id: {}", new Object[]{econtext.getWorkFlowContext().getExecutionId()});
				econtext.getStateManager().updateWorkFlowStatus(econtext.getWorkFlowExecution().getExecutionId(), WorkFlowStatus.COMPLETED, null, new Date());
				if (workflowCallback != null)
					workflowCallback.completed();
				if(workFlowListener != null){
					workFlowListener.completed(econtext.getExecutionId());
				}
			} else {
				executeCurrentBranch();
			}
			}catch(RuntimeException e){
				logger.error("An error occurred while executing workflow execution: "+econtext, e);
				throw new IllegalStateException("An exception occured while executing workflow with execution-id: "+econtext.getWorkFlowContext().getExecutionId(), e);
			}	
		}

		@Override
		public void errored(Exception exception) {
			try{
				// The exception may be null. The status is still set to ERRORED and both observers
				// are still notified.
				if (exception != null) {
					logger.error("An error occurred during workflow execution", exception);
				}
			
				econtext.getStateManager().updateWorkFlowStatus(econtext.getWorkFlowExecution().getExecutionId(), WorkFlowStatus.ERRORED, null, new Date());
				if (workflowCallback != null)
					workflowCallback.errored(exception);
				if(workFlowListener != null){
					workFlowListener.errored(econtext.getExecutionId());
				}
			}catch(RuntimeException ex){
				logger.error("An error occurred while executing workflow execution: "+econtext, ex);
				throw new IllegalStateException("An exception occured while executing workflow with execution-id: "+econtext.getWorkFlowContext().getExecutionId(), ex);
			}

		}
	}

	/**
	 * Starts at the first branch and is changed only by completed.
	 */
	private int currentBranchIndex = 0;
	private ExecutionContext econtext;
	private ThreadPool threadPool;
	private IExecutorCallback workflowCallback;
	private IWorkFlowListener workFlowListener;
	private WorkFlowStep initStep;
	
	/**
	 * Reads the init step and branches from the workflow execution up front. The state manager is
	 * not touched until execute runs.
	 */
	public WorkFlowExecutor(ExecutionContext econtext) {
		super();
		this.econtext = econtext;
		this.initStep = econtext.getWorkFlowExecution().getInitStep();
		List<WorkFlowBranch> workFlowBranches = econtext.getWorkFlowExecution().getBranches();
		this.branchExecutors = new ArrayList<SimpleBranchExecutor>();
		for (WorkFlowBranch branch : workFlowBranches) {
			branchExecutors.add(new SimpleBranchExecutor(branch));
		}
	}

	public void execute(final ThreadPool threadPool, IExecutorCallback callback, Date resumedOn, IWorkFlowListener listener) {
		// Records IN_PROGRESS with the resume time and no end time before any work starts.
		econtext.getStateManager().updateWorkFlowStatus(econtext.getWorkFlowExecution().getExecutionId(), WorkFlowStatus.IN_PROGRESS, resumedOn, null);
		this.workflowCallback = callback;
		this.threadPool = threadPool;
		this.workFlowListener = listener;
		WorkFlowExecutorCallback branchCallback = new WorkFlowExecutorCallback();
		
		logger.debug("Started execution of work-flow-execution with execution id: {}", new Object[]{econtext.getWorkFlowContext().getExecutionId()});
		
		// The init step runs synchronously before any branch. Its init parameter is converted by
		// ExecutorUtils for the step's class. Any exception goes to errored, and the method
		// returns so that no branch is scheduled.
		if(initStep != null){
			ISimpleWorkFlowStep<Object> simpleStep = (ISimpleWorkFlowStep<Object>) econtext.getFactory().getStepInstance(initStep);
			try {
				Object initObject = ExecutorUtils.toInitObject(initStep.getInitparam(), simpleStep.getClass());
				simpleStep.execute(econtext.getWorkFlowContext(), initObject);
			} catch (Exception e) {
				branchCallback.errored(e);
				return;
			}
		}
		
		branchCallback.executeCurrentBranch();
	}
}
