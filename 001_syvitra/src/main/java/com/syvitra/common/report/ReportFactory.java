/*
 * Builds a report by class name, passing the entry type to a constructor that takes a single Class
 * argument.
 */
package com.syvitra.common.report;

import com.syvitra.common.ReflectionUtils;

public class ReportFactory<T> {
  public T createReport(Class<?> reportClass, Class<?> entryType) throws ReportGenerationException {
    return (T) ReflectionUtils.createInstance(reportClass.getName(), new Class[] { Class.class }, new Object[] { entryType });

  }
}
