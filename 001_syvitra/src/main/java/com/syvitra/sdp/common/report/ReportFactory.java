package com.syvitra.sdp.common.report;

import com.syvitra.sdp.common.ReflectionUtils;

/**
 * Factory class to create report instance.
 * 
 *
 * @param <T> the type of report.
 */
public class ReportFactory<T> {

	@SuppressWarnings("unchecked")
	public T createReport(Class<?> reportClass, Class<?> entityClass) throws ReportGenerationException {
		// The report class needs a public constructor taking a single Class argument, as the Excel
		// reports have.
		return (T) ReflectionUtils.createInstance(reportClass.getName(), new Class<?>[] { Class.class }, new Object[] { entityClass });
	}

}
