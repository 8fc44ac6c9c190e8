/*
 * Defines an unchecked exception for a failed workflow step that can carry either the name of the
 * step to continue from or a flag asking to reset the current step. Each constructor sets at most
 * one of the two, so fromStep stays null or resetCurrentStep stays false otherwise.
 */
package com.syvitra.common.workflow.exception;

public class ExecutionFailedException extends RuntimeException{
	private static final long serialVersionUID = 1L;
	private String fromStep;
	private boolean resetCurrentStep;
	
	public ExecutionFailedException(String message) {
		super(message);
	}
	
	public ExecutionFailedException(String message, Throwable cause) {
		 super(message, cause);
	}
	
	public ExecutionFailedException(String fromStep, String message, Throwable cause) {
		 super(message, cause);
		 this.fromStep = fromStep;
	}
	
	public ExecutionFailedException(String fromStep, String message) {
		super(message);
		this.fromStep = fromStep;
	}
	
	public ExecutionFailedException(boolean resetCurrentStep, String message, Throwable cause) {
		 super(message, cause);
		 this.resetCurrentStep = resetCurrentStep;
	}
	
	public ExecutionFailedException(boolean resetCurrentStep, String message) {
		super(message);
		this.resetCurrentStep = resetCurrentStep;
	}

	public String getFromStep() {
		return fromStep;
	}

	/**
	 * Only fromStep can change after construction; resetCurrentStep is fixed by whichever
	 * constructor was used.
	 */
	public void setFromStep(String fromStep) {
		this.fromStep = fromStep;
	}

	public boolean isResetCurrentStep() {
		return resetCurrentStep;
	}
}
