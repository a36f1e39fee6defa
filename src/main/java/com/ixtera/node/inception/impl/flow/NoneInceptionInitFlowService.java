/*
 * Runs init and the pre-flow and post-flow tasks but never testRun or the init sequence, so no
 * UID, name or roles are generated and initProp is never saved.
 */
package com.ixtera.node.inception.impl.flow;

import java.util.Properties;

public class NoneInceptionInitFlowService extends AbstractInceptionInitFlowService {

	@Override
	public String getName() {
		return "none";
	}

	@Override
	public void runFlow(Properties inceptionConfig) {
		log("start flow");
		init(inceptionConfig);
		preFlowActions();
		postFlowActions();

		log("finish flow with initProp " + initProp);
	}


}
