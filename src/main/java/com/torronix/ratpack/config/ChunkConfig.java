/*
 * Holds the size of the chunks a stream is read in, as a buildable config whose generated
 * ChunkOptions is both the immutable implementation and the JSON deserialization target.
 */
package com.torronix.ratpack.config;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torronix.enterprise.config.BuildableConfigStyle;
import com.torronix.enterprise.java.storage.StorageSize;
import com.torronix.enterprise.value.BuildableConfig;
import com.torronix.enterprise.value.ConfigBuilder;

import org.immutables.value.Value;

/**
 * The size of the chunks in which a stream is read.
 */
@Value.Immutable
@BuildableConfigStyle
@JsonDeserialize(as = ChunkOptions.class)
public interface ChunkConfig extends BuildableConfig<ChunkConfig, ChunkOptions, ChunkOptions.Builder> {

    /**
     * The default body gives 2 MiB.
     */
    default StorageSize chunkSize() {
        return StorageSize.ofMebibytes(2);
    }

    /**
     * Exposes the generated ChunkOptions builder through the ConfigBuilder contract, e.g. to copy
     * an instance with from before changing it.
     */
    interface Builder extends ConfigBuilder<ChunkConfig, ChunkOptions.Builder> {
    }

}
