package com.torronix.develocity.kubernetes.client.supportbundle;

/**
 * What an action tells about a file it wrote, listed with the file in the manifest.
 */
public interface EntryMetadata {
}
