/*
 * Jobs 5 to 8, 12 and 13: the init flows chosen by xplg-inception-init-flow, the restart, and the
 * UID and node name that the flow saves.
 */
package com.ixtera.node.inception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtera.node.inception.util.InceptionServiceUtil;

import java.nio.file.Files;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;

public class FlowsTest extends InceptionTestSupport {

	/**
	 * Runs the default flow with no flow name given: node type proxy gives the single role proxy,
	 * init-agent-mode is saved as agentMode, and each xplg-init-prop.param.<key> is saved as plain
	 * <key>.
	 */
	@Test
	public void defaultFlowSavesUidNameRolesAndParams() throws Exception {
		run("xplg-inception-type=cluster-params",
				"node-type=proxy",
				"init-agent-mode=light",
				"xplg-init-prop.param.zone=east");
		Properties init = initProp();
		String uid = init.getProperty("xplg.node-uid");
		// The default UID is eight lowercase hex digits, and with no node-name given the saved
		// name ends with a dash and that UID.
		assertTrue(uid.matches("[0-9a-f]{8}"), uid);
		assertTrue(init.getProperty("xpolog.uid.structure").endsWith("-" + uid));
		assertEquals("proxy", init.getProperty("xplg.node-roles"));
		assertEquals("light", init.getProperty("agentMode"));
		assertEquals("east", init.getProperty("zone"));
	}

	@Test
	public void unknownFlowRunsTheDefaultFlow() throws Exception {
		// An unknown flow name falls back to the default flow, and a given node-name is saved as
		// the name exactly, with no UID suffix.
		run("xplg-inception-type=cluster-params", "xplg-inception-init-flow=unknown", "node-name=n1");
		assertEquals("n1", initProp().getProperty("xpolog.uid.structure"));
	}

	/**
	 * The second run finds the init file that the first run saved, so it leaves that file
	 * unchanged while the pre-flow print task still runs and prints.
	 */
	@Test
	public void restartSkipsInitButRunsTasks() throws Exception {
		String[] conf = {"xplg-inception-type=cluster-params",
				"xplg-inceptions-pre-flow-tasks=p",
				"xplg-inceptions-tasks.p.type=print"};
		run(conf);
		Properties saved = initProp();
		String out = run(conf);
		assertTrue(out.contains("start service for task print"), out);
		assertEquals(saved, initProp());
	}

	@Test
	public void standaloneFlowPrefersItsOwnKeys() throws Exception {
		// Node type edge ranks edge.standalone.* over standalone.*, so the agent mode resolves to
		// edge-mode, and standalone.node-type outranks default.node-type, so the role is proxy.
		run("xplg-inception-type=cluster-params",
				"xplg-inception-init-flow=standalone",
				"xplg-inception-node-type=edge",
				"standalone.node-type=proxy",
				"default.node-type=k8s",
				"edge.standalone.init-agent-mode=edge-mode",
				"standalone.init-agent-mode=flow-mode",
				"edge.standalone.node-name=s1");
		Properties init = initProp();
		assertEquals("s1", init.getProperty("xpolog.uid.structure"));
		assertEquals("proxy", init.getProperty("xplg.node-roles"));
		assertEquals("edge-mode", init.getProperty("agentMode"));
	}

	@Test
	public void noneFlowRunsOnlyPreAndPostFlowTasks() throws Exception {
		String out = run("xplg-inception-type=cluster-params",
				"xplg-inception-init-flow=none",
				"xplg-inceptions-pre-flow-tasks=before",
				"xplg-inceptions-pre-init-flow-tasks=init",
				"xplg-inceptions-post-flow-tasks=after",
				"xplg-inceptions-tasks.before.type=print",
				"xplg-inceptions-tasks.init.type=print",
				"xplg-inceptions-tasks.after.type=print");
		// Counts markers as split pieces minus one: the pre-flow and post-flow tasks print and the
		// pre-init-flow task does not, so the output splits into three pieces.
		assertEquals(2, out.split("start service for task print").length - 1, out);
		// The none flow saves no init file.
		assertNull(initProp());
	}

	@Test
	public void uuidAlgorithmSavesAFullUuid() throws Exception {
		run("xplg-inception-type=cluster-params", "node-uid-algorithm=uuid");
		String uid = initProp().getProperty("xplg.node-uid");
		// Parsing the UID with UUID and printing it back shows that it is a canonical full UUID,
		// not the eight-digit default.
		assertEquals(uid, UUID.fromString(uid).toString());
	}

	@Test
	public void nodeNamePatternTakesFirstResolvedAlternative() throws Exception {
		// Alternatives split on ';' are tried in order; ${a} is unset, so the second alternative
		// wins, with all of its placeholders filled.
		run("xplg-inception-type=cluster-params", "node-name-pattern=${a};${node-name}-${node-uid}");
		Properties init = initProp();
		String name = init.getProperty("xpolog.uid.structure");
		assertFalse(name.contains("${"), name);
		assertTrue(name.endsWith("-" + init.getProperty("xplg.node-uid")), name);

		// Deletes the saved file so the next run initialises again instead of taking the restart
		// path; with a set, the first alternative gives the name given.
		Files.delete(InceptionServiceUtil.getXpoLogInitPropFile().toPath());
		run("xplg-inception-type=cluster-params", "a=given", "node-name-pattern=${a};${node-name}-${node-uid}");
		assertEquals("given", initProp().getProperty("xpolog.uid.structure"));
	}
}
