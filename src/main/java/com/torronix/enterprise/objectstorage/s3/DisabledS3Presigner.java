/*
 * A presigner provider that reports itself disabled and throws UnsupportedOperationException if
 * asked for a presigner.
 */
package com.torronix.enterprise.objectstorage.s3;

import software.amazon.awssdk.services.s3.presigner.S3Presigner;

final class DisabledS3Presigner implements S3PresignerProvider {
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public S3Presigner getPresigner() {
        throw new UnsupportedOperationException();
    }
}
