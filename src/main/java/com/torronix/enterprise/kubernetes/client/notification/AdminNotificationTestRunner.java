package com.torronix.enterprise.kubernetes.client.notification;

import java.io.OutputStream;

/**
 * Implementations write test output to the caller's streams and return an int result.
 */
public interface AdminNotificationTestRunner {

    /**
     * Runs the admin notification test.
     */
    int runTest(OutputStream stdOut, OutputStream stdErr);

}
