package com.torronix.enterprise.objectstorage.s3;

import java.util.Optional;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProviderChain;
import software.amazon.awssdk.auth.credentials.InstanceProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.auth.credentials.WebIdentityTokenFileCredentialsProvider;

/**
 * The credentials of a connection: its static key, or else the web identity token file and then the instance
 * profile.
 */
final class S3CredentialsProviders {

    private S3CredentialsProviders() {
    }

    /**
     * With allowAsyncCredentialsUpdate, credentials that expire are refreshed in the background.
     */
    static AwsCredentialsProvider create(Optional<S3Credentials> credentials, boolean allowAsyncCredentialsUpdate) {
        return credentials
            .<AwsCredentialsProvider>map(c -> StaticCredentialsProvider.create(AwsBasicCredentials.create(c.accessKey(), c.secretKey())))
            .orElseGet(() -> AwsCredentialsProviderChain.of(
                WebIdentityTokenFileCredentialsProvider.builder().asyncCredentialUpdateEnabled(allowAsyncCredentialsUpdate).build(),
                InstanceProfileCredentialsProvider.builder().asyncCredentialUpdateEnabled(allowAsyncCredentialsUpdate).build()));
    }
}
