/*
 * Template for an init flow whose steps share the fields inceptionConfig, customInceptionConfig
 * and initProp. runFlow first copies and enriches the config, resolves node and flow type, builds
 * the layered custom config and loads the saved init properties. It then runs pre-flow tasks and,
 * only when no node UID was saved before, the init sequence of UID, name, roles, init properties
 * and save, before running post-flow tasks. Steps write their results such as node-uid, node-name
 * and node-role back into inceptionConfig so later steps can read them, and initProp collects what
 * gets saved. Subclasses supply getName and may override any step.
 */
package com.ixtera.node.inception.impl.flow;

import com.ixtera.node.inception.InceptionInitFlowService;
import com.ixtera.node.inception.InceptionTaskExecuter;
import com.ixtera.node.inception.util.InceptionServiceUtil;
import com.ixtera.node.inception.util.Logger;
import com.ixtera.node.inception.util.LoggerFactory;
import com.ixtera.node.inception.util.NodeNameBuilder;
import com.ixtera.node.inception.util.NodeRolesBuilder;
import com.ixtera.node.inception.util.uid.NodeUIDBuilder;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

public abstract class AbstractInceptionInitFlowService implements InceptionInitFlowService {

	//parameters prefix for environment and system
	public static final String INCEPTION_INIT_ENV_PREFIX_KEY = "xplg.inception.init.";

	/**
	 * Keys in customInceptionConfig starting with this prefix are copied into initProp with the
	 * prefix removed by updateInitProperties.
	 */
	public static final String XPLG_INIT_PROP_PREFIX_KEY = "xplg-init-prop.param.";

	protected final Logger logger = LoggerFactory.getLogger(getClass().getName());

	// Loaded inception configurations
	protected Properties inceptionConfig;

	// Copy of inception configurations
	protected Properties customInceptionConfig;
	
	// inception init configuration
	protected Properties initProp;
	
	protected String inceptionFlowType = null;

	/**
	 * Stays null when xplg-inception-node-type is missing or empty, which turns off every
	 * <nodetype>-prefixed lookup.
	 */
	protected String inceptionNodeType = null;

	/**
	 * init must run first because every later step reads the fields it fills, and testRun sees the
	 * initProp that init loaded.
	 */
	@Override
	public void runFlow(Properties inceptionConfig) {
		debug("start flow");
		// 1. Init/ handle pre parameters for Test run
		init(inceptionConfig);

		// 2. Run pre flow tasks
		preFlowActions();
		
		// 3. check whether the init flow is needed
		if (testRun()) {
			// 4. Run the specific Init Flow
			runInitFlow();
			log("finish init flow");
		} else {
			log("No init flow needed");
		}
		// 5. Run post flow tasks
		postFlowActions();

		log("finish flow with initProp " + initProp);
	}

	/**
	 * Reads only the plain key, with none of the user., node-type or flow prefixes applied by the
	 * two-argument form.
	 */
	protected String getInceptionProperty(String key) {
		return inceptionConfig.getProperty(key);
	}

	/**
	 * When the key is neither an environment variable nor a system property, it tries user.<key>,
	 * then <nodetype>.<flow>.<key> if a node type is set, then <flow>.<key>, and otherwise the
	 * plain key with the default. For flow default and node type x, with only default.node-name=a
	 * set, "a" is returned.
	 */
	protected String getInceptionProperty(String key, String defaultValue) {
		if (!System.getenv().containsKey(key) && 
			!System.getProperties().containsKey(key)) {
			String result = inceptionConfig.getProperty("user." + key);
			if (result == null && getInceptionNodeType() != null) {
				result = inceptionConfig.getProperty(getInceptionNodeType() + "." + getInceptionFlowType() + "." + key);
			}
			if (result == null) {
				result = inceptionConfig.getProperty(getInceptionFlowType() + "." + key);
			}
			if (result != null) {
				return result;
			}
		}
		return inceptionConfig.getProperty(key, defaultValue);
	}

	protected String getInceptionFlowType() {
		if (inceptionFlowType == null) {
			return getName();
		}
		return inceptionFlowType;
	}

	protected String getInceptionNodeType() {
		return inceptionNodeType;
	}

	/**
	 * Later copies overwrite earlier ones, so precedence rises from plain keys through
	 * <nodetype>.*, <flow>.*, <nodetype>.<flow>.* up to user.*. For example default.a=1 with
	 * user.a=2 leaves a=2, while the prefixed originals stay in the copy too.
	 */
	protected void prepareCustomConfig() {
		Properties prop = new Properties();

		// 1. Load default parameters
		if (inceptionConfig != null) {
			prop.putAll(inceptionConfig);
		}

		//copy general <nodetype>.* parameters
		if (getInceptionNodeType() != null) {
			prepareCustomConfigWithPrefix(prop, getInceptionNodeType() + ".");
		}
		
		//copy general <flow>.* parameters
		prepareCustomConfigWithPrefix(prop, getInceptionFlowType() + ".");

		//copy <nodetype>.<flow>.* parameters
		if (getInceptionNodeType() != null && getInceptionNodeType().length() > 0) {
			prepareCustomConfigWithPrefix(prop, getInceptionNodeType() + "." + getInceptionFlowType() + ".");
		}

		// copy user parameters
		prepareCustomConfigWithPrefix(prop, "user.");

		customInceptionConfig = prop;
	}

	/**
	 * A stripped key is skipped when an environment variable or system property of that name
	 * exists, so the plain value copied in step 1 is kept.
	 */
	private void prepareCustomConfigWithPrefix(Properties prop, String prefix) {
		//copy <prefix>.* parameters without the prefix, unless set in the environment or system properties
		if (inceptionConfig != null) {
			for (Object propKey: inceptionConfig.keySet()) {
				String propKeyStr = propKey.toString();
				if (propKeyStr.startsWith(prefix)) {
					String value = inceptionConfig.getProperty(propKeyStr);
					String substringKey = propKeyStr.substring(prefix.length());
					if (!System.getenv().containsKey(substringKey) && 
						!System.getProperties().containsKey(substringKey)) {
						prop.put(substringKey, value);
					}
				}
			}
		}
	}
		
	/**
	 * Copying into a new Properties keeps the caller's object free of the puts this flow makes
	 * later.
	 */
	protected void init(Properties inceptionConfig) {
		// Copy inceptionConfig
		Properties prop = new Properties();
		if (inceptionConfig != null) {
			prop.putAll(inceptionConfig);			
		}
		
		inceptionConfig = prop;
		
		this.inceptionConfig = inceptionConfig;

		// System values are applied before node and flow type are read so they can set those
		// types, and the custom config is built last because its prefixes depend on both types. It
		// is a snapshot, so node-uid and node-name added to inceptionConfig later are not in it.
		updateSystemConfig();

		updateInceptionNodeType();

		updateInceptionFlowType();

		prepareCustomConfig();

		log("Finished loading inception config " + inceptionConfig);

		initProp = readInitProp();
		// readInitProp may return null, and an empty Properties is used then so later steps can
		// always write into initProp.
		if (initProp == null) {
			initProp = new Properties();
		}
		
		log("Finished loading init prop " + initProp);
	}
	
	protected void updateInceptionFlowType() {
		inceptionFlowType = inceptionConfig.getProperty("xplg-inception-init-flow");
		if (inceptionFlowType == null || inceptionFlowType.length() == 0) {
			inceptionFlowType = getName();
		}
	}
	
	protected void updateInceptionNodeType() {
		inceptionNodeType = inceptionConfig.getProperty("xplg-inception-node-type");
		if (inceptionNodeType == null || inceptionNodeType.length() == 0) {
			inceptionNodeType = null;
		}
	}
	
	/**
	 * Run specific init flow actions
	 */
	protected void runInitFlow() {
		//Run pre init flow default actions
		preInitFlowActions();

		//Generate UID
		generateUID(inceptionConfig, initProp);

		//Generate node-name
		initNodeName();

		//Execute init roles actions
		updateRoles();

		//Execute register actions
		register();

		//Execute Init properties actions
		updateInitProperties();
		
		// Save the node properties
		saveNodeConfiguration();

		// Run post init flow default actions
		postInitFlowActions();
	}
	
	protected void updateSystemConfig() {
		InceptionServiceUtil.updateWithSystemConfig(inceptionConfig, INCEPTION_INIT_ENV_PREFIX_KEY);
	}
	
	
	/**
	 * Load the init prop file. It can return null.
	 */
	protected Properties readInitProp() {
		return InceptionServiceUtil.readInitProp();
	}
	
	/**
	 * Returns true when Inception test run needed.
	 */
	protected boolean testRun() {
		// A non-empty xplg.node-uid in the loaded init properties means an earlier run finished,
		// so the init sequence is skipped.
		if (initProp == null) {
			return true;
		}
		String uid = (String) initProp.get("xplg.node-uid");
		if (uid == null || uid.length() == 0) {
			return true;
		}
		return false;
	}
	
	protected void generateUID(Properties inceptionConfig, Properties initProp) {
		// The algorithm is read from the plain key only, defaulting to short-hash-uuid. The UID is
		// stored as xplg.node-uid, which testRun checks on the next run, and as node-uid so that
		// name patterns can use it.
		String uidAlgorithm = inceptionConfig.getOrDefault("node-uid-algorithm", "short-hash-uuid").toString();
		String uid = new NodeUIDBuilder()
				.setAlgorithm(uidAlgorithm)
				.setUidParams(inceptionConfig)
				.generateUID();
		initProp.setProperty("xplg.node-uid", uid);

		//Update node-uid in inceptionConfig
		inceptionConfig.put("node-uid", uid);
	}
	
	protected void initNodeName() {
		// updateInit is never cleared, so xpolog.uid.structure is always written to initProp.
		boolean updateInit = true;
		// A configured node-name wins, then the xpolog.uid.structure system property, and only
		// then a name built from the pattern.
		String nodeName = getInceptionProperty("node-name", null);
		if (nodeName == null || nodeName.length() == 0) {
			nodeName = System.getProperty("xpolog.uid.structure");
			if (nodeName != null && nodeName.length() > 0) {
				updateInit = true;
			}
		}
		if (nodeName == null || nodeName.length() == 0) {
			Properties prop = new Properties();
			prop.putAll(inceptionConfig);
			// initProp is merged second, so its values win over inceptionConfig when the pattern
			// is resolved, and the node-uid from generateUID is available.
			prop.putAll(initProp);
			String pattern = getInceptionProperty("node-name-pattern", "${node-name}-${node-uid}");
			nodeName = NodeNameBuilder.builder()
					.setProperties(prop)
					.setPattern(pattern)
					.build();
		}
		if (updateInit) {
			initProp.setProperty("xpolog.uid.structure", nodeName);
		}
		inceptionConfig.put("node-name", nodeName);		
	}

	protected void register() {
		//No actions
	}
	
	protected void updateInitProperties() {
		// Reads the layered copy, so a key such as user.xplg-init-prop.param.foo=1 has already
		// become xplg-init-prop.param.foo and here ends up as foo=1 in initProp, replacing any
		// earlier value.
		Map<String, String> result = customInceptionConfig.entrySet().stream()
				.filter(entry -> entry.getKey().toString().startsWith(XPLG_INIT_PROP_PREFIX_KEY))
				.collect(Collectors.toMap(entry -> String.valueOf(entry.getKey()).substring(XPLG_INIT_PROP_PREFIX_KEY.length()), entry -> String.valueOf(entry.getValue())));
		
		initProp.putAll(result);
	}
	
	protected void saveNodeConfiguration() {
		try {
			InceptionServiceUtil.saveInitProp(initProp);
		} catch (Exception e) {
			// The failure is rethrown, which ends runFlow before the post-init and post-flow tasks
			// run.
			error("Failed to save init prop , cause by " + e.getMessage(), e);

			throw new RuntimeException(e);
		}
		
	}
	
	protected void updateRoles() {
		// The default "dynamic" derives roles from node-type (default no-type) and writes them
		// back as node-roles, while explicit roles are used as given. When the builder returns
		// null, no roles are recorded.
		String nodeRoles = getInceptionProperty("node-roles", "dynamic");
		if (nodeRoles != null && nodeRoles.equals("dynamic")) {
			String nodeType = getInceptionProperty("node-type", "no-type");
			if (nodeType != null && nodeType.length() > 0) {
				nodeRoles = getRolesByNodeType(nodeType);
				if (nodeRoles != null) {
					inceptionConfig.put("node-roles", nodeRoles);
				}
			} else {
				nodeRoles = null;
			}
		} 
		
		if (nodeRoles != null && nodeRoles.length() > 0) {
			initProp.put("xplg.node-roles", nodeRoles);
			 // The first trimmed, non-empty entry becomes node-role, so " , a, b" gives "a".
			 String firstRole = Arrays.stream(nodeRoles.split(","))
				       .map(String::trim)
				       .filter(role -> !role.isEmpty())
				       .findFirst()
				       .orElse(null);

			if (firstRole != null) {
				inceptionConfig.put("node-role", firstRole);
			}
		}
		updateAgentMode(nodeRoles);
	}

	protected void updateAgentMode(String nodeRoles) {
		// A non-empty init-agent-mode is copied into initProp as agentMode.
		String agentMode = getInceptionProperty("init-agent-mode", "");
		if (agentMode != null && agentMode.length() > 0) {
			initProp.put("agentMode", agentMode);
		}
	}

	protected String getRolesByNodeType(String nodeType) {
		return NodeRolesBuilder.builder().setNodeType(nodeType).build();
	}

	protected void error(String message, Throwable e) {
		logger.log(Level.SEVERE, "Flow " + getFlowLogName() + " - " + message, e);
	}

	protected void log(String message) {
		logger.log(Level.INFO, "Flow " + getFlowLogName() + " - " + message);
	}

	protected void debug(String message) {
		logger.log(Level.FINE, "Flow " + getFlowLogName() + " - " + message);
	}

	/**
	 * Log lines use the flow type, which falls back to getName before init has run.
	 */
	protected String getFlowLogName() {
		return getInceptionFlowType();
	}
	
	protected void preFlowActions() {
		//execute pre flow actions
		executeTasks("xplg-inceptions-pre-flow-tasks");
	}

	protected void postFlowActions() {
		//execute post flow actions
		executeTasks("xplg-inceptions-post-flow-tasks");
	}

	protected void preInitFlowActions() {
		//execute pre init flow actions
		executeTasks("xplg-inceptions-pre-init-flow-tasks");
	}

	protected void postInitFlowActions() {
		//execute post init flow actions
		executeTasks("xplg-inceptions-post-init-flow-tasks");
	}

	/**
	 * Tasks come from two sources. The first is the comma list under configKey, read with the
	 * plain-key lookup and used without trimming. The second is keys ending in .<stage>.enabled
	 * with the value true. For configKey xplg-inceptions-pre-flow-tasks,
	 * xplg-inceptions-tasks.logger.pre-flow-tasks.enabled=true yields task logger. A task named in
	 * both sources runs twice, and the flagged tasks run in set order.
	 */
	protected void executeTasks(String configKey) {
		// Check for tasks defined via the `configKey`
		String tasks = getInceptionProperty(configKey);
		if (tasks != null && !tasks.isEmpty()) {
			for (String taskKey : Arrays.asList(tasks.split(","))) {
				executeSingleTask(taskKey);
			}
		}
		// Check for tasks with enabled `true` property using the `configKey`
		String taskConfigKey = configKey.startsWith("xplg-inceptions-") ? configKey.substring("xplg-inceptions-".length()) : configKey;
		String filterKey = "." + taskConfigKey + ".enabled";
		// Collect keys matching the filterKey and with "true" as their value
		Set<String> matchingKeys = inceptionConfig.keySet().stream()
			.map(Object::toString)
			.filter(key -> key.endsWith(filterKey))  // Filter keys that match the filterKey
			.filter(key -> inceptionConfig.getProperty(key, "false").equalsIgnoreCase("true"))  // Only keep keys where value is "true"
			.map(key -> {
				// Trim the filterKey suffix
				key = key.substring(0, key.length() - filterKey.length());
				
				// Keep the portion of the key after the last dot
				int lastDotIndex = key.lastIndexOf('.');
				if (lastDotIndex != -1) {
					key = key.substring(lastDotIndex + 1);
				}
				
				return key;
			})
			.collect(Collectors.toSet());  // Collect the task keys to a Set

		// Execute the collected task keys
		for (String matchingKey : matchingKeys) {
			executeSingleTask(matchingKey);
		}
	}

	// Helper method to execute a single task
	protected void executeSingleTask(String taskKey) {
		try {
			// Tasks read customInceptionConfig under xplg-inceptions-tasks.<taskKey>. Any
			// Throwable is logged, so one failing task does not stop the others or the flow.
			String key = "xplg-inceptions-tasks." + taskKey;
			new InceptionTaskExecuter()
				.setInceptionConfig(customInceptionConfig)
				.setPrefix(key)
				.start();
		} catch (Throwable e) {
			error("Unable to run task " + taskKey, e);
		}
	}
}
