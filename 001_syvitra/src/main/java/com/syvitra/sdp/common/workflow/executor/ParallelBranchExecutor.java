/*
 * Runs a workflow node's child branches concurrently on a thread pool or one after another, per
 * the node's parallel-execute condition (parallel when absent), then reports the outcome to the
 * caller's callback. execute builds executors for children not yet COMPLETED and keeps the
 * context, pool and caller callback in fields the inner callbacks read later. In parallel mode
 * each child reports into a shared status map and the node finishes once every child has one. In
 * sequential mode one callback walks the executor list by index, starting each child after the
 * previous completes and passing any other outcome straight up.
 */
package com.syvitra.sdp.common.workflow.executor;

import com.syvitra.sdp.common.workflow.ThreadPool;
import com.syvitra.sdp.common.workflow.WorkFlowBranch;
import com.syvitra.sdp.common.workflow.WorkFlowCondition;
import com.syvitra.sdp.common.workflow.WorkFlowStatus;
import com.syvitra.sdp.common.workflow.data.BranchDetails;
import com.syvitra.sdp.common.workflow.data.ExecutionContext;
import com.syvitra.sdp.common.workflow.data.WorkFlowInfoFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Branch task node that has steps within child branches. 
 * The child branches are executed in parallel, or one after another when the parallel execute condition evaluates to false */
public class ParallelBranchExecutor extends BranchExecutor {

    private static Logger logger = LogManager.getLogger(ParallelBranchExecutor.class);

    /**
     * Node definition whose sub-branches are run; its own status decides whether execute skips
     * everything.
     */
    private WorkFlowBranch workFlowBranch;
    
    /**
     * Assigned in execute and read by both inner callbacks, so no callback may fire before execute
     * has stored it.
     */
    private ExecutionContext econtext;
    
    /** The parent branch details*/
    private BranchDetails parentBranchDetails;

    /**
     * Built in the constructor to link this branch to its parent's details, and handed to every
     * child executor as that child's parent.
     */
    private BranchDetails branchDetails;

    /** Inner class that receives the callback for each child branch executed in parallel */
    private class ParallelBranchExecutorCallback implements IExecutorCallback  {

        /**
         * Its name is the key under which this child's outcome is stored in branchToStatus.
         */
        private WorkFlowBranch currentBranch;

        public ParallelBranchExecutorCallback(WorkFlowBranch currentBranch, BranchExecutor branchExecutor) {
            this.currentBranch = currentBranch;
        }
        
        @Override
        public synchronized void completed() {
            String parentBranchName = null;
            // The parent name is looked up for the log line alone and stays null when there is no
            // parent or parent info.
            if (parentBranchDetails != null && parentBranchDetails.getBranchInfo() != null) {
                parentBranchName = parentBranchDetails.getBranchInfo().getName();
            }
            logger.debug(
                    "Completed branch execution [Branch: {}, Parent Branch: {}, Work Flow: {}]",
                    currentBranch.getName(), parentBranchName, econtext);
            // mark the child branch as completed. Only the last child to report finishes the node;
            // earlier calls return early inside checkForComplete.
            setStatus(currentBranch.getName(), WorkFlowStatus.COMPLETED);
        }
        @Override
        public synchronized void errored(Exception exception) {
            String parentBranchName = null;
            if (parentBranchDetails != null && parentBranchDetails.getBranchInfo() != null) {
                parentBranchName = parentBranchDetails.getBranchInfo().getName();
            }
            logger.error(
                    "Branch execution errored out [Branch: {}, Parent Branch: {}, Work Flow: {}]",
                    currentBranch.getName(), parentBranchName, econtext, exception);
            // The context is marked before the status is recorded, so it is already marked when
            // checkForComplete may report the node's failure.
            econtext.markAsErroring();
            setStatus(currentBranch.getName(), WorkFlowStatus.ERRORED);
        }
        @Override
        public synchronized void restartRequired() {
            String parentBranchName = null;
            if (parentBranchDetails != null && parentBranchDetails.getBranchInfo() != null) {
                parentBranchName = parentBranchDetails.getBranchInfo().getName();
            }
            logger.error(
                    "Marking branch execution restart required [Branch: {}, Parent Branch: {}, Work Flow: {}]",
                    currentBranch.getName(), parentBranchName, econtext);
            setStatus(currentBranch.getName(), WorkFlowStatus.RESTART_REQUIRED);
        }
        @Override
        public void stopped() {
            String parentBranchName = null;
            if (parentBranchDetails != null && parentBranchDetails.getBranchInfo() != null) {
                parentBranchName = parentBranchDetails.getBranchInfo().getName();
            }
            logger.error(
                    "Branch execution stopped [Branch: {}, Parent Branch: {}, Work Flow: {}]",
                    currentBranch.getName(), parentBranchName, econtext);
            // Recorded like the other outcomes; a single STOPPED child makes the whole node report
            // stopped once all children have reported.
            setStatus(currentBranch.getName(), WorkFlowStatus.STOPPED);
        }
        
    }

    /** Inner class that receives the callback for each child branch executed in sequential fashion */
    private class SequentialBranchExecutorCallback implements IExecutorCallback  {

        public void executeCurrentBranch() {
            // Each step runs as a pool task tagged with the execution id, so moving to the next
            // child happens on a pool thread rather than inside the finished child's call.
            threadPool.schedule(econtext.getWorkFlowContext()
                    .getExecutionId(), "PBranch-" + workFlowBranch.getBranchId(), new Runnable() {
                        @Override
                        public void run() {
                            // With no children, completed() raises the index from 0 to 1, which is
                            // at least the size 0, so the node completes at once.
                            if (childBranchExecutors.isEmpty()) {
                                logger.debug(
                                        "Branch {} skipping the execution of current branch as no executable child branches are found.",
                                        workFlowBranch);
                                completed();
                                return;
                            }else {
                                // completed() has already advanced currentBranchIndex before
                                // scheduling this task, so this fetches the next child to run.
                                BranchExecutor nextBranchExecutor = childBranchExecutors.get(currentBranchIndex);
                                // A child already COMPLETED or SKIPPED is not run; calling
                                // completed() advances the index and schedules the child after it.
                                if (nextBranchExecutor.getWorkFlowBranch()
                                        .getStatus() == WorkFlowStatus.COMPLETED
                                        || nextBranchExecutor.getWorkFlowBranch()
                                                .getStatus() == WorkFlowStatus.SKIPPED) {
                                    // skip the already executed work flow branches from state
                                    logger.debug(
                                            "Branch {} skipping the execution of child-branch '{}' as it is already completed or skipped",
                                            workFlowBranch, nextBranchExecutor);
                                    completed();
                                } else {
                                    logger.debug("Branch {} executing child-branch: {}",
                                            workFlowBranch, nextBranchExecutor);
                                    // Passing this same callback routes the child's outcome back
                                    // into completed, errored, restartRequired or stopped.
                                    nextBranchExecutor.execute(econtext, SequentialBranchExecutorCallback.this, threadPool);
                                }
                            }
                        }
                    }, 10);           
        }

        @Override
        public synchronized void completed() {
            // The old index is kept only to name the finished child in the log.
            int curIdx = currentBranchIndex;
            currentBranchIndex++;
            // Example with two children: after child 0 the index becomes 1, which is below 2, so
            // child 1 is scheduled; after child 1 it becomes 2, so the node completes.
            if (currentBranchIndex >= childBranchExecutors.size()) {
                logger.debug("Completed branch '{}' of execution - {}", branchDetails.getBranchInfo().getName(), econtext);
                // Finishing updates in this class pass the current time as the fifth argument,
                // while the IN_PROGRESS update passes it as the fourth.
                econtext.getStateManager().updateBranchStatus(workFlowBranch.getBranchId(), WorkFlowStatus.COMPLETED, null, null, null, new Date());
                mainCallback.completed();
            }else {
                BranchExecutor currentExecutor = childBranchExecutors.get(curIdx);
                BranchExecutor nextExecutor = childBranchExecutors.get(currentBranchIndex);
                logger.debug("Branch {} completed child-branch {} moving to next child branch - {}", workFlowBranch, currentExecutor, nextExecutor);
                executeCurrentBranch();
            }
        }

        @Override
        public synchronized void errored(Exception exception) {
            // The index is not advanced and nothing further is scheduled, so the remaining
            // children never run; the child's exception is passed up unchanged.
            econtext.getStateManager().updateBranchStatus(workFlowBranch.getBranchId(), WorkFlowStatus.ERRORED, null, null, null, new Date());
            econtext.markAsErroring();
            mainCallback.errored(exception);
        }

        @Override
        public synchronized void restartRequired() {
            // As with errors, the sequence ends here and the remaining children are not started.
            econtext.getStateManager().updateBranchStatus(workFlowBranch.getBranchId(), WorkFlowStatus.RESTART_REQUIRED, null, null, null, new Date());
            mainCallback.restartRequired();
        }
        
        
        @Override
        public void stopped() {
            // Stopping ends the sequence; the remaining children are not started.
            econtext.getStateManager().updateBranchStatus(workFlowBranch.getBranchId(), WorkFlowStatus.STOPPED, null, null, null, new Date());
            mainCallback.stopped();
        }


    }

    /** The map that hold the state of each child-branch*/
    private Map<String, WorkFlowStatus> branchToStatus = new HashMap<>();

    /**
     * Names of the children added by execute; they appear in the completion check's log output.
     */
    private Set<String> childBranchNames = new HashSet<>();

    /**
     * Executors for children not yet COMPLETED, in sub-branch order; its size is the count of
     * reports checkForComplete waits for, and the sequential path indexes into it.
     */
    private List<BranchExecutor> childBranchExecutors = new ArrayList<>();

    /**
     * The caller's callback that receives this node's result.
     */
    private IExecutorCallback mainCallback;

    private ThreadPool threadPool;

    /**
     * Position in childBranchExecutors of the child being run sequentially; only completed()
     * advances it.
     */
    private int currentBranchIndex = 0;

    public ParallelBranchExecutor(WorkFlowBranch workFlowBranch, BranchDetails parentBranchDetails) {
        this.workFlowBranch = workFlowBranch;
        this.parentBranchDetails = parentBranchDetails;
        branchDetails = new BranchDetails();
        branchDetails.setBranchInfo(workFlowBranch);
        branchDetails.setParentBranchDetails(parentBranchDetails);
    }

    /**
     * Entry point for both modes; the fields are stored first because callbacks running on other
     * threads read them later.
     */
    @Override
    public void execute(ExecutionContext econtext, IExecutorCallback callback, ThreadPool threadPool) {

        this.econtext = econtext;
        this.mainCallback = callback;
        this.threadPool = threadPool;
        
        // An already completed node reports completion without touching state or children.
        if (workFlowBranch.getStatus() == WorkFlowStatus.COMPLETED) {
            // nothing to do. skip the execution and call back the callback
            logger.debug(
                    "Found branch '{}' of execution '{}' already completed. Hence skipping the execution",
                    branchDetails.getBranchInfo().getName(), econtext);
            callback.completed();
            return;
        }

        String branchName = workFlowBranch.getName();

        boolean executeParallelly = isParallelExecution();
        
        logger.debug(
                "Started parallel branch-threads for [Branch: {}, Work Flow: {}, Is-parallel-Execution: {}]",
                branchName, econtext, executeParallelly);

        StepUtils.setStepData(branchDetails, workFlowBranch.getStepAttributes());

        // Records IN_PROGRESS before any child starts, with the current time in the fourth
        // argument position.
        econtext.getStateManager().updateBranchStatus(workFlowBranch.getBranchId(), WorkFlowStatus.IN_PROGRESS, null, null, new Date(), null);

        List<WorkFlowBranch> workFlowBranches = workFlowBranch.getSubBranches();

        // The list is rebuilt on each run so that only this run's pending children are counted.
        childBranchExecutors = new ArrayList<>();

        for (WorkFlowBranch childBranch : workFlowBranches) {

            // Completed children are left out, so they are neither run again nor counted when
            // checkForComplete compares sizes.
            if (childBranch.getStatus() != null
                    && childBranch.getStatus() == WorkFlowStatus.COMPLETED) {
                logger.debug(
                        "Skipping branch [Branch: {}, Work Flow: {}] as it is already completed",
                        branchName, econtext);
                continue;
            }

            logger.debug(
                    "Found child branch '{}' for branch - [Branch: {}, Workflow: {}]",
                    childBranch.getName(), branchName, econtext);

            // The child's execution type picks the executor kind, with this node's details passed
            // as the child's parent.
            childBranchExecutors.add(childBranch.getExecutionType().toBranchExecutor(childBranch, branchDetails));

            childBranchNames.add(childBranch.getName());
        }

        if (executeParallelly) {
            // Every child is registered before the first one starts, so no report completes the
            // node early. Each child gets its own callback so its outcome is recorded under its
            // own name.
            for (BranchExecutor branchExecutor : childBranchExecutors) {
                // executeAsync puts each child on the pool, so this loop returns without waiting
                // for any of them.
                branchExecutor.executeAsync(econtext, new ParallelBranchExecutorCallback(branchExecutor.getWorkFlowBranch(), branchExecutor), threadPool);
            }
            // With no child started, zero executors and zero statuses match and the node
            // completes here; otherwise the last child to report completes it.
            if (childBranchExecutors.isEmpty()) {
                checkForComplete();
            }
        }else {
            // kickoff child branches in sequential fashion
            SequentialBranchExecutorCallback sequentialBranchExecutorCallback = new SequentialBranchExecutorCallback();
            // The walk starts at index 0 and continues from the callback as each child completes.
            sequentialBranchExecutorCallback.executeCurrentBranch();
        }
    }

    /**
     * Records a child's report and checks for completion under one lock for the whole node, so
     * the parent is notified exactly once.
     */
    private synchronized void setStatus(String branchName, WorkFlowStatus status) {
        // A later report under the same name replaces the earlier one, so it does not raise the
        // count checked in checkForComplete.
        branchToStatus.put(branchName, status);
        checkForComplete();
    }

    private boolean isParallelExecution() {
        // A node with no parallel condition runs its children concurrently.
        WorkFlowCondition parallelCondition = branchDetails.getBranchInfo().getParallelExecuteCondition();
        if (parallelCondition == null) {
            return true;
        }
        WorkFlowInfoFactory factory = econtext.getFactory();
        // The condition is evaluated against the workflow context; false selects the sequential
        // path.
        return factory.evaluateCondition(econtext.getWorkFlowContext(), parallelCondition);
    }

    /**
     * Example with three children: after two reports the sizes are 3 and 2 and the method returns;
     * on the third they match and the statuses decide. STOPPED or ERRORED ends the scan at once,
     * so when both occur, whichever the map's iteration reaches first decides.
     */
    private void checkForComplete() {

        logger.debug(
                "Checking for subbranches execution completion for branch '{}'. Current status: {}. Expected child branches to complete are: {}",
                branchDetails, branchToStatus, childBranchNames);

        if (childBranchExecutors.size() != branchToStatus.size()) {
            // not every child branch has reported a status yet. Return without completion
            return;
        }
        
        // Stays COMPLETED unless some child reported RESTART_REQUIRED.
        WorkFlowStatus overallStatus = WorkFlowStatus.COMPLETED;
        for (WorkFlowStatus state : branchToStatus.values()) {

            if (state == WorkFlowStatus.STOPPED) {
                // a child branch was stopped. Hence no need to proceed with the node execution
                logger.debug(
                        "Stopped branch execution [Branch: {}, Work Flow: {}] \n Child Branch Status map: {}",
                        branchDetails.getBranchInfo().getName(), econtext, branchToStatus);
                econtext.getStateManager().updateBranchStatus(workFlowBranch.getBranchId(), WorkFlowStatus.STOPPED, null, null, null, new Date());
                mainCallback.stopped();
                return;
            }

            if (state == WorkFlowStatus.ERRORED) {
                logger.debug(
                        "Errored branch execution [Branch: {}, Work Flow: {}] \n Child Branch Status map: {}",
                        branchDetails.getBranchInfo().getName(), econtext, branchToStatus);
                econtext.getStateManager().updateBranchStatus(workFlowBranch.getBranchId(), WorkFlowStatus.ERRORED, null, null, null, new Date());
                // The child's exception was logged by its callback and is not passed on here, so
                // the parent receives null.
                mainCallback.errored(null);
                return;
            }

            // The scan goes on, because a later STOPPED or ERRORED child still takes precedence
            // over a restart.
            if (state == WorkFlowStatus.RESTART_REQUIRED) {
                overallStatus = WorkFlowStatus.RESTART_REQUIRED;
            }

        }

        if (overallStatus == WorkFlowStatus.RESTART_REQUIRED) {
            logger.debug(
                    "Marking restart required for branch execution [Branch: {}, Work Flow: {}] \n Child Branch Status map: {}",
                    branchDetails.getBranchInfo().getName(), econtext, branchToStatus);
            econtext.getStateManager().updateBranchStatus(workFlowBranch.getBranchId(), WorkFlowStatus.RESTART_REQUIRED, null, null, null, new Date());
            mainCallback.restartRequired();
            return;
        }

        logger.debug(
                "Completed branch execution [Branch: {}, Work Flow: {}] \n Child Branch Status map: {}",
                branchDetails.getBranchInfo().getName(), econtext, branchToStatus);
        // Reached only when every child reported COMPLETED.
        econtext.getStateManager().updateBranchStatus(workFlowBranch.getBranchId(), WorkFlowStatus.COMPLETED, null, null, null, new Date());
        mainCallback.completed();

    }

    @Override
    public String toString() {
        // Shows the branch name alone.
        StringBuilder builder = new StringBuilder();
        builder.append("Branch [");
        builder.append("Name: ").append(workFlowBranch.getName());
        builder.append("]");
        return builder.toString();
    }

    @Override
    public void executeAsync(ExecutionContext econtext, IExecutorCallback callback,
            ThreadPool threadPool) {
        // execute runs on a pool thread tagged with the execution id, and the caller returns right
        // away.
        threadPool.execute(econtext.getWorkFlowContext().getExecutionId(), "PBranch-" + workFlowBranch.getBranchId(), new Runnable() {
            @Override
            public void run() {
                execute(econtext, callback, threadPool);
            }
        });
    }

    @Override
    public WorkFlowBranch getWorkFlowBranch() {
        return workFlowBranch;
    }

}
