/*
 * Job 1: a start through InceptionService reads the user folder's inception-conf.prop and saves
 * the init properties file there.
 */
package com.ixtera.node.inception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

public class InceptionServiceTest extends InceptionTestSupport {

	@Test
	public void startSavesUidNameAndRoles() throws Exception {
		// Writes the conf directly because start() goes through InceptionService rather than the
		// run helper, and the file must exist before start() reads it.
		write("inception-conf.prop", "xplg-inception-type=cluster-params", "node-type=k8s");
		new InceptionService().start();
		Properties init = initProp();
		String uid = init.getProperty("xplg.node-uid");
		assertTrue(uid != null && !uid.isEmpty(), "uid in " + init);
		assertTrue(init.getProperty("xpolog.uid.structure").endsWith("-" + uid), "name in " + init);
		// Node type k8s expands to these four roles, in this order, joined by semicolons.
		assertEquals("master;ui;processor;listener", init.getProperty("xplg.node-roles"));
	}
}
