package com.syvitra.sdp.common.workflow.executor;

import com.syvitra.sdp.common.test.IWorkFlowListener;
import com.syvitra.sdp.common.workflow.ISimpleWorkFlowStep;
import com.syvitra.sdp.common.workflow.ThreadPool;
import com.syvitra.sdp.common.workflow.WorkFlowBranch;
import com.syvitra.sdp.common.workflow.WorkFlowStatus;
import com.syvitra.sdp.common.workflow.WorkFlowStep;
import com.syvitra.sdp.common.workflow.data.ExecutionContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This performs the execution of all {@link WorkFlowBranch} involved in
 * the work-flow execution. It cycles through the {@link BranchExecutor}
 * associated with each {@link WorkFlowBranch} and executes them one after another.
 */
public class WorkFlowExecutor {
    private static Logger logger = LogManager.getLogger(WorkFlowExecutor.class);
    /**
     * Executors for the branches of this work-flow execution, in execution order.
     */
    private List<BranchExecutor> branchExecutors;

    /**
     * Callback handed to each branch executor; moves on to the next branch when
     * one completes and reports the overall outcome to the work-flow callback
     * and listener.
     */
    private class WorkFlowExecutorCallback implements IExecutorCallback {

        /**
         * Runs on whichever thread finishes the current branch; the index is shared and not
         * synchronized, so it relies on branches finishing one at a time. An already-completed
         * branch that is skipped calls back here too, advancing past it.
         */
        @Override
        public void completed() {
            // Set to the next index when the completed method is invoked.
            currentBranchIndex++;
            try {
                // When the current branch index is greater than number of branch executors
                // means all of the branches associated with the work flow have been executed
                // successfully.
                if (currentBranchIndex >= branchExecutors.size()) {
                    logger.debug("Completed execution of work-flow-execution with execution id: {}",
                            econtext.getWorkFlowContext().getExecutionId());
                    econtext.getStateManager()
                            .updateWorkFlowStatus(econtext.getWorkFlowExecution().getExecutionId(),
                                    WorkFlowStatus.COMPLETED, null, new Date(), null, false);
                    if (workflowCallback != null) {
                        workflowCallback.completed();
                    }
                    if (workFlowListener != null) {
                        workFlowListener.completed(econtext.getExecutionId());
                    }
                } else {
                    // Schedule the next branch on the thread pool.
                    executeCurrentBranch();
                }
            } catch (RuntimeException e) {
                logger.error("An error occurred while executing workflow execution: " + econtext, e);
                // Wraps the failure so the thread that ran the branch sees it; the work-flow
                // status is not set to ERRORED on this path.
                throw new IllegalStateException(
                        "An exception occured while executing workflow with execution-id: " + econtext.getWorkFlowContext().getExecutionId(), e);
            }
        }

        /**
         * Marks the work-flow execution as errored and notifies the callback and
         * listener. The exception may be null.
         */
        @Override
        public void errored(Exception exception) {
            try {
                if (exception != null) {
                    logger.error("An error occurred during workflow execution", exception);
                }
                // The errored status records the branch name that was current when the failure
                // happened, so a later resume can tell where it stopped.
                econtext.getStateManager().updateWorkFlowStatus(econtext.getWorkFlowExecution().getExecutionId(),
                        WorkFlowStatus.ERRORED, null, new Date(), econtext.getWorkFlowExecution().getCurrentState(), false);
                // Marked only after the status update; if that update throws, the context is never
                // marked and the callbacks are skipped.
                econtext.markAsErroring();
                if (workflowCallback != null) {
                    workflowCallback.errored(exception);
                }
                if (workFlowListener != null) {
                    workFlowListener.errored(econtext.getExecutionId());
                }
            } catch (RuntimeException ex) {
                logger.error("An error occurred while executing workflow execution: " + econtext, ex);
                throw new IllegalStateException(
                        "An exception occured while executing workflow with execution-id: " + econtext.getWorkFlowContext().getExecutionId(), ex);
            }
        }

        @Override
        public void restartRequired() {
            // A branch needing a restart is treated as an error with no exception, so only the
            // status change and the notifications happen.
            errored(null);

        }

        /**
         * This method is invoked when we invoke a Stop request on a work-flow instance.
         */
        @Override
        public void stopped() {
            // Unlike completed and errored, this is not wrapped, so a failure here propagates to
            // the caller and the callbacks are skipped.
            econtext.getStateManager().workflowStopped(econtext.getWorkFlowExecution().getExecutionId());
            if (workflowCallback != null) {
                workflowCallback.stopped();
            }
            if (workFlowListener != null) {
                workFlowListener.stopped(econtext.getExecutionId());
            }
        }

        /**
         * Schedules the branch at the current branch index on the thread pool.
         */
        public void executeCurrentBranch() {
            // Picks the branch executor at the current branch index and
            // schedules a runnable on the pool that executes it.
            final BranchExecutor currentExecutor = branchExecutors.get(currentBranchIndex);
            // The branch to schedule is read now only for the task name; the runnable reads the
            // index again when it runs, after the 10-microsecond delay.
            threadPool.schedule(econtext.getWorkFlowContext().getExecutionId(),
                    "Branch-" + currentExecutor.getWorkFlowBranch().getBranchId(), new Runnable() {

                        @Override
                        public void run() {
                            final BranchExecutor currentExecutor = branchExecutors.get(currentBranchIndex);
                            WorkFlowStatus currentBranchStatus = currentExecutor.getWorkFlowBranch().getStatus();
                            // A branch that is already completed is skipped and the
                            // remaining branches are continued.
                            if (currentBranchStatus == WorkFlowStatus.COMPLETED) {
                                logger.debug("Skipping the execution of branch: {} as it is already completed",
                                        currentExecutor.getWorkFlowBranch().getName());
                                // Skipping calls completed() directly on the pool thread, so a run
                                // of already-completed branches advances one branch per scheduled
                                // task.
                                completed();
                            } else {
                                // Record the branch as the current state and mark the execution in progress.
                                econtext.getWorkFlowExecution().setCurrentState(currentExecutor.getWorkFlowBranch().getName());
                                // The branch name is set on the execution first, then persisted as
                                // IN_PROGRESS, before the branch starts.
                                econtext.getStateManager().updateWorkFlowStatus(econtext.getWorkFlowExecution().getExecutionId(),
                                        WorkFlowStatus.IN_PROGRESS, null, new Date(), currentExecutor.getWorkFlowBranch().getName(), false);
                                currentExecutor.execute(econtext, WorkFlowExecutorCallback.this, threadPool);
                            }
                        }
                    }, 10, TimeUnit.MICROSECONDS);
        }
    }

    private int currentBranchIndex = 0;
    private ExecutionContext econtext;
    private ThreadPool threadPool;
    private IExecutorCallback workflowCallback;
    private IWorkFlowListener workFlowListener;
    /**
     * Optional step run before the first branch.
     */
    private WorkFlowStep initStep;

    /**
     * One branch executor is built per branch, in branch order; the index into this list is the
     * execution position.
     */
    public WorkFlowExecutor(ExecutionContext econtext) {
        this.econtext = econtext;
        initStep = econtext.getWorkFlowExecution().getInitStep();
        List<WorkFlowBranch> workFlowBranches = econtext.getWorkFlowExecution().getBranches();
        branchExecutors = new ArrayList<>();
        for (WorkFlowBranch branch : workFlowBranches) {
            branchExecutors.add(branch.getExecutionType().toBranchExecutor(branch, null));
        }
    }

    public void execute(ThreadPool threadPool, IExecutorCallback callback, Date resumedOn, IWorkFlowListener listener) {
        workflowCallback = callback;
        this.threadPool = threadPool;
        this.workFlowListener = listener;
        WorkFlowExecutorCallback branchCallback = new WorkFlowExecutorCallback();
        logger.debug("Started execution of work-flow-execution with execution id: {}",
                econtext.getWorkFlowContext().getExecutionId());
        // The init step runs on the calling thread before any branch is scheduled; a failure marks
        // the work-flow errored and no branch runs.
        if (initStep != null) {
            // Invoke the init step
            ISimpleWorkFlowStep<Object> simpleStep = (ISimpleWorkFlowStep<Object>) econtext.getFactory()
                    .getStepInstance(econtext.getWorkFlowContext(), initStep);
            try {
                Object initObject = ExecutorUtils.toInitObject(econtext, initStep.getInitparam(), simpleStep.getClass());
                simpleStep.execute(econtext.getWorkFlowContext(), initObject);
            } catch (Exception e) {
                branchCallback.errored(e);
                return;
            }
        }
        // Starts at index 0 and skips any branches already COMPLETED, which lets a resumed
        // execution carry on where it stopped.
        branchCallback.executeCurrentBranch();
    }
}
