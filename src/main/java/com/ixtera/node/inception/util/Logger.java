/*
 * Base of the loggers that LoggerFactory creates: a java.util.logging.Logger with no parent, at
 * INFO until a level is set, that prints to the console whatever its own level lets through.
 */
package com.ixtera.node.inception.util;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;

public abstract class Logger extends java.util.logging.Logger {

    protected Logger(String name) {
        super(name, null);
        ConsoleHandler handler = new ConsoleHandler();
        handler.setLevel(Level.ALL);
        addHandler(handler);
    }
}
