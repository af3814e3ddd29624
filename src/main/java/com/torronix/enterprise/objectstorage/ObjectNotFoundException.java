/*
 * Unchecked exception for a missing key; both constructors build the same message quoting the key,
 * so key a/b gives "Object store does not contain key: 'a/b'.".
 */
package com.torronix.enterprise.objectstorage;

import javax.annotation.Nullable;

public class ObjectNotFoundException extends RuntimeException {

  public ObjectNotFoundException(String key) {
    super(buildMessage(key));
  }

  public ObjectNotFoundException(String key, @Nullable Throwable cause) {
    super(buildMessage(key), cause);
  }

  private static String buildMessage(String key) {
    return "Object store does not contain key: '" + key + "'.";
  }

}
