/*
 * Base of the tests that run the program's own flow: a temporary user folder as xpolog.user.dir,
 * its inception-conf.prop, a run of InceptionInitFlowExecuter with standard output captured, and
 * the init properties file that the run leaves there.
 */
package com.ixtera.node.inception;

import com.ixtera.node.inception.util.InceptionServiceUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

public abstract class InceptionTestSupport {

	@TempDir
	protected Path dir;

	private String oldUserDir;

	@BeforeEach
	public void setUserDir() {
		oldUserDir = System.setProperty("xpolog.user.dir", dir.toString());
	}

	@AfterEach
	public void restoreUserDir() {
		if (oldUserDir == null) {
			System.clearProperty("xpolog.user.dir");
		} else {
			System.setProperty("xpolog.user.dir", oldUserDir);
		}
	}

	protected void write(String name, String... lines) throws Exception {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		Files.writeString(file, String.join("\n", lines) + "\n");
	}

	/**
	 * Writes the user inception-conf.prop, runs the executer and returns what it printed on
	 * standard output.
	 */
	protected String run(String... confLines) throws Exception {
		write(InceptionServiceUtil.INCEPTION_CONFIG_NAME, confLines);
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			new InceptionInitFlowExecuter().execute();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	/**
	 * The saved init properties file, or null when the run wrote none.
	 */
	protected Properties initProp() {
		if (!InceptionServiceUtil.getXpoLogInitPropFile().exists()) {
			return null;
		}
		return InceptionServiceUtil.readInitProp();
	}
}
