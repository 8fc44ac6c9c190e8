package com.syvitra.sdp.common.workflow.executor;

import com.syvitra.sdp.common.workflow.ThreadPool;
import com.syvitra.sdp.common.workflow.WorkFlowBranch;
import com.syvitra.sdp.common.workflow.data.ExecutionContext;

/**
 * The Class BranchExecutor.
 *
 */
public abstract class BranchExecutor {

    /**
     * Gets the branch.
     *
     * @return the branch
     */
    public abstract WorkFlowBranch getWorkFlowBranch();
    
    
    /**
     * Execute.
     *
     * @param executionContext the execution context
     * @param executorCallback the executor callback
     * @param threadPool the thread pool
     */
    public abstract void execute(ExecutionContext executionContext, IExecutorCallback executorCallback, ThreadPool threadPool);
    
    /**
     * Execute async.
     *
     * @param executionContext the execution context
     * @param executorCallback the executor callback
     * @param threadPool the thread pool
     */
    public abstract void executeAsync(ExecutionContext executionContext, IExecutorCallback executorCallback, ThreadPool threadPool);
}
