package com.syvitra.sdp.common.config;

/**
 * Unchecked; a configuration value is missing or cannot be used.
 */
public class ConfigurationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    /**
     * Keeps the original failure as the cause for callers to inspect.
     */
    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
