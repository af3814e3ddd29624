package com.torronix.enterprise.objectstorage;

import java.util.Objects;

/**
 * The kind of an object store, e.g. "googleCloudStorage". Equal by name, so it keys the map of
 * operation factories.
 */
public final class ObjectStoreType {

  private final String name;

  private ObjectStoreType(String name) {
    this.name = Objects.requireNonNull(name, "name");
  }

  public static ObjectStoreType of(String name) {
    return new ObjectStoreType(name);
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ObjectStoreType other && name.equals(other.name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
