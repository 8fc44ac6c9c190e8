/*
 * Bean for a workflow condition: an expression string, a description and two flags, with value
 * equality.
 */
package com.syvitra.sdp.common.workflow;

import java.util.Objects;

public class WorkFlowCondition {

	private String expression;
	private String description;
	private boolean skip;
	private boolean forStartup;

	public WorkFlowCondition() {
		super();
	}

	public WorkFlowCondition(String expression) {
		this.expression = expression;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String condition) {
		this.expression = condition;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isSkip() {
		return skip;
	}

	public void setSkip(boolean skip) {
		this.skip = skip;
	}

	public boolean isForStartup() {
		return forStartup;
	}

	public void setForStartup(boolean forStartup) {
		this.forStartup = forStartup;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof WorkFlowCondition)) {
			return false;
		}
		WorkFlowCondition other = (WorkFlowCondition) obj;
		// Equality ignores description, so conditions differing only there are equal; hashCode
		// uses only expression, which stays consistent because equal conditions share it, and a
		// null expression hashes to 0.
		return Objects.equals(this.expression, other.expression) && (this.skip == other.skip)
				&& (this.forStartup == other.forStartup);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.expression);
	}
}
