/*
 * Maps each step execution type to the StepExecutor built for a step from its parent branch and
 * parent step details; callers pick a constant and call toStepExecutor.
 */
package com.syvitra.sdp.common.workflow;

import com.syvitra.sdp.common.workflow.data.BranchDetails;
import com.syvitra.sdp.common.workflow.data.StepDetails;
import com.syvitra.sdp.common.workflow.executor.CompositeStepExecutor;
import com.syvitra.sdp.common.workflow.executor.SimpleStepExecutor;
import com.syvitra.sdp.common.workflow.executor.StepExecutor;

public enum StepExecutionType {

    SIMPLE_STEP_EXECUTOR {
        @Override
        public StepExecutor toStepExecutor(BranchDetails parentBranch, StepDetails parentStepDetails, WorkFlowStep workFlowStep) {
            // SimpleStepExecutor takes the step first, while CompositeStepExecutor below takes the
            // parent branch first; keep each constructor's argument order when editing these
            // constants.
            return new SimpleStepExecutor(workFlowStep, parentBranch, parentStepDetails);
        }
    },
    COMPOSITE_STEP_EXECUTOR {

        @Override
        public StepExecutor toStepExecutor(BranchDetails parentBranch, StepDetails parentStepDetails, WorkFlowStep workFlowStep) {
            return new CompositeStepExecutor(parentBranch, parentStepDetails, workFlowStep);
        }
    };

    public abstract StepExecutor toStepExecutor(BranchDetails parentBranch, StepDetails parentStepDetails, WorkFlowStep workFlowStep);
}
