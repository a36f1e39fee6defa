/*
 * Contract for pluggable UID generators discovered by NodeUIDBuilder.
 */
package com.ixtera.node.inception.util.uid;

import java.util.Properties;

public interface UIDCreateService {

	/**
	 * Key compared exactly against NodeUIDBuilder's algorithm value.
	 */
	String getName();
	
	String createUID(Properties options);
	
}
