/*
 * Config loader found through ServiceLoader and used when its name is listed in
 * xplg-inception-type; its result replaces the assembled config.
 */
package com.ixtera.node.inception;

import java.util.Properties;

/**
 * Use this API to load the inception configuration.
 */
public interface InceptionConfigLoadService {
	
	String getName();
	
	Properties loadInceptionConfig(Properties inceptionConfig);

}
