package com.syvitra.sdp.common.report;

import com.syvitra.sdp.common.test.BeanConstructor;

/**
 * Represents the metadata that a report needs to be configured with.
 * 
 * 
 */
public class ReportConfiguration {

    private String reportName;

    private String outDir;

    public ReportConfiguration() {
        
    }

    /**
     * Argument names follow the parameter order: directory first, then report name.
     */
    @BeanConstructor(arguments = { "outDir", "reportName" })
    public ReportConfiguration(String outDir, String reportName) {
        // Either value may be null or blank; AbstractReport.open fills in defaults for both.
        this.outDir = outDir;
        this.reportName = reportName;
    }

    /**
     * @return the reportName
     */
    public String getReportName() {
        return reportName;
    }

    /**
     * @param reportName
     *            the reportName to set
     */
    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    /**
     * @return the outDir
     */
    public String getOutDir() {
        return outDir;
    }

    /**
     * @param outDir
     *            the outDir to set
     */
    public void setOutDir(String outDir) {
        this.outDir = outDir;
    }

}
