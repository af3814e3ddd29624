package com.torronix.enterprise.kubernetes.client.app;

import java.util.Optional;

public interface EnterpriseAppOperations {

    void resetPassword(String password);

    /**
     * The generated default password of the system user, if the installation has one.
     */
    Optional<String> getSystemPassword();

    /**
     * The app's licences as JSON.
     */
    String getLicenses();
}
