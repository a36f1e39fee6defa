/*
 * Jobs 9 to 11 and 14: tasks at the four stages of a flow, the print and process tasks, and the
 * log levels that show a process's output.
 */
package com.ixtera.node.inception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class TasksTest extends InceptionTestSupport {

	/**
	 * Prefix of every task's keys: a task named t reads the keys under this prefix followed by t
	 * and a dot.
	 */
	private static final String TASKS = "xplg-inceptions-tasks.";

	@Test
	public void tasksRunAtEachStageInOrder() throws Exception {
		write("first.prop", "n=first");
		// The stages run in the order pre-flow, pre-init-flow, post-init-flow, post-flow. off is
		// disabled; odd has an unknown type and is skipped without stopping the run; first's
		// conf-path file sets n=first over its own n=prefix. second and fourth appear in no stage
		// list but each joins a stage through <stage>.enabled=true.
		String out = run("xplg-inception-type=cluster-params",
				"xplg-inceptions-pre-flow-tasks=broken,off,odd,first",
				// neither a key equal to the task prefix nor another task's keys reach a task
				TASKS + "broken=x", TASKS + "broken.type=print", TASKS + "broken.n=broken",
				TASKS + "firstly.type=print",
				TASKS + "off.type=print", TASKS + "off.enabled=false", TASKS + "off.n=off",
				TASKS + "odd.type=unknown",
				TASKS + "first.type=print", TASKS + "first.n=prefix", TASKS + "first.conf-path=first.prop",
				TASKS + "second.type=print", TASKS + "second.n=second", TASKS + "second.pre-init-flow-tasks.enabled=true",
				"xplg-inceptions-post-init-flow-tasks=third", TASKS + "third.type=print", TASKS + "third.n=third",
				TASKS + "fourth.type=print", TASKS + "fourth.n=fourth", TASKS + "fourth.post-flow-tasks.enabled=true");
		// Collects each printed n value; requiring { or a space before n skips keys that merely
		// end in n.
		List<String> names = Pattern.compile("[{ ]n=(\\w+)").matcher(out).results()
				.map(m -> m.group(1)).collect(Collectors.toList());
		assertEquals(List.of("broken", "first", "second", "third", "fourth"), names, out);
		// The printed config leaves out the type key.
		assertFalse(out.contains(".type="), out);
		// Running the tasks still lets the init flow finish and save its file.
		assertNotNull(initProp());
	}

	@Test
	public void printTaskWritesItsConfig() throws Exception {
		String out = run("xplg-inception-type=cluster-params",
				"xplg-inceptions-pre-flow-tasks=p", TASKS + "p.type=print", TASKS + "p.greeting=hi");
		assertTrue(out.contains("start service for task print with config {"), out);
		assertTrue(out.contains("greeting=hi"), out);
	}

	@Test
	public void processTaskRunsCommandWithConfig() throws Exception {
		// The task's keys reach the shell as environment variables, so $greeting gives hi, while
		// ${node-type} is filled in from the config before the command runs.
		run("xplg-inception-type=cluster-params", "node-type=k8s",
				"xplg-inceptions-post-flow-tasks=sh", TASKS + "sh.type=process", TASKS + "sh.greeting=hi",
				TASKS + "sh.command=echo $greeting ${node-type} > ${xpolog.user.dir}/out.txt");
		assertEquals("hi k8s", Files.readString(dir.resolve("out.txt")).trim());
	}

	@Test
	public void processTaskCommandSources() throws Exception {
		// os.unix.command outranks command, and its numbered keys become the arguments $0 and $1;
		// tpl takes its command from process.mark.command under the task prefix.
		run("xplg-inception-type=cluster-params",
				"xplg-inceptions-pre-flow-tasks=os,tpl,bg",
				TASKS + "os.type=process",
				TASKS + "os.command=echo wrong > ${xpolog.user.dir}/os.txt",
				TASKS + "os.unix.command=echo $0 $1 > ${xpolog.user.dir}/os.txt",
				TASKS + "os.unix.command.1=x", TASKS + "os.unix.command.2=y",
				TASKS + "tpl.type=process", TASKS + "tpl.template=mark",
				TASKS + "process.mark.command=echo marked > ${xpolog.user.dir}/tpl.txt",
				TASKS + "bg.type=process", TASKS + "bg.background=true",
				TASKS + "bg.command=sleep 1; echo late > ${xpolog.user.dir}/bg.txt");
		assertEquals("x y", Files.readString(dir.resolve("os.txt")).trim());
		assertEquals("marked", Files.readString(dir.resolve("tpl.txt")).trim());
		Path late = dir.resolve("bg.txt");
		// A background command is not waited for, so its file is still missing right after the
		// run; the loop then polls up to 50 times at 100 ms, five seconds in all.
		assertFalse(Files.exists(late));
		for (int i = 0; i < 50 && !Files.exists(late); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.exists(late));
	}

	@Test
	public void fineLevelShowsProcessOutput() throws Exception {
		String[] conf = {"xplg-inception-type=cluster-params",
				"xplg-inceptions-pre-flow-tasks=sh", TASKS + "sh.type=process", TASKS + "sh.command=echo hello",
				""};
		// At the default INFO level the process output stays hidden; setting fine for the tasks
		// package shows it as OUTPUT lines.
		assertFalse(runCapturingErr(conf).contains("OUTPUT: hello"));
		conf[conf.length - 1] = "xplg-inception-log-level.com.ixtera.node.inception.impl.tasks=fine";
		assertTrue(runCapturingErr(conf).contains("OUTPUT: hello"));
	}

	/**
	 * Captures standard error, where the console handler writes log records, for the length of one
	 * run.
	 */
	private String runCapturingErr(String... conf) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buffer, true));
		try {
			run(conf);
		} finally {
			System.setErr(err);
		}
		return buffer.toString();
	}
}
