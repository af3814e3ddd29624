package com.torronix.enterprise.license.format;

import com.torronix.enterprise.license.model.LicenseFileDetails;

import javax.annotation.Nullable;

public final class LicenseFormatter {

    private LicenseFormatter() {
    }

    /**
     * A readable summary of the licence; {@code null} (no active licence) gives a line that says so.
     */
    public static String format(@Nullable LicenseFileDetails details) {
        if (details == null) {
            return "No active license";
        }
        return "Issued to: " + details.issuedTo();
    }
}
