/*
 * The order in which a flow ranks a key: user.<key> over <nodetype>.<flow>.<key> over
 * <flow>.<key> over the plain key, both in lookups and in the config handed to tasks.
 */
package com.ixtera.node.inception.impl.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixtera.node.inception.InceptionTestSupport;

import java.util.Properties;

import org.junit.jupiter.api.Test;

public class InceptionPropertyLayersTest extends InceptionTestSupport {

	@Test
	public void higherLayersWin() {
		Properties prop = new Properties();
		prop.setProperty("xplg-inception-node-type", "edge");
		String[][] layers = {{"x", "plain"}, {"standalone.x", "flow"}, {"edge.standalone.x", "node"}, {"user.x", "user"}};
		StandaloneInceptionInitFlowService flow = new StandaloneInceptionInitFlowService();
		for (String[] layer : layers) {
			prop.setProperty(layer[0], layer[1]);
			flow.init(prop);
			assertEquals(layer[1], flow.getInceptionProperty("x", null));
			assertEquals(layer[1], flow.customInceptionConfig.getProperty("x"));
		}
	}
}
