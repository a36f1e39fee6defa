/*
 * Creates loggers and holds the levels read from inception config in static fields.
 * updateWithInceptionConf sets a global level from "xplg-inception-log-level" and per-prefix
 * levels from keys under "xplg-inception-log-level.", and getLogger applies them when a logger is
 * created. Loggers made before that call keep their level unless passed to updateLogger.
 */
package com.ixtera.node.inception.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class LoggerFactory {
    private static final String INCEPTION_LOG_KEY = "xplg-inception-log-level";
    private static final String PACKAGES_INCEPTION_LOG_KEY = INCEPTION_LOG_KEY + ".";
    protected static Level logLevel= null;
    protected static Map<String, Level> packagesLevels = new HashMap<>();

    public static void updateWithInceptionConf(Properties prop) {
        String s = prop.getProperty(INCEPTION_LOG_KEY);
        if (s != null && s.length() > 0) {
            // Level.parse throws IllegalArgumentException for an unknown name such as "verbose";
            // lowercase names like "fine" are accepted after upper-casing.
            logLevel = Level.parse(s.toUpperCase());
        } else {
            logLevel = null;
        }

        // Example: "xplg-inception-log-level.com.ixtera.node=FINE" maps the prefix "com.ixtera.node"
        // to FINE.
        packagesLevels = prop.entrySet().stream()
                .filter(entry -> entry.getKey().toString().startsWith(PACKAGES_INCEPTION_LOG_KEY))
                .collect(Collectors.toMap(
                        entry -> String.valueOf(entry.getKey()).substring(PACKAGES_INCEPTION_LOG_KEY.length()),
                        entry -> Level.parse(String.valueOf(entry.getValue()).toUpperCase())
                ));
    }

    private static Logger createLogger(String className) {
        return new Logger(className) {};
    }
    public static void updateLogger(Logger logger) {
        // A null global level leaves the logger unchanged, and per-prefix levels are not applied
        // here.
        if (logLevel != null) {
            logger.setLevel(logLevel);
        }
    }
    public static void dispose() {

    }

    public static Logger getLogger(String className) {
        Logger logger = createLogger(className);
        Level logLevel = LoggerFactory.logLevel;
        if (!packagesLevels.isEmpty()) {
            // The first matching prefix wins; with several matches, HashMap iteration order
            // decides which.
            Level level = packagesLevels.entrySet()
                    .stream().filter(entry -> className.startsWith(entry.getKey()))
                    .map(Map.Entry::getValue)
                    .findFirst().orElse(null);
            if (level != null) {
                logLevel = level;
            }
        }
        if (logLevel != null) {
            logger.setLevel(logLevel);
        }
        return logger;
    }
}
