/*
 * Base for config loaders: the default load step returns the given properties unchanged, and log()
 * tags each info message with the subclass's getName(), as in "Load file - ...".
 */
package com.ixtera.node.inception.impl.load;

import com.ixtera.node.inception.InceptionConfigLoadService;
import com.ixtera.node.inception.util.Logger;
import com.ixtera.node.inception.util.LoggerFactory;

import java.util.Properties;

public abstract class AbstractConfigLoadService implements InceptionConfigLoadService {
    protected final Logger logger = LoggerFactory.getLogger(getClass().getName());

    @Override
    public Properties loadInceptionConfig(Properties inceptionConfig) {
        return inceptionConfig;
    }

    protected void log(String message) {
        logger.info("Load " + getName() + " - " + message);
    }
}
