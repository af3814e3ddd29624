package com.torronix.enterprise.objectstorage;

import java.net.URL;

/**
 * Signs URLs through which a client reads or writes an object directly in the store.
 */
public interface PreSigner {

  /**
   * Provided by ObjectStorageModule when no pre-signer is enabled.
   */
  PreSigner DISABLED = new PreSigner() {
    @Override
    public boolean supportsPresignedUrls() {
      return false;
    }

    @Override
    public URL signDownloadUrl(String key) {
      throw new PresignDisabledException();
    }

    @Override
    public URL signUploadUrl(String key, long contentLength) {
      throw new PresignDisabledException();
    }
  };

  boolean supportsPresignedUrls();

  URL signDownloadUrl(String key);

  /**
   * The upload must send exactly contentLength bytes.
   */
  URL signUploadUrl(String key, long contentLength);
}
