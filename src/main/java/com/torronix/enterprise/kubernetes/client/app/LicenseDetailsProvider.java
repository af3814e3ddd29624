/*
 * Turns the license JSON fetched through EnterpriseAppOperations into the license holder's name, a
 * formatted summary or the raw text. None of these methods lets an exception escape: a failure
 * becomes an empty Optional, or the stack trace returned as the string. Each call fetches the
 * licenses again.
 */
package com.torronix.enterprise.kubernetes.client.app;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.enterprise.license.format.LicenseFormatter;
import com.torronix.enterprise.license.model.LicenseFileDetails;

import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;

@Singleton
public class LicenseDetailsProvider {

    private final EnterpriseAppOperations operations;
    private final ObjectMapper objectMapper;

    @Inject
    public LicenseDetailsProvider(
        EnterpriseAppOperations enterpriseAppOperations,
        ObjectMapper objectMapper
    ) {
        this.operations = enterpriseAppOperations;
        this.objectMapper = objectMapper;
    }

    public Optional<String> getIssuedTo() {
        try {
            // Path lookups do not throw on absent fields, so a missing active or issuedTo node
            // still gives a present Optional holding an empty string; only a failure to fetch or
            // parse gives empty.
            return Optional.of(objectMapper.readTree(operations.getLicenses()).path("active").path("issuedTo").asText());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    public String getLicenseSummary() {
        try {
            return LicenseFormatter.format(objectMapper.treeToValue(objectMapper.readTree(operations.getLicenses()).get("active"), LicenseFileDetails.class));
        } catch (Exception e) {
            return ExceptionUtils.getStackTrace(e);
        }
    }

    public String getRawLicenses() {
        try {
            return operations.getLicenses();
        } catch (Exception e) {
            return ExceptionUtils.getStackTrace(e);
        }
    }

}
