/*
 * Named init flow that the executer selects by comparing xplg-inception-init-flow with getName,
 * ignoring case.
 */
package com.ixtera.node.inception;

import java.util.Properties;

public interface InceptionInitFlowService {

	String getName();

	void runFlow(Properties inceptionConfig);

}
