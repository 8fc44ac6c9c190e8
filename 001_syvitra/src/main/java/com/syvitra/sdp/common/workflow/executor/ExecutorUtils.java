package com.syvitra.sdp.common.workflow.executor;

import com.syvitra.sdp.common.workflow.IWorkFlowStep;
import com.syvitra.sdp.common.workflow.WorkFlowStatus;
import com.syvitra.sdp.common.workflow.WorkFlowStep;
import com.syvitra.sdp.common.workflow.data.ExecutionContext;
import com.syvitra.sdp.common.workflow.data.InitParam;
import com.syvitra.sdp.common.workflow.exception.ExecutionFailedException;
import com.syvitra.sdp.common.workflow.exception.RestartFromStepException;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.TypeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExecutorUtils
{
    private static Logger logger = LogManager.getLogger(ExecutorUtils.class);


    /**
     * Utility method which builds an object instance from provide list of InitParam types.
     * The object returned is an instance of class whose name is derived from provided execution result type.
     * Instances of return object by this method are typically used as execution parameter during execution of
     * {@link IWorkFlowStep} objects.
     *
     * @param econtext Current ExecutionContext object.
     * @param params List of InitParam objects which contains input data for properties of object to be
     *               created.
     * @param stepType Type of IWorkFlowStep for current step. This is used to determine the type
     *                 of object to be created.
     * @return Instance of created object.
     */
    public static Object toInitObject(ExecutionContext econtext, List<InitParam> params, Type stepType) {
        try {
            // TypeUtils resolves the concrete type bound to the first type parameter of
            // IWorkFlowStep along the step type's hierarchy, so a step declared as a subclass of a
            // generic step still yields its init-param class.
            Map<TypeVariable<?>, Type> varToType = TypeUtils.getTypeArguments(stepType, IWorkFlowStep.class);
            // This cast assumes the resolved argument is a plain Class; a parameterized or
            // wildcard argument would fail the cast and surface as the IllegalStateException
            // below.
            Class initObjType = (Class) varToType.get(IWorkFlowStep.class.getTypeParameters()[0]);

            //If user hasn't specified type of init param.
            if (Object.class.equals(initObjType)) {
                // Null, not an empty Object, tells the caller the step takes no init object;
                // params are then ignored entirely.
                return null;
            }

            // The init type needs an accessible no-argument constructor; otherwise newInstance
            // fails and the error is wrapped as IllegalStateException.
            Object res = initObjType.newInstance();
            if (params == null || params.isEmpty()) {
                // With no params the caller still gets a default-constructed instance, so steps
                // can rely on a non-null init object whenever a type is declared.
                return res;
            }

            PropertyDescriptor descriptor = null;

            for (InitParam param : params) {
                // The property is looked up with the key as given, before the factory customizes
                // the param, so a customizer may change the value but the original key must
                // already name a real property.
                descriptor = PropertyUtils.getPropertyDescriptor(res, param.getKey());
                if (descriptor == null) {
                    throw new IllegalArgumentException(String.format(
                        "Invalid property name specified '%s' for init parameter for step type: %s [Init params type: %s]",
                        param.getKey(), stepType, initObjType.getName()));
                }

                if (econtext.getFactory() != null) {
                    param =
                        econtext.getFactory()
                            .customizeInitParam(econtext.getWorkFlowContext(), param);
                }

                // Enum properties are converted by name via Enum.valueOf, so the string value must
                // match a constant exactly (case-sensitive); an unknown name throws
                // IllegalArgumentException, which is rethrown unwrapped below.
                if(descriptor.getPropertyType().isEnum()) {
                	BeanUtils.setProperty(res, param.getKey(), Enum.valueOf((Class) descriptor.getPropertyType(), param.getValue()));
                }
                else {
	                // A typed value object takes precedence over the string value, letting callers
	                // pass non-string data without BeanUtils string conversion.
	                if (param.getValueObject() != null) {
	                    BeanUtils.setProperty(res, param.getKey(), param.getValueObject());
	                }
	                else {
	                    BeanUtils.setProperty(res, param.getKey(), param.getValue());
	                }
                }
            }

            return res;
        }
        catch (IllegalArgumentException ex) {
            // Rethrown as-is so bad property names and enum constants reach the caller as argument
            // errors rather than being logged and wrapped as state errors.
            throw ex;
        }
        catch (Exception ex) {
            logger.error("An error occurred while building init-params object for step type: " + stepType, ex);
            throw new IllegalStateException(
                                    "An error occurred while building init-params object: " + stepType, ex);
        }
    }

    /**
     * Utility method which handled exceptions reported by child steps of a given {@link IChildStepContainer}. This is
     * handled as follows:
     * <ul>
     * <li>If the exception is of {@link RestartFromStepException} or {@link ExecutionFailedException} with fromStep
     * details, then execution of current step is restarted from the configured step name.</li>
     * <li>Any other type of exception leads to errored status of current step and error is reported to parent container
     * through {@link IChildStepContainer#getParentCallback()}.</li>
     * </ul>
     * 
     * @param econtext
     *            Current execution context.
     * @param childStepContainer
     *            Instance of child step container.
     * @param exception
     *            Exception received from child step.
     * @return True if execution to be continued, false otherwise.
     */
    public static boolean handleChildStepException(ExecutionContext econtext,
                    IChildStepContainer childStepContainer, Exception exception)
    {
        int currentStepIndex = childStepContainer.getCurrentStepIndex();
        // Returning false here also skips notifying the parent, because the step has already been
        // reported as errored.
        if (currentStepIndex >= childStepContainer.getChildExecutors().size()) {
            // Current step index can go out of bounds, in case of errors
            // happening after step execution is updated to errored.
            return false;
        }

        String currentStepName = childStepContainer.getChildExecutors().get(currentStepIndex).getWorkFlowStep().getName();

        logger.debug(
                        "For {} '{}' of execution '{}' an error is received [Current Step: {},  Error: {}]",
                        childStepContainer.getExecutorType(), childStepContainer.getName(), econtext,
                        currentStepName, exception);

        String restartStep;
        if (exception instanceof RestartFromStepException) {
            // If the step is not configured, then restart this step again
            restartStep = ((RestartFromStepException) exception).getFromStep();
            // A blank from-step means retry the same step that failed.
            restartStep = StringUtils.isBlank(restartStep) ? currentStepName : restartStep;

            int newIndex = restartFromStep(econtext, childStepContainer, restartStep,
                            (RestartFromStepException) exception);
            // A negative index means no restart was set up; control then falls through to return
            // false without marking the container errored.
            if (newIndex >= 0) {
                // No status is passed, so the container keeps running and resumes at the restart
                // index instead of ending in error.
                childStepContainer.updateState(currentStepName, restartStep, newIndex, null);
                return true;
            }
        }
        else {
            if (exception instanceof ExecutionFailedException) {
                ExecutionFailedException executionFailedException = (ExecutionFailedException) exception;

                // If configured to reset current step, then mark current step as
                // failed and completed execution
                if (executionFailedException.isResetCurrentStep()) {
                    // The reset step is left idle (delay 0, not rescheduled) and the whole
                    // container is marked errored, instead of restarting inside this container.
                    childStepContainer.getChildExecutors().get(currentStepIndex).reset(0, false);
                    childStepContainer.updateState(null, null, -1, WorkFlowStatus.ERRORED);

                    executionFailedException.setResetCurrentStep(false);
                    childStepContainer.getParentCallback().errored(exception);
                    return false;
                }

                // Unlike RestartFromStepException, a blank from-step does not default to the
                // current step; restartFromStep returns -1 and the container is simply marked
                // errored.
                restartStep = executionFailedException.getFromStep();
                int newIndex = restartFromStep(econtext, childStepContainer, restartStep,
                                executionFailedException);
                if (newIndex >= 0) {
                    // The restart point is recorded while the container is marked errored, so a
                    // later run resumes from that step; the failure is still reported to the
                    // parent.
                    childStepContainer.updateState(currentStepName, restartStep, newIndex, WorkFlowStatus.ERRORED);

                    executionFailedException.setFromStep(null);
                    childStepContainer.getParentCallback().errored(exception);
                    return false;
                }
            }

            // Every other exception, and a failed restart lookup, ends the container as errored
            // with no resume index.
            childStepContainer.updateState(null, null, -1, WorkFlowStatus.ERRORED);
            childStepContainer.getParentCallback().errored(exception);
        }
        return false;
    }

    /**
     * Private utility method to perform restart paramater configuration to child steps. This method iterates through
     * the set of child steps of given step, fetches index of current executor whose name matches given restart step.
     * All steps starting from restartFromStep and before the current step are marked as restart required.
     * 
     * @param econtext
     *            Current execution context
     * @param childStepContainer
     *            Group or branch container which contains current child steps
     * @param restartFromStep
     *            Name of step from which state has to be reset and execution resumed.
     * @param restartException
     *            Original restart exception.
     * @return Index of new step whose execution is to be restarted.
     */
    private static int restartFromStep(ExecutionContext econtext, IChildStepContainer childStepContainer,
                    String restartFromStep, RuntimeException restartException)
    {
        int currentStepIndex = childStepContainer.getCurrentStepIndex();
        // A null or blank name means no restart was requested, and -1 tells the caller to fall
        // back to its error handling.
        if (restartFromStep == null || restartFromStep.trim().length() == 0) {
            return -1;
        }

        String currentStepName = childStepContainer.getChildExecutors().get(currentStepIndex).getWorkFlowStep().getName();
        logger.debug("For {} '{}' of execution '{}' restart is requested [Current Step: {}, Restarting from step: {}]",
                        childStepContainer.getExecutorType(), childStepContainer.getName(), econtext,
                        currentStepName, restartFromStep);

        // Loop and find the new step index and update all status from here
        // until current step to "RESTART_REQUIRED"
        int restartStepIndex = -1;
        List<StepExecutor> stepExecutors = childStepContainer.getChildExecutors();
        for (int i = 0; i < stepExecutors.size(); i++) {
            // The first child whose name matches wins, so duplicate child names always restart
            // from the earliest one.
            if (stepExecutors.get(i).getWorkFlowStep().getName().equals(restartFromStep)) {
                restartStepIndex = i;
                break;
            }
        }

        if (restartStepIndex == -1) {
            String message =
                            String.format(
                                            "Invalid step name specified for restart-from. No step found under current %s [%s] with name: %s. Assuming this step is part of parent step.",
                                            childStepContainer.getExecutorType(), childStepContainer.getName(),
                                            restartFromStep);

            logger.error(message);
            // The parent is notified before the exception is thrown, so an enclosing container can
            // try to resolve the step name at its own level.
            childStepContainer.getParentCallback().errored(restartException);

            throw restartException;
        }

        // mark all steps as restart required recursively
        for (int i = restartStepIndex; i < currentStepIndex; i++) {
            markAsRestartRequired(econtext, stepExecutors.get(i).getWorkFlowStep());
        }

        return restartStepIndex;
    }

    /**
     * This method recursively marks given step and its child steps as restart required.
     * 
     * @param econtext Current execution context.
     * @param step Step which has to be marked as restart required.
     */
    private static void markAsRestartRequired(ExecutionContext econtext, WorkFlowStep step) {
        // Only the end-time argument is set, leaving the start time unchanged as the step is
        // marked for re-execution.
        econtext.getStateManager().updateStepStatus(step.getStepId(), WorkFlowStatus.RESTART_REQUIRED,
                        null, null, new Date());

        // Recursion stops at leaf steps; nested steps are marked too so a restarted composite runs
        // its children again.
        if (CollectionUtils.isEmpty(step.getSubSteps())) {
            return;
        }

        for (WorkFlowStep cstep : step.getSubSteps()) {
            markAsRestartRequired(econtext, cstep);
        }
    }
}
