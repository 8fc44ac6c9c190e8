package com.syvitra.sdp.common.workflow.provider;

/**
 * Base of the step data providers.
 */
public abstract class AbstractStepDataProvider implements IStepDataProvider {
}
