/*
 * Generates a random UUID in its standard text form; NodeUIDBuilder also falls back to it
 * directly.
 */
package com.ixtera.node.inception.util.uid;

import java.util.Properties;
import java.util.UUID;

public class FullUIDCreateService implements UIDCreateService {

	@Override
	public String getName() {
		return "uuid";
	}

	@Override
	public String createUID(Properties options) {
		return UUID.randomUUID().toString();
	}

}
