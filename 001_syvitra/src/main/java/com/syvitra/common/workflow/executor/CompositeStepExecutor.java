/*
 * Runs a composite workflow step. It builds one child executor per sub-step, runs the owning
 * step's pre-execute hooks, runs the children one at a time on the thread pool, and then runs the
 * post-execute hooks. The inner callback is handed to every child, so each child's completion
 * advances the shared currentStepIndex and schedules the next child, while child errors go to
 * ExecutorUtils. Progress is saved as the step's state name, which lets a later run resume at the
 * recorded child or jump straight to post-execution. When the step has a data provider, the work
 * goes to GroupStepHandler instead.
 */
package com.syvitra.common.workflow.executor;

import com.syvitra.common.workflow.ICompositeWorkFlowStep;
import com.syvitra.common.workflow.SkipStepException;
import com.syvitra.common.workflow.ThreadPool;
import com.syvitra.common.workflow.WorkFlowStatus;
import com.syvitra.common.workflow.WorkFlowStep;
import com.syvitra.common.workflow.data.BranchDetails;
import com.syvitra.common.workflow.data.ExecutionContext;
import com.syvitra.common.workflow.data.StepDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompositeStepExecutor extends StepExecutor implements IChildStepContainer {
	private static Logger logger = LogManager.getLogger(CompositeStepExecutor.class);
	/**
	 * Marker saved as the step's state name once the children are done; on resume it sends
	 * execution straight to the post-execute hooks.
	 */
	public static final String STATE_POST_EXECUTION = "#POST#";
	private WorkFlowStep workFlowStep;
	/**
	 * Callback given to every child executor; it reads the outer executor's fields, so
	 * handleSingleStep must set those before any child starts.
	 */
	private class CompositeStepExecutorCallback implements IExecutorCallback {

		/**
		 * Schedules the current child on the pool with a delay of 10 instead of running it on the
		 * caller's thread; currentStepIndex is read when the task runs, not when it is scheduled.
		 */
		public void executeCurrentStep() {
			threadPool.schedule(new Runnable() {

				@Override
				public void run() {
					pushCurrentStepDetails(stepDetails);
					try {
						StepExecutor nextStepExecutor = stepExecutors.get(currentStepIndex);
						// Saves the child's name as this step's state name, which handleSingleStep
						// matches on a later run to resume at this child.
						econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), null, nextStepExecutor.getWorkFlowStep().getName(), null, null);
						// Passing this callback makes the child report back through completed or
						// errored, which drives the next step.
						nextStepExecutor.execute(econtext, CompositeStepExecutorCallback.this, threadPool);
					} finally {
						popCurrentStepDetails();
					}
				}
			}, 10l);
		}
		/**
		 * Called when a child finishes; it is synchronized because children report from pool
		 * threads. It advances the index, and once past the last child it records the
		 * post-execution state, runs the hooks and reports to the parent.
		 */
		@Override
		public synchronized void completed() {
			currentStepIndex++;
			// Example: with three children, finishing index 2 makes the index 3, so post-execution
			// starts; finishing index 0 gives 1 and schedules the second child.
			if(currentStepIndex >= stepExecutors.size()) {
				// Recording the marker before the hooks run means a run that stops here resumes at
				// post-execution without rerunning the children.
				econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), null, STATE_POST_EXECUTION, null, null);
				pushCurrentStepDetails(stepDetails);
				try {
					// Post-execute runs the definition instance before the usage instance, the
					// reverse of the pre-execute order.
					if(workFlowDefStep != null) {
						logger.debug("Executing definition post-execute on class '{}' for composite-step [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", 
								workFlowDefStep.getClass().getName(), workFlowStep, getParentStepName(stepDetails),stepDetails.getStepInfo().getName(),econtext,parentBranch.getBranchInfo().getName());
						workFlowDefStep.postexecute(econtext.getWorkFlowContext(), defInitObject);
						logger.debug("Completed definition post-execute on class '{}' for composite-step [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", 
								workFlowDefStep.getClass().getName(), workFlowStep, getParentStepName(stepDetails),stepDetails.getStepInfo().getName(),econtext,parentBranch.getBranchInfo().getName());
					}
					if(workFlowCompositeStep != null) {
						logger.debug("Executing usage post-execute on class '{}' for composite-step [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", 
								workFlowCompositeStep.getClass().getName(), workFlowStep, getParentStepName(stepDetails),stepDetails.getStepInfo().getName(),econtext,parentBranch.getBranchInfo().getName());
						workFlowCompositeStep.postexecute(econtext.getWorkFlowContext(), compositeInitObject);
						logger.debug("Completed usage post-execute on class '{}' for composite-step [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", 
								workFlowCompositeStep.getClass().getName(), workFlowStep, getParentStepName(stepDetails),stepDetails.getStepInfo().getName(),econtext,parentBranch.getBranchInfo().getName());
					}
				}  catch(Exception ex) {
					// A failing hook marks the step ERRORED and returns before the COMPLETED
					// update, so the parent is told either errored or completed, never both.
					logger.error("An error occurred while executing post step execution",ex);
					econtext.logError("During post-execute unhandled error occured - "+ ex);
					econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.ERRORED, null, null, new Date());
					parentCallback.errored(ex);
					return;
				} finally {
					popCurrentStepDetails();
				}
				econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.COMPLETED, null, null, new Date());
				parentCallback.completed();
			} else {
				executeCurrentStep();
			}
		}

		/**
		 * Lets ExecutorUtils decide how to handle a child's failure; when it returns true, the
		 * child at the unchanged current index is scheduled again, otherwise nothing more happens
		 * here.
		 */
		@Override
		public synchronized void errored(Exception exception) {
			if(ExecutorUtils.handleChildStepException(econtext, CompositeStepExecutor.this, exception)) {
				executeCurrentStep();
			}
		}
	}

	/**
	 * Index of the child being run, shared by the callback, updateState and reset; it can exceed
	 * the list size once post-execution begins.
	 */
	private int currentStepIndex = 0;
	private IExecutorCallback parentCallback;
	private ThreadPool threadPool;
	private ExecutionContext econtext;
	private BranchDetails parentBranch;
	private List<StepExecutor> stepExecutors = new ArrayList<StepExecutor>();
	private ICompositeWorkFlowStep<Object> workFlowCompositeStep;
	private ICompositeWorkFlowStep<Object> workFlowDefStep;
	private StepDetails stepDetails;
	/**
	 * Init parameters converted to each hook class's type, reused by both pre-execute and
	 * post-execute.
	 */
	private Object compositeInitObject, defInitObject;
	private CompositeStepExecutorCallback thisStepCallBack = new CompositeStepExecutorCallback();
	
	/**
	 * Builds child executors only when there is no data provider; with a provider the list stays
	 * empty and GroupStepHandler handles the sub-steps.
	 */
	public CompositeStepExecutor(BranchDetails parentBranch,StepDetails parentStep, WorkFlowStep workFlowStep) {
		this.workFlowStep = workFlowStep;
		this.stepDetails = new StepDetails(workFlowStep, parentStep, parentBranch);
		this.parentBranch = parentBranch;
		if(workFlowStep.getDataProvider() == null) {
			List<WorkFlowStep> substeps = workFlowStep.getSubSteps();
			for(WorkFlowStep childStep: substeps) {
				stepExecutors.add(childStep.getExecutionType().toStepExecutor(parentBranch,stepDetails,childStep));
			}
		}
	}

	@Override
	public StepDetails getStepDetails() {
		return stepDetails;
	}
	
	@Override
	public WorkFlowStep getWorkFlowStep() {
		return workFlowStep;
	}
	
	/**
	 * Runs the composite without a data provider: it reports an error through the callback when
	 * there are no children, picks the start index from the saved state, resolves the hook
	 * instances, runs pre-execute and starts the first child.
	 */
	@SuppressWarnings("unchecked")
	private void handleSingleStep(ExecutionContext econtext, IExecutorCallback callback, ThreadPool threadPool) {
		if(stepExecutors == null || stepExecutors.isEmpty()) {
			callback.errored(new IllegalStateException("No substeps found for composite step execution. Composite Step: "+ stepDetails));
			return;
		}
		boolean isPostExecutionState = STATE_POST_EXECUTION.equals(workFlowStep.getStateName()); 
		// A saved state other than the post-execution marker names the child to resume at.
		if(!isPostExecutionState && workFlowStep.getStateName() != null) {
			// resume from the child step recorded in the saved state
			String currentState = workFlowStep.getStateName();
			// Example: children A, B, C with state B give index 1; a state matching no child
			// leaves the index unchanged.
			for(int i=0; i< stepExecutors.size(); i++) {
				if(stepExecutors.get(i).getWorkFlowStep().getName().equals(currentState)) {
					currentStepIndex = i;
					break;
				}
			}
			logger.debug("Starting from state '{}' for composite-step [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", currentState, stepDetails.getStepInfo().getName(), getParentStepName(stepDetails),econtext,parentBranch.getBranchInfo().getName());
		}
		econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.IN_PROGRESS, null, new Date(), null);
		// For a data step, the hook instances come from its parent step rather than from the step
		// itself.
		if(workFlowStep.isDatStep()) {
			workFlowCompositeStep = (ICompositeWorkFlowStep<Object>) econtext.getFactory().getStepInstance(workFlowStep.getParentStep());
			workFlowDefStep = (ICompositeWorkFlowStep<Object>) econtext.getFactory().getStepDefinitionInstance(workFlowStep.getParentStep());
			
		} else {
			workFlowCompositeStep = (ICompositeWorkFlowStep<Object>) econtext.getFactory().getStepInstance(workFlowStep);
			workFlowDefStep = (ICompositeWorkFlowStep<Object>) econtext.getFactory().getStepDefinitionInstance(workFlowStep);
		}
		if(workFlowCompositeStep != null) {
			compositeInitObject = ExecutorUtils.toInitObject(workFlowStep.getInitparam(), workFlowCompositeStep.getClass());
		}
		if(workFlowDefStep != null) {
			defInitObject = ExecutorUtils.toInitObject(workFlowStep.getInitparam(), workFlowDefStep.getClass());
		}
		// These fields must be set before the callback is used, because completed and
		// executeCurrentStep read them.
		this.econtext = econtext;
		this.parentCallback = callback;
		this.threadPool = threadPool;
		if(isPostExecutionState) {
			// Example: with three children the index becomes 3 and completed raises it to 4, which
			// is at least 3, so only the post-execute hooks run and pre-execute is skipped.
			this.currentStepIndex = this.stepExecutors.size();
			this.thisStepCallBack.completed();
			return;
		}
		pushCurrentStepDetails(stepDetails);
		try {
			// Pre-execute runs the usage instance first, then the definition instance.
			if(workFlowCompositeStep != null) {
				logger.debug("Executing usage pre-execute on class '{}' for composite-step [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", 
						workFlowCompositeStep.getClass().getName(), workFlowStep,stepDetails.getStepInfo().getName(), getParentStepName(stepDetails),econtext,parentBranch.getBranchInfo().getName());
				workFlowCompositeStep.preexecute(econtext.getWorkFlowContext(), compositeInitObject);
				logger.debug("Completed usage pre-execute on class '{}' for composite-step [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]",
						workFlowCompositeStep.getClass().getName(), workFlowStep,  stepDetails.getStepInfo().getName(), getParentStepName(stepDetails),econtext,parentBranch.getBranchInfo().getName());
						
			}
			if(workFlowDefStep != null) {
				logger.debug("Executing definition pre-execute on class '{}' for composite-step [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]",
						workFlowDefStep.getClass().getName(), workFlowStep, stepDetails.getStepInfo().getName(), getParentStepName(stepDetails),econtext,parentBranch.getBranchInfo().getName());
				workFlowDefStep.preexecute(econtext.getWorkFlowContext(), defInitObject);
				logger.debug("Completed definition pre-execute on class '{}' for composite-step [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", 
						workFlowDefStep.getClass().getName(), workFlowStep, stepDetails.getStepInfo().getName(), getParentStepName(stepDetails),econtext,parentBranch.getBranchInfo().getName());
				
			}
		} catch(SkipStepException se) {
			// A SkipStepException from either hook marks the step SKIPPED and completes the parent
			// without running any child.
			econtext.logWarning("During pre-execute step is skipped with message - "+ se.getMessage());
			econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.SKIPPED, null, null, new Date());
			parentCallback.completed();
			return;
		} catch(Exception ex) {
			logger.error("An error occurred while executing pre step execution",ex);
			econtext.logError("During pre-execute unhandled error occured - "+ ex);
			econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.ERRORED, null, null, new Date());
			parentCallback.errored(ex);
			return;
		} finally {
			popCurrentStepDetails();
		}
		// Starts the first or resumed child only after both hooks succeed.
		thisStepCallBack.executeCurrentStep();
	}

	@Override
	public void execute(ExecutionContext econtext, IExecutorCallback callback, ThreadPool threadPool) {
		pushCurrentStepDetails(stepDetails);
		this.parentCallback = callback;
		this.threadPool = threadPool;
		try {
			// A step that is not executable is marked SKIPPED and reported completed without
			// resolving hooks or children.
			boolean isStepExecutable = StepUtils.isStepExecutable(workFlowStep, econtext);
			if(!isStepExecutable) {
				econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.SKIPPED, null, null, new Date());
				this.parentCallback.completed();
				return;
			}
			if(workFlowStep.getDataProvider() == null) {
				handleSingleStep(econtext, callback, threadPool);
			} else {
				GroupStepHandler groupStepHandler = new GroupStepHandler(workFlowStep, econtext, parentBranch, stepDetails, threadPool, callback);
				groupStepHandler.handleDynamicExecution(workFlowStep.getDataProvider());
			}
		} catch(Exception e) {
			// Any exception is reported to the parent as errored and also rethrown wrapped in
			// IllegalStateException, so the caller of execute sees it too.
			logger.error("Exection failed during composite-step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", 
					workFlowStep, getParentStepName(stepDetails),econtext,parentBranch.getBranchInfo().getName(), e);
			econtext.logError("Unhandled exception occurred during step execution - "+ e);
			econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.ERRORED, null, null, new Date());
			this.parentCallback.errored(e);
			throw new IllegalStateException(e);
		} finally {
			popCurrentStepDetails();
		}
	}

	@Override
	public void executeAsync(final ExecutionContext econtext, final IExecutorCallback callback, final ThreadPool threadPool) {
		// Runs execute on a pool thread and returns at once.
		threadPool.submit(new Runnable() {
			@Override
			public void run() {
				execute(econtext, callback, threadPool);
			}
		});

	}

	@Override
	public void executeAsyncWithDelay(final ExecutionContext econtext, final IExecutorCallback callback, final ThreadPool threadPool, long delay) {
		// Records the delay in the workflow log, then schedules execute to run after that delay.
		econtext.getWorkFlowContext().logMessage("Executing step: "+workFlowStep.getName()+ " after delay of: "+ delay);
		logger.error("Executing step after {} millSecs [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", 
				delay, workFlowStep, getParentStepName(stepDetails), econtext, parentBranch.getBranchInfo().getName());
		threadPool.schedule(new Runnable() {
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
	public void updateState(String currentStep, String newStep, int newStepIndex, WorkFlowStatus newStatus) {
		// An end date is stamped only for ERRORED or COMPLETED, and a negative newStepIndex keeps
		// the current index.
		Date endedOn = ((newStatus == WorkFlowStatus.ERRORED) || (newStatus == WorkFlowStatus.COMPLETED))? new Date():null;
		econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), newStatus, newStep, null, endedOn);
		if(newStepIndex >= 0)
			currentStepIndex = newStepIndex;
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
		// Each level adds tab to the prefix; with a tab of two spaces, children get two spaces and
		// grandchildren four.
		builder.append(prefix).append(workFlowStep).append("\n");
		if(stepExecutors != null) {
			for(StepExecutor stepExecutor : stepExecutors)
				stepExecutor.buildTree(tab, prefix + tab, builder);
		}
	}

	/**
	 * Needs at least one child, since it reads the first child's name, and uses the econtext
	 * stored by handleSingleStep. It marks every child RESTART_REQUIRED and rewinds the state name
	 * and index to the first child; with restart it reschedules execute after the delay, otherwise
	 * the step is left ERRORED.
	 */
	@Override
	public void reset(long delay,boolean restart) {	
		String startState = stepExecutors.get(0).getWorkFlowStep().getName();
		for(int i = 0; i < stepExecutors.size(); i++){
			econtext.getStateManager().updateStepStatus(stepExecutors.get(i).getWorkFlowStep().getStepId(), 
					WorkFlowStatus.RESTART_REQUIRED, null, null, new Date());
		}
		// Setting the state name to the first child makes the next handleSingleStep resume at
		// index 0 rather than at post-execution.
		workFlowStep.setStateName(startState);
		econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), restart?WorkFlowStatus.RESTART_REQUIRED:WorkFlowStatus.ERRORED, startState, null, new Date());
		currentStepIndex = 0;
		if(restart){
			executeAsyncWithDelay(econtext, parentCallback, threadPool, delay);
		}
	}
	
	
	
}
