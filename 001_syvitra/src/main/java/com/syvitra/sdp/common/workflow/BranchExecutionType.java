/*
 * Maps each branch execution type to the BranchExecutor that runs a branch, given the branch and
 * its parent branch details. Because toBranchExecutor is abstract, any new constant must override
 * it to say which executor it builds.
 */
package com.syvitra.sdp.common.workflow;

import com.syvitra.sdp.common.workflow.data.BranchDetails;
import com.syvitra.sdp.common.workflow.executor.BranchExecutor;
import com.syvitra.sdp.common.workflow.executor.ParallelBranchExecutor;
import com.syvitra.sdp.common.workflow.executor.SimpleBranchExecutor;

public enum BranchExecutionType {

    SEQUENTIAL_BRANCH_EXECUTOR {
        @Override
        public BranchExecutor toBranchExecutor(WorkFlowBranch workFlowBranch, BranchDetails parentBranchDetails) {
            return new SimpleBranchExecutor(workFlowBranch, parentBranchDetails);
        }
    },
    PARALLEL_BRANCH_EXECUTOR {
        @Override
        public BranchExecutor toBranchExecutor(WorkFlowBranch workFlowBranch, BranchDetails parentBranchDetails) {
            return new ParallelBranchExecutor(workFlowBranch, parentBranchDetails);
        }
    };

    public abstract BranchExecutor toBranchExecutor(WorkFlowBranch workFlowBranch, BranchDetails parentBranchDetails);
}
