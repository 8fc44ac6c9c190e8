package com.syvitra.sdp.common.workflow.executor;

import com.syvitra.sdp.common.workflow.IInternalWorkFlowContext;
import com.syvitra.sdp.common.workflow.IWorkFlowStateManager;
import com.syvitra.sdp.common.workflow.StepExecutionType;
import com.syvitra.sdp.common.workflow.ThreadPool;
import com.syvitra.sdp.common.workflow.WorkFlowStatus;
import com.syvitra.sdp.common.workflow.WorkFlowStep;
import com.syvitra.sdp.common.workflow.data.BranchDetails;
import com.syvitra.sdp.common.workflow.data.ExecutionContext;
import com.syvitra.sdp.common.workflow.data.StepDetails;
import com.syvitra.sdp.common.workflow.exception.ExecutionFailedException;
import com.syvitra.sdp.common.workflow.exception.RestartFromStepException;
import com.syvitra.sdp.common.workflow.provider.IStepDataProvider;
import com.syvitra.sdp.common.workflow.provider.ProviderStepData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class which receives {@link IStepDataProvider} and handles all dynamic steps fetched from this data provider. Additionally this
 * class also manages the state of all dynamic steps (i.e. receives status of child steps
 * and totals to complete state of step which uses data provider).
 * </p>
 * This class creates a copy of current step (via {@link WorkFlowStep#clone()}) with additional data provider
 * specific information such as parent step details, extra properties and data-step flag.
 * </p>
 */
class GroupStepHandler
{
    private static Logger logger = LogManager.getLogger(GroupStepHandler.class);

    /**
     * Private inner class which implmenets {@link IExecutorCallback} and receives all the status of child execution.
     * It records the status reported by each child step and lets the group handler notify the parent
     * once all child steps have reported their status.
     */
    private class HandlerCallback implements IExecutorCallback
    {
        private ProviderStepData providerStepData;
        private WorkFlowStep newStep;
        private StepExecutor stepExecutor;

        public HandlerCallback(ProviderStepData providerStepData, WorkFlowStep newStep,
                        StepExecutor stepExecutor)
        {
            super();
            this.providerStepData = providerStepData;
            this.newStep = newStep;
            this.stepExecutor = stepExecutor;
        }

        /**
         * Called upon successful completion of a dynamic step. The state of dynamic step is marked as COMPLETED and
         * group handler checks if all substep execution is completed. If all child steps are completed, then group step
         * is also marked as completed and parent stepexecutor callback is notified.
         */
        @Override
        public synchronized void completed() {
            logger.debug(
                            "Completed dynamic-step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]",
                            newStep.getName(), stepDetails.getStepInfo().getName(), econtext,
                            parentBranch.getBranchInfo().getName());

            // The status map is keyed by step name, so a repeated report for the same step
            // replaces its earlier status instead of counting twice toward completion.
            setStatus(newStep.getName(), WorkFlowStatus.COMPLETED);
        }

        /**
         * Called when a dynamic step requests a restart. The state of dynamic step is marked as RESTART_REQUIRED and
         * group handler checks if all child steps have reported their status.
         */
        @Override
        public void restartRequired() {
            logger.debug(
                            "Restart requested by dynamic-step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]",
                            newStep.getName(), stepDetails.getStepInfo().getName(), econtext,
                            parentBranch.getBranchInfo().getName());

            setStatus(newStep.getName(), WorkFlowStatus.RESTART_REQUIRED);
        }

        /**
         * Called in case any of the substeps is errored or throws an exception. A restart request resets the step
         * (or marks it stopped if the workflow is stopping). Otherwise the dynamic step is marked as errored, the
         * execution is marked as erroring and group handler checks if all child steps have reported their status.
         */
        @Override
        public synchronized void errored(Exception exception) {
            logger.error(
                            "Dynamic-step execution errored out [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]",
                            newStep.getName(), stepDetails.getStepInfo().getName(), econtext,
                            parentBranch.getBranchInfo().getName(), exception);

            if (exception instanceof RestartFromStepException) {
                if (econtext.getStateManager().isWorkflowStopping(econtext.getExecutionId())) {
                    // Because the workflow is stopping, the step is reset without being
                    // rescheduled and counted as stopped, so the group can still finish.
                    stepExecutor.reset(((RestartFromStepException) exception).getDelay(), false);
                    setStatus(newStep.getName(), WorkFlowStatus.STOPPED);
                }
                else {
                    // The step is rescheduled after the given delay and records no status, so the
                    // group stays waiting until the retried step reports again.
                    stepExecutor.reset(((RestartFromStepException) exception).getDelay(), true);
                }

                return;
            }

            if (exception instanceof ExecutionFailedException) {
                ExecutionFailedException executionFailedException = (ExecutionFailedException) exception;

                // If configured to reset current step, then mark current step
                // as failed and completed execution
                if (executionFailedException.isResetCurrentStep()) {
                    // Even after reset the step is still recorded as errored below, so the group
                    // fails as a whole.
                    stepExecutor.reset(0, false);
                }
            }

            // The whole execution is flagged as erroring at once, before the group as a whole has
            // finished.
            econtext.markAsErroring();
            setStatus(newStep.getName(), WorkFlowStatus.ERRORED);
        }

        /**
         * Called in case any of the substeps stopped execution. The dynamic step is marked as stopped and
         * group handler checks if all child steps have reported their status.
         */
        @Override
        public void stopped() {
            logger.debug(
                            "Stop requested by dynamic-step execution [Step: {}, Parent Step: {}, Work Flow: {}, Branch: {}]",
                            newStep.getName(), stepDetails.getStepInfo().getName(), econtext,
                            parentBranch.getBranchInfo().getName());

            setStatus(newStep.getName(), WorkFlowStatus.STOPPED);
        }
    }

    private WorkFlowStep workFlowStep;
    private ExecutionContext econtext;
    private BranchDetails parentBranch;
    private StepDetails stepDetails;
    private ThreadPool threadPool;

    /**
     * Map to track execution status of all dynamic data-steps. The key is name of data-step.
     */
    private Map<String, WorkFlowStatus> stepToStatus = new HashMap<String, WorkFlowStatus>();

    /**
     * Names of all data-steps which are part of this dynamic execution.
     */
    private Set<String> childStepNames = new HashSet<String>();
    private List<StepExecutor> childStepExecutors = new ArrayList<StepExecutor>();
    private IExecutorCallback mainCallback;
    private AtomicBoolean stepsLoaded = new AtomicBoolean(false);

    public GroupStepHandler(WorkFlowStep workFlowStep, ExecutionContext econtext,
                    BranchDetails parentBranch, StepDetails stepDetails, ThreadPool threadPool,
                    IExecutorCallback mainCallback)
    {
        super();
        this.workFlowStep = workFlowStep;
        this.econtext = econtext;
        this.parentBranch = parentBranch;
        this.stepDetails = stepDetails;
        this.threadPool = threadPool;
        this.mainCallback = mainCallback;
    }

    /**
     * Private utility method to fetch instance of dynamic data-step with specified name.
     * 
     * @param stepName Name of dynamic data-step to search for.
     * @return Instance of dynamic data step, if found. Null is this step does not exist.
     */
    private WorkFlowStep getChildStep(String stepName) {
        List<WorkFlowStep> childSteps = workFlowStep.getSubSteps();
        if (childSteps == null) {
            return null;
        }

        for (WorkFlowStep step : childSteps) {
            if (step.getName().equals(stepName)) {
                return step;
            }
        }

        return null;
    }

    /**
     * Private utility method which marks all provided steps as not part of group in their definition.
     * 
     * @param childSteps List of all substeps.
     */
    private void removeDefinitionFlag(List<WorkFlowStep> childSteps) {
        if (childSteps == null) {
            return;
        }

        for(WorkFlowStep step : childSteps) {
            step.setDefinition(false);
        }
    }

    /**
     * This call fetches all dynamic-steps from provided date provider. It builds dynamic step objects by
     * copying the group step and assigning dynamic step flag to them. The copied step is identified as group step
     * for enterity of data provider execution. Note that all dynamic steps are executed in parallel.
     * 
     * @param dataProvider Instance of data provider for current group step.
     */
    public void handleDynamicExecution(IStepDataProvider dataProvider) {
        // The factory customizes the provider before any steps are fetched, so customizations
        // affect the data it returns.
        econtext.getFactory().customize(dataProvider);
        IInternalWorkFlowContext context = econtext.getWorkFlowContext();
        IWorkFlowStateManager stateManager = econtext.getStateManager();
        WorkFlowStep newStep = null;
        StepExecutor stepExecutor = null;

        logger.debug("Started spanning data-threads [Step: {}, Work Flow: {}, Branch: {}]",
                        stepDetails.getStepInfo().getName(), econtext,
                        parentBranch.getBranchInfo().getName());

        econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(), WorkFlowStatus.IN_PROGRESS,
                        null, new Date(), null);

        List<ProviderStepData> stepDataLst = null;
        // A composite step with no definition substeps cannot build its data-steps, so it fails
        // before the provider is even called.
        if (workFlowStep.getExecutionType() == StepExecutionType.COMPOSITE_STEP_EXECUTOR &&
                workFlowStep.getDefinitionSubsteps().isEmpty()) {
            econtext.logError("No step definitions found under composite-step " + workFlowStep +
                    " for spanning data-provider steps.");

            mainCallback.errored(new IllegalStateException("No step definitions found under composite-step " +
                    workFlowStep + " for spanning data-provider steps."));
            econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(),
                    WorkFlowStatus.ERRORED, null, null, new Date());
            return;
        }

        try {
            stepDataLst = dataProvider.getSteps(context);
        }
        catch (Exception ex) {
            logger.error(
                            "An error occurred while fetching dynamic step data from data provider: " +
                                    stepDetails,
                            ex);
            econtext.logError("An error occurred while fetching dynamic step data from data provider. Error: " +
                    ex);
            econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(),
                            WorkFlowStatus.ERRORED, null, null, new Date());

            mainCallback.errored(ex);
            return;
        }

        try {
            // No data means nothing to run: the group is marked SKIPPED and the parent is told it
            // completed, not errored.
            if (stepDataLst == null || stepDataLst.isEmpty()) {
                econtext.logWarning("Empty or null data is provided by data provider '" +
                        dataProvider + "'. Hence skipping execution of step: " + stepDetails);
                econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(),
                        WorkFlowStatus.SKIPPED, null, null, new Date());
                mainCallback.completed();
                return;
            }

            //Check for duplicate names before going ahead.
            Set<String> stepNames = new HashSet<String>();
            // Data-step names are used as map and lookup keys, so duplicates would let one step's
            // status replace another's; the whole group fails instead.
            for(ProviderStepData step : stepDataLst) {
                if (stepNames.contains(step.getName())) {
                    econtext.logError("Multiple dynamic steps are provided by data provider " +
                                    "with same name: " + step.getName() + "\n Steps Provided: " + stepDataLst);
                    econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(),
                        WorkFlowStatus.ERRORED, null, null, new Date());
                    mainCallback.errored(new IllegalStateException("Multiple dynamic steps are provided by data provider " +
                                    "with same name: " + step.getName() + "\n Steps Provided: " + stepDataLst));
                    return;
                }

                stepNames.add(step.getName());
            }
        }
        catch (Exception ex) {
            logger.error("An error occurred while fetching dynamic step data from step: " + stepDetails,
                            ex);
            mainCallback.errored(ex);
            return;
        }

        logger.debug("Data-step provided by step {} are - {}", workFlowStep, stepDataLst);

        for (final ProviderStepData stepData : stepDataLst) {
            logger.debug(
                            "Spanning data-thread for data '{}' for step - [Step: {}, Branch: {}, Workflow: {}]",
                            stepData.getName(), stepDetails.getStepInfo().getName(),
                            parentBranch.getBranchInfo().getName(), econtext);

            // Check if this is an existing or new step.
            newStep = getChildStep(stepData.getName());
            if (newStep == null) {
                newStep = workFlowStep.clone();
                // The clone drops the data provider so the data-step runs its own body instead of
                // spawning data-steps again.
                newStep.setDataProvider(null);
                newStep.setName(stepData.getName());
                newStep.setParentStep(workFlowStep);
                newStep.setDatStep(true);
                newStep.setExtraProperties(stepData.getExtraProperties());

                //Child steps are taken from step definitions as configured.
                newStep.setSubSteps(newStep.getDefinitionSubsteps());
                removeDefinitionFlag(newStep.getSubSteps());

                if (newStep.getExecutionType() == StepExecutionType.COMPOSITE_STEP_EXECUTOR &&
                        CollectionUtils.isEmpty(newStep.getSubSteps())) {
                    econtext.logError("No step definitions found under new data composite-step - " + newStep);

                    mainCallback.errored(new IllegalStateException("No step definitions found under new data composite-step - " + newStep));
                    econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(),
                            WorkFlowStatus.ERRORED, null, null, new Date());
                    // Data-steps already started in earlier iterations keep running, but their
                    // later reports cannot complete the group because stepsLoaded is never set.
                    return;
                }

                logger.debug("Found data-step to be NEW for data '{}' for step - [Step: {}, Branch: {}, Workflow: {}]. Creating this step with child steps: {}",
                                stepData.getName(), stepDetails.getStepInfo().getName(),
                                parentBranch.getBranchInfo().getName(), econtext, newStep.getSubSteps());

                // Saved before execution so a later resume can find this data-step by name through
                // getChildStep.
                stateManager.saveStep(econtext.getWorkFlowContext(), newStep);
            }
            else if (newStep.getStatus() == WorkFlowStatus.COMPLETED ||
                            newStep.getStatus() == WorkFlowStatus.SKIPPED) {
            	// Nothing to do, as this step is already completed or skipped
                logger.debug(
                                "Found data-step to be COMPLETED OR SKIPPED for data '{}' for step - [Step: {}, Branch: {}, Workflow: {}]",
                                stepData.getName(), stepDetails.getStepInfo().getName(),
                                parentBranch.getBranchInfo().getName(), econtext);

                // Skipped steps are never added to childStepExecutors, so the completion count
                // only expects steps that are actually run in this pass.
                continue;
            }
            else {
                logger.debug(
                                "Found data-step to be EXISTING for data '{}' for step - [Step: {}, Branch: {}, Workflow: {}]",
                                stepData.getName(), stepDetails.getStepInfo().getName(),
                                parentBranch.getBranchInfo().getName(), econtext);

                newStep.setDatStep(true);
                newStep.setParentStep(workFlowStep);
                newStep.setDataProvider(null);
            }

            stepExecutor = newStep.getExecutionType().toStepExecutor(parentBranch,
                            stepDetails, newStep);
            stepExecutor.getStepDetails().setStepData(dataProvider.getName(), stepData.getData());
            childStepExecutors.add(stepExecutor);
            childStepNames.add(newStep.getName());

            // The group's step details are pushed around the async launch so the child captures
            // this group as its current parent; the finally keeps the stack balanced if the launch
            // throws.
            StepExecutor.pushCurrentStepDetails(stepDetails);
            try {
                stepExecutor.executeAsync(econtext, new HandlerCallback(stepData, newStep,
                                stepExecutor), threadPool);
            }
            finally {
                StepExecutor.popCurrentStepDetails();
            }
        }

        // Mark that all steps are loader (i.e. no more data-step updates will
        // occur) and check for complete of all steps, under the lock the reports share.
        synchronized (this) {
            stepsLoaded.set(true);
            checkForComplete();
        }
    }

    /**
     * Records a child's report and checks for completion under one lock for the whole group, so
     * the parent is notified exactly once.
     */
    private synchronized void setStatus(String stepName, WorkFlowStatus status) {
        stepToStatus.put(stepName, status);
        checkForComplete();
    }

    /**
     * Private utility method which checks for state of all dynamic substeps of current step. Nothing is done
     * until all steps are loaded and every child step has reported its status.
     * </p>
     * If any child step is stopped or errored, parent is notified accordingly. Otherwise, if one or more of
     * them have marked restart-required, then parent is notified that this step status is restart-required.
     * Otherwise, status of current step is marked as completed and parent is notified of completion.
     */
    private void checkForComplete() {
        logger.debug(
                        "Checking for state of dynamic substeps of step '{}'. Current status: {}. Expected child steps to complete are: {}. All steps loaded: {}",
                        stepDetails, stepToStatus, childStepNames, stepsLoaded.get());

        // If all steps are not loaded, no need to check for their state.
        if (!stepsLoaded.get()) {
            return;
        }

        // Completion needs one reported status per launched executor; a step retried after a
        // restart has no status until it reports again, so the group keeps waiting.
        if (childStepExecutors.size() != stepToStatus.size()) {
            return;
        }

        // A stopped or errored child step decides the parent step status; otherwise,
        // if any of the steps has requested for restart, then, whole step should be restarted.
        WorkFlowStatus overallStatus = WorkFlowStatus.COMPLETED;
        // STOPPED or ERRORED from any child decides the result as soon as it is seen, before
        // RESTART_REQUIRED is considered.
        for (WorkFlowStatus state : stepToStatus.values()) {
            if (state == WorkFlowStatus.STOPPED) {
                logger.debug(
                                "Stopped step execution [Step: {}, Work Flow: {}, Branch: {}] \n Child Step Status map: {}",
                                stepDetails.getStepInfo().getName(), econtext,
                                parentBranch.getBranchInfo().getName(), stepToStatus);

                econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(),
                                WorkFlowStatus.STOPPED, null, null, new Date());

                mainCallback.stopped();
                return;
            }

            if (state == WorkFlowStatus.ERRORED) {
                logger.debug(
                                "Errored step execution [Step: {}, Work Flow: {}, Branch: {}] \n Child Step Status map: {}",
                                stepDetails.getStepInfo().getName(), econtext,
                                parentBranch.getBranchInfo().getName(), stepToStatus);

                econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(),
                                WorkFlowStatus.ERRORED, null, null, new Date());

                // Null is passed because the child's exception was already handled and logged by
                // that child's callback.
                mainCallback.errored(null);
                return;
            }

            if (state == WorkFlowStatus.RESTART_REQUIRED) {
                overallStatus = WorkFlowStatus.RESTART_REQUIRED;
            }
        }

        if (overallStatus == WorkFlowStatus.RESTART_REQUIRED) {
            logger.debug(
                            "Marking as restart required for step execution [Step: {}, Work Flow: {}, Branch: {}] \n Child Step Status map: {}",
                            stepDetails.getStepInfo().getName(), econtext,
                            parentBranch.getBranchInfo().getName(), stepToStatus);

            econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(),
                            WorkFlowStatus.RESTART_REQUIRED, null, null, new Date());

            mainCallback.restartRequired();
            return;
        }

        logger.debug(
                        "Completed step execution [Step: {}, Work Flow: {}, Branch: {}] \n Child Step Status map: {}",
                        stepDetails.getStepInfo().getName(), econtext,
                        parentBranch.getBranchInfo().getName(), stepToStatus);

        econtext.getStateManager().updateStepStatus(workFlowStep.getStepId(),
                        WorkFlowStatus.COMPLETED, null, null, new Date());

        // The listener is optional; only a full completion notifies it, not a restart, stop or
        // error.
        if (econtext.getWorkFlowListener() != null) {
            econtext.getWorkFlowListener().stepCompleted(econtext.getWorkFlowContext(), stepDetails);
        }

        mainCallback.completed();
    }
}
