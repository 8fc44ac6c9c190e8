/*
 * Runs a composite workflow step by deciding whether it may run, then running its children one
 * after another on a thread pool. If the step cannot run yet, it reschedules itself until it can.
 * When a data provider is set, GroupStepHandler takes over; otherwise pre-execute hooks run and
 * the child executors run in list order, each child finishing through the inner callback. When the
 * last child finishes, the post-execute hooks and the listener run before the parent callback is
 * told. The outer executor and its callback share currentStepIndex, econtext, threadPool and
 * parentCallback, and every status change is written through the execution context's state
 * manager.
 */
package com.syvitra.sdp.common.workflow.executor;

import com.syvitra.sdp.common.workflow.ICompositeWorkFlowStep;
import com.syvitra.sdp.common.workflow.SkipStepException;
import com.syvitra.sdp.common.workflow.ThreadPool;
import com.syvitra.sdp.common.workflow.WorkFlowStatus;
import com.syvitra.sdp.common.workflow.WorkFlowStep;
import com.syvitra.sdp.common.workflow.data.BranchDetails;
import com.syvitra.sdp.common.workflow.data.ExecutionContext;
import com.syvitra.sdp.common.workflow.data.StepDetails;
import com.syvitra.sdp.common.workflow.exception.RestartFromStepException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Execution class which executes the Run time execution to execute composite
 * steps. This class also support dynamic step execution support
 * 
 */
public class CompositeStepExecutor extends StepExecutor implements
		IChildStepContainer {

	private static Logger logger = LogManager
			.getLogger(CompositeStepExecutor.class);

	/**
	 * Written as the composite's state name while its post-execute hooks and listener run, after
	 * the last child has finished.
	 */
	public static final String STATE_POST_EXECUTION = "#POST#";


	/**
	 * One instance is handed to every child executor, so each child's outcome comes back here. It
	 * moves currentStepIndex forward and reports the composite's final outcome to parentCallback;
	 * the methods that change the index are synchronized on this callback.
	 */
	private class CompositeStepExecutorCallback implements IExecutorCallback {

		/**
		 * Schedules the execution of the current child step. If the workflow
		 * is stopping, this step is marked as stopped; child steps that are
		 * already completed or skipped are passed over.
		 */

		public void executeCurrentStep() {
			// The next child is scheduled with a delay of 10 in ThreadPool's default unit rather
			// than called directly. A finishing child therefore never starts its successor on its
			// own call stack.
			threadPool.schedule(econtext.getWorkFlowContext().getExecutionId(),
					"CStep-" + workFlowStep.getStepId(), new Runnable() {

						@Override
						public void run() {
							// The push is undone in finally, even when the child's execute throws.
							pushCurrentStepDetails(stepDetails);
							try {
								// A stop request is checked before each child starts. The
								// composite is marked STOPPED and the parent told, and no later
								// child runs.
								if (econtext.getStateManager()
										.isWorkflowStopping(
												econtext.getExecutionId())) {
									econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.STOPPED, null,
											null, new Date());
									parentCallback.stopped();
									return;
								}
								// Both completed and stepAlreadyCompleted check the index against
								// the list size before calling here, and handleSingleStep first
								// rejects an empty list.
								StepExecutor nextStepExecutor = stepExecutors
										.get(currentStepIndex);
								// A child whose in-memory status is already COMPLETED or SKIPPED
								// is not run again; reset sets every child to RESTART_REQUIRED so
								// this check lets them run.
								if (nextStepExecutor.getWorkFlowStep()
										.getStatus() == WorkFlowStatus.COMPLETED
										|| nextStepExecutor.getWorkFlowStep()
												.getStatus() == WorkFlowStatus.SKIPPED) {
									stepAlreadyCompleted();
									return;
								}
								// Only the state name changes, to the child's name; status and
								// both dates are passed as null.
								econtext.getStateManager().updateStepStatus(
										workFlowStep.getStepId(), null,
										nextStepExecutor.getWorkFlowStep()
												.getName(), null, null);
								nextStepExecutor.execute(econtext,
										CompositeStepExecutorCallback.this,
										threadPool);
							} finally {
								popCurrentStepDetails();
							}
						}
					}, 10L);
		}

		/**
		 * When the passed-over child was the last one, the index is raised twice. With 3 children
		 * and index 2 passed over, it becomes 3, then completed() makes it 4, which is still at
		 * least 3, so post-execution runs.
		 */
		public synchronized void stepAlreadyCompleted() {
			currentStepIndex++;
			if (currentStepIndex >= stepExecutors.size()) {
				completed();
				return;
			}
			executeCurrentStep();
		}

		/**
		 * Called when a child step execution is completed. Moves on to the
		 * next child step, or runs the post execution once all child steps
		 * are done.
		 */
		@Override
		public synchronized void completed() {
			// With 2 children, finishing the child at index 1 makes the index 2, which equals the
			// size, so the post-execution branch runs instead of scheduling another child.
			currentStepIndex++;
			if (currentStepIndex >= stepExecutors.size()) {
				// Call post execute and mark it as completed
				
				econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), null,
						STATE_POST_EXECUTION, null, null);
				
				// Post-execute runs the definition hook before the usage hook, the reverse of the
				// pre-execute order. The listener runs only after both hooks succeed.
				pushCurrentStepDetails(stepDetails);
				try {
					if (workFlowDefStep != null) {
						logger.debug(
								"Executing definition post-execute on class '{}' for composite-step [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]",
								workFlowDefStep.getClass().getName(),
								workFlowStep, getParentStepName(stepDetails),
								stepDetails.getStepInfo().getName(),
								econtext, parentBranch.getBranchInfo().getName());
						workFlowDefStep.postexecute(
								econtext.getWorkFlowContext(), defInitObject);
						logger.debug(
								"Completed definition post-execute on class '{}' for composite-step [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]",
								workFlowDefStep.getClass().getName(),
								workFlowStep, getParentStepName(stepDetails),
								stepDetails.getStepInfo().getName(),
								econtext, parentBranch.getBranchInfo().getName());
					}
					if (workFlowCompositeStep != null) {
						logger.debug(
								"Executing usage post-execute on class '{}' for composite-step [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]",
								workFlowCompositeStep.getClass().getName(),
								workFlowStep, getParentStepName(stepDetails),
								stepDetails.getStepInfo().getName(),
								econtext, parentBranch.getBranchInfo().getName());
						workFlowCompositeStep.postexecute(
								econtext.getWorkFlowContext(),
								compositeInitObject);
						logger.debug(
								"Completed usage post-execute on class '{}' for composite-step [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]",
								workFlowCompositeStep.getClass().getName(),
								workFlowStep, getParentStepName(stepDetails),
								stepDetails.getStepInfo().getName(),
								econtext, parentBranch.getBranchInfo().getName());
					}
					if (econtext.getWorkFlowListener() != null) {
						logger.debug(
								"Executing workflow listener {}");
						econtext.getWorkFlowListener().stepCompleted(
								econtext.getWorkFlowContext(), stepDetails);
						logger.debug(
								"Completed execution of workflow listener.");
					}
				} catch (Exception ex) {
					// Any exception from a hook or from the listener marks the composite ERRORED
					// and reports errored to the parent. A RestartFromStepException differs only
					// in being logged to the context as a warning instead of an error.
					logger.error(
							"An error occurred while executing post step execution",
							ex);
					if (ex instanceof RestartFromStepException) {
						econtext.logWarning(
								"During post-execute restart request is encountered - "
										+ ex);
					} else {
						econtext.logError(
								"During post-execute unhandled error occured - "
										+ ex);
					}
					econtext.getStateManager().updateStepStatus(
							workFlowStep.getStepId(), WorkFlowStatus.ERRORED,
							null, null, new Date());
					parentCallback.errored(ex);
					return;
				} finally {
					popCurrentStepDetails();
				}
				// COMPLETED is recorded only when every post-execute call returned normally.
				econtext.getStateManager().updateStepStatus(
						workFlowStep.getStepId(), WorkFlowStatus.COMPLETED,
						null, null, new Date());
				parentCallback.completed();
				return;
			}
			executeCurrentStep();
		}

		/**
		 * If a child step errored out then this function is called. Based on
		 * the error behavior a specific functionality is executed here
		 */
		@Override
		public synchronized void errored(Exception exception) {
			// When the helper returns true, the child at the current index is scheduled again.
			// Otherwise the context is marked as erroring and parentCallback is not called from
			// here.
			if (ExecutorUtils.handleChildStepException(econtext,
					CompositeStepExecutor.this, exception)) {
				executeCurrentStep();
			} else {
				econtext.markAsErroring();
			}
		}

		/**
		 * If a child step returned restart required then this function is
		 * called. This step is marked as restart required and the parent is
		 * notified.
		 */
		@Override
		public synchronized void restartRequired() {
			logger.debug(
					"Marking as restart required for composite-step [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]",
					workFlowStep, getParentStepName(stepDetails),
					stepDetails.getStepInfo().getName(), econtext,
					parentBranch.getBranchInfo().getName());
			// A child's restart request is passed straight up; the index is left where it is.
			econtext.getStateManager().updateStepStatus(
					workFlowStep.getStepId(), WorkFlowStatus.RESTART_REQUIRED,
					null, null, new Date());
			parentCallback.restartRequired();
		}

		@Override
		public void stopped() {
			logger.debug(
					"Marking as stopped  for composite-step [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]",
					workFlowStep, getParentStepName(stepDetails),
					stepDetails.getStepInfo().getName(), econtext,
					parentBranch.getBranchInfo().getName());
			econtext.getStateManager().updateStepStatus(
					workFlowStep.getStepId(), WorkFlowStatus.STOPPED,
					null, null, new Date());
			parentCallback.stopped();
		}
	}

	/**
	 * Index into stepExecutors of the child being run. It is shared by the callback, updateState
	 * and reset.
	 */
	private int currentStepIndex = 0;

	private IExecutorCallback parentCallback;
	private ThreadPool threadPool;
	/**
	 * Stored only by handleSingleStep, so it stays null until a run without a data provider gets
	 * past the empty-children check.
	 */
	private ExecutionContext econtext;
	private BranchDetails parentBranch;
	private List<StepExecutor> stepExecutors = new ArrayList<StepExecutor>();
	/**
	 * Usage hook instance, paired with compositeInitObject; workFlowDefStep is the definition
	 * hook, paired with defInitObject. Both init objects are built from the same initparam.
	 */
	private ICompositeWorkFlowStep<Object> workFlowCompositeStep;
	private ICompositeWorkFlowStep<Object> workFlowDefStep;
	private StepDetails stepDetails;
	private Object compositeInitObject;
	private Object defInitObject;
	private WorkFlowStep workFlowStep;

	/**
	 * A single callback instance serves every child, so all children share one index.
	 */
	private CompositeStepExecutorCallback thisStepCallBack = new CompositeStepExecutorCallback();

	/**
	 * Constructor of the composite step builds up all the child executor from
	 * the information available in the context
	 */
	public CompositeStepExecutor(BranchDetails parentBranch,
			StepDetails parentStep, WorkFlowStep workFlowStep) {
		this.workFlowStep = workFlowStep;
		this.stepDetails = new StepDetails(workFlowStep, parentStep, parentBranch);
		this.parentBranch = parentBranch;
		// With a data provider no child executors are built here and the list stays empty.
		if (workFlowStep.getDataProvider() == null) {
			// No data provider builds the child step executor
			List<WorkFlowStep> subSteps = workFlowStep
					.getSubSteps();
			for (WorkFlowStep subStep : subSteps) {
				stepExecutors
						.add(subStep.getExecutionType().toStepExecutor(parentBranch, this.stepDetails, subStep));
			}
		}
	}

	@Override
	public StepDetails getStepDetails() {
		return this.stepDetails;
	}

	@Override
	public WorkFlowStep getWorkFlowStep() {
		return this.workFlowStep;
	}

	/**
	 * This function executes the pre execution and start the execution of first
	 * child step or triggers other tasks to execute
	 */
	private void handleSingleStep(ExecutionContext econtext,
			IExecutorCallback callback, ThreadPool threadPool) {
		// An empty child list is reported to the callback as an error, but the step's stored
		// status is not changed to ERRORED.
		if (stepExecutors == null || stepExecutors.isEmpty()) {
			callback.errored(new IllegalStateException(
					"No substeps found for composite step execution. Composite Step: " + stepDetails));
			return;
		}
		econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(),
				WorkFlowStatus.IN_PROGRESS, null, new Date(), null);
		// When isDatStep is true, both hook instances are looked up from the parent step rather
		// than from this step.
		if (workFlowStep.isDatStep()) {
			workFlowCompositeStep = (ICompositeWorkFlowStep) econtext.getFactory().getStepInstance(
					econtext.getWorkFlowContext(), workFlowStep.getParentStep());
			workFlowDefStep = (ICompositeWorkFlowStep) econtext.getFactory()
					.getStepDefinitionInstance(
							workFlowStep.getParentStep());
		} else {
			workFlowCompositeStep = (ICompositeWorkFlowStep) econtext.getFactory().getStepInstance(
					econtext.getWorkFlowContext(), workFlowStep);
			workFlowDefStep = (ICompositeWorkFlowStep) econtext.getFactory()
					.getStepDefinitionInstance(workFlowStep);
		}
		// An init object is built only for a hook instance that exists; otherwise the field keeps
		// its earlier value.
		if (workFlowCompositeStep != null) {
			this.compositeInitObject = ExecutorUtils.toInitObject(econtext,
					workFlowStep.getInitparam(),
					workFlowCompositeStep.getClass());
		}
		if (workFlowDefStep != null) {
			this.defInitObject = ExecutorUtils.toInitObject(econtext,
					workFlowStep.getInitparam(), workFlowDefStep.getClass());
		}
		// These must be set before executeCurrentStep, which reads them through the callback.
		this.econtext = econtext;
		this.parentCallback = callback;
		this.threadPool = threadPool;
		pushCurrentStepDetails(stepDetails);
		try {
			// Pre-execute runs the usage hook first, then the definition hook.
			if (workFlowCompositeStep != null) {
				logger.debug(
						"Executing usage pre-execute on class '{}' for composite-step [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]",
						workFlowCompositeStep.getClass().getName(),
						workFlowStep, stepDetails.getStepInfo().getName(),
						getParentStepName(stepDetails), econtext,
						parentBranch.getBranchInfo().getName());
				workFlowCompositeStep.preexecute(
						econtext.getWorkFlowContext(), compositeInitObject);
				logger.debug(
						"Completed usage pre-execute on class '{}' for composite-step [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]",
						workFlowCompositeStep.getClass().getName(),
						workFlowStep, stepDetails.getStepInfo().getName(),
						getParentStepName(stepDetails), econtext,
						parentBranch.getBranchInfo().getName());
			}
			if (workFlowDefStep != null) {
				logger.debug(
						"Executing definition pre-execute on class '{}' for composite-step [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]",
						workFlowDefStep.getClass().getName(), workFlowStep,
						stepDetails.getStepInfo().getName(),
						getParentStepName(stepDetails), econtext,
						parentBranch.getBranchInfo().getName());
				workFlowDefStep.preexecute(econtext.getWorkFlowContext(),
						defInitObject);
				logger.debug(
						"Completed definition pre-execute on class '{}' for composite-step [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]",
						workFlowDefStep.getClass().getName(), workFlowStep,
						stepDetails.getStepInfo().getName(),
						getParentStepName(stepDetails), econtext,
						parentBranch.getBranchInfo().getName());
			}
		} catch (SkipStepException se) {
			// A SkipStepException from either hook marks the step SKIPPED and reports completed.
			// The parent then moves on as after a normal finish, and no child runs.
			econtext.logWarning("During pre-execute step is skipped with message - "
					+ se.getMessage());
			econtext.getStateManager().updateStepStatus(
					workFlowStep.getStepId(), WorkFlowStatus.SKIPPED, null,
					null, new Date());
			parentCallback.completed();
			return;
		} catch (Exception ex) {
			// Any other exception marks the step ERRORED and reports errored before any child
			// starts.
			logger.error(
					"An error occurred while executing pre step execution", ex);
			econtext.logError("During pre-execute unhandled error occured - "
					+ ex);
			econtext.getStateManager().updateStepStatus(
					workFlowStep.getStepId(), WorkFlowStatus.ERRORED, null,
					null, new Date());
			parentCallback.errored(ex);
			return;
		} finally {
			popCurrentStepDetails();
		}
		// Starts at currentStepIndex, which is 0 on a new executor or whatever reset or
		// updateState last set.
		thisStepCallBack.executeCurrentStep();
	}

	/**
	 * This function executes the composite scenario. It executes the single
	 * step or group steps based on the information
	 */
	@Override
	public void execute(final ExecutionContext econtext,
			final IExecutorCallback callback, final ThreadPool threadPool) {
		// Callback and pool are stored before the checks, so the skip and wait paths report to
		// this caller.
		pushCurrentStepDetails(stepDetails);
		this.parentCallback = callback;
		this.threadPool = threadPool;

		try {
			boolean isStepExecutable = StepUtils.isStepExecutable(workFlowStep,
					econtext);
			if (!isStepExecutable) {
				// Step is not executable, so it is skipped
				econtext.getStateManager().updateStepStatus(
						workFlowStep.getStepId(), WorkFlowStatus.SKIPPED, null,
						null, new Date());
				parentCallback.completed();
				return;
			}
			if (!StepUtils.isStepStartable(workFlowStep,
					econtext)) {
				// Step can not be started yet, so it waits and is checked again later
				if (workFlowStep.getStatus() != WorkFlowStatus.WAITING) {
					// WAITING is written only on the first unsuccessful check, so later retries do
					// not repeat the update.
					econtext.getStateManager().updateStepStatus(
							workFlowStep.getStepId(), WorkFlowStatus.WAITING,
							null, null, null);
					workFlowStep.setStatus(WorkFlowStatus.WAITING);
				}
				// A stopping or erroring workflow ends the wait with restartRequired, not stopped
				// or errored, and the stored status stays WAITING.
				if (econtext.getStateManager().isWorkflowStopping(
						econtext.getExecutionId())) {
					logger.debug("Stopping waiting for startup conditions as the workflow is getting into stopped state.");
					parentCallback.restartRequired();
					return;
				}
				if(econtext.isWorkflowErroring()) {
					logger.debug("Stopping waiting for startup conditions as the workflow is getting into error state.");
					parentCallback.restartRequired();
					return;
				}
				// Scheduling the step to run after the period
				threadPool.schedule(
						econtext.getWorkFlowContext().getExecutionId(),
						"CStep-" + workFlowStep.getStepId(), new Runnable() {

							@Override
							public void run() {
								// Re-enters execute after getRepeatDelay milliseconds, rechecking
								// both executability and startability. Each wait schedules exactly
								// one new attempt.
								execute(econtext, callback, threadPool);
							}
						}, workFlowStep.getRepeatDelay().longValue(),
						TimeUnit.MILLISECONDS);
				return;
			}

			// Without a data provider the fixed children built in the constructor run; with one,
			// GroupStepHandler handles execution from the provider.
			if (workFlowStep.getDataProvider() == null) {
				handleSingleStep(econtext, callback, threadPool);
			} else {
				GroupStepHandler groupStepHandler = new GroupStepHandler(
						workFlowStep, econtext, parentBranch, stepDetails, threadPool, callback);
				groupStepHandler
						.handleDynamicExecution(workFlowStep.getDataProvider());
			}
		} catch (Exception e) {
			// The exception is both reported to the parent and rethrown wrapped, so the thread
			// that called execute also sees it.
			logger.error(
					"Exection failed during composite-step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]",
					workFlowStep, getParentStepName(stepDetails),
					econtext, parentBranch.getBranchInfo().getName(), e);
			econtext.logError("Unhandled exception occurred during step execution - "
					+ e);
			econtext.getStateManager().updateStepStatus(
					workFlowStep.getStepId(), WorkFlowStatus.ERRORED, null,
					null, new Date());
			parentCallback.errored(e);
			throw new IllegalStateException(e);

		} finally {
			popCurrentStepDetails();
		}
	}

	@Override
	public void executeAsync(final ExecutionContext econtext,
			final IExecutorCallback callback, final ThreadPool threadPool) {
		// Runs execute on a pool thread immediately; the delayed variant below uses ThreadPool's
		// default time unit for delay.
		threadPool.execute(econtext.getWorkFlowContext().getExecutionId(),
				"CStep-" + workFlowStep.getStepId(), new Runnable() {

					@Override
					public void run() {
						execute(econtext, callback, threadPool);
					}
				});
	}

	@Override
	public void executeAsyncWithDelay(final ExecutionContext econtext,
			final IExecutorCallback callback, final ThreadPool threadPool,
			final long delay) {
		econtext.getWorkFlowContext().logMessage(
				"Executing step: " + workFlowStep.getName()
						+ " after delay of: " + delay);
		logger.error(
				"Executing step after {} millSecs [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]",
				delay, workFlowStep, getParentStepName(stepDetails),
				econtext, parentBranch.getBranchInfo().getName());
		threadPool.schedule(
				econtext.getWorkFlowContext().getExecutionId(),
				"CStep-" + workFlowStep.getStepId(), new Runnable() {

					@Override
					public void run() {
						execute(econtext, callback, threadPool);
					}
				}, delay);
	}

	@Override
	public String getExecutorType() {
		return "composite-step";
	}

	@Override
	public String getName() {
		return stepDetails.getStepInfo().getName();
	}

	@Override
	public List<StepExecutor> getChildExecutors() {
		return stepExecutors;
	}

	@Override
	public int getCurrentStepIndex() {
		return currentStepIndex;
	}

	@Override
	public IExecutorCallback getParentCallback() {
		return parentCallback;
	}

	@Override
	public void updateState(String currentStep, String newStep,
			int newStepIndex, WorkFlowStatus newStatus) {
		// An end date is set only for ERRORED or COMPLETED; any other status passes null.
		Date endedOn = null;
		if(newStatus == WorkFlowStatus.ERRORED || newStatus == WorkFlowStatus.COMPLETED) {
			endedOn = new Date();
		}
		econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(),
				newStatus, newStep, null, endedOn);
		// A negative index, such as -1, changes the status without moving currentStepIndex.
		if (newStepIndex >= 0) {
			this.currentStepIndex = newStepIndex;
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("Composite-Step [");
		builder.append(workFlowStep);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public void buildTree(String tab, String prefix, StringBuilder builder) {
		// Each nesting level adds one more tab to the prefix, indenting children under their
		// composite.
		builder.append(prefix).append(workFlowStep).append("\n");
		if (stepExecutors != null) {
			for (StepExecutor stepExecutor : stepExecutors) {
				stepExecutor.buildTree(tab, prefix + tab, builder);
			}
		}
	}

	@Override
	public void reset(long delay, boolean restart) {
		// Needs at least one child executor; the first child's name becomes the composite's state
		// name.
		String startState = stepExecutors.get(0).getWorkFlowStep().getName();
		WorkFlowStep currentStep = null;
		for (int i = 0; i < stepExecutors.size(); i++) {
			currentStep = stepExecutors.get(i).getWorkFlowStep();
			// Marking each child RESTART_REQUIRED in memory stops executeCurrentStep from passing
			// over children that had COMPLETED or SKIPPED before.
			currentStep.setStatus(WorkFlowStatus.RESTART_REQUIRED);
			econtext.getStateManager().updateStepStatus(currentStep.getStepId(),
					WorkFlowStatus.RESTART_REQUIRED, null, null, new Date());
		}
		workFlowStep.setStateName(startState);
		// With restart false the step is recorded as ERRORED and the index is still rewound, but
		// nothing is rescheduled.
		econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(),
				(restart ? WorkFlowStatus.RESTART_REQUIRED : WorkFlowStatus.ERRORED), startState,
				null, new Date());
		currentStepIndex = 0;
		if (restart) {
			// The rerun goes through execute with the stored parentCallback, so the outcome
			// reaches the same parent as before.
			executeAsyncWithDelay(econtext, parentCallback, threadPool, delay);
		}
	}
}
