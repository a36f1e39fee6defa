/*
 * Jobs 2 to 4: the config loaders none, cluster-params and file, chosen by xplg-inception-type,
 * and the rules of the assembled config and of the file loader.
 */
package com.ixtera.node.inception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixtera.node.inception.impl.load.FileInceptionInitService;

import java.util.Properties;

import org.junit.jupiter.api.Test;

public class LoadersTest extends InceptionTestSupport {

	@Test
	public void noneLoaderIsTheDefaultAndRunsNoFlow() throws Exception {
		// With no xplg-inception-type the none loader is used: even a configured print task prints
		// nothing, and no init file is saved.
		String out = run("node-type=k8s",
				"xplg-inceptions-pre-flow-tasks=p",
				"xplg-inceptions-tasks.p.type=print");
		assertEquals("", out);
		assertNull(initProp());
	}

	@Test
	public void clusterParamsHandsOnTheAssembledConfig() throws Exception {
		write("inception-conf.prop", "xplg-inception-type=cluster-params", "a=1", "b=1");
		// System properties are JVM-wide, so the finally block clears this override to keep it out
		// of other tests.
		System.setProperty("xplg.inception.a", "2");
		try {
			Properties prop = new InceptionInitFlowExecuter().loadConfiguration();
			// classpath default < user file < -Dxplg.inception.<key>, user keys also as user.<key>
			assertEquals("default", prop.getProperty("xplg-inception-init-flow"));
			assertEquals("2", prop.getProperty("a"));
			assertEquals("1", prop.getProperty("user.a"));
			assertEquals("1", prop.getProperty("b"));
		} finally {
			System.clearProperty("xplg.inception.a");
		}
	}

	@Test
	public void fileLoaderReadsResourcesThatDriveTheFlow() throws Exception {
		write("conf/a.properties", "node_type=proxy");
		write("conf/sub/b.prop", "init-agent-mode=sub");
		write("conf/skipped.txt", "xplg-init-prop.param.txt=1");
		write("other.prop", "xplg-inception.file.resources=${xpolog.user.dir}/more");
		write("more/c.prop", "xplg-init-prop.param.nested=yes");
		run("xplg-inception-type=file",
				"xplg-inception.file.resources=${xpolog.user.dir}/conf/**, ${xpolog.user.dir}/missing.prop,${xpolog.user.dir}/other.prop");
		Properties init = initProp();
		// node_type from a file is read as node-type, so the role becomes proxy.
		assertEquals("proxy", init.getProperty("xplg.node-roles"));
		assertEquals("sub", init.getProperty("agentMode"));
		assertEquals("yes", init.getProperty("nested"));
		// The .txt file was not read, so its param never reached the init file.
		assertNull(init.getProperty("txt"));
	}

	@Test
	public void fileLoaderWalksSubFoldersOnlyWithStars() throws Exception {
		write("conf/a.properties", "log_level=fine");
		write("conf/sub/b.prop", "deep=1");
		Properties conf = new Properties();
		// A plain folder path reads only the files directly inside it.
		conf.setProperty("xplg-inception.file.resources", dir.resolve("conf").toString());
		Properties result = new FileInceptionInitService().loadInceptionConfig(conf);
		assertEquals("fine", result.getProperty("log_level"));
		// Underscore keys are kept, and each is also copied under its dash form.
		assertEquals("fine", result.getProperty("log-level"));
		assertFalse(result.containsKey("deep"));

		// Appending ** straight onto the folder path, with no separator, makes the loader walk sub
		// folders.
		conf.setProperty("xplg-inception.file.resources", dir.resolve("conf") + "**");
		assertEquals("1", new FileInceptionInitService().loadInceptionConfig(conf).getProperty("deep"));
	}
}
