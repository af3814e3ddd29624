/*
 * Source of notices: each implementation is added to a Guice set multibinding through register,
 * and it returns its notices asynchronously as a Ratpack promise.
 */
package com.torronix.enterprise.app.notice;

import com.google.inject.Binder;
import com.google.inject.multibindings.Multibinder;

import java.util.List;

import ratpack.exec.Promise;

public interface NoticeProvider {

    static void register(Binder binder, Class<? extends NoticeProvider> providerClass) {
        Multibinder.newSetBinder(binder, NoticeProvider.class).addBinding().to(providerClass);
    }

    Promise<List<Notice>> getNotices();
}
