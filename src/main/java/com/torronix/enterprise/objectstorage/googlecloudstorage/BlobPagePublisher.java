/*
 * Publishes the blobs under a prefix in a bucket as lists, one list per listing page, with each
 * blob converted by resultMapper. The subscription remembers the last page fetched, so successive
 * request calls continue the listing rather than restart it. Each request(n) fetches pages on
 * blocking threads until n pages are taken, the listing has no further page or the subscription is
 * cancelled.
 */
package com.torronix.enterprise.objectstorage.googlecloudstorage;

import com.google.api.gax.paging.Page;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Storage;
import com.torronix.enterprise.java.concurrent.Demand;
import com.torronix.ratpack.exec.Operations;

import java.util.List;
import java.util.function.Function;
import javax.annotation.Nullable;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import ratpack.exec.Blocking;
import ratpack.exec.Promise;
import ratpack.stream.TransformablePublisher;

/**
 * Publishes {@link Blob}s from the provided bucket matching a prefix fetched
 * from a bucket under the configured prefix one page at a time, transformed by
 * the provided {@code resultMapper}.
 *
 * @param <T> the mapped result type
 * @implNote pages of 100 elements are fetched lazily
 */
class BlobPagePublisher<T> implements TransformablePublisher<List<T>> {

    private static final int PAGE_SIZE = 100;

    private final Storage storage;
    private final String bucket;
    private final String prefix;
    private final Function<Blob, T> resultMapper;

    BlobPagePublisher(Storage client, String bucket, String prefix, Function<Blob, T> resultMapper) {
        this.storage = client;
        this.bucket = bucket;
        this.prefix = prefix;
        this.resultMapper = resultMapper;
    }

    @Override
    public void subscribe(Subscriber<? super List<T>> subscriber) {
        subscriber.onSubscribe(new Subscription() {

            @Nullable
            Page<Blob> currentPage;
            boolean cancelled;

            @Override
            public void request(long n) {
                var remaining = Demand.of(n);

                // Each pass uses one unit of demand per page, even when the page is empty and
                // nothing is emitted. For 250 matching blobs, request(2) takes two pages of 100,
                // and a later request(1) takes the last 50 and completes.
                Operations.loopUntil(() -> cancelled,
                        Promise.flatten(this::fetchPage)
                                .map(page -> {
                                    emitPage(page);
                                    // The final page is emitted before completion, and having no
                                    // next page ends the loop whatever demand remains.
                                    if (!page.hasNextPage()) {
                                        subscriber.onComplete();
                                        return false;
                                    }

                                    currentPage = page;
                                    // Check if we're done
                                    return remaining.updateAndGet(d -> d - 1) != 0;
                                })
                                .onError(subscriber::onError))
                        .then();
            }

            private void emitPage(Page<Blob> page) {
                List<T> values = page.streamValues()
                        .map(resultMapper)
                        .toList();
                if (!values.isEmpty()) {
                    subscriber.onNext(values);
                }
            }

            // The first fetch lists with the prefix and a page size of PAGE_SIZE; later fetches
            // follow the remembered page's next page.
            private Promise<Page<Blob>> fetchPage() {
                return Blocking.get(() -> {
                    if (currentPage != null) {
                        return currentPage.getNextPage();
                    }

                    return storage.list(bucket,
                            Storage.BlobListOption.prefix(prefix),
                            Storage.BlobListOption.pageSize(PAGE_SIZE));
                });
            }

            @Override
            public void cancel() {
                // Only sets the flag checked by the loop; no listing call in progress is
                // interrupted.
                cancelled = true;
            }
        });
    }
}
