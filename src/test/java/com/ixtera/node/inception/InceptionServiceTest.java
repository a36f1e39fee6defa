/*
 * Job 1: a start through InceptionService reads the user folder's inception-conf.prop and saves
 * the init properties file there.
 */
package com.ixtera.node.inception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtera.node.inception.util.InceptionServiceUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class InceptionServiceTest {

	@TempDir
	Path dir;

	@Test
	public void startSavesUidNameAndRoles() throws Exception {
		Files.writeString(dir.resolve("inception-conf.prop"), "xplg-inception-type=cluster-params\nnode-type=k8s\n");
		String old = System.setProperty("xpolog.user.dir", dir.toString());
		try {
			new InceptionService().start();
			File initFile = InceptionServiceUtil.getXpoLogInitPropFile();
			Properties init = InceptionServiceUtil.getXpoLogProp(initFile);
			String uid = init.getProperty("xplg.node-uid");
			assertTrue(uid != null && !uid.isEmpty(), "uid in " + init);
			assertTrue(init.getProperty("xpolog.uid.structure").endsWith("-" + uid), "name in " + init);
			assertEquals("master;ui;processor;listener", init.getProperty("xplg.node-roles"));
		} finally {
			if (old == null) {
				System.clearProperty("xpolog.user.dir");
			} else {
				System.setProperty("xpolog.user.dir", old);
			}
		}
	}
}
