/*
 * Creates time-limited presigned GET and PUT URLs for objects in S3. Each setting (bucket,
 * checksum, expiry, upload limit) comes from the dedicated presigner config when one is present,
 * and otherwise from the main S3 config. The presigner itself is fetched from the provider on each
 * call. Uploads are refused with PresignDisabledException when the chosen usage config disables
 * them.
 */
package com.torronix.enterprise.objectstorage.s3;

import com.google.inject.Inject;
import com.torronix.enterprise.objectstorage.PreSigner;
import com.torronix.enterprise.objectstorage.PresignDisabledException;
import com.torronix.guice.service.ExposedService;

import io.netty.handler.codec.http.HttpHeaderValues;

import java.net.URL;
import java.time.Duration;
import java.util.Optional;
import javax.annotation.Nullable;

import software.amazon.awssdk.services.s3.model.ChecksumAlgorithm;
import software.amazon.awssdk.services.s3.model.ChecksumMode;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.services.s3.presigner.model.PutObjectPresignRequest;

@ExposedService
public class S3UrlPresigner implements PreSigner {

    private final S3PresignerProvider presignerProvider;
    private final S3Config config;
    private final Optional<S3UrlPreSignerConfig> presignerConfig;

    @Inject
    public S3UrlPresigner(S3PresignerProvider s3PresignerProvider, S3Config config, Optional<S3UrlPreSignerConfig> s3PresignerConfig) {
        this.presignerProvider = s3PresignerProvider;
        this.config = config;
        this.presignerConfig = s3PresignerConfig;
    }

    @Override
    public boolean supportsPresignedUrls() {
        return presignerProvider.isEnabled();
    }

    @Override
    public URL signDownloadUrl(String objectId) {
        // The download is signed to return application/octet-stream and to request checksum
        // validation only when a checksum algorithm is configured; unlike uploads, downloads are
        // not checked against the usage config.
        GetObjectRequest objectRequest = GetObjectRequest.builder()
                .bucket(getBucket())
                .key(objectId)
                .checksumMode(getChecksumMode())
                .responseContentType(HttpHeaderValues.APPLICATION_OCTET_STREAM.toString())
                .build();
        GetObjectPresignRequest presignRequest = GetObjectPresignRequest.builder()
                .signatureDuration(getSignatureDuration())
                .getObjectRequest(objectRequest)
                .build();
        return presignerProvider.getPresigner().presignGetObject(presignRequest).url();
    }

    @Override
    public URL signUploadUrl(String objectId, long contentLength) {
        // Runs before any request is built, so a disabled upload throws without touching the
        // presigner.
        checkUsageLimit();
        // The content length and octet-stream type are set on the request being signed; a null
        // checksum algorithm leaves that field unset.
        PutObjectRequest objectRequest = PutObjectRequest.builder()
                .bucket(getBucket())
                .key(objectId)
                .checksumAlgorithm(getChecksumAlgorithm().orElse(null))
                .contentType(HttpHeaderValues.APPLICATION_OCTET_STREAM.toString())
                .contentLength(contentLength)
                .build();
        PutObjectPresignRequest presignRequest = PutObjectPresignRequest.builder()
                .signatureDuration(getSignatureDuration())
                .putObjectRequest(objectRequest)
                .build();
        return presignerProvider.getPresigner().presignPutObject(presignRequest).url();
    }

    private String getBucket() {
        // If a presigner config exists, its own connection is used even when empty, so the main
        // connection is not consulted and orElseThrow raises NoSuchElementException; the bucket is
        // the connection's endpoint key.
        return presignerConfig.map(S3UrlPreSignerConfig::connection)
                .orElseGet(config::connection)
                .map(S3ConnectionConfig::endpointKey)
                .orElseThrow();
    }

    private Optional<ChecksumAlgorithm> getChecksumAlgorithm() {
        return presignerConfig.map(S3ConfigSource::getClientConfig)
                .orElseGet(config::getClientConfig)
                .getChecksumAlgorithm();
    }

    @Nullable
    private ChecksumMode getChecksumMode() {
        // Any configured algorithm maps to ENABLED; null leaves checksum mode unset on the GET
        // request.
        return getChecksumAlgorithm()
                .map(checksumAlgorithm -> ChecksumMode.ENABLED)
                .orElse(null);
    }

    private Duration getSignatureDuration() {
        // Presigned URLs stay valid for the configured expiration duration.
        return presignerConfig.map(S3ConfigSource::getPresignedUrlConfig)
                .orElseGet(config::getPresignedUrlConfig)
                .getExpiration();
    }

    private void checkUsageLimit() {
        S3UsageConfig usageConfig = presignerConfig.map(S3ConfigSource::getUsageConfig)
                .orElseGet(config::getUsageConfig);
        if (usageConfig.isUploadDisabled()) {
            throw new PresignDisabledException();
        }
    }
}
