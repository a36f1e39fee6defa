/*
 * Drives one inception run by first assembling configuration and then running an init flow.
 * loadConfiguration layers user values over defaults, applies system and inception conf, and may
 * hand the result to a named InceptionConfigLoadService. runFlow then picks an
 * InceptionInitFlowService by name, falling back to the default flow. execute always calls
 * InceptionServiceUtil.dispose afterwards, even when a step throws, and skips the flow when
 * loading returns null.
 */
package com.ixtera.node.inception;

import com.ixtera.node.inception.impl.flow.DefaultInceptionInitFlowService;
import com.ixtera.node.inception.util.InceptionServiceUtil;

import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class InceptionInitFlowExecuter {

	public void execute() {
		try {
			Properties properties = loadConfiguration();
			if (properties != null) {
				runFlow(properties);
			}
		} finally {
			InceptionServiceUtil.dispose();
		}
	}

	protected Properties loadConfiguration() {
		Properties prop = InceptionServiceUtil.readDefaultsInceptionProp();
		Properties userProp = new Properties();

		// read user inception properties
		Properties properties = InceptionServiceUtil.readInceptionProp();
		// Each user key is kept twice, as is and as user.<key>; for example a=1 yields a=1 and
		// user.a=1, and the user. copy is what the flows rank highest.
		userProp.putAll(properties);
		
		// add prefix user
		for (String key: properties.stringPropertyNames()) {
			String newKey = "user." + key;
			userProp.put(newKey, properties.getProperty(key));
		}

		// update the configuration parameters with values from the system configuration
		InceptionServiceUtil.updateWithSystemConfig(userProp);

		// override the defaults with the user values
		prop.putAll(userProp);
		
		// update with the inception conf
		InceptionServiceUtil.updateWithInceptionConf(prop);

		InceptionServiceUtil.log("Inception executer user parameters " + userProp);

		// Load config service
		ServiceLoader<InceptionConfigLoadService> serviceLoader = ServiceLoader.load(InceptionConfigLoadService.class);
		InceptionServiceUtil.log("Inception executer load config start with parameters " + prop);

		// The value is split on commas, trimmed and stripped of empty entries, so "a, b," gives
		// {a, b}; the default "none" matches only a loader named none.
		String types = prop.getProperty("xplg-inception-type", "none");
		Set<String> set = Stream.of(types.split(","))
				.map(String::trim)
				.filter(s -> !s.isEmpty())
				.collect(Collectors.toSet());

		// The first loader in ServiceLoader order whose name is in the set wins, compared
		// case-sensitively; its return value is used even when null, which makes execute skip the
		// flow.
		for (InceptionConfigLoadService service : serviceLoader) {
			if (set.contains(service.getName())) {
				return service.loadInceptionConfig(prop);
			}
		}
		return prop;
	}

	protected void runFlow(Properties prop) {
		ServiceLoader<InceptionInitFlowService> serviceLoader = ServiceLoader.load(InceptionInitFlowService.class);
		InceptionServiceUtil.log("Inception executer run flow start with parameters " + prop);
		String initFlow = prop.getProperty("xplg-inception-init-flow", "default");
		for (InceptionInitFlowService service : serviceLoader) {
			// Names match case-insensitively; when nothing matches, even for an unregistered name,
			// the default flow is created directly, so it runs without being registered.
			if (initFlow.equalsIgnoreCase(service.getName())) {
				service.runFlow(prop);			
				return;
			}
		}
		DefaultInceptionInitFlowService service = new DefaultInceptionInitFlowService();
		service.runFlow(prop);
	}
}
