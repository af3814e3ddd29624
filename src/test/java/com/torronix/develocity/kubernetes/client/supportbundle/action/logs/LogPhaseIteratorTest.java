/*
 * Checks the phases used to collect logs: the main sequence goes from non-proxy logs to proxy
 * error logs, each with its own label query, while proxy access logs form a sequence of one phase
 * with a time range of their own. Each test loops over standalone and non-standalone installs,
 * because only the proxy queries differ between them: standalone selects by output stream, the
 * other by the access-log file name.
 */
package com.torronix.develocity.kubernetes.client.supportbundle.action.logs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.torronix.develocity.kubernetes.client.supportbundle.action.logs.LogPhaseIterator.LogPhase;
import com.torronix.develocity.kubernetes.client.supportbundle.action.logs.range.LogsDateRangeSelection;

import org.junit.jupiter.api.Test;

class LogPhaseIteratorTest {

    /**
     * Going by the assertions, the first pair (10, 20) is the time range of the main phases and
     * the second pair (15, 25) that of the proxy access logs.
     */
    private static final LogsDateRangeSelection RANGE = new LogsDateRangeSelection(10, 20, 15, 25);

    @Test
    void logsArePhasedIntoNonProxyThenProxyErrorLogsOverTheirRange() {
        for (boolean standalone : new boolean[] {true, false}) {
            LogPhaseIterator phases = LogPhaseIterator.create(standalone, RANGE);

            // A new iterator already sits on its first phase, before any call to next.
            assertThat(phases.phase).isEqualTo(LogPhase.NON_PROXY_LOGS);
            assertThat(phases.query()).isEqualTo("{pod=~\".+\",component!=\"proxy\"}");
            assertThat(phases.hasNext()).isTrue();

            assertThat(phases.next()).isEqualTo(LogPhase.PROXY_ERROR_LOGS);
            assertThat(phases.query()).isEqualTo(standalone
                ? "{component=\"proxy\",stream=\"stderr\"}"
                : "{component=\"proxy\",_filename!=`/opt/gradle/data/logs/proxy-access.log`}");
            // The error-log phase keeps the main range, 10 to 20, not the access range.
            assertThat(new long[] {phases.startTime(), phases.endTime()}).containsExactly(10, 20);
            assertThat(phases.hasNext()).isFalse();
            // Moving past the last phase throws rather than returning null.
            assertThatThrownBy(phases::next).isInstanceOf(IllegalStateException.class).hasMessageStartingWith("No next phase after PROXY_ERROR_LOGS");
        }
    }

    @Test
    void proxyAccessLogsAreOnePhaseOverTheirOwnRange() {
        for (boolean standalone : new boolean[] {true, false}) {
            LogPhaseIterator phases = LogPhaseIterator.createAccess(standalone, RANGE);

            assertThat(phases.phase).isEqualTo(LogPhase.PROXY_ACCESS_LOGS);
            assertThat(phases.query()).isEqualTo(standalone
                ? "{component=\"proxy\",stream=\"stdout\"}"
                : "{component=\"proxy\",_filename=`/opt/gradle/data/logs/proxy-access.log`}");
            // Access logs take the second pair of the range, 15 to 25.
            assertThat(new long[] {phases.startTime(), phases.endTime()}).containsExactly(15, 25);
            assertThat(phases.hasNext()).isFalse();
            assertThatThrownBy(phases::next).isInstanceOf(IllegalStateException.class).hasMessageStartingWith("No next phase after proxy access logs");
        }
    }
}
