/*
 * Runs one configured task, with the config and prefix set through the fluent setters before start
 * is called. start honours <prefix>.enabled, requires <prefix>.type, and builds the task
 * properties from all keys under the prefix plus an optional conf-path file. It then starts the
 * first InceptionTaskService whose name matches the type ignoring case, passing both the full
 * config and the task properties.
 */
package com.ixtera.node.inception;

import com.ixtera.node.inception.util.InceptionServiceUtil;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

public class InceptionTaskExecuter {

	protected Properties inceptionConfig;
	protected String configPath;
	protected String prefix;

	public Properties getInceptionConfig() {
		return inceptionConfig;
	}

	public InceptionTaskExecuter setInceptionConfig(Properties inceptionConfig) {
		this.inceptionConfig = inceptionConfig;
		return this;
	}

	public String getConfigPath() {
		return configPath;
	}

	public InceptionTaskExecuter setConfigPath(String configPath) {
		this.configPath = configPath;
		return this;
	}

	public String getPrefix() {
		return prefix;
	}

	public InceptionTaskExecuter setPrefix(String prefix) {
		this.prefix = prefix;
		return this;
	}


	public void start() {
		// Only the exact value "false" disables the task; a missing, empty or "FALSE" value lets
		// it run.
		String taskEnabled = inceptionConfig.getProperty(prefix + ".enabled", "");
		if (taskEnabled != null && taskEnabled.equals("false")) {
			InceptionServiceUtil.log("Task with prefix " + prefix + " is disabled");
			return;
		}
		String taskType = inceptionConfig.getProperty(prefix + ".type", "");
		if (taskType == null || taskType.length() == 0) {
			InceptionServiceUtil.log("No service type was supplied for " + taskType + ". Missing " + prefix + ".type");
			return;
		}
		
		// The task properties get every prefixed key with the prefix and following dot removed, so
		// enabled, type and conf-path also appear here as plain enabled, type and conf-path.
		Properties prop = new Properties();
		
		// Looking for prefix params. For example, for prefix tasks.logger:
		// tasks.logger.first=value -> will be converted to parameter first with value 'value'.
		Map<String, String> prefixParams = inceptionConfig.stringPropertyNames().stream()
		.filter(key -> key.startsWith(prefix + "."))
		.collect(Collectors.toMap(
		    key -> key.substring(prefix.length() + 1), // Map key (substring after prefix)
		    inceptionConfig::getProperty              // Map value
		));
		prop.putAll(prefixParams);
		
		// A relative conf-path is resolved against the user dir, and a file that does not exist is
		// silently skipped.
		String inceptionPath = inceptionConfig.getProperty(prefix + ".conf-path", "");
		
		// in case we have a path for xpoLog configuration (relative paths are resolved against the user dir)
		if (inceptionPath != null && !inceptionPath.isEmpty()) {
			File f = new File(inceptionPath);
			if (!f.isAbsolute()) {
				f = new File(InceptionServiceUtil.getUserDir(), inceptionPath);
			}
			if (f.exists()) {
				Properties xpoLogProp = InceptionServiceUtil.getXpoLogProp(f);
				if (xpoLogProp != null) {
					// Values read from the file are applied last, so they override prefix
					// parameters with the same name.
					prop.putAll(xpoLogProp);
				}
			}
		}
		
		ServiceLoader<InceptionTaskService> serviceLoader = ServiceLoader.load(InceptionTaskService.class);
		
		// The first matching service wins; when none matches, the task is only logged and nothing
		// is thrown.
		for (InceptionTaskService service: serviceLoader) {
			if (taskType.equalsIgnoreCase(service.getName())) {
				service.start(inceptionConfig, prop);
				return;
			}
		}
		InceptionServiceUtil.log("Unable to find service for task " + taskType);
	}

}
