/*
 * Unchecked exception carrying a message; the no-argument constructor supplies a fixed placeholder
 * message.
 */
package com.syvitra.sdp.common.workflow;

public class SkipStepException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    
    public SkipStepException() {
        this("<empty>");
    }
    
    public SkipStepException(String message) {
        super(message);
    }

}
