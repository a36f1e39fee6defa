/*
 * Named task implementation that InceptionTaskExecuter finds by <prefix>.type and starts with the
 * full config and task properties.
 */
package com.ixtera.node.inception;

import java.util.Properties;

/**
 * Service to handle Inception task during initiation
 */
public interface InceptionTaskService {
	
	String getName();
	
	void start(Properties inceptionConfig, Properties taskProp);

	void stop();

}
