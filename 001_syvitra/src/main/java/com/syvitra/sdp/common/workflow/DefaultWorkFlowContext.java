/*
 * Per-execution context handed to workflow steps, with two attribute stores: persisted attributes,
 * cached in a map and written through to the state manager, and memory-only attributes kept in
 * this object. Step, parent-step and branch variants have no storage of their own; they build a
 * suffixed key from whatever StepExecutor.getCurrentStep() reports and delegate to the plain
 * getters and setters. Per-attribute locks, created on demand under one map lock, let a caller
 * read with lockAndGetAttribute and later write and release with setAndReleaseAttribute on the
 * same thread. Log calls go both to log4j and to the state manager.
 */
package com.syvitra.sdp.common.workflow;

import com.syvitra.sdp.common.workflow.data.StepDetails;
import com.syvitra.sdp.common.workflow.executor.StepExecutor;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class DefaultWorkFlowContext implements IInternalWorkFlowContext {

	private static Logger logger = LogManager.getLogger(DefaultWorkFlowContext.class);

	private WorkFlowExecution workFlowExecution;

	private IWorkFlowStateManager stateManager;

	/*
	 * Attributes cached in memory and persisted through the state manager. The set
	 * method stores the attribute in both places while the get method falls back to
	 * the state manager when the attribute is not cached.
	 */
	private Map<String, Object> contextAttributes;

	/*
	 * Attributes kept in memory only, never persisted. Synchronized, since parallel steps share
	 * the context.
	 */
	private Map<String, Object> memoryAttributes = Collections.synchronizedMap(new HashMap<String, Object>());

	/**
	 * One lock per attribute name, created on the first lockAndGetAttribute for that name; this
	 * plain HashMap is read and written only while attributeLockMapLock is held.
	 */
	private Map<String, ReentrantLock> attributeLocks = new HashMap<String, ReentrantLock>();

	private ReentrantLock attributeLockMapLock = new ReentrantLock();

	public DefaultWorkFlowContext(WorkFlowExecution workFlowExecution, IWorkFlowStateManager stateManager) {
		this.workFlowExecution = workFlowExecution;
		this.stateManager = stateManager;
		// Reuses the execution's own attribute map when it has one, so both objects share it; the
		// fallback map created below is not attached to the execution.
		contextAttributes = workFlowExecution.getContextAttributes();
		if (contextAttributes == null) {
			contextAttributes = Collections.synchronizedMap(new HashMap<String, Object>());
		}
	}

	@Override
	public String getExecutionId() {
		return workFlowExecution.getExecutionId();
	}

	@Override
	public void setAttribute(String name, Object value) {
		// The cache is updated first, then the value is persisted through the state manager on
		// every call.
		contextAttributes.put(name, value);
		stateManager.setContextAttribute(this, name, value);
	}

	@Override
	public Object getAttribute(String name) {
		// Only a non-null cached value short-circuits; a missing key or a stored null both fall
		// through to the state manager, and only a non-null result is cached, so an attribute that
		// is null everywhere is looked up again on every call.
		Object value = contextAttributes.get(name);
		if (value != null) {
			return value;
		}
		value = stateManager.getContextAttribute(this, name);
		if (value != null) {
			contextAttributes.put(name, value);
		}
		return value;
	}

	@Override
	public Map<String, Object> getAttributes() {
		// Returns the live cache map rather than a copy.
		return contextAttributes;
	}

	@Override
	public void setStepAttribute(String name, Object value) {
		String stepId = getCurrentStepId();
		if (stepId == null) {
			throw new IllegalStateException("No current step found.");
		}
		// Key is name, underscore, step id: name "count" in step "s1" is stored as "count_s1"
		// among the ordinary attributes, so getAttribute("count_s1") reads the same value.
		setAttribute(name + "_" + stepId, value);
	}

	@Override
	public Object getStepAttribute(String name) {
		String stepId = getCurrentStepId();
		if (stepId == null) {
			throw new IllegalStateException("No current step found.");
		}
		return getAttribute(name + "_" + stepId);
	}

	@Override
	public void setBranchAttribute(String name, Object value) {
		String branchId = getCurrentBranchId();
		if (branchId == null) {
			throw new IllegalStateException("No current branch found.");
		}
		// Branch keys use "@brnch_" instead of "_", so name "count" in branch "b1" becomes
		// "count@brnch_b1", distinct from the step-style key "count_b1".
		setAttribute(name + "@brnch_" + branchId, value);
	}

	@Override
	public Object getBranchAttribute(String name) {
		String branchId = getCurrentBranchId();
		if (branchId == null) {
			throw new IllegalStateException("No current branch found.");
		}
		return getAttribute(name + "@brnch_" + branchId);
	}

	@Override
	public void setParentStepAttribute(String name, Object value) {
		String parentStepId = getParentStepId();
		if (parentStepId == null) {
			throw new IllegalStateException("No parent step found.");
		}
		// Same key form as setStepAttribute, so a child writing "x" here and its parent step
		// writing "x" with setStepAttribute address one attribute.
		setAttribute(name + "_" + parentStepId, value);
	}

	@Override
	public Object getParentStepAttribute(String name) {
		String parentStepId = getParentStepId();
		if (parentStepId == null) {
			throw new IllegalStateException("No parent step found.");
		}
		return getAttribute(name + "_" + parentStepId);
	}

	@Override
	public void logMessage(String message) {
		logger.debug("Context Log: {}", message);
		// Stamped with the time of the call and handed to the state manager with its LogType.
		stateManager.log(this, new Date(), message, LogType.NORMAL);
	}

	@Override
	public void logError(String message) {
		logger.error("Context Log: {}", message);
		stateManager.log(this, new Date(), message, LogType.ERROR);
	}

	@Override
	public void logWarning(String message) {
		logger.warn("Context Log: {}", message);
		stateManager.log(this, new Date(), message, LogType.WARNING);
	}

	@Override
	public WorkFlowStep getCurrentStep() {
		// Null when StepExecutor reports no current step; the id helpers further down use the same
		// lookup.
		StepDetails currentStepDetails = StepExecutor.getCurrentStep();
		if (currentStepDetails == null) {
			return null;
		}
		return currentStepDetails.getStepInfo();
	}

	@Override
	public WorkFlowBranch getCurrentBranch() {
		StepDetails currentStepDetails = StepExecutor.getCurrentStep();
		// The branch is the parent branch recorded on the current step's details; a step without
		// one yields null.
		if ((currentStepDetails != null) && (currentStepDetails.getParentBranchDetails() != null)) {
			return currentStepDetails.getParentBranchDetails().getBranchInfo();
		} else {
			return null;
		}
	}

	@Override
	public Date getStartTime() {
		return workFlowExecution.getStartedOn();
	}

	/*
	 * Memory Attributes.
	 */

	@Override
	public void setMemoryAttribute(String name, Object value) {
		// Memory attributes are kept only in this object and are never sent to the state manager.
		memoryAttributes.put(name, value);
	}

	@Override
	public Object getMemoryAttribute(String name) {
		return memoryAttributes.get(name);
	}

	@Override
	public void setStepMemoryAttribute(String name, Object value) {
		String stepId = getCurrentStepId();
		if (stepId == null) {
			throw new IllegalStateException("No current step found.");
		}
		// Same key scheme as step attributes but in the separate memory map, so memory "count_s1"
		// and persisted "count_s1" are independent values.
		setMemoryAttribute(name + "_" + stepId, value);
	}

	@Override
	public Object getStepMemoryAttribute(String name) {
		String stepId = getCurrentStepId();
		if (stepId == null) {
			throw new IllegalStateException("No current step found.");
		}
		return getMemoryAttribute(name + "_" + stepId);
	}

	@Override
	public void setParentStepMemoryAttribute(String name, Object value) {
		String parentStepId = getParentStepId();
		if (parentStepId == null) {
			throw new IllegalStateException("No parent step found.");
		}
		setMemoryAttribute(name + "_" + parentStepId, value);
	}

	@Override
	public Object getParentStepMemoryAttribute(String name) {
		String parentStepId = getParentStepId();
		if (parentStepId == null) {
			throw new IllegalStateException("No parent step found.");
		}
		return getMemoryAttribute(name + "_" + parentStepId);
	}

	/*
	 * Step data.
	 */

	@Override
	public Object getStepData(String name) {
		// Must be called while a step is current, since the StepDetails from
		// StepExecutor.getCurrentStep() is used directly; the data lives on that step's details,
		// not in either attribute map.
		return StepExecutor.getCurrentStep().getStepData(name);
	}

	@Override
	public void setStepData(String name, Object data) {
		StepExecutor.getCurrentStep().setStepData(name, data);
	}

	@Override
	public String toString() {
		return workFlowExecution.toString();
	}

	@Override
	public String getCurrentStepId() {
		StepDetails currentStepDetails = StepExecutor.getCurrentStep();
		if (currentStepDetails == null) {
			return null;
		}
		return currentStepDetails.getStepInfo().getStepId();
	}

	@Override
	public String getParentStepId() {
		StepDetails currentStepDetails = StepExecutor.getCurrentStep();
		if (currentStepDetails == null) {
			return null;
		}
		// Null both with no current step and when the current step has no parent step; either case
		// makes the parent-step attribute methods throw.
		StepDetails parentStepDetails = currentStepDetails.getParentStepDetails();
		if (parentStepDetails == null) {
			return null;
		}
		return parentStepDetails.getStepInfo().getStepId();
	}

	@Override
	public String getCurrentBranchId() {
		StepDetails currentStepDetails = StepExecutor.getCurrentStep();
		if ((currentStepDetails != null) && (currentStepDetails.getParentBranchDetails() != null)) {
			return currentStepDetails.getParentBranchDetails().getBranchInfo().getBranchId();
		} else {
			return null;
		}
	}

	@Override
	public Object lockAndGetAttribute(String name) {
		// Loops until the named lock is taken and returns with it still held; the same thread must
		// later call setAndReleaseAttribute to write the value and release it.
		while (true) {
			attributeLockMapLock.lock();
			try {
				ReentrantLock lock = attributeLocks.get(name);
				if (lock == null) {
					lock = new ReentrantLock();
					attributeLocks.put(name, lock);
				}
				logger.debug("Waiting for attribute lock on attribute: {}. Lock object: {}", name, lock);
				try {
					// The map lock is held during this 100 ms tryLock so a name's lock is never
					// created twice; giving up after 100 ms and then dropping the map lock lets
					// the owning thread take the map lock in setAndReleaseAttribute and free the
					// attribute.
					if (lock.tryLock(100L, TimeUnit.MILLISECONDS)) {
						logger.debug("Attribute lock obtained on attribute: {}. Lock object: {}", name, lock);
						// Reads through getAttribute, so the value may come from the state
						// manager.
						return getAttribute(name);
					}
				} catch (InterruptedException ex) {
					// An interrupt ends the wait with an IllegalStateException wrapping it.
					throw new IllegalStateException(ex);
				}
			} finally {
				attributeLockMapLock.unlock();
			}
			// Lock was not obtained within the timeout; wait and retry.
			try {
				// Sleeps 500 ms outside the map lock before retrying, so each failed round takes
				// about 600 ms.
				Thread.sleep(500L);
			} catch (InterruptedException ex) {
				throw new IllegalStateException(ex);
			}
		}
	}

	private void releaseLock(ReentrantLock lock) {
		// Unlocks until the lock is free, dropping every hold: a thread that called
		// lockAndGetAttribute twice on one name has hold count 2 and is freed by two unlock calls
		// here.
		while (lock.isLocked()) {
			lock.unlock();
			/*
			 * Sleep for some time
			 */
			try {
				Thread.sleep(10L);
			}catch(InterruptedException e) {
				// The interrupt is kept for the caller to see.
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public void setAndReleaseAttribute(String name, Object value) {
		attributeLockMapLock.lock();
		try {
			ReentrantLock lock = attributeLocks.get(name);
			// Only the thread that took the lock through lockAndGetAttribute may set and release it.
			if ((lock == null) || (!lock.isHeldByCurrentThread())) {
				throw new IllegalStateException("Attribute '" + name + "' is not locked by current thread.");
			}
			try {
				// Writes through setAttribute; the finally block releases the lock even if the
				// state manager call throws.
				this.setAttribute(name, value);
			} finally {
				releaseLock(lock);
				logger.debug("Released attribute lock on attribute: {}. Lock object: {}", name, lock);
			}
		} finally {
			attributeLockMapLock.unlock();
		}
	}

	@Override
	public WorkFlowExecution getWorkFlowExecution() {
		return workFlowExecution;
	}

	@Override
	public Map<String, Object> getMemoryAttributes() {
		// Returns the live synchronized map; iterating it still requires synchronizing on the map,
		// as with any Collections.synchronizedMap.
		return memoryAttributes;
	}

}
