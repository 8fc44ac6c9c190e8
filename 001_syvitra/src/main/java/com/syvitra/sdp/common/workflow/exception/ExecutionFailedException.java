package com.syvitra.sdp.common.workflow.exception;

/**
 * The Class ExecutionFailedException.
 *
 */
public class ExecutionFailedException extends RuntimeException {

    /**
     * Both retry hints start unset: fromStep is null and resetCurrentStep is false unless a
     * constructor or setter fills them.
     */
    private static final long serialVersionUID = 1L;

    /** Name of the step which is re-tried. */
    private String fromStep;

    /** Flag to reset the current step and retry. */
    private boolean resetCurrentStep;

    /**
     * Instantiates a new execution failed exception.
     *
     * @param message the message
     */
    public ExecutionFailedException(String message) {
        super(message);
    }

    /**
     * Instantiates a new execution failed exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public ExecutionFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Instantiates a new execution failed exception.
     *
     * @param fromStep the step which has to be redone
     * @param message the message
     * @param cause the cause
     */
    public ExecutionFailedException(String fromStep, String message, Throwable cause) {
        super(message, cause);
        // Only fromStep is recorded; resetCurrentStep stays false, so the two retry hints are
        // never set together by a constructor.
        this.fromStep = fromStep;
    }

    /**
     * Instantiates a new execution failed exception.
     *
     * @param fromStep the step which has to be redone
     * @param message the message
     */
    public ExecutionFailedException(String fromStep, String message) {
        super(message);
        // Same as the constructor with a cause: fromStep set, resetCurrentStep left false.
        this.fromStep = fromStep;
    }

    /**
     * Instantiates a new execution failed exception.
     *
     * @param resetCurrentStep flag to indicate that retry with the action but with the current step
     * @param message the message
     * @param cause the cause
     */
    public ExecutionFailedException(boolean resetCurrentStep, String message, Throwable cause) {
        super(message, cause);
        // Only the reset flag is recorded; fromStep stays null, so a caller can tell this form
        // apart by a null step name.
        this.resetCurrentStep = resetCurrentStep;
    }

    /**
     * Instantiates a new execution failed exception.
     *
     * @param resetCurrentStep flag to indicate that retry with the action but with the current step
     * @param message the message
     */
    public ExecutionFailedException(boolean resetCurrentStep, String message) {
        super(message);
        this.resetCurrentStep = resetCurrentStep;
    }

    /**
     * Gets the from step.
     *
     * @return from step
     */
    public String getFromStep() {
        // Null when the exception was built without a step name, including by the message-only
        // constructors.
        return fromStep;
    }

    /**
     * Sets the from step.
     *
     * @param fromStep the new from step
     */
    public void setFromStep(String fromStep) {
        // Setters let a handler change the retry hints after construction, so the values read
        // later may differ from those passed in.
        this.fromStep = fromStep;
    }

    /**
     * Checks if is reset current step.
     *
     * @return true, if is reset current step
     */
    public boolean isResetCurrentStep() {
        return resetCurrentStep;
    }

    /**
     * Sets the reset current step.
     *
     * @param resetCurrentStep the new reset current step
     */
    public void setResetCurrentStep(boolean resetCurrentStep) {
        this.resetCurrentStep = resetCurrentStep;
    }
}
