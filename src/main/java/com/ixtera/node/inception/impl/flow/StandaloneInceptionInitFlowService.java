/*
 * Flow named "standalone" that runs the full inherited sequence and selects standalone.* keys
 * through its name.
 */
package com.ixtera.node.inception.impl.flow;

public class StandaloneInceptionInitFlowService extends AbstractInceptionInitFlowService {

	public StandaloneInceptionInitFlowService() {
	}

	@Override
	public String getName() {
		return "standalone";
	}
}
