package com.torronix.ratpack.exec.service;

import ratpack.service.Service;

/**
 * A service of the application's executions, started and stopped with the server.
 */
public interface ExecService extends Service {
}
