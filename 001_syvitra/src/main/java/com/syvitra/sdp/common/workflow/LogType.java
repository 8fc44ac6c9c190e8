/*
 * Severity attached to each context log entry sent to the state manager.
 */
package com.syvitra.sdp.common.workflow;

public enum LogType {
   NORMAL,ERROR,WARNING
}
