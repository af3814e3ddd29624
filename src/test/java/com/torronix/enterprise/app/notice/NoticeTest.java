/*
 * Tests admin notices: providers registered through NoticeProvider.register are gathered from a
 * Guice set, their promised notices collected and sorted by Notice.ORDER; links that don't parse
 * as URIs are rejected by the builder and by withLink; and a notice survives a JSON round trip.
 */
package com.torronix.enterprise.app.notice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import ratpack.exec.Promise;
import ratpack.test.exec.ExecHarness;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class NoticeTest {

    /**
     * The link is derived from the message, so notices with equal severity, message and external
     * flag compare equal.
     */
    static AdminNotice notice(Notice.Severity severity, String message, boolean external) {
        return AdminNotice.builder().setSeverity(severity).setMessage(message).setLink("https://example.test/" + message).setExternal(external).build();
    }

    public static class StorageNotices implements NoticeProvider {
        @Override
        public Promise<List<Notice>> getNotices() {
            // Together with LicenseNotices this gives two WARNING notices with message "b" that
            // differ only in the external flag, a tie the sort must break.
            return Promise.value(List.of(notice(Notice.Severity.WARNING, "b", false), notice(Notice.Severity.ERROR, "z", false)));
        }
    }

    public static class LicenseNotices implements NoticeProvider {
        @Override
        public Promise<List<Notice>> getNotices() {
            return Promise.value(List.of(notice(Notice.Severity.WARNING, "b", true), notice(Notice.Severity.WARNING, "a", true)));
        }
    }

    @Test
    void registeredProvidersGiveTheirNoticesInOrder() throws Exception {
        Set<NoticeProvider> providers = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                NoticeProvider.register(binder(), StorageNotices.class);
                NoticeProvider.register(binder(), LicenseNotices.class);
            }
        }).getInstance(Key.get(new TypeLiteral<Set<NoticeProvider>>() { }));

        List<Notice> notices = new ArrayList<>();
        for (NoticeProvider provider : providers) {
            // ExecHarness runs each promise on a Ratpack execution and blocks for its value; a
            // failed promise throws here.
            notices.addAll(ExecHarness.yieldSingle(e -> provider.getNotices()).getValueOrThrow());
        }
        // Sorting makes the result independent of the set's iteration order.
        notices.sort(Notice.ORDER);

        // ERROR comes before WARNING, then ordering is by message, then a non-external notice
        // before an external one with the same message.
        assertThat(notices).containsExactly(
            notice(Notice.Severity.ERROR, "z", false),
            notice(Notice.Severity.WARNING, "a", true),
            notice(Notice.Severity.WARNING, "b", false),
            notice(Notice.Severity.WARNING, "b", true));
    }

    @Test
    void rejectsALinkThatIsNotAUri() {
        assertThatThrownBy(() -> AdminNotice.builder().setSeverity(Notice.Severity.ERROR).setMessage("m").setLink("not a uri").build())
            .isInstanceOf(IllegalArgumentException.class);
        // withLink checks the link as the builder does; the space in the host makes the URI
        // unparseable.
        assertThatThrownBy(() -> notice(Notice.Severity.ERROR, "m", false).withLink("http://bad host/"))
            .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void roundTripsThroughJsonWithExternalDefaultingToFalse() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        AdminNotice external = notice(Notice.Severity.WARNING, "m", true);

        assertThat(mapper.readValue(mapper.writeValueAsString(external), AdminNotice.class)).isEqualTo(external);
        // A relative link such as "/admin" is accepted, and a missing external field reads as
        // false.
        assertThat(mapper.readValue("{\"message\":\"m\",\"severity\":\"ERROR\",\"link\":\"/admin\"}", AdminNotice.class).isExternal()).isFalse();
    }
}
