package com.torronix.enterprise.objectstorage;

import com.google.common.base.Throwables;

import java.util.Optional;

import ratpack.health.HealthCheck;

/**
 * The result of a store's status check, with details (the error's stack trace) when it failed
 * with an error.
 */
public final class HealthCheckStatus {

  public final HealthCheck.Result result;
  public final Optional<String> details;

  private HealthCheckStatus(HealthCheck.Result result, Optional<String> details) {
    this.result = result;
    this.details = details;
  }

  public static HealthCheckStatus healthy() {
    return of(HealthCheck.Result.healthy());
  }

  public static HealthCheckStatus of(HealthCheck.Result result) {
    return new HealthCheckStatus(result, Optional.ofNullable(result.getError()).map(Throwables::getStackTraceAsString));
  }
}
