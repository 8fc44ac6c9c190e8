package com.syvitra.common.workflow;

public enum LogType
{
    /**
     * A normal log type.
     */
    NORMAL,
    
    /**
     * An error log
     */
    ERROR,
    
    /**
     * A warning log.
     */
    WARNING
}
