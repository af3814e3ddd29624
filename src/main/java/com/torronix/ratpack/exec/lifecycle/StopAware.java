package com.torronix.ratpack.exec.lifecycle;

import ratpack.service.Service;
import ratpack.service.StopEvent;

/**
 * A service that releases what it holds when the server stops.
 */
public interface StopAware extends Service {

    @Override
    void onStop(StopEvent event);

}
