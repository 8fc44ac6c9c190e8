/*
 * Base type for step executors; it also keeps a per-thread stack of the step details being run.
 * Subclasses push their details before running a step and pop them afterwards, so getCurrentStep
 * returns the innermost running step on the calling thread, or null when none is running.
 */
package com.syvitra.common.workflow.executor;

import com.syvitra.common.workflow.ThreadPool;
import com.syvitra.common.workflow.WorkFlowStep;
import com.syvitra.common.workflow.data.ExecutionContext;
import com.syvitra.common.workflow.data.StepDetails;

public abstract class StepExecutor {
    /**
     * Node of a linked stack: each push wraps the new details around the previous top.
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
     * Each thread has its own stack, so steps running on different pool threads do not see each
     * other's details.
     */
    private static ThreadLocal<StepDetailsObject> stepDetailsThreadLocal = new ThreadLocal<StepDetailsObject>();

    protected static void pushCurrentStepDetails(StepDetails stepDetails) {
        StepDetailsObject currentObj = stepDetailsThreadLocal.get();
        stepDetailsThreadLocal.set(new StepDetailsObject(stepDetails, currentObj));
    }

    /**
     * Popping an empty stack does nothing; after the last node is popped the thread-local holds
     * null again.
     */
    protected static void popCurrentStepDetails() {
        StepDetailsObject currentStepDetails = stepDetailsThreadLocal.get();
        if(currentStepDetails == null) {
            return;
        }
        stepDetailsThreadLocal.set(currentStepDetails.prevStepDetails);
    }

    public static StepDetails getCurrentStep() {
        StepDetailsObject currentStepDetails = stepDetailsThreadLocal.get();
        if(currentStepDetails == null) {
            return null;
        }
        return currentStepDetails.stepDetails;
    }

    /**
     * Returns null for a step with no parent step, such as a step built directly for a branch.
     */
    protected String getParentStepName(StepDetails stepDetails) {
        StepDetails parentStepDetails = stepDetails.getParentStepDetails();
        if(parentStepDetails == null) {
            return null;
        }
        return parentStepDetails.getStepInfo().getName();
    }

    /**
     * As SimpleBranchExecutor uses it, an executor reports the step's end through
     * callback.completed or callback.errored rather than through a return value.
     */
    public abstract void execute(ExecutionContext econtext, IExecutorCallback callback,
                                 ThreadPool threadPool);
    public abstract void executeAsync(ExecutionContext econtext, 
                                      IExecutorCallback callback, 
                                      ThreadPool threadPool);
    public abstract WorkFlowStep getWorkFlowStep();
    public abstract StepDetails getStepDetails();
    public abstract void buildTree(String tab, String prefix, StringBuilder builder);
    public abstract void executeAsyncWithDelay(ExecutionContext econtext, 
                                               IExecutorCallback callback, 
                                               ThreadPool threadPool,
                                               long delay);
    public abstract void reset(long delay, boolean restart);
}
