package com.syvitra.common.workflow.executor;

import com.syvitra.common.workflow.IWorkFlowStep;
import com.syvitra.common.workflow.WorkFlowStatus;
import com.syvitra.common.workflow.data.ExecutionContext;
import com.syvitra.common.workflow.data.InitParam;
import com.syvitra.common.workflow.exception.ExecutionFailedException;
import com.syvitra.common.workflow.exception.RestartFromStepException;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.TypeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility methods for the executors.
 *
 */
public class ExecutorUtils {

	private static Logger logger = LogManager.getLogger(ExecutorUtils.class);

	/**
	 * Creates the initialize object based on the init-param objects specified in workflow configuration.
	 * 
	 * @param params - the init-param configurations from work flow configuration
	 * @param stepType - the type of the step
	 * @return the init object to invoke the initialize method of step
	 */
	@SuppressWarnings("unchecked")
	public static Object toInitObject(List<InitParam> params, Type stepType) {
		try {
			// The step type is resolved against IWorkFlowStep so its first type argument gives the
			// init object class, even through subclasses that fix it indirectly.
			Map<TypeVariable<?>, Type> varToType = TypeUtils.getTypeArguments(stepType, IWorkFlowStep.class);

			Class<Object> initObjType = (Class<Object>) varToType.get(IWorkFlowStep.class.getTypeParameters()[0]);

			// A step declared with Object as its init type takes no init object, so null is passed
			// instead of an empty instance.
			if (Object.class.equals(initObjType)) {
				return null;
			}

			// The init class needs an accessible no-argument constructor; otherwise the failure is
			// wrapped as IllegalStateException below.
			Object res = initObjType.newInstance();

			if (params == null || params.isEmpty()) {
				return res;
			}

			for (InitParam param : params) {
				PropertyDescriptor descriptor = PropertyUtils.getPropertyDescriptor(res, param.getKey());
				if (descriptor == null) {
					throw new IllegalArgumentException(String.format("Invalid property name specified '%s' for init parameter for step type: %s", param.getKey(), stepType));
				}
				// Enum properties are converted by constant name with Enum.valueOf, which is
				// case-sensitive and throws IllegalArgumentException on an unknown name; that
				// exception is rethrown as is.
				if (descriptor.getPropertyType().isEnum()) {
					BeanUtils.setProperty(res, param.getKey(), Enum.valueOf((Class<Enum>) descriptor.getPropertyType(), param.getValue()));
				} else {
					BeanUtils.setProperty(res, param.getKey(), param.getValue());
				}
			}
			return res;
		} catch (IllegalArgumentException ex) {
			throw ex;
		} catch (Exception ex) {
			logger.error("An error occurred while building init-params object for step type: " + stepType, ex);
			throw new IllegalStateException("An error occurred while building init-params object: " + stepType, ex);
		}
	}


	/**
	 * Handles errors that occurred in a child step execution against a parent step that is a {@link IChildStepContainer}. 
	 * This determines whether to retry or to restart and accordingly changes the flow status so that it will be serviced later. If the flow has to be errored, then it
	 * calls the {@linkplain IExecutorCallback#errored(Exception)} of parent step.
	 * 
	 * @return a boolean indicating whether the execution has to be retried
	 */
	public static boolean handleChildStepException(ExecutionContext econtext, IChildStepContainer childStepContainer, Exception exception) {
		int currentStepIndex = childStepContainer.getCurrentStepIndex();
		String currentStepName = childStepContainer.getChildExecutors().get(currentStepIndex).getWorkFlowStep().getName();

		logger.debug("For {} '{}' of execution '{}' an error is received [Current Step: {},  Error: {}]", childStepContainer.getExecutorType(), childStepContainer.getName(), econtext, currentStepName, exception);

		// A restart with a blank step name restarts the current step itself and tells the caller
		// to retry.
		if (exception instanceof RestartFromStepException) {
			String restartStep = ((RestartFromStepException) exception).getFromStep();
			restartStep = StringUtils.isBlank(restartStep) ? currentStepName : restartStep;
			int newIndex = ExecutorUtils.restartFromStep(econtext, childStepContainer, restartStep);
			if (newIndex >= 0) {
				childStepContainer.updateState(currentStepName, restartStep, newIndex, null);
				return true;
			}
		} else {
			if (exception instanceof ExecutionFailedException) {
				ExecutionFailedException e = (ExecutionFailedException) exception;
				// Resetting the current step keeps the flow where it is: no state change, no
				// errored callback and no retry.
				if (e.isResetCurrentStep()) {
					childStepContainer.getChildExecutors().get(currentStepIndex).reset(0, false);
					return false;
				}
				String restartStep = e.getFromStep();
				int newIndex = ExecutorUtils.restartFromStep(econtext, childStepContainer, restartStep);
				// When a restart-from step was given, the state records where to resume, but the
				// flow is still marked errored and the parent is notified; fromStep is cleared
				// before the parent callback sees the exception.
				if (newIndex >= 0) {
					childStepContainer.updateState(currentStepName, restartStep, newIndex, WorkFlowStatus.ERRORED);
					e.setFromStep(null);
					childStepContainer.getParentCallback().errored(exception);
					return false;
				}
			}
			// Any other failure, or an ExecutionFailedException without a restart step, clears the
			// position (index -1) and errors the parent.
			childStepContainer.updateState(null, null, -1, WorkFlowStatus.ERRORED);
			childStepContainer.getParentCallback().errored(exception);
		}
		return false;
	}

	/**
	 * Invalidates all the workflow steps from the step that has to be restarted up to the current step.
	 * 
	 * @param econtext - the execution context of the workflow
	 * @param childStepContainer - the parent step
	 * @param restartFromStep - the step from which the execution has to be restarted
	 * @return the index of step from which execution has to be restarted
	 */
	private static int restartFromStep(ExecutionContext econtext, IChildStepContainer childStepContainer, String restartFromStep) {
		int currentStepIndex = childStepContainer.getCurrentStepIndex();
		// A null or blank name means no restart, signalled by -1 rather than an exception.
		if (restartFromStep == null || restartFromStep.trim().length() == 0) {
			return -1;
		}
		String currentStepName = childStepContainer.getChildExecutors().get(currentStepIndex).getWorkFlowStep().getName();
		logger.debug("For {} '{}' of execution '{}' restart is requested [Current Step: {}, Restarting from step: {}]", childStepContainer.getExecutorType(), childStepContainer.getName(), econtext, currentStepName, restartFromStep);
		int restartStepIndex = -1;
		List<StepExecutor> stepExecutors = childStepContainer.getChildExecutors();
		for (int i = 0; i < stepExecutors.size(); i++) {
			if (stepExecutors.get(i).getWorkFlowStep().getName().equals(restartFromStep)) {
				restartStepIndex = i;
				break;
			}
		}

		// An unknown step name errors the parent and also throws, so callers get both the callback
		// and the exception.
		if (restartStepIndex == -1) {
			String message = String.format("Invalid step name specified for restart-from. No step found under current %s [%s] with name: %s", childStepContainer.getExecutorType(), childStepContainer.getName(), restartFromStep);
			logger.error(message);
			IllegalStateException ex = new IllegalStateException(message);
			childStepContainer.getParentCallback().errored(ex);
			throw ex;
		}

		// Only steps from the restart step up to, but not including, the current one are marked
		// RESTART_REQUIRED; e.g. restart index 1 and current index 4 mark steps 1, 2 and 3.
		for (int i = restartStepIndex; i < currentStepIndex; i++) {
			econtext.getStateManager().updateStepStatus(stepExecutors.get(i).getWorkFlowStep().getStepId(), WorkFlowStatus.RESTART_REQUIRED, null, null, new Date());
		}

		return restartStepIndex;
	}
}
