package com.torronix.enterprise.objectstorage;

import com.torronix.annotation.Sensitive;

public class ObjectNotFoundException extends RuntimeException {

  public ObjectNotFoundException(String key) {
    super(buildMessage(key));
  }

  public ObjectNotFoundException(String key, @Sensitive Throwable cause) {
    super(buildMessage(key), cause);
  }

  /**
   * The message names the missing key in single quotes.
   */
  private static String buildMessage(String key) {
    return "Object store does not contain key: '" + key + "'.";
  }

}
