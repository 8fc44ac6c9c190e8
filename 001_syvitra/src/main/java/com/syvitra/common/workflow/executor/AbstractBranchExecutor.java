/*
 * Declares a class with no fields or methods, so it adds no state or behaviour.
 */
package com.syvitra.common.workflow.executor;

public class AbstractBranchExecutor {
	
}
