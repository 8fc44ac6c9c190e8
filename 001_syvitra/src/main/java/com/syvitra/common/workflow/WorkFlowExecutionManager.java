/*
 * Starts, resumes, discards and resets saved workflow runs, and runs each one on a shared
 * scheduled thread pool. The setters wire in the state manager, listener, info factory and pool
 * size, and start() must run before executeWorkFlow or resumeWorkFlow, because both hand their
 * work to the pool that start() creates. A new run is built from a named workflow definition,
 * saved through the state manager, given its initial context attributes and then run on the pool
 * by a WorkFlowExecutor. A resume instead reloads a saved run. Every operation reads or writes run
 * state through the one state manager.
 */
package com.syvitra.common.workflow;

import com.syvitra.common.test.IWorkFlowHandler;
import com.syvitra.common.test.IWorkFlowListener;
import com.syvitra.common.workflow.data.ExecutionContext;
import com.syvitra.common.workflow.data.WorkFlowInfo;
import com.syvitra.common.workflow.data.WorkFlowInfoFactory;
import com.syvitra.common.workflow.executor.IExecutorCallback;
import com.syvitra.common.workflow.executor.WorkFlowExecutor;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WorkFlowExecutionManager {

    private static Logger logger = LogManager.getLogger(WorkFlowExecutionManager.class);
    
    /**
     * Used when setThreadPoolSize is never called: the scheduled pool gets five core threads.
     */
    private static final int DEFAULT_THREAD_POOL_SIZE = 5;
    
    private IWorkFlowStateManager stateManager; 
    
    private int threadPoolSize = DEFAULT_THREAD_POOL_SIZE;
    
    private ScheduledExecutorService scheduledExecutorService;
    
    private ThreadPool threadPool;
    
    private WorkFlowInfoFactory workFlowInfoFactory;
    
    private IWorkFlowListener workFlowListener;
    
    public void setStateManager(IWorkFlowStateManager persister) {
        this.stateManager = persister;
    }
    
    public void setWorkFlowListener(IWorkFlowListener workFlowListener) {
        this.workFlowListener = workFlowListener;
    }
    
    /**
     * Has an effect only before start(), which reads this value once to size the pool.
     */
    public void setThreadPoolSize(int threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }
    
    public void setWorkFlowInfoFactory(WorkFlowInfoFactory workFlowInfoFactory) {
        this.workFlowInfoFactory = workFlowInfoFactory;
    }
    
    /**
     * Must be called before any execute or resume call, because both use threadPool, which is null
     * until this runs.
     */
    public void start() {
        scheduledExecutorService = Executors.newScheduledThreadPool(threadPoolSize);
        threadPool = new ThreadPool(scheduledExecutorService);
    }

    /**
     * Saves the run with whatever id it already holds, so the caller must assign the id before
     * calling this.
     */
    private String persistNewExecution(IInternalWorkFlowContext context, WorkFlowExecution execution) {
        stateManager.saveWorkFlow(context,execution);
        return execution.getExecutionId();
    }

    public String executeWorkFlow(String name, WorkFlowInitParam initParam, Map<String,? extends Object> initContextParams) {
        return executeWorkFlow(name, initParam, initContextParams, null);
    }

    /**
     * Looks up the definition, builds the run, assigns its id, saves it, copies the initial
     * parameters into its context and then submits it. An unknown name throws
     * IllegalArgumentException before anything is saved. The id is returned at once while the run
     * goes on in the pool, and the callback may be null.
     */
    public String executeWorkFlow(String name, WorkFlowInitParam initParam, Map<String,? extends Object> initContextParams, final IExecutorCallback callback) {
        WorkFlowInfo workFlowInfo = workFlowInfoFactory.getWorkFlowInfoByName(name);
        if (workFlowInfo == null) {
            throw new IllegalArgumentException("No workflow found with specified name: " + name);
        }
        
        WorkFlowExecution workFlowExecution = workFlowInfo.toWorkFlowExecution(workFlowInfoFactory, initParam);
        final DefaultWorkFlowContext workFlowContext = new DefaultWorkFlowContext(workFlowExecution, stateManager);
        final ExecutionContext executionContext = new ExecutionContext(workFlowContext, stateManager, workFlowInfoFactory, workFlowExecution);
        // initParam must not be null, since it is dereferenced here and earlier. A caller-given id
        // is kept; otherwise the run gets a random UUID string.
        if (initParam.getExecutionId() != null) {
            workFlowExecution.setExecutionId(initParam.getExecutionId());
        }
        else {
            workFlowExecution.setExecutionId(UUID.randomUUID().toString());
        }
        persistNewExecution(workFlowContext, workFlowExecution);
        
        // A null map adds no attributes. Each entry becomes one context attribute, so {"orderId":
        // 42} sets the attribute orderId to 42.
        if (initContextParams != null) {
            for (String paramName : initContextParams.keySet()) {
                workFlowContext.setAttribute(paramName, initContextParams.get(paramName));
            }
        }
        
        Runnable runnable = new Runnable() {
          public void run() {
              WorkFlowExecutor workFlowExecutor = new WorkFlowExecutor(executionContext);
              // A new run passes null in the slot where resumeWorkFlow passes the current date.
              workFlowExecutor.execute(threadPool, callback,null, workFlowListener);
          }  
        };
        // Submitted for immediate execution, whereas resumeWorkFlow schedules its run with a
        // delay.
        threadPool.submit(runnable);
        logger.debug("Started execution - {}", workFlowExecution);
        return workFlowExecution.getExecutionId();
    }
    
    public void resumeWorkFlow(String executionId) {
        resumeWorkFlow(executionId, null);
    }
    
    /**
     * A missing id throws, a COMPLETED run returns quietly, and an IN_PROGRESS run throws. Any
     * other status is validated, marked IN_PROGRESS with a resume time on the in-memory object,
     * and then scheduled.
     */
    public void resumeWorkFlow(String executionId, final IExecutorCallback callback) {
        WorkFlowExecution execution = stateManager.fetchWorkFlow(executionId);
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
        
        execution.validate();
        execution.setStatus(WorkFlowStatus.IN_PROGRESS);
        execution.setLastResumeOn(new java.util.Date());
        
        final DefaultWorkFlowContext workFlowContext = new DefaultWorkFlowContext(execution, stateManager);
        final ExecutionContext executionContext = new ExecutionContext(workFlowContext, stateManager, workFlowInfoFactory, execution);
        
        Runnable runnable = new Runnable() {
            public void run() {
                WorkFlowExecutor workFlowExecutor = new WorkFlowExecutor(executionContext);
                workFlowExecutor.execute(threadPool, callback, new java.util.Date(),workFlowListener);
            }  
          };
          // Unlike a new run, a resumed run goes through schedule with a delay of 100 rather than
          // submit.
          threadPool.schedule(runnable, 100L);
          logger.debug("Resumed execution - {}", execution);
    }
    
    /**
     * Order: the state manager discards the run, then the listener is told, then the handler's
     * onDiscard runs if the run names a handler. A listener must have been set, because it is
     * called with no null check.
     */
    public void discardWorkFlow(String executionId) throws Exception {
        WorkFlowExecution execution = stateManager.fetchWorkFlow(executionId);
        // An unknown id is rejected as in resume, before anything is discarded.
        if (execution == null) {
            throw new IllegalStateException("No work flow execution object found with specified id - " + executionId);
        }
        DefaultWorkFlowContext context = new DefaultWorkFlowContext(execution, stateManager);
        stateManager.discardWorkflow(executionId,context);
        workFlowListener.discarded(executionId);
        // The stored handler value is resolved through the factory; a run without one skips the
        // handler callback.
        if(execution.getWorkFlowHandler()!=null) {
            IWorkFlowHandler handler = workFlowInfoFactory.getHandlerForWorkflow(execution.getWorkFlowHandler());
            handler.onDiscard(executionId, context);
        }
        
    }
    
    /**
     * The saved state is always reset. If an in-memory run is also given, each branch's current
     * state is cleared and every step tree is reset recursively. With a null run, only the saved
     * state is reset.
     */
    public void resetWorkFlow(String executionId,WorkFlowExecution execution) {
        stateManager.resetWorkFlow(executionId);
        if( execution!=null) {
            Iterator<WorkFlowBranch> iterator = execution.getBranches().iterator();
            while (iterator.hasNext()) {
                WorkFlowBranch branch = iterator.next();
                branch.setCurrentState(null);
                Iterator<WorkFlowStep> stepIterator =  branch.getSteps().iterator();
                while(stepIterator.hasNext()) {
                    resetStepStatus(stepIterator.next());
                }
                
            }
            
         }
             
    }

    /**
     * Every started step is marked for restart, leaf steps with no sub-step list included.
     */
    public void resetStepStatus(WorkFlowStep step) {
        // NOT_STARTED steps are left as they are. Any other status, including COMPLETED and
        // ERRORED, becomes RESTART_REQUIRED.
        if (step.getStatus() != WorkFlowStatus.NOT_STARTED) {
            step.setStatus(WorkFlowStatus.RESTART_REQUIRED);
            // Only composite steps also lose their state name; every other step keeps its
            // stateName.
            if(step.getExecutionType()==StepExecutionType.COMPOSITE_STEP_EXECUTOR) {
                step.setStateName(null);
            }
            
        }
        // Recursion into the children happens whatever the parent's status, so a NOT_STARTED
        // parent with a COMPLETED child still turns that child into RESTART_REQUIRED.
        if (step.getSubSteps() == null) {
            return;
        }
        Iterator<WorkFlowStep> iterator = step.getSubSteps().iterator();
        while (iterator.hasNext()) {
            WorkFlowStep childStep = iterator.next();
            resetStepStatus(childStep);
        }
    }
    
    
    
    
    /**
     * Reads the status from the state manager, not from any in-memory run.
     */
    public WorkFlowStatus getWorkFlowStatus(String executionId) {
        return stateManager.getWorkFlowStatus(executionId);
    }

    
}
