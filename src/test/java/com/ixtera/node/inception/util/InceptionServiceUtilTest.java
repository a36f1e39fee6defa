/*
 * Rules the jobs rest on: ${...} placeholder resolution and the log levels read from the config.
 */
package com.ixtera.node.inception.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

public class InceptionServiceUtilTest {

	@Test
	public void placeholdersResolveFromConfigThenSystem() {
		Properties prop = new Properties();
		prop.setProperty("home", "/opt");
		prop.setProperty("cost", "$5\\x");
		// ${home} comes from the config and ${java.version} from the system properties; the $ and
		// the backslash in cost's value are inserted literally.
		assertEquals("/opt/conf $5\\x " + System.getProperty("java.version"),
				InceptionServiceUtil.replaceWithSystemPlaceholders("${home}/conf ${cost} ${java.version}", prop));
		// An unknown placeholder becomes empty by default, and stays as written when the last
		// argument is true.
		assertEquals("/conf", InceptionServiceUtil.replaceWithSystemPlaceholders("${nope}/conf", prop));
		assertEquals("${nope}/conf", InceptionServiceUtil.replaceWithSystemPlaceholders("${nope}/conf", prop, true));
	}

	@Test
	public void logLevelsParseGlobalAndPerPrefix() {
		Properties prop = new Properties();
		prop.setProperty("xplg-inception-log-level", "fine");
		prop.setProperty("xplg-inception-log-level.com.acme", "warning");
		// The bare key sets the level for every logger, and a key with a suffix sets the level for
		// loggers whose names start with that suffix.
		LoggerFactory.updateWithInceptionConf(prop);
		assertEquals(Level.WARNING, LoggerFactory.getLogger("com.acme.Task").getLevel());
		assertEquals(Level.FINE, LoggerFactory.getLogger("org.other.Task").getLevel());

		// An empty config returns loggers to the INFO default, so INFO passes and FINE does not.
		LoggerFactory.updateWithInceptionConf(new Properties());
		Logger logger = LoggerFactory.getLogger("com.acme.Task");
		assertTrue(logger.isLoggable(Level.INFO));
		assertFalse(logger.isLoggable(Level.FINE));
	}
}
