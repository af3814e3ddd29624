/*
 * Tracks which log query a log-collection loop is working on. Each phase maps to a query string
 * and a start/end time window, and startTime, endTime and query read the entry for the current
 * phase. The iterator starts on its first phase, not before it, so callers read the current query
 * first and then use hasNext and next to move on. create yields a two-phase iterator (non-proxy
 * logs, then proxy error logs, both over the non-proxy window). createAccess yields a one-phase
 * iterator for proxy access logs whose hasNext is always false, and the standalone flag only
 * changes which label selectors the queries use.
 */
package com.torronix.develocity.kubernetes.client.supportbundle.action.logs;

import com.torronix.develocity.kubernetes.client.supportbundle.action.logs.range.LogsDateRangeSelection;

import java.util.Iterator;
import java.util.Map;

public abstract class LogPhaseIterator implements Iterator<LogPhaseIterator.LogPhase> {

    public enum LogPhase {
        NON_PROXY_LOGS, PROXY_ERROR_LOGS, PROXY_ACCESS_LOGS
    }

    record LogQuery(String query, long start, long end) {
    }

    /**
     * Holds only the phases this iterator will visit. queryFor returns null for any other phase,
     * but phase is only ever set to a key present here.
     */
    private final Map<LogPhase, LogQuery> queries;
    /**
     * The single-phase constructor overwrites this default.
     */
    protected LogPhase phase = LogPhase.NON_PROXY_LOGS;

    /**
     * Both phases get the same time window and differ only in their query. Map.of rejects nulls,
     * so both query strings must be non-null.
     */
    LogPhaseIterator(long nonProxyAccessLogsStart, long nonProxyAccessLogsEnd, String nonProxyAccessLogsQuery, String proxyErrorLogsQuery) {
        this.queries = Map.of(
                LogPhase.NON_PROXY_LOGS, new LogQuery(nonProxyAccessLogsQuery, nonProxyAccessLogsStart, nonProxyAccessLogsEnd),
                LogPhase.PROXY_ERROR_LOGS, new LogQuery(proxyErrorLogsQuery, nonProxyAccessLogsStart, nonProxyAccessLogsEnd));
    }

    LogPhaseIterator(long proxyAccessLogsStart, long proxyAccessLogsEnd, String proxyAccessLogsQuery) {
        this.queries = Map.of(LogPhase.PROXY_ACCESS_LOGS, new LogQuery(proxyAccessLogsQuery, proxyAccessLogsStart, proxyAccessLogsEnd));
        // Without this the iterator would stay on NON_PROXY_LOGS, which has no entry in this map,
        // and startTime, endTime and query would throw a NullPointerException.
        this.phase = LogPhase.PROXY_ACCESS_LOGS;
    }

    protected LogQuery queryFor(final LogPhase phase) {
        return queries.get(phase);
    }

    @Override
    public boolean hasNext() {
        // In the two-phase case this is true only while on NON_PROXY_LOGS. The same rule would
        // also answer true on PROXY_ACCESS_LOGS, so the access subclasses override hasNext to
        // return false.
        return LogPhase.PROXY_ERROR_LOGS != phase;
    }


    /**
     * The only transition is NON_PROXY_LOGS to PROXY_ERROR_LOGS. A second call, or a call in any
     * other phase, throws IllegalStateException, and next delegates here.
     */
    public LogPhase advance() {
        if (this.phase == LogPhase.NON_PROXY_LOGS) {
            this.phase = LogPhase.PROXY_ERROR_LOGS;
            return this.phase;
        } else {
            throw new IllegalStateException("No next phase after " + phase.name() + " phase. Probably called without a hasNext() check.");
        }
    }

    /**
     * Example: create(true, range) yields logs from every non-proxy pod, then the proxy's stderr
     * stream, both over nonProxyLogsStart to nonProxyLogsEnd.
     */
    public static LogPhaseIterator create(boolean standalone, LogsDateRangeSelection logsDateRangeSelection) {
        if (standalone) {
            return new StandaloneLogsIterator(logsDateRangeSelection);
        } else {
            return new ProxyLogsIterator(logsDateRangeSelection);
        }
    }

    /**
     * Both variants take the proxyAccessLogs window from the range selection and have a single
     * phase.
     */
    public static LogPhaseIterator createAccess(boolean standalone, LogsDateRangeSelection logsDateRangeSelection) {
        if (standalone) {
            return new StandaloneAccessLogsIterator(logsDateRangeSelection);
        } else {
            return new AccessLogsIterator(logsDateRangeSelection);
        }
    }

    /**
     * These three accessors read the entry for the current phase, so their values change once next
     * moves the phase.
     */
    long startTime() {
        return this.queryFor(phase).start;
    }

    long endTime() {
        return this.queryFor(phase).end;
    }

    String query() {
        return this.queryFor(phase).query;
    }

    @Override
    public LogPhase next() {
        return advance();
    }

    private final static class StandaloneLogsIterator extends LogPhaseIterator {
        private StandaloneLogsIterator(LogsDateRangeSelection logsDateRangeSelection) {
            // Standalone: proxy error logs are the stderr stream of the proxy component.
            super(logsDateRangeSelection.nonProxyLogsStart(), logsDateRangeSelection.nonProxyLogsEnd(), "{pod=~\".+\",component!=\"proxy\"}", "{component=\"proxy\",stream=\"stderr\"}");
        }

        @Override
        public LogPhase next() {
            return super.advance();
        }
    }

    private final static class ProxyLogsIterator extends LogPhaseIterator {
        private ProxyLogsIterator(LogsDateRangeSelection logsDateRangeSelection) {
            // Non-standalone: proxy error logs are every proxy log whose file is not the proxy
            // access log file, so they do not overlap with the AccessLogsIterator query.
            super(logsDateRangeSelection.nonProxyLogsStart(), logsDateRangeSelection.nonProxyLogsEnd(),
                    "{pod=~\".+\",component!=\"proxy\"}", "{component=\"proxy\",_filename!=`/opt/gradle/data/logs/proxy-access.log`}");
        }

        @Override
        public LogPhase next() {
            return super.advance();
        }
    }

    private final static class StandaloneAccessLogsIterator extends LogPhaseIterator {
        private StandaloneAccessLogsIterator(LogsDateRangeSelection logsDateRangeSelection) {
            // Standalone access logs are the proxy's stdout stream, the counterpart of the stderr
            // query in StandaloneLogsIterator.
            super(logsDateRangeSelection.proxyAccessLogsStart(), logsDateRangeSelection.proxyAccessLogsEnd(), "{component=\"proxy\",stream=\"stdout\"}");
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        /**
         * Throws in every case, so the phase never leaves PROXY_ACCESS_LOGS.
         */
        @Override
        public LogPhase advance() {
            throw new IllegalStateException("No next phase after proxy access logs phase. Probably called without a hasNext() check.");
        }

        @Override
        public LogPhase next() {
            return this.advance();
        }
    }

    private final static class AccessLogsIterator extends LogPhaseIterator {
        private AccessLogsIterator(LogsDateRangeSelection logsDateRangeSelection) {
            // Selects exactly the proxy access log file that ProxyLogsIterator excludes.
            super(logsDateRangeSelection.proxyAccessLogsStart(), logsDateRangeSelection.proxyAccessLogsEnd(), "{component=\"proxy\",_filename=`/opt/gradle/data/logs/proxy-access.log`}");
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public LogPhase advance() {
            throw new IllegalStateException("No next phase after proxy access logs phase. Probably called without a hasNext() check.");
        }

        @Override
        public LogPhase next() {
            return this.advance();
        }
    }
}
