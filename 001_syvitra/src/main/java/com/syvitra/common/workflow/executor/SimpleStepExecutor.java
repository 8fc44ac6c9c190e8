/*
 * Runs a single workflow step. execute resolves the step implementation from the context's
 * factory, converts its init parameter and runs a StepRunnable on the calling thread. The runnable
 * either skips the step, hands it to GroupStepHandler when it has a data provider, or calls the
 * implementation directly, repeating it after the step's repeat delay until it returns true.
 * Outcomes are written to the state manager as step statuses and reported to the parent callback
 * as completed or errored. reset runs the step again using the context, callback and pool saved by
 * the last execute.
 */
package com.syvitra.common.workflow.executor;

import com.syvitra.common.workflow.ISimpleWorkFlowStep;
import com.syvitra.common.workflow.SkipStepException;
import com.syvitra.common.workflow.ThreadPool;
import com.syvitra.common.workflow.WorkFlowStatus;
import com.syvitra.common.workflow.WorkFlowStep;
import com.syvitra.common.workflow.data.BranchDetails;
import com.syvitra.common.workflow.data.ExecutionContext;
import com.syvitra.common.workflow.data.StepDetails;
import com.syvitra.common.workflow.exception.ExecutionFailedException;
import com.syvitra.common.workflow.exception.RestartFromStepException;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleStepExecutor extends StepExecutor {
    private static Logger logger = LogManager.getLogger(SimpleStepExecutor.class);
    /**
     * Keeps state across repeats, because the same instance is rescheduled while the step returns
     * false.
     */
    private class StepRunnable implements Runnable {
        /**
         * Stays true until the first attempt starts, so IN_PROGRESS and the start date are
         * recorded once, however many times the step repeats.
         */
        private boolean firstTime = true;

        /**
         * Runs one attempt and decides how it ends: executed becomes true on completion, a skip or
         * a handled failure, and error holds the exception to report. If neither happens, the step
         * returned false and is rescheduled.
         */
        private void handleSingleExecution() throws Exception {
            boolean executed = false;
            RuntimeException error = null;
            try {
                if (firstTime) {
                    logger.debug("Started step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", 
                                 workFlowStep, getParentStepName(stepDetails), econtext, parentBranch.getBranchInfo().getName());
                    econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.IN_PROGRESS, null, new Date(), null);
                    firstTime = false;
                }
                logger.debug("Executing step: {}", stepDetails);
                // If the step returns true it is completed,
                // otherwise the same step execution is repeated
                if (iworkFlowStep.execute(econtext.getWorkFlowContext(), initObject)) {
                    logger.debug("Updating step {} as COMPLETED", workFlowStep);
                    econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.COMPLETED, null, null, new Date());
                    executed = true;
                    logger.debug("Completed step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", 
                                 workFlowStep, getParentStepName(stepDetails), econtext, parentBranch.getBranchInfo().getName());
                }
            } catch (SkipStepException e) {
                econtext.logWarning("Step is skipped with message - "  + e.getMessage());
                econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.SKIPPED, null, null, new Date());
                executed = true;
                logger.debug("Skip-step occurred during step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", 
                             workFlowStep, getParentStepName(stepDetails), econtext, parentBranch.getBranchInfo().getName());
            } catch (RestartFromStepException e) {
                econtext.logWarning("Requested for restart from step '" + e.getFromStep() + "' with message - "  + e.getMessage());
                error = e;
                econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.RESTART_REQUIRED, null, null, new Date());
                executed = true;
                logger.debug("Restart-from-step-exection occurred during step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]",
                             workFlowStep, getParentStepName(stepDetails), econtext, parentBranch.getBranchInfo().getName());
            } catch (ExecutionFailedException efe) {
                econtext.logError("Step execution failed with message [Restart requested from: '" + efe.getFromStep() + "'] - " + efe.getMessage());
                error = efe;
                econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.ERRORED, null, null, new Date());
                executed = true;
                logger.error("Exection failed during step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", 
                             workFlowStep, getParentStepName(stepDetails), econtext, parentBranch.getBranchInfo().getName(), efe);
            } catch (RuntimeException e) {
                econtext.logError("Unhandled error occurred - " + e);
                error = e;
                econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.ERRORED, null, null, new Date());
                executed = true;
                logger.error("Exception occurred during step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", 
                             workFlowStep, getParentStepName(stepDetails), econtext, parentBranch.getBranchInfo().getName(), e);
            }
            // One completed or errored call is made for a finished attempt; nothing is sent while
            // the step keeps returning false.
            if (executed) {
                if(error == null) {
                    parentCallback.completed();
                } else {
                    parentCallback.errored(error);
                }
                return;
            }
            logger.debug("As step is not completed re-scheduling step {} after {} millis", workFlowStep, workFlowStep.getRepeatDelay());
            // Reschedules this same runnable, with firstTime already false, after the step's
            // repeat delay in milliseconds; a delay of 500 polls the step about twice a second
            // until it returns true.
            threadPool.schedule(this, workFlowStep.getRepeatDelay(), TimeUnit.MILLISECONDS);
        }

        @Override
        public void run() {
            // Pushed first and popped in finally, so code running inside the step can read its
            // details through getCurrentStep, and the thread's stack is restored even when the
            // step throws.
            pushCurrentStepDetails(stepDetails);
            try {
                // Checked on every run, repeats included; a step that is not executable is marked
                // SKIPPED and reported as completed, not as an error.
                boolean isStepExecutable = StepUtils.isStepExecutable((workFlowStep), econtext);
                if (!isStepExecutable) {
                    econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.SKIPPED, null, null, new Date());
                    parentCallback.completed();
                    return;
                }
                if(!firstTime) {
                    logger.debug("Re-executing step: {}", stepDetails);
                }
                // With a data provider, the work and the report to the parent callback are handed
                // to GroupStepHandler; otherwise the step runs a single attempt here.
                if(workFlowStep.getDataProvider() == null) {
                    handleSingleExecution();
                } else {
                    GroupStepHandler groupStepHandler = new GroupStepHandler(workFlowStep, econtext,
                                                                             parentBranch, stepDetails, 
                                                                             threadPool, parentCallback);
                    groupStepHandler.handleDynamicExecution(workFlowStep.getDataProvider());
                }
            } catch (Exception e) {
                logger.error("Exection failed during step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", 
                             workFlowStep, getParentStepName(stepDetails), econtext, parentBranch.getBranchInfo().getName(), e);
                econtext.logError("Unhandled exception occurred during step execution - " + e);
                econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.ERRORED, null, null, new Date());
                parentCallback.errored(e);
            } finally {
                popCurrentStepDetails();
            }
        }
    }
    private WorkFlowStep workFlowStep;
    /**
     * Resolved in execute; for a data step this is the implementation of its parent step.
     */
    private ISimpleWorkFlowStep<Object> iworkFlowStep;
    private ExecutionContext econtext;
    private BranchDetails parentBranch;
    private StepDetails stepDetails;
    /**
     * Converted from the step's init parameter for the implementation class, and passed on every
     * call to the step.
     */
    private Object initObject = null;
    private IExecutorCallback parentCallback;
    private ThreadPool threadPool;

    /**
     * Only builds the step details that link this step to its parent step and branch; the
     * implementation, context and callback are set later by execute.
     */
    public SimpleStepExecutor(WorkFlowStep workFlowStep, BranchDetails parentBranch,
                              StepDetails parentStepDetails) {
        this.workFlowStep = workFlowStep;
        this.parentBranch = parentBranch;
        this.stepDetails = new StepDetails(workFlowStep, parentStepDetails, parentBranch);
    }

    @Override
    public StepDetails getStepDetails() {
        return stepDetails;
    }

    @Override
    public void execute(ExecutionContext econtext, IExecutorCallback callback, ThreadPool threadPool) {
        this.econtext = econtext;
        this.parentCallback = callback;
        this.threadPool = threadPool;
        try {
            // A data step runs its parent step's implementation, so the factory is asked for that
            // one.
            if (workFlowStep.isDatStep()) {
                iworkFlowStep = (ISimpleWorkFlowStep<Object>) econtext.getFactory().getStepInstance(workFlowStep.getParentStep());
            } else {
                iworkFlowStep = (ISimpleWorkFlowStep<Object>) econtext.getFactory().getStepInstance(workFlowStep);
            }
            initObject = ExecutorUtils.toInitObject(workFlowStep.getInitparam(), iworkFlowStep.getClass());
            StepRunnable stepRunnable = new StepRunnable();
            // The first attempt runs on the calling thread; only repeats are scheduled on the
            // pool.
            stepRunnable.run();
            return;
        } catch (Exception ex) {
            logger.error("Exection failed during step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", 
                         workFlowStep, getParentStepName(stepDetails), econtext, parentBranch.getBranchInfo().getName(), ex);
            econtext.logError("Unhandled exception occurred during step execution - " + ex);
            econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.ERRORED, null, null, new Date());
            callback.errored(ex);
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public void executeAsync(final ExecutionContext econtext, final IExecutorCallback callback, final ThreadPool threadPool) {
        // Runs execute as a pool task so the caller does not wait for the first attempt.
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                SimpleStepExecutor.this.execute(econtext, callback, threadPool);
            }
        });
    }

    @Override
    public WorkFlowStep getWorkFlowStep() {
        return workFlowStep;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Executor [");
        builder.append(workFlowStep);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public void buildTree(String tab, String prefix, StringBuilder builder) {
        builder.append(prefix).append(workFlowStep).append("\n");
    }

    @Override
    public void executeAsyncWithDelay(final ExecutionContext econtext,
                                      final IExecutorCallback callback,
                                      final ThreadPool threadPool,
                                      long delay) {
        logger.error("Executing step after {} millSecs [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]", 
                     delay, workFlowStep, getParentStepName(stepDetails), econtext, parentBranch.getBranchInfo().getName());
        threadPool.schedule(new Runnable() {
            @Override
            public void run() {
                SimpleStepExecutor.this.execute(econtext, callback, threadPool);
            }
        }, delay);
    }

    @Override
    public void reset(long delay, boolean restart) {
        econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), 
                                                    restart ? WorkFlowStatus.RESTART_REQUIRED: WorkFlowStatus.ERRORED, 
                                                    null, null, new Date());
        if(restart) {
            executeAsyncWithDelay(econtext, parentCallback, threadPool, delay);
        }
    }
}
