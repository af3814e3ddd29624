/*
 * Credential kinds that the credentials config accepts and validates.
 */
package com.torronix.enterprise.objectstorage.googlecloudstorage;

public enum CredentialsType {
    SERVICE_ACCOUNT,
    WORKLOAD_IDENTITY
}
