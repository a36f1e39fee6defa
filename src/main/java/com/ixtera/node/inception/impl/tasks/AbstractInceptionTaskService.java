/*
 * Base for task services: start() replaces null configs with empty ones, stores both, then runs
 * the subclass's execute() on the calling thread. Property lookups read the task config first and
 * can fall back to inception-level defaults keyed by task name.
 */
package com.ixtera.node.inception.impl.tasks;

import com.ixtera.node.inception.InceptionTaskService;
import com.ixtera.node.inception.util.Logger;
import com.ixtera.node.inception.util.LoggerFactory;

import java.util.Properties;

public abstract class AbstractInceptionTaskService implements InceptionTaskService {
    protected final static String DEFAULT_INCEPTION_PREFIX = "xplg-inceptions-tasks";
    protected final Logger logger = LoggerFactory.getLogger(getClass().getName());
    protected Properties inceptionConfig;
    protected Properties taskConfig;

    @Override
    public void start(Properties inceptionConfig, Properties taskConfig) {
        if (inceptionConfig == null) {
            inceptionConfig = new Properties();
        }
        if (taskConfig == null) {
            taskConfig = new Properties();
        }
        this.inceptionConfig = inceptionConfig;
        this.taskConfig = taskConfig;
        execute();
    }

    @Override
    public void stop() { }

    protected abstract void execute();

    protected String getTaskProperty(String key) {
        // Delegates to the two-argument form, so a subclass override of that form also governs
        // this call.
        return getTaskProperty(key, null);
    }

    protected String getTaskProperty(String key, String defaultValue) {
        return taskConfig.getProperty(key, defaultValue);
    }

    protected String getTaskPropertyOrDefaultKey(String key, String defaultValue) {
        // Only a missing key falls back; an empty value in the task config is returned as is.
        String result = taskConfig.getProperty(key, null);
        if (result == null) {
            result = getDefaultProperty(key, defaultValue);
        }
        return result;
    }

    /**
     * Example: for a task named "print" and key "x", reads "xplg-inceptions-tasks.print.x" from
     * the inception config.
     */
    protected String getDefaultProperty(String key, String defaultValue) {
        key = DEFAULT_INCEPTION_PREFIX + "." + getName() + "." + key;
        return inceptionConfig.getProperty(key, defaultValue);
    }
}
