/**
 * Object storage on S3. Config values: {@code getX()}/{@code isX()} name attribute {@code x}, and default methods are
 * the defaults of their attributes.
 */
@Value.Style(get = {"get*", "is*"}, defaultAsDefault = true)
package com.torronix.enterprise.objectstorage.s3;

import org.immutables.value.Value;
