/*
 * Uploads a ByteBuf stream to one S3 key. The stream is rechunked into part-sized buffers, and a
 * first chunk smaller than the part size is sent with a single putObject. Otherwise a multipart
 * upload is created and each chunk becomes a numbered part; once the stream ends, the upload is
 * completed with the parts that were recorded, and it is aborted if completion or a part fails. An
 * UploadSession shared across all chunks holds the first-chunk claim and the upload state. Every
 * S3 result, successful or failed, is passed to responseConsumer.
 */
package com.torronix.enterprise.objectstorage.s3;


import com.torronix.ratpack.exec.PromiseErrorMapper;
import com.torronix.ratpack.stream.ByteBufStreams;
import com.torronix.ratpack.util.SequenceCounter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import javax.annotation.Nullable;

import org.apache.commons.lang3.mutable.MutableLong;
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.exec.Result;
import ratpack.stream.Streams;
import ratpack.util.Exceptions;

import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.services.s3.model.ChecksumAlgorithm;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.S3Response;
import software.amazon.awssdk.services.s3.model.UploadPartResponse;

final class MultipartUploader {

    private static final Logger log = LoggerFactory.getLogger(MultipartUploader.class);

    private final S3ClientProvider clientProvider;
    private final ByteBufAllocator allocator;
    private final S3Metrics metrics;

    MultipartUploader(S3ClientProvider s3ClientProvider, ByteBufAllocator byteBufAllocator, S3Metrics metrics) {
        this.clientProvider = s3ClientProvider;
        this.allocator = byteBufAllocator;
        this.metrics = metrics;
    }

    Operation uploadStream(String s3Key, Publisher<? extends ByteBuf> dataStream, Consumer<Result<? extends SdkResponse>> responseConsumer) {
        // One session per call; every chunk in the flatMap reads and updates it.
        UploadSession session = new UploadSession();

        return Streams.flatMap(splitStream(dataStream), buf -> {
                int readableBytes = buf.readableBytes();
                // Only the first chunk wins the claim; every later chunk gets false.
                boolean isFirst = session.claim();
                // For example, with a 5 MiB part size, a 3 MiB stream that arrives as one 3 MiB
                // chunk is sent by putObject and the session never starts. A first chunk of
                // exactly 5 MiB is not smaller, so it goes through the multipart path, even if it
                // is the only part.
                if (readableBytes < clientProvider.config().partSize().getBytesAsInt() && isFirst) {
                    return putObject(s3Key, buf).wiretap(result -> responseConsumer.accept(result));
                }

                if (isFirst) {
                    // The upload id must be stored in the session before uploadChunk reads the
                    // state, so the first chunk waits for the create call.
                    return startUpload(s3Key, responseConsumer, buf, session)
                                .flatMap(response -> uploadChunk(s3Key, buf, session, responseConsumer));
                }

                return uploadChunk(s3Key, buf, session, responseConsumer);
            }
        ).toList().flatOp(parts -> {
            // Not started when the single putObject path was taken or the stream produced no
            // chunks; in both cases there is nothing to complete. Completion uses the parts
            // recorded in the session state.
            if (session.isStarted()) {
                return completeUpload(s3Key, session.getState().uploadId, session.getState().parts, responseConsumer)
                    .promise()
                    .apply(PromiseErrorMapper.onErrorRun(3, log, "aborting S3 upload",
                        abortUpload(s3Key, session.getState().uploadId, responseConsumer)))
                    .operation();
            } else {
                return Operation.noop();
            }
        });
    }

    private Promise<CreateMultipartUploadResponse> startUpload(String s3Key, Consumer<Result<? extends SdkResponse>> responseConsumer, ByteBuf chunk, UploadSession ctx) {
        // wiretap is called within `createUpload`
        return createUpload(s3Key, responseConsumer)
            .next(response -> ctx.start(response.uploadId()))
            .wiretap(result -> {
                // A failed start never hands the chunk to uploadChunk, which would release it.
                if (result.isError()) {
                    chunk.release();
                }
            });
    }

    private Promise<UploadPartResponse> uploadChunk(String s3Key, ByteBuf chunk, UploadSession ctx, Consumer<Result<? extends SdkResponse>> responseConsumer) {
        // Deferring the work means the part number is allocated when this promise runs, not when
        // it is built.
        return Promise.flatten(() -> {
            int readableBytes = chunk.readableBytes();
            int partNumber = ctx.getState().allocatePart(readableBytes);
            // wiretap is called within `uploadPart`
            return uploadPart(s3Key, ctx.getState().uploadId, partNumber, chunk, responseConsumer)
                .time(duration -> metrics.recordUploadPart(duration, readableBytes)).close(() -> {
                    chunk.release();
                })
                .next(response -> ctx.getState().addPart(completedPart(partNumber, response)))
                .apply(PromiseErrorMapper.onErrorRun(3, log, "aborting S3 upload",
                    abortUpload(s3Key, ctx.getState().uploadId, responseConsumer)));
        });
    }

    private Promise<? extends S3Response> putObject(String key, ByteBuf buf) {
        // Releases buf after the put, whether it succeeds or fails; touch() only adds a
        // leak-detection hint.
        return clientProvider.withClient((client) ->
            client.putObject(req -> req
                .bucket(clientProvider.bucket())
                .key(key)
                .checksumAlgorithm(checksumAlgorithm()),
                new ByteBufAsyncRequestBody(buf.touch())))
            .close(buf::release);
    }

    private Publisher<ByteBuf> splitStream(Publisher<? extends ByteBuf> dataStream) {
        // Chunks are cut to the configured part size, and bufferLimit is passed to the rechunker
        // as well.
        return ByteBufStreams.rechunk(dataStream, allocator,
            clientProvider.config().partSize().getBytesAsInt(),
            clientProvider.config().getUsageConfig().bufferLimit()
        );
    }

    private Promise<CreateMultipartUploadResponse> createUpload(String s3Key, Consumer<Result<? extends SdkResponse>> responseConsumer) {
        return clientProvider.withClient((client) ->
                client.createMultipartUpload(req -> req
                    .bucket(bucketName())
                    .key(s3Key)
                    .checksumAlgorithm(checksumAlgorithm())))
            .time(metrics::recordCreateUpload)
            .wiretap(result -> responseConsumer.accept(result));
    }

    private String bucketName() {
        return clientProvider.bucket();
    }

    /**
     * Does not release payload; the caller owns it, and uploadChunk releases it.
     */
    Promise<UploadPartResponse> uploadPart(String s3Key, String uploadId, Integer partNumber, ByteBuf payload, Consumer<Result<? extends SdkResponse>> responseConsumer) {
        return clientProvider.withClient((client) ->
                client.uploadPart(req -> req
                        .bucket(bucketName())
                        .key(s3Key)
                        .uploadId(uploadId)
                        .partNumber(partNumber)
                        .checksumAlgorithm(checksumAlgorithm()),
                    new ByteBufAsyncRequestBody(payload)))
            .wiretap(result -> responseConsumer.accept(result));
    }

    @Nullable
    private ChecksumAlgorithm checksumAlgorithm() {
        // Null leaves the checksum algorithm unset on the request.
        return clientProvider.config().getClientConfig().getChecksumAlgorithm().orElse(null);
    }

    private CompletedPart completedPart(int partNumber, UploadPartResponse response) {
        // Copies only the checksum that matches the configured algorithm. For example, with CRC32
        // configured, only checksumCRC32 is taken from the response; with none configured, the
        // part carries just its number and eTag.
        CompletedPart.Builder builder = CompletedPart.builder()
            .partNumber(partNumber)
            .eTag(response.eTag());
        clientProvider.config().getClientConfig().getChecksumAlgorithm().ifPresent(checksum -> {
            switch (checksum) {
                case CRC32: {
                    builder.checksumCRC32(response.checksumCRC32());
                    break;
                }
                case CRC32_C: {
                    builder.checksumCRC32C(response.checksumCRC32C());
                    break;
                }
                case SHA1: {
                    builder.checksumSHA1(response.checksumSHA1());
                    break;
                }
                case SHA256: {
                    builder.checksumSHA256(response.checksumSHA256());
                }
            }
        });
        return builder
            .build();
    }

    private Operation completeUpload(String s3Key, String uploadId, List<CompletedPart> completedParts, Consumer<Result<? extends SdkResponse>> responseConsumer) {
        return clientProvider.withClient((client) ->
                client.completeMultipartUpload(req -> req
                    .bucket(bucketName())
                    .key(s3Key)
                    .uploadId(uploadId)
                    .multipartUpload(part -> part.parts(completedParts))))
            .time(metrics::recordCompleteUpload)
            .wiretap(result -> responseConsumer.accept(result))
            .operation();
    }

    private Operation abortUpload(String s3Key, String uploadId, Consumer<Result<? extends SdkResponse>> responseConsumer) {
        // Deferred, so the abort request is issued only when the error path actually runs this
        // operation.
        return Operation.flatten(() ->
            clientProvider.withClient((client) -> client.abortMultipartUpload(req -> req.bucket(bucketName()).key(s3Key).uploadId(uploadId)))
                .wiretap(result -> responseConsumer.accept(result))
                .onYield(metrics::markAbort)
                .operation()
                .mapError(throwable -> {
                    // Counts the failed abort and rethrows, so the failure still propagates.
                    metrics.markAbortError();
                    throw Exceptions.uncheck(throwable);
                }));
    }

    /**
     * Holds the parts completed so far and bookkeeping for the allocated part numbers, their sizes
     * and the running byte total.
     */
    private static class MultipartUploadState {
        private final List<CompletedPart> parts = new ArrayList<>();
        private final Map<Integer, Integer> partSizes = new TreeMap<>();
        private final SequenceCounter partNumbers = new SequenceCounter();
        private final MutableLong totalBytes = new MutableLong();
        private final String uploadId;

        MultipartUploadState(String uploadId) {
            this.uploadId = uploadId;
        }

        int allocatePart(int partSize) {
            // Part numbers come from the counter, so each allocation gets the next number in
            // sequence.
            int partNumber = partNumbers.next();
            partSizes.put(partNumber, partSize);
            totalBytes.add(partSize);
            return partNumber;
        }

        void addPart(CompletedPart completedPart) {
            parts.add(completedPart);
        }
    }

    /**
     * Holds two pieces of shared state for one upload call: the flag marking the first chunk, and
     * the multipart state once the upload exists.
     */
    private static class UploadSession {
        private final AtomicBoolean claimed = new AtomicBoolean();
        @Nullable
        private MultipartUploadState state;

        void start(String uploadId) {
            state = new MultipartUploadState(uploadId);
        }

        boolean claim() {
            // Atomic, so exactly one caller can ever win the claim.
            return claimed.compareAndSet(false, true);
        }

        boolean isStarted() {
            return state != null;
        }

        MultipartUploadState getState() {
            // Throws if start has not run, for example when createMultipartUpload failed or was
            // never called.
            if (state == null) {
                throw new NullPointerException("Multipart upload not initialized!");
            }

            return state;
        }
    }

}
