package com.torronix.enterprise.license.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The active licence as the application's licences endpoint describes it; fields not named here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record LicenseFileDetails(String issuedTo) {
}
