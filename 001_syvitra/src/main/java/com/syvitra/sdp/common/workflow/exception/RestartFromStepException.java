package com.syvitra.sdp.common.workflow.exception;

/**
 * The Class RestartFromStepException. This class restarts the flow from a step.
 */
public class RestartFromStepException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private String fromStep;
    /**
     * Zero means no wait before the retry; every constructor without a delay argument passes 0.
     */
    private long delay = 0;



    /**
     * Instantiates a new restart from step exception.
     * 
     * @param message the message
     */
    public RestartFromStepException(String message) {
        // All constructors funnel into the four-argument one, so fromStep is null unless given
        // there.
        this(0, null, message, null);
    }
    
    public RestartFromStepException(long delay,String message) {
        this(delay, null, message, null);
    }

    /**
     * Instantiates a new restart from step exception.
     * 
     * @param message the message
     * @param cause the cause
     */
    public RestartFromStepException(String message, Throwable cause) {
        this(0, null, message, cause);
    }
    
    public RestartFromStepException(long delay,String message, Throwable cause) {
        this(delay, null, message, cause);
    }

    /**
     * Instantiates a new restart from step exception.
     *
     * @param delay the delay
     * @param fromStep the from step
     * @param message the message
     * @param cause the cause
     */
    public RestartFromStepException(long delay,String fromStep, String message, Throwable cause) {
        super(message, cause);
        // A null fromStep is allowed and is what every shorter constructor passes.
        this.fromStep = fromStep;
        this.delay = delay;
    }

    /**
     * Gets the step to restart from.
     *
     * @return from step
     */
    public String getFromStep() {
        return fromStep;
    }

    /**
     * Return the delay before a retry takes place.
     *
     * @return the retry delay */
    public long getDelay() {
        // Taken as given: no check rejects a negative value here or in the setter.
        return delay;
    }
    
    /**
     * Set the delay before a retry takes place.
     *
     * @param delay the delay
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }
}
