package com.torronix.logging.init;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * Sends a logger's events to an appender for a while.
 */
public final class LoggerAttacher {

    private LoggerAttacher() {
    }

    /**
     * Sends the events of {@code loggerName} (and the loggers below it) at {@code level} and above to the appender
     * until the returned handle is closed; with {@code additive} false, they no longer go to the parent loggers'
     * appenders meanwhile.
     */
    public static AutoCloseable attach(String loggerName, Level level, Appender appender, boolean additive) {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration configuration = context.getConfiguration();
        LoggerConfig previous = configuration.getLoggers().get(loggerName);
        LoggerConfig attached = LoggerConfig.newBuilder()
            .withLoggerName(loggerName)
            .withLevel(level)
            .withAdditivity(additive)
            .withConfig(configuration)
            .build();
        appender.start();
        attached.addAppender(appender, level, null);
        configuration.addLogger(loggerName, attached);
        context.updateLoggers();
        return () -> {
            configuration.removeLogger(loggerName);
            if (previous != null) {
                configuration.addLogger(loggerName, previous);
            }
            context.updateLoggers();
            appender.stop();
        };
    }
}
