package com.syvitra.common.workflow;

import com.syvitra.common.workflow.data.BranchDetails;
import com.syvitra.common.workflow.data.StepDetails;
import com.syvitra.common.workflow.executor.CompositeStepExecutor;
import com.syvitra.common.workflow.executor.SimpleStepExecutor;
import com.syvitra.common.workflow.executor.StepExecutor;

/**
 * Specifies the type of executor for a given step. 
 *
 */
public enum StepExecutionType
{
    /**
     * A simple step executor.
     */
    SIMPLE_STEP_EXECUTOR
    {

        // Simple step executor built from the step, its branch and its parent step.
        @Override
        public StepExecutor toStepExecutor(BranchDetails parentBranch, StepDetails parentStepDetails, WorkFlowStep workFlowStep)
        {
            return new SimpleStepExecutor(workFlowStep, parentBranch, parentStepDetails);
        }
        
    },
        
    /**
     * A composite step executor.
     * This requires the step to also implement {@link ICompositeWorkFlowStep}
     */
    COMPOSITE_STEP_EXECUTOR
    {

        // Composite step executor; the argument order differs from the simple one.
        @Override
        public StepExecutor toStepExecutor(BranchDetails parentBranch, StepDetails parentStepDetails, WorkFlowStep workFlowStep)
        {
            return new CompositeStepExecutor(parentBranch, parentStepDetails, workFlowStep);
        }
        
    };
    
    
    
    /**
     * Each constant builds the executor for a step, given the branch and the parent step details
     * it runs under.
     */
    public abstract StepExecutor toStepExecutor(BranchDetails parentBranch, StepDetails parentStepDetails,  WorkFlowStep workFlowStep );
}
