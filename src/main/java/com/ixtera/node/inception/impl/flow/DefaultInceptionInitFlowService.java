/*
 * Flow named "default", which is the executer's default value and fallback, and whose name selects
 * default.* keys.
 */
package com.ixtera.node.inception.impl.flow;

public class DefaultInceptionInitFlowService extends AbstractInceptionInitFlowService {

	@Override
	public String getName() {
		return "default";
	}
}
