package com.torronix.develocity.kubernetes.client.supportbundle.action.logs.range;

/**
 * The time ranges of the logs to query: one for the logs other than the proxy access log, one for the proxy access
 * log.
 */
public record LogsDateRangeSelection(long nonProxyLogsStart, long nonProxyLogsEnd, long proxyAccessLogsStart, long proxyAccessLogsEnd) {
}
