/*
 * Mutable holder for the output directory and file name; open reads both and writes defaults back
 * into it for blank values.
 */
package com.syvitra.common.report;

import com.syvitra.common.test.BeanConstructor;

public class ReportConfiguration {

  private String reportName;

  private String outDir;

  public ReportConfiguration() {
  }

  /**
   * The annotation lists the argument names in parameter order, outDir first.
   */
  @BeanConstructor(arguments = { "outDir", "reportName" })
  public ReportConfiguration(String outDir, String reportName) {
    this.outDir = outDir;
    this.reportName = reportName;
  }

  public String getReportName() {
    return reportName;
  }

  public void setReportName(String reportName) {
    this.reportName = reportName;
  }

  public String getOutDir() {
    return outDir;
  }

  public void setOutDir(String outDir) {
    this.outDir = outDir;
  }
}
