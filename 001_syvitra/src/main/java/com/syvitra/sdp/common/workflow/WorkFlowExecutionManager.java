/*
 * Starts, resumes, discards, stops and resets workflow runs, keeping storage (through the state
 * manager) and an in-memory thread pool in step. Each start or resume builds a run, saves its
 * state, then submits a WorkFlowExecutor task to the pool under the run's execution id. A monitor
 * thread launched by start repeatedly compares the runs storage reports as IN_PROGRESS or STOPPING
 * with those the pool holds, and closes out the rest. The setters must be called before start and
 * before any run, because start reads the pool size and the run methods use the state manager,
 * factory and listener unchecked.
 */
package com.syvitra.sdp.common.workflow;

import com.syvitra.sdp.common.test.IWorkFlowHandler;
import com.syvitra.sdp.common.test.IWorkFlowListener;
import com.syvitra.sdp.common.workflow.data.ExecutionContext;
import com.syvitra.sdp.common.workflow.data.WorkFlowInfo;
import com.syvitra.sdp.common.workflow.data.WorkFlowInfoFactory;
import com.syvitra.sdp.common.workflow.executor.IExecutorCallback;
import com.syvitra.sdp.common.workflow.executor.WorkFlowExecutor;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WorkFlowExecutionManager {

    private static Logger logger = LogManager.getLogger(WorkFlowExecutionManager.class);

    private static final int DEFAULT_THREAD_POOL_SIZE = 5;

    /**
     * Storage back end for runs, branches and steps. Every public operation reads or writes
     * through it.
     */
    private IWorkFlowStateManager persister;

    /**
     * Read only by start, so a change after start has no effect on the pool.
     */
    private int threadPoolSize = DEFAULT_THREAD_POOL_SIZE;

    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Takes tasks submitted under an execution id and reports its running ones keyed by that id,
     * which is what the monitor compares against storage.
     */
    private ThreadPool threadPool;

    private WorkFlowInfoFactory workFlowInfoFactory;

    private IWorkFlowListener workFlowListener;

    private Thread daemonWorkflowsMonitor;

    /**
     * Pause between monitor passes, in milliseconds. If it is never set it stays 0, and passes
     * then run back to back.
     */
    private long daemonWorkflowMonitorSleepTime;

    public WorkFlowExecutionManager() {
    }

    public void setStateManager(IWorkFlowStateManager persister) {
        this.persister = persister;
    }

    public void setWorkFlowListener(IWorkFlowListener workFlowListener) {
        this.workFlowListener = workFlowListener;
    }

    public void setThreadPoolSize(int threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }

    public void setWorkFlowInfoFactory(WorkFlowInfoFactory workFlowInfoFactory) {
        this.workFlowInfoFactory = workFlowInfoFactory;
    }

    public void start() {
        // The pool and the monitor are both built here, so no run can be submitted before start.
        scheduledExecutorService = Executors.newScheduledThreadPool(threadPoolSize);

        threadPool = new ThreadPool(scheduledExecutorService);

        // This thread is not marked as a daemon and loops until it is interrupted.
        daemonWorkflowsMonitor = new Thread("Daemon Worflow Monitor") {
            @Override
            public void run() {
                logger.debug("Daemon workflow monitor is started...");

                // A failing pass is logged and the loop goes on, so one bad stored record does not
                // end monitoring.
                while (true) {
                    try {
                        checkAndRemoveDaemonWorkflows();
                    } catch (Exception ex) {
                        logger.error("Exception occurred while checking daemon workflows", ex);
                    }

                    try {
                        logger.debug("Daemon workflow monitor is sleeping for {} milli seconds",
                                daemonWorkflowMonitorSleepTime);
                        Thread.sleep(daemonWorkflowMonitorSleepTime);
                    } catch (InterruptedException e) {
                        logger.warn("Daemon workflows monitor thread got interrupted");
                        return;
                    }
                }
            }
        };

        daemonWorkflowsMonitor.start();
    }

    /**
     * Ends the monitor thread and shuts the pool down; a run still in progress is left to the
     * monitor of the next start.
     */
    public void stop() {
        daemonWorkflowsMonitor.interrupt();
        scheduledExecutorService.shutdown();
    }

    /**
     * Saves the freshly built run before its task exists, so storage holds the record before any
     * task can update it.
     */
    private String persistNewExecution(IInternalWorkFlowContext context, WorkFlowExecution execution) {
        persister.saveWorkFlow(context, execution);
        return execution.getExecutionId();
    }

    public String executeWorkFlow(String name, WorkFlowInitParam initParam,
            Map<String, ? extends Object> initContextParams) {
        return executeWorkFlow(name, initParam, initContextParams, null);
    }

    /**
     * Returns the execution id, taken from initParam when it has one and otherwise a random UUID.
     * For example, an initParam id of "run-7" names the thread "WorkFlow-run-7" during setup, and
     * "run-7" is returned. initParam must not be null; callback may be null.
     */
    public String executeWorkFlow(String name, WorkFlowInitParam initParam,
            Map<String, ? extends Object> initContextParams, final IExecutorCallback callback) {

        WorkFlowInfo workFlowInfo = workFlowInfoFactory.getWorkFlowInfoByName(name);
        if (workFlowInfo == null) {
            throw new IllegalArgumentException("No workflow found with specified name: " + name);
        }

        // The caller's thread is renamed for setup so log lines carry the run id, and the finally
        // block restores the old name even if setup throws.
        String actThreadName = Thread.currentThread().getName();
        Thread.currentThread().setName("WorkFlow-" + initParam.getExecutionId());

        try {
            WorkFlowExecution workFlowExecution = workFlowInfo.toWorkFlowExecution(workFlowInfoFactory, initParam,
                    initContextParams);

            final DefaultWorkFlowContext workFlowContext = new DefaultWorkFlowContext(workFlowExecution, persister);
            final ExecutionContext executionContext = new ExecutionContext(workFlowContext, persister,
                    workFlowInfoFactory, workFlowExecution, workFlowListener);

            // The id is fixed before the save so the stored record and the pool key match.
            if (initParam.getExecutionId() != null) {
                workFlowExecution.setExecutionId(initParam.getExecutionId());
            } else {
                workFlowExecution.setExecutionId(UUID.randomUUID().toString());
            }
            persistNewExecution(workFlowContext, workFlowExecution);

            // Initial parameters are applied through the context after the save, not directly onto
            // the execution.
            if (initContextParams != null) {
                for (String paramName : initContextParams.keySet()) {
                    workFlowContext.setAttribute(paramName, initContextParams.get(paramName));
                }
            }

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Runs on a pool thread. A fresh start passes null as the resume date, where
                    // resumeWorkFlow passes the current time.
                    WorkFlowExecutor workFlowExecutor = new WorkFlowExecutor(executionContext);
                    workFlowExecutor.execute(threadPool, callback, null, workFlowListener);
                }
            };

            // Submitted under the execution id, which is the key the monitor uses to tell
            // in-memory runs from orphaned ones, and under the monitor's lock, so a monitor pass
            // never sees the run stored as IN_PROGRESS but missing from its view of the pool.
            synchronized (this) {
                threadPool.submit(workFlowExecution.getExecutionId(), "WorkFlowExe", runnable);
            }

            logger.debug("Started execution - {}", workFlowExecution);
            return workFlowExecution.getExecutionId();
        } finally {
            Thread.currentThread().setName(actThreadName);
        }
    }

    public void resumeWorkFlow(String executionId) {
        resumeWorkFlow(executionId, null);
    }

    /**
     * A run stored as COMPLETED returns quietly and one stored as IN_PROGRESS throws. Other
     * statuses, such as ERRORED or STOPPED, go on to be resumed. An unknown id throws before
     * anything changes.
     */
    public void resumeWorkFlow(String executionId, final IExecutorCallback callback) {
        WorkFlowExecution execution = persister.fetchWorkFlow(executionId);
        if (execution == null) {
            throw new IllegalStateException("No work flow execution object found with specified id - " + executionId);
        }

        if (execution.getStatus() == WorkFlowStatus.COMPLETED) {
            logger.debug("Found execution {} is already completed. Hence skipping the re-execution", execution);
            return;
        }

        if (execution.getStatus() == WorkFlowStatus.IN_PROGRESS) {
            throw new IllegalStateException("Found specified execution to be under execution already: " + executionId);
        }

        String actThreadName = Thread.currentThread().getName();
        Thread.currentThread().setName("WorkFlow-" + executionId);

        try {
            // Validation comes before the status is touched, so an invalid stored run throws with
            // its stored status unchanged.
            execution.validate();

            // The in-memory copy is marked IN_PROGRESS with a fresh resume time, and that same
            // time is written to storage below.
            execution.setStatus(WorkFlowStatus.IN_PROGRESS);

            execution.setLastResumeOn(new Date());

            final DefaultWorkFlowContext workFlowContext = new DefaultWorkFlowContext(execution, persister);
            final ExecutionContext executionContext = new ExecutionContext(workFlowContext, persister,
                    workFlowInfoFactory, execution, workFlowListener);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    WorkFlowExecutor workFlowExecutor = new WorkFlowExecutor(executionContext);
                    workFlowExecutor.execute(threadPool, callback, new Date(), workFlowListener);
                }
            };

            // Stored as IN_PROGRESS and submitted under the monitor's lock, so a monitor pass never
            // sees the stored status without the run in the pool.
            synchronized (this) {
                persister.updateWorkFlowStatus(executionId, WorkFlowStatus.IN_PROGRESS, execution.getLastResumeOn(), null,
                        null, false);
                threadPool.submit(executionId, "WorkFlowExe", runnable);
            }

            logger.debug("Resumed execution - {}", execution);
        } finally {
            Thread.currentThread().setName(actThreadName);
        }
    }

    /**
     * An unknown id is rejected before anything is discarded. The handler's onDiscard is called
     * only after persistence and the listener have been told.
     */
    public void discardWorkFlow(String executionId) throws Exception {
        WorkFlowExecution execution = persister.fetchWorkFlow(executionId);
        if (execution == null) {
            throw new IllegalStateException("No work flow execution object found with specified id - " + executionId);
        }

        DefaultWorkFlowContext context = new DefaultWorkFlowContext(execution, persister);

        persister.discardWorkflow(executionId, context);
        // The listener is called without a null check, so one must have been set.
        workFlowListener.discarded(executionId);

        if (execution.getWorkFlowHandler() != null) {
            // The handler is looked up by the name stored on the execution. Runs with no handler
            // name skip this step.
            IWorkFlowHandler handler = workFlowInfoFactory.getHandlerForWorkflow(execution.getWorkFlowHandler());
            handler.onDiscard(executionId, context);
        }

    }

    /**
     * Only forwards to storage. Nothing here touches the pool.
     */
    public void stopWorkflow(String executionId) throws Exception {
        persister.stopWorkflow(executionId);
    }

    /**
     * Marks every started branch and step of the given execution RESTART_REQUIRED, both in memory
     * and in storage. A null execution does nothing; otherwise its branch list must be set.
     */
    public void resetWorkFlow(String executionId, WorkFlowExecution execution) {
        if (execution != null) {
            for (WorkFlowBranch branch : execution.getBranches()) {
                resetBranchStatus(branch);
            }
        }
    }

    /**
     * A NOT_STARTED branch ends the walk for its whole subtree, so its steps and sub-branches keep
     * their statuses. Otherwise the walk is depth-first: the branch, then its steps, then its
     * sub-branches.
     */
    private void resetBranchStatus(WorkFlowBranch branch) {
        if (branch.getStatus() == WorkFlowStatus.NOT_STARTED) {
            return;
        }

        branch.setStatus(WorkFlowStatus.RESTART_REQUIRED);
        persister.updateBranchStatus(branch.getBranchId(), WorkFlowStatus.RESTART_REQUIRED, null, null, null, null);

        if (CollectionUtils.isNotEmpty(branch.getSteps())) {
            for (WorkFlowStep step : branch.getSteps()) {
                resetStepStatus(step);
            }
        }

        if (CollectionUtils.isNotEmpty(branch.getSubBranches())) {
            for (WorkFlowBranch subbranch : branch.getSubBranches()) {
                resetBranchStatus(subbranch);
            }
        }
    }

    /**
     * Unlike branches, a NOT_STARTED step still has its sub-steps visited. A NOT_STARTED parent
     * with a COMPLETED child keeps its own status, while the child becomes RESTART_REQUIRED.
     */
    public void resetStepStatus(WorkFlowStep step) {

        if (step.getStatus() != WorkFlowStatus.NOT_STARTED) {
            step.setStatus(WorkFlowStatus.RESTART_REQUIRED);
            persister.updateStepStatus(step.getStepId(), WorkFlowStatus.RESTART_REQUIRED, null, null, null);

            // Composite steps also lose their state name in memory. Only the status change is
            // written to storage.
            if (step.getExecutionType() == StepExecutionType.COMPOSITE_STEP_EXECUTOR) {
                step.setStateName(null);
            }
        }

        if (CollectionUtils.isNotEmpty(step.getSubSteps())) {
            for (WorkFlowStep childStep : step.getSubSteps()) {
                resetStepStatus(childStep);
            }
        }
    }

    public WorkFlowStatus getWorkFlowStatus(String executionId) {
        return persister.getWorkFlowStatus(executionId);
    }

    /**
     * The execution is fetched only to build the context that the state manager needs to record
     * the skip.
     */
    public void skipStep(String executionId, Integer stepId) {
        WorkFlowExecution execution = persister.fetchWorkFlow(executionId);
        DefaultWorkFlowContext context = new DefaultWorkFlowContext(execution, persister);
        persister.skipStep(context, stepId);
    }

    /**
     * A run that storage lists as active but the pool doesn't hold, for example one left over from
     * a JVM restart, is closed out: IN_PROGRESS becomes ERRORED with the restart flag set, and
     * STOPPING becomes stopped. The pool is read before storage, so a run that ends in between is
     * already stored as ended, and no run is submitted in between.
     */
    private synchronized void checkAndRemoveDaemonWorkflows() {

        Map<String, WorkflowTask> runningWorkflowsFromMemory = threadPool.getRunningWorkflows();
        List<Map<String, Object>> runningWorkflowsFromDb = persister.getRunningWorkflows();
        if (CollectionUtils.isEmpty(runningWorkflowsFromDb)) {
            logger.debug("No Workflows are found with status of IN_PROGRESS/STOPPING");
            return;
        }

        logger.debug("Running Worfkflows from Memory: {}", runningWorkflowsFromMemory);
        logger.debug("Running Worfkflows from DB: {}", runningWorkflowsFromDb);

        WorkFlowStatus status = null;
        for (Map<String, Object> workflowMap : runningWorkflowsFromDb) {
            // Ids are compared by their string form, so a numeric 42 stored under EXECUTION_ID
            // matches the pool key "42".
            String executionId = String.valueOf(workflowMap.get("EXECUTION_ID"));
            if (runningWorkflowsFromMemory.containsKey(executionId)) {
                logger.debug("Non-Daemon Worfkow Details: {}", runningWorkflowsFromMemory.get(executionId));
                continue;
            }

            // A STATUS value that names no constant makes valueOf throw. That ends this pass, and
            // later records wait for the next one.
            status = WorkFlowStatus.valueOf(String.valueOf(workflowMap.get("STATUS")));
            logger.debug("Found daemon Workflow[Execution id: {}, Status: {}", executionId, status);
            if (status == WorkFlowStatus.IN_PROGRESS) {
                // The current state is read back from storage so the ERRORED record keeps the
                // point the run had reached.
                persister.updateWorkFlowStatus(executionId, WorkFlowStatus.ERRORED, null, new Date(),
                        persister.fetchWorkFlow(executionId).getCurrentState(), true);

                logger.debug(
                        "Daemon workflow [Execution id; {}, Status: {}] status is updated to errored state and made restart flag as true",
                        executionId, status);
            } else if (status == WorkFlowStatus.STOPPING) {
                persister.workflowStopped(executionId);
                logger.debug("Daemon workflow [Execution id; {}, Status: {}] status is updated to stopped state",
                        executionId, status);
            }
        }
    }

    public void setDaemonWorkflowMonitorSleepTime(long daemonWorkflowMonitorSleepTime) {
        this.daemonWorkflowMonitorSleepTime = daemonWorkflowMonitorSleepTime;
    }
}
