/*
 * Callback through which a branch executor reports how its run ended.
 */
package com.syvitra.sdp.common.workflow.executor;

public interface IExecutorCallback {
    void completed();
	void errored(Exception exception);
	void stopped();
    void restartRequired();
}
