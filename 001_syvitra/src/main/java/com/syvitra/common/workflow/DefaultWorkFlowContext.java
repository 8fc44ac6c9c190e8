/*
 * Gives a running step access to one workflow execution: persistent attributes, in-memory
 * attributes, logging, and the identity of the current step and branch. Persistent attributes are
 * cached in a map. Every write to them is also passed to the IWorkFlowStateManager, and a read
 * falls back to the state manager when the cache misses. Step-scoped and parent-step-scoped
 * variants add "_" plus a step id to the name, so they use the same two stores. The current step
 * and branch come from StepExecutor.getCurrentStep(). lockAndGetAttribute and
 * setAndReleaseAttribute must be called as a pair, from the same thread, to read and then update
 * an attribute under a per-name lock.
 */
package com.syvitra.common.workflow;

import com.syvitra.common.workflow.data.StepDetails;
import com.syvitra.common.workflow.executor.StepExecutor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class DefaultWorkFlowContext implements IInternalWorkFlowContext
{
    private static Logger logger = LogManager.getLogger(DefaultWorkFlowContext.class);
    
    private WorkFlowExecution workFlowExecution;
    private IWorkFlowStateManager stateManager;
    /**
     * Cache of persistent attributes; when the execution already has a map, this is that same map
     * object (see constructor).
     */
    private Map<String, Object> contextAttributes;
    /**
     * Never passed to the state manager, so these values exist only as long as this context object
     * does.
     */
    private Map<String, Object> memoryAttributes = new HashMap<>();
    
    /**
     * One lock per attribute name, created on the first lockAndGetAttribute call for that name and
     * kept afterwards; it is only read or changed while attributeLockMapLock is held.
     */
    private Map<String, ReentrantLock> attributeLocks = new HashMap<>();
    /**
     * Guards attributeLocks, and stops tryLock from taking an attribute lock while another thread
     * is releasing it.
     */
    private ReentrantLock attributeLockMapLock = new ReentrantLock();
    
    public DefaultWorkFlowContext(WorkFlowExecution workFlowExecution, IWorkFlowStateManager stateManager)
    {
        this.workFlowExecution = workFlowExecution;
        this.stateManager = stateManager;
        // If the execution already has a map, the context works on that map, so setAttribute
        // changes show through execution.getContextAttributes(); otherwise a new map is used that
        // the execution does not see.
        this.contextAttributes = workFlowExecution.getContextAttributes();
        if(this.contextAttributes == null)
        {
            this.contextAttributes = new HashMap<>();
        }
    }
    
    @Override
    public String getExecutionId()
    {
        return this.workFlowExecution.getExecutionId();
    }
    
    @Override
    public void setAttribute(String name, Object value)
    {
        // The local put happens before the state manager call, so if that call throws, the value
        // is still in the cache.
        this.contextAttributes.put(name, value);
        this.stateManager.setContextAttribute(this, name, value);
    }
    
    @Override
    public Object getAttribute(String name)
    {
        // A cached null counts as a miss, so an attribute stored as null is looked up in the state
        // manager on every read.
        Object value = this.contextAttributes.get(name);
        if(value != null)
        {
            return value;
        }
        
        //Try reading from state manager.
        value = this.stateManager.getContextAttribute(this, name);
        // Only non-null results are cached; a missing attribute is requested from the state
        // manager again on the next read.
        if(value != null)
        {
            this.contextAttributes.put(name, value);
        }
        
        return value;
    }

    @Override
    public Map<String, Object> getAttributes()
    {
        // Returns the live cache, not a copy; changes made through it bypass the state manager.
        return this.contextAttributes;
    }

    @Override
    public void setStepAttribute(String name, Object value)
    {
        String stepId = this.getCurrentStepId();
        if(stepId == null)
        {
            throw new IllegalStateException("No current step found.");
        }
        
        // For example, name "count" during step "s1" is stored as "count_s1", so the same name
        // used in different steps does not collide.
        this.setAttribute(name + "_" + stepId, value);
    }

    @Override
    public Object getStepAttribute(String name)
    {
        String stepId = this.getCurrentStepId();
        if(stepId == null)
        {
            throw new IllegalStateException("No current step found.");
        }
        
        return this.getAttribute(name + "_" + stepId);        
    }

    @Override
    public void setParentStepAttribute(String name, Object value)
    {
        String parentStepId = this.getParentStepId();
        if(parentStepId == null)
        {
            throw new IllegalStateException("No parent step found.");
        }
        
        this.setAttribute(name + "_" + parentStepId, value);        
    }

    @Override
    public Object getParentStepAttribute(String name)
    {
        String parentStepId = this.getParentStepId();
        if(parentStepId == null)
        {
            throw new IllegalStateException("No parent step found.");
        }
        
        return this.getAttribute(name + "_" + parentStepId);       
    }

    @Override
    public void logMessage(String message)
    {
        // The timestamp is taken here, at the time of the call.
        this.stateManager.log(this, new Date(), message, LogType.NORMAL);
    }

    @Override
    public void logError(String message)
    {
        this.stateManager.log(this, new Date(), message, LogType.ERROR);
    }

    @Override
    public void logWarning(String message)
    {
        this.stateManager.log(this, new Date(), message, LogType.WARNING);
    }

    @Override
    public WorkFlowStep getCurrentStep()
    {
        // Null outside step execution, when StepExecutor reports no current step.
        StepDetails currentStepDetails = StepExecutor.getCurrentStep();
        if(currentStepDetails == null)
        {
            return null;
        }
        
        return currentStepDetails.getStepInfo();
    }

    @Override
    public WorkFlowBranch getCurrentBranch()
    {
        StepDetails currentStepDetails = StepExecutor.getCurrentStep();
        // A current step with no parent branch also yields null.
        if(currentStepDetails == null || currentStepDetails.getParentBranchDetails() == null)
        {
            return null;
        }
        
        return currentStepDetails.getParentBranchDetails().getBranchInfo();
    }

    @Override
    public Date getStartTime()
    {
        return this.workFlowExecution.getStartedOn();
    }
    
    @Override
    public void setMemoryAttribute(String name, Object value)
    {
        this.memoryAttributes.put(name, value);
    }
    
    @Override
    public Object getMemoryAttribute(String name)
    {
        return this.memoryAttributes.get(name);
    }

    @Override
    public void setStepMemoryAttribute(String name, Object value)
    {
        String stepId = this.getCurrentStepId();
        if(stepId == null)
        {
            throw new IllegalStateException("No current step found.");
        }
        
        // Uses the same key scheme as setStepAttribute, but only in memoryAttributes; for example,
        // "tmp" in step "s1" becomes "tmp_s1".
        this.setMemoryAttribute(name + "_" + stepId, value);
    }

    @Override
    public Object getStepMemoryAttribute(String name)
    {
        String stepId = this.getCurrentStepId();
        if(stepId == null)
        {
            throw new IllegalStateException("No current step found.");
        }
        
        return this.getMemoryAttribute(name + "_" + stepId);  
    }

    @Override
    public void setParentStepMemoryAttribute(String name, Object value)
    {
        String parentStepId = this.getParentStepId();
        if(parentStepId == null)
        {
            throw new IllegalStateException("No parent step found.");
        }
        
        this.setMemoryAttribute(name + "_" + parentStepId, value);        
    }

    @Override
    public Object getParentStepMemoryAttribute(String name)
    {
        String parentStepId = this.getParentStepId();
        if(parentStepId == null)
        {
            throw new IllegalStateException("No parent step found.");
        }
        
        return this.getMemoryAttribute(name + "_" + parentStepId);
    }

    @Override
    public Object getStepData(String name)
    {
        // Requires a current step; the data is read from the StepDetails object itself, not from
        // either attribute map.
        return StepExecutor.getCurrentStep().getStepData(name);
    }

    @Override
    public void setStepData(String name, Object data)
    {
        StepExecutor.getCurrentStep().setStepData(name, data);
    }
    
    @Override
    public String toString()
    {
        return this.workFlowExecution.toString();
    }

    @Override
    public String getCurrentStepId()
    {
        StepDetails currentStepDetails = StepExecutor.getCurrentStep();
        if(currentStepDetails == null)
        {
            return null;
        }
        
        return currentStepDetails.getStepInfo().getStepId();
    }

    @Override
    public String getParentStepId()
    {
        // Null when there is no current step or the current step has no parent step.
        StepDetails currentStepDetails = StepExecutor.getCurrentStep();
        if(currentStepDetails == null)
        {
            return null;
        }
        
        StepDetails parentStepDetails =  currentStepDetails.getParentStepDetails();
        if(parentStepDetails == null)
        {
            return null;
        }
        else
        {
            return parentStepDetails.getStepInfo().getStepId();
        }
    }
    
    @Override
    public String getCurrentBranchId()
    {
        StepDetails currentStepDetails = StepExecutor.getCurrentStep();
        if(currentStepDetails == null || currentStepDetails.getParentBranchDetails() == null)
        {
            return null;
        }
        
        return currentStepDetails.getParentBranchDetails().getBranchInfo().getBranchId();
    }

    /**
     * Blocks until this thread holds the lock for this name, then returns the attribute value
     * while still holding it; the caller must later call setAndReleaseAttribute from the same
     * thread. An interrupt while waiting becomes an IllegalStateException.
     */
    @Override
    public Object lockAndGetAttribute(String name)
    {
        //Get the reentrant lock on this attribute.
        while(true)
        {
            // The map lock is held around both the lookup and tryLock, so creating and taking an
            // attribute lock cannot interleave with setAndReleaseAttribute releasing it.
            this.attributeLockMapLock.lock();
            
            try
            {
                ReentrantLock lock = this.attributeLocks.get(name);
                if(lock == null)
                {
                    lock = new ReentrantLock();
                    this.attributeLocks.put(name, lock );
                }
                
                logger.debug("Waiting for attribute lock on attribute: {}. Lock object: {}", new Object[] { name, lock } );
                
                //Wait for 100ms and retry.
                try
                {
                    // Waits up to 100 ms; a thread that already holds this lock gets it again at
                    // once, and its hold count goes up.
                    if(lock.tryLock(100 , TimeUnit.MILLISECONDS))
                    {
                        logger.debug("Attribute lock obtained on attribute: {}. Lock object: {}", new Object[] { name, lock } );
                        // Returning inside the try still runs the finally, so the map lock is
                        // released while the attribute lock stays held.
                        return this.getAttribute(name);
                    }
                }
                catch(InterruptedException ex)
                {
                    throw new IllegalStateException(ex);
                }
            }
            finally
            {
                this.attributeLockMapLock.unlock();
            }
            
            //Attribute lock is locked by someone else. Wait a while and try again.
            try
            {
                // The sleep happens after the map lock is released, which lets the lock holder
                // enter setAndReleaseAttribute; each failed round costs about 100 ms of waiting
                // plus 500 ms of sleeping.
                Thread.sleep(500);
            }
            catch(InterruptedException ex)
            {
                throw new IllegalStateException(ex);
            }
        }
    }
    
    /**
     * Drops every hold the caller has; for example, a thread that called lockAndGetAttribute twice
     * on one name has a hold count of 2 and is unlocked twice. Callers keep attributeLockMapLock
     * held, so no other thread can take the lock in between and keep isLocked true.
     */
    private void releaseLock(ReentrantLock lock)
    {
        //Unlock repeatedly until no hold on the lock remains.
        while(lock.isLocked())
        {
            lock.unlock();
            
            try
            {
                // With the interrupt flag restored, later sleeps in this loop throw at once, but
                // the loop still ends once the remaining holds are unlocked.
                Thread.sleep(10);
            }
            catch(InterruptedException ex) 
            {
                // The interrupt is kept for the caller to see.
                Thread.currentThread().interrupt();
            }
        }           
    }

    @Override
    public void setAndReleaseAttribute(String name, Object value)
    {
        // Taken before the ownership check, so no other thread can acquire the attribute lock
        // between the check and the release.
        this.attributeLockMapLock.lock();
        
        try
        {
            ReentrantLock lock = this.attributeLocks.get(name);
            
            // Only the thread that took the lock through lockAndGetAttribute may set and release
            // it; releaseLock removes every hold.
            if(lock == null || !lock.isHeldByCurrentThread())
            {
                throw new IllegalStateException("Attribute '" + name + "' is not locked by current thread.");
            }
            
            try
            {
                // The release sits in finally, so the attribute lock is freed even if the state
                // manager throws while saving.
                this.setAttribute(name, value);
            }
            finally
            {
                releaseLock(lock);
                logger.debug("Released attribute lock on attribute: {}. Lock object: {}", new Object[] { name, lock } );
            }
        }
        finally
        {
            this.attributeLockMapLock.unlock();
        }
    }
    
    @Override
    public WorkFlowExecution getWorkFlowExecution()
    {
        return this.workFlowExecution;
    }
}
