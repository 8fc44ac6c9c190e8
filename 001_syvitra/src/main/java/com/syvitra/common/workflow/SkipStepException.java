/*
 * Unchecked exception carrying a message; the no-argument form uses the message "<empty>".
 */
package com.syvitra.common.workflow;

public class SkipStepException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    
    public SkipStepException()
    {
        this("<empty>");
    }

    public SkipStepException(String message)
    {
        super(message);
    }
}
