/*
 * Service reporting whether presigning is enabled and supplying the S3Presigner that signs URLs.
 */
package com.torronix.enterprise.objectstorage.s3;

import ratpack.service.Service;

import software.amazon.awssdk.services.s3.presigner.S3Presigner;

public interface S3PresignerProvider extends Service {

    boolean isEnabled();

    S3Presigner getPresigner();
}
