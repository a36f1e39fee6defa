/*
 * Maps a node type to a fixed semicolon-separated role list through a static table of builders,
 * and returns "" for a null or unknown type.
 */
package com.ixtera.node.inception.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder to calculate the service node roles based on the node type.
 *
 */
public class NodeRolesBuilder {
	
	protected String nodeType;
	
	/**
	 * A shared static map, filled once when the class loads; every builder instance reads the same
	 * entries.
	 */
	protected static Map<String,RoleTypeBuilder> rolesTypeBuilders =
			new HashMap<String, NodeRolesBuilder.RoleTypeBuilder>();
	
	static {
		rolesTypeBuilders.put("k8s", new FixRoleTypeBuilder("master;ui;processor;listener"));
		rolesTypeBuilders.put("proxy", new FixRoleTypeBuilder("proxy"));
		// "no-type" is registered but resolves to the same "" that an unregistered type gets.
		rolesTypeBuilders.put("no-type", new FixRoleTypeBuilder(""));
	}
	
	/**
	 * Get a Builder instance.
	 * 
	 * @return the builder instance
	 */
	public static NodeRolesBuilder builder() {
		return new NodeRolesBuilder();
	}
	
	public NodeRolesBuilder setNodeType(String nodeType) {
		this.nodeType = nodeType;
		return this;
	}
	
	public String build() {
		
		RoleTypeBuilder roleTypeBuilder = rolesTypeBuilders.get(nodeType);
		if (roleTypeBuilder != null) {
			return roleTypeBuilder.calculateRole();
		}
		return "";
	}
	
	abstract
	static class RoleTypeBuilder {
		abstract String calculateRole();
	}
	
	static class FixRoleTypeBuilder extends RoleTypeBuilder {

		String roles;
		public FixRoleTypeBuilder(String roles) {
			this.roles = roles;
		}
		@Override
		String calculateRole() {
			return roles;
		}
		
	}


	
}
