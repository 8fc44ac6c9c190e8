/*
 * Runs one workflow branch's steps in list order, one at a time, on a thread pool. The constructor
 * turns each step into a StepExecutor, and execute picks the starting step, resuming from the
 * branch's recorded current state. After that the inner callback drives the loop: each scheduled
 * run records the branch as in progress and starts one step, and the step reports back through
 * completed or errored. completed advances the index until the last step finishes, then tells the
 * parent callback. currentStepIndex and lastStepName are state shared between these callbacks and
 * updateState, which can move the branch to another step.
 */
package com.syvitra.common.workflow.executor;

import com.syvitra.common.workflow.ThreadPool;
import com.syvitra.common.workflow.WorkFlowBranch;
import com.syvitra.common.workflow.WorkFlowStatus;
import com.syvitra.common.workflow.WorkFlowStep;
import com.syvitra.common.workflow.data.BranchDetails;
import com.syvitra.common.workflow.data.ExecutionContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleBranchExecutor extends AbstractBranchExecutor implements IChildStepContainer {
    private static Logger logger = LogManager.getLogger(SimpleBranchExecutor.class);

    /**
     * Built once in the constructor in the same order as the branch's steps; currentStepIndex
     * indexes into it.
     */
    private List<StepExecutor> stepExecutors;

    /**
     * A single instance is passed to every step of this branch, and each completed call advances
     * this executor's index by one step.
     */
    private class SimpleBranchExecutorCallback implements IExecutorCallback {
        /**
         * Runs the step at currentStepIndex as a pool task scheduled with a delay of 10, so the
         * calling thread, often the one of the step that just finished, returns before the next
         * step starts.
         */
        public void executeCurrentStep() {
            threadPool.schedule(new Runnable() {
                @Override
                public void run() {
                    StepExecutor nextStepExecutor = stepExecutors.get(currentStepIndex);
                    logger.debug("Branch {} executing step: {}", workFlowBranch, nextStepExecutor);
                    // Records the branch as in progress, passing the step about to run and the
                    // previous step's name along with a start date.
                    econtext.getStateManager().updateBranchStatus(workFlowBranch.getBranchId(), 
                                                                  WorkFlowStatus.IN_PROGRESS, 
                                                                  nextStepExecutor.getWorkFlowStep().getName(), 
                                                                  lastStepName, new Date(), null);
                    // Set after the status update above, which still records the previous step as
                    // the last one, and before the step runs, so a step that calls back at once
                    // already finds it for the next step.
                    lastStepName = nextStepExecutor.getWorkFlowStep().getName();
                    nextStepExecutor.execute(econtext, thisBranchCallback, threadPool);
                }
            }, 10);
        }

        @Override
        public void completed() {
            // Captured before the increment, and used only for the log message below.
            StepExecutor currentExecutor = stepExecutors.get(currentStepIndex);
            ++currentStepIndex;
            // Past the last step: with three steps, completing index 2 makes the index 3, which
            // marks the branch COMPLETED with an end date and hands control back to the parent
            // callback.
            if (currentStepIndex >= stepExecutors.size()) {
                logger.debug("Completed branch '{}' of execution - {}", branchDetails.getBranchInfo().getName(), econtext);
                econtext.getStateManager().updateBranchStatus(workFlowBranch.getBranchId(), WorkFlowStatus.COMPLETED, null, null, null, new Date());
                workFlowCallback.completed();
                return;
            }
            StepExecutor nextExecutor = stepExecutors.get(currentStepIndex);
            logger.debug("Branch {} completed step {} moving to next step - {}", workFlowBranch, currentExecutor, nextExecutor);
            executeCurrentStep();
        }

        @Override
        public void errored(Exception exception) {
            // handleChildStepException decides whether to go on; when it returns true, the step at
            // currentStepIndex as it stands at that point is run again.
            if(ExecutorUtils.handleChildStepException(econtext, SimpleBranchExecutor.this, exception)) {
                executeCurrentStep();
            }
        }
    }

    /**
     * Position of the step that is running or about to run; it starts at 0 and is moved by execute
     * when resuming, by completed and by updateState.
     */
    private int currentStepIndex = 0;
    private IExecutorCallback workFlowCallback;
    private ThreadPool threadPool;
    private ExecutionContext econtext;
    private WorkFlowBranch workFlowBranch;
    private BranchDetails branchDetails;

    /**
     * Name of the step run before the current one, reported as the previous step in status
     * updates; it is seeded from the branch's recorded previous state so a resumed branch keeps
     * its history.
     */
    private String lastStepName = null;
    private SimpleBranchExecutorCallback thisBranchCallback = new SimpleBranchExecutorCallback();

    /**
     * Throws IllegalStateException if any step cannot be turned into an executor, so a branch is
     * never built with only some of its steps; each step gets this branch's details and a null
     * parent step.
     */
    public SimpleBranchExecutor(WorkFlowBranch wbranch) {
        this.workFlowBranch = wbranch;
        List<WorkFlowStep> workFlowsteps = wbranch.getSteps();
        stepExecutors = new ArrayList<StepExecutor>();
        this.branchDetails = new BranchDetails();
        branchDetails.setBranchInfo(wbranch);
        lastStepName = wbranch.getPreviousState();
        for (WorkFlowStep step : workFlowsteps) {
            try {
                StepExecutor  stepExecutor = step.getExecutionType().toStepExecutor(branchDetails, null, step);
                stepExecutors.add(stepExecutor);
            } catch (Exception e) {
                throw new IllegalStateException("An exception occured while instantiating step executors", e);
            }
        }
    }

    public void execute(ExecutionContext econtext, IExecutorCallback callback, ThreadPool threadPool) {
        branchDetails.setWorkFlowInfo(econtext.getWorkFlowExecution());
        // A branch already marked COMPLETED reports completion at once, without running any step
        // or storing the context.
        if (workFlowBranch.getStatus() == WorkFlowStatus.COMPLETED) {
            logger.debug("Found branch '{}' of execution '{}' already completed. Hence skipping the execution", branchDetails.getBranchInfo().getName(), econtext);
            callback.completed();
            return;
        }
        if (logger.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder();
            for (StepExecutor stepExecutor : stepExecutors) {
                stepExecutor.buildTree("\t", "\t", builder);
            }
            logger.debug("Branch {} getting started with following execution plan: \n{}", workFlowBranch, builder);
        }
        // Resume: with steps a, b, c and current state "b", the index becomes 1 and a is not run
        // again; a name that matches no step leaves the index unchanged.
        if (workFlowBranch.getCurrentState() != null) {
            // Find the state index
            for (int i = 0; i < stepExecutors.size(); ++i) {
                if (stepExecutors.get(i).getWorkFlowStep().getName().equals(workFlowBranch.getCurrentState())) {
                    currentStepIndex = i;
                    break;
                }
            }
        }
        // These are stored before the first step is scheduled because the scheduled task and the
        // callbacks read these fields.
        this.econtext = econtext;
        this.workFlowCallback = callback;
        this.threadPool = threadPool;
        logger.debug("Started branch '{}' of execution - {}", branchDetails.getBranchInfo().getName(), econtext);
        thisBranchCallback.executeCurrentStep();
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
        return workFlowCallback;
    }

    @Override
    public void updateState(String currentStep, String newStep,
                            int newStepIndex, WorkFlowStatus newStatus) {
        // Only ERRORED and COMPLETED get an end date; every other status passes null for it.
        Date endedOn = (newStatus == WorkFlowStatus.ERRORED) || 
            (newStatus == WorkFlowStatus.COMPLETED) ? new Date() : null;
        econtext.getStateManager().updateBranchStatus(workFlowBranch.getBranchId(),
                                                      newStatus, newStep, 
                                                      currentStep, null, endedOn);
        // A negative index only writes the status; a non-negative one also moves the branch, so
        // the next executeCurrentStep runs that step, with currentStep recorded as its
        // predecessor.
        if(newStepIndex >= 0) {
            currentStepIndex = newStepIndex;
            lastStepName = currentStep;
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
        StringBuilder builder = new StringBuilder();
        builder.append("Branch [");
        builder.append("Name: ").append(getName());
        builder.append("]");
        return builder.toString();
    }
}
