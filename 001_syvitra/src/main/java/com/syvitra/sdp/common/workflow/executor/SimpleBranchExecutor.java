package com.syvitra.sdp.common.workflow.executor;

import com.syvitra.sdp.common.workflow.ThreadPool;
import com.syvitra.sdp.common.workflow.WorkFlowBranch;
import com.syvitra.sdp.common.workflow.WorkFlowStatus;
import com.syvitra.sdp.common.workflow.WorkFlowStep;
import com.syvitra.sdp.common.workflow.data.BranchDetails;
import com.syvitra.sdp.common.workflow.data.ExecutionContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * For simple branch, one step will be executed after another in sequential
 * manner. This is just a simple container for one or more execution steps. The
 * branch will just loop through the step executors and wait until it finishes
 * all of them.
 */
public class SimpleBranchExecutor extends BranchExecutor implements IChildStepContainer {

	private class SimpleBranchExecutorCallback implements IExecutorCallback {

		/**
		 * This step should be called by the child step/branch executor or the
		 * thread handed over from the previous executor handling the
		 * wait/sleep.
		 */
		public void executeCurrentStep() {
			// Schedule the execution of the step with minimum sleep time.
			threadPool.schedule(
					econtext.getWorkFlowContext().getExecutionId(),
					"Branch-" + workFlowBranch.getBranchId(), new Runnable() {
						@Override
						public void run() {
							// This runs on a pool thread after the delay, so it reads the index as
							// it stands then, not as it was when the task was scheduled.
							StepExecutor nextStepExecutor = stepExecutors
									.get(currentStepIndex);

							// Check if the step is already completed
							// successfully
							if (nextStepExecutor.getWorkFlowStep().getStatus() == WorkFlowStatus.COMPLETED
									|| nextStepExecutor.getWorkFlowStep()
											.getStatus() == WorkFlowStatus.SKIPPED) {
								// Steps already COMPLETED or SKIPPED, as on a resumed workflow, go
								// straight through the normal completion path, so the index
								// advances and the branch status is not set to IN_PROGRESS for
								// them.
								logger.debug(
										"Branch {} skipping the execution of step: {} as it is already completed or skipped",
										workFlowBranch, nextStepExecutor);
								// Just invoke the same completion callback
								// with the state of execution as
								// successful/skipped
								completed();
							} else {
								logger.debug(
										"Branch {} executing step: {}",
										workFlowBranch, nextStepExecutor);

								// Update current branch to in-progress. Provide
								// previous state.
								econtext.getStateManager()
										.updateBranchStatus(
												workFlowBranch.getBranchId(),
												WorkFlowStatus.IN_PROGRESS,
												nextStepExecutor
														.getWorkFlowStep()
														.getName(),
												lastStepName, new Date(), null);

								// Update the last step name before the step runs, so a child that
								// calls back at once already finds it for the next step.
								lastStepName = nextStepExecutor
										.getWorkFlowStep().getName();

								nextStepExecutor
										.execute(
												econtext,
												thisBranchCallback,
												threadPool);
							}
						}
					}, 10L);
		}

		/** Callback method for successful completion of step execution */
		@Override
		public void completed() {
			StepExecutor currentExecutor = stepExecutors
					.get(currentStepIndex);
			// The index is advanced before the end check, so reaching the size of the list means
			// every step has finished. A branch with no steps fails earlier, because the first get
			// call runs against an empty list.
			currentStepIndex++;
			if (currentStepIndex >= stepExecutors.size()) {
				logger.debug(
						"Completed branch '{}' of execution - {}",
						branchDetails.getBranchInfo().getName(), econtext);
				// Reached the end of steps. Mark the branch as complete

				// Update DB
				econtext.getStateManager().updateBranchStatus(
						workFlowBranch.getBranchId(), WorkFlowStatus.COMPLETED,
						null, null, null, new Date());

				// The parent is notified only after the branch row has been marked COMPLETED, so
				// the stored state already shows the branch done when the parent resumes.
				workFlowCallback.completed();
			} else {
				// Check if the execution is stopping
				if (econtext.getStateManager().isWorkflowStopping(
						econtext.getExecutionId())) {
					// Irrespective of the state of the branch, just treat it
					// like stopped once the current step completes: the branch is
					// marked STOPPED and the parent is told
					stopped();
				} else {					
					// The stop check is made only between steps. A stop request never interrupts a
					// step that is running; it takes effect once that step completes.
					StepExecutor nextExecutor = stepExecutors
							.get(currentStepIndex);

					logger.debug(
							"Branch {} completed step {} moving to next step - {}",
							workFlowBranch, currentExecutor,
							nextExecutor);

					// Moved to next step. Executes it
					executeCurrentStep();
				}

			}
		}

		/** Handle the exception */
		@Override
		public void errored(Exception exception) {
			// Handle the exception
			if (ExecutorUtils
					.handleChildStepException(econtext,
							SimpleBranchExecutor.this, exception)) {
				// When the handler accepts the exception, the step at currentStepIndex is
				// scheduled again, so the handler is expected to leave the index on the step to
				// run next.
				executeCurrentStep();
			} else {
				// If the handler does not retry, the parent callback is not invoked here; the
				// whole context is marked as erroring instead.
				econtext.markAsErroring();
			}
		}

		@Override
		public void restartRequired() {
			logger.debug(
					"Marking as restart-required for branch '{}' of execution - {}",
					branchDetails.getBranchInfo().getName(), econtext);
			econtext.getStateManager().updateBranchStatus(
					workFlowBranch.getBranchId(),
					WorkFlowStatus.RESTART_REQUIRED, null, null, null,
					new Date());

			// The branch row is updated before the parent is told, the same order used in stopped.
			workFlowCallback.restartRequired();
		}

		/**
		 * Whenever stop is invoked for a container, just mark the container as
		 * STOPPED and then invoke stopped on the parent container.
		 */
		@Override
		public void stopped() {
			logger.debug(
					"Marking as stopped for branch '{}' of execution - {}",
					branchDetails.getBranchInfo().getName(), econtext);

			econtext.getStateManager().updateBranchStatus(
					workFlowBranch.getBranchId(), WorkFlowStatus.STOPPED, null,
					null, null, new Date());

			workFlowCallback.stopped();
		}

	}

	private static Logger logger = LogManager
			.getLogger(SimpleBranchExecutor.class);

	/**
	 * The current step which is getting executed. It will be used by call back
	 * invoked by the child executor when it completes
	 */
	private int currentStepIndex = 0;

	/**
	 * The callback of the parent, used to notify it of the completion of the
	 * branch
	 */
	private IExecutorCallback workFlowCallback;

	/**
	 * Thread Pool instance to be used across all the executions
	 */
	private ThreadPool threadPool;

	/** Current execution context */
	private ExecutionContext econtext;

	/** The list of step executors from the given branch */
	private List<StepExecutor> stepExecutors;

	/** Current branch to be executed */
	private WorkFlowBranch workFlowBranch;

	/**
	 * This maintains the execution details including data provided by the root
	 * branch, data provided by the parent branches and data provided by this
	 * branch
	 */
	private BranchDetails branchDetails;

	/**
	 * The name of the last step executed. For the first step, the value will be
	 * null
	 */
	private String lastStepName = null;

	/**
	 * The call back will be handed over to the step executors This call back
	 * will be invoked whenever the child step executors finish their work
	 */
	private SimpleBranchExecutorCallback thisBranchCallback = new SimpleBranchExecutorCallback();

	public SimpleBranchExecutor(WorkFlowBranch wbranch,
			BranchDetails parentBranch) {
		workFlowBranch = wbranch;
		List<WorkFlowStep> workFlowsteps = wbranch.getSteps();

		stepExecutors = new ArrayList<StepExecutor>();

		branchDetails = new BranchDetails();

		// Add current branch details
		branchDetails.setBranchInfo(wbranch);

		// Add parent branch details. This will be useful to access the
		// parent branch inputs
		branchDetails.setParentBranchDetails(parentBranch);

		// Name of the last step executed can be picked up from the
		// passed workflow branch
		lastStepName = wbranch.getPreviousState();

		// Create a step executor for each step
		for (WorkFlowStep step : workFlowsteps) {
			try {
				// A step that fails to build aborts the whole branch constructor, so no executor
				// is ever produced with only part of its steps.
				StepExecutor stepExecutor = step.getExecutionType()
						.toStepExecutor(branchDetails, null, step);
				stepExecutors.add(stepExecutor);
			} catch (Exception e) {
				throw new IllegalStateException(
						"An exception occured while instantiating step executors",
						e);
			}
		} // End of step executors creation
	}

	@Override
	public void execute(ExecutionContext econtext,
			IExecutorCallback callback, ThreadPool threadPool) {

		// Set the latest execution information in the branch details
		branchDetails.setWorkFlowInfo(econtext.getWorkFlowExecution());

		
		// Check if the current branch is already completed. Don't recompute the
		// completed branch when the workflow is getting resumed
		if (workFlowBranch.getStatus() == WorkFlowStatus.COMPLETED) {
			logger.debug(
					"Found branch '{}' of execution '{}' already completed. Hence skipping the execution",
					branchDetails.getBranchInfo().getName(), econtext);
			// A branch found already completed reports completion at once, so a resumed workflow
			// does not run it again.
			callback.completed();
			return;
		}

		if(logger.isDebugEnabled()) {
			// Get the hierarchy for all the step executors
			StringBuilder builder = new StringBuilder();
			for(StepExecutor stepExecutor: stepExecutors) {
				stepExecutor.buildTree("\t", "\t", builder);
			}
			
			logger.debug("Branch {} getting started with following execution plan: \n{}", this.workFlowBranch, builder); 
		}
		
		// These fields are set only after the completed-branch check, so on that early return they
		// stay unset. The callback must not be used in that case.
		this.econtext = econtext;
		this.workFlowCallback = callback;
		this.threadPool = threadPool;

		// Log the execution start
		logger.debug("Started branch '{}' of execution - {}", branchDetails
				.getBranchInfo().getName(), econtext);

		// Add any step specific attributes provided in the branch
		StepUtils.setStepData(branchDetails,
				workFlowBranch.getStepAttributes());

		// Execution starts at currentStepIndex, which is zero unless updateState has moved it
		// before this point.
		thisBranchCallback.executeCurrentStep();
	}

	@Override
	public List<StepExecutor> getChildExecutors() {
		return this.stepExecutors;
	}

	@Override
	public int getCurrentStepIndex() {
		return currentStepIndex;
	}

	@Override
	public IExecutorCallback getParentCallback() {
		return workFlowCallback;
	}

	@Override
	public void updateState(String currentStep, String newStep,
			int newStepIndex, WorkFlowStatus newStatus) {
		// Updates branches
		Date endedOn = ((newStatus == WorkFlowStatus.ERRORED) || (newStatus == WorkFlowStatus.COMPLETED)) ? new Date()
				: null;
		econtext.getStateManager().updateBranchStatus(
				workFlowBranch.getBranchId(), newStatus, newStep, currentStep, null,
				endedOn);

		// A negative newStepIndex changes only the stored status; the current index and last step
		// name stay as they are.
		if (newStepIndex >= 0) {
			this.currentStepIndex = newStepIndex;
			this.lastStepName = currentStep;
		}
	}

	@Override
	public String getExecutorType() {
		return "branch";
	}

	@Override
	public String getName() {
		return branchDetails.getBranchInfo().getName();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("Branch [");
		builder.append("Name: ").append(getName());
		builder.append("]");
		
		return builder.toString();
	}

	@Override
	public WorkFlowBranch getWorkFlowBranch() {
		return workFlowBranch;
	}

	@Override
	public void executeAsync(final ExecutionContext econtext,
			final IExecutorCallback callback, final ThreadPool threadPool) {
		// This only hands execute to the pool. The branch's own steps are still scheduled one at a
		// time through the callback.
		threadPool.execute(econtext.getWorkFlowContext().getExecutionId(),
				"Branch-" + workFlowBranch.getBranchId(), new Runnable() {
					@Override
					public void run() {
						SimpleBranchExecutor.this.execute(econtext, callback,
								threadPool);
					}
				});
	}

	
}
