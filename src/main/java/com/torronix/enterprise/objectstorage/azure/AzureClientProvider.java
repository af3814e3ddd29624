/*
 * Hands out the Azure container client and config, or stands for a store without configuration.
 * configured builds the client once and captures it in an anonymous implementation. UNCONFIGURED
 * answers false to isConfigured and throws IllegalStateException from the other three methods, so
 * callers must check isConfigured before using them.
 */
package com.torronix.enterprise.objectstorage.azure;

/**
 * The container client of the configured store. Without the config section only {@link #isConfigured()} answers;
 * the other methods throw.
 */
interface AzureClientProvider {

    AzureClientProvider UNCONFIGURED = new AzureClientProvider() {
        @Override
        public boolean isConfigured() {
            return false;
        }

        @Override
        public AzureContainerOperations containerClient() {
            throw new IllegalStateException("Azure Blob Storage is not configured");
        }

        @Override
        public AzureBlobStorageConfig config() {
            throw new IllegalStateException("Azure Blob Storage is not configured");
        }

        @Override
        public int maxResultsPerPage() {
            throw new IllegalStateException("Azure Blob Storage is not configured");
        }
    };

    boolean isConfigured();

    AzureContainerOperations containerClient();

    AzureBlobStorageConfig config();

    int maxResultsPerPage();

    /**
     * Creates the container client eagerly on each call; the returned provider then gives back
     * that same client every time and reads maxResultsPerPage from the config, which is 1000
     * unless the section sets it.
     */
    static AzureClientProvider configured(AzureBlobStorageConfig config) {
        AzureContainerOperations client = AzureContainerFactory.createClient(config);
        return new AzureClientProvider() {
            @Override
            public boolean isConfigured() {
                return true;
            }

            @Override
            public AzureContainerOperations containerClient() {
                return client;
            }

            @Override
            public AzureBlobStorageConfig config() {
                return config;
            }

            @Override
            public int maxResultsPerPage() {
                return config.maxResultsPerPage();
            }
        };
    }
}
