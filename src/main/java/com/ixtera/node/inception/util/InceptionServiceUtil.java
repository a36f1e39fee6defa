/*
 * Static helpers shared by the loaders and tasks: locating and reading properties files from the
 * user directory, the classpath or a URI, copying prefixed system properties and environment
 * variables into a config, rewriting underscore keys, detecting the operating system, and
 * expanding ${name} placeholders. Every reader returns an empty Properties rather than throwing
 * when the source is missing or unreadable. The static logger is created at class load and only
 * picks up a configured level when updateWithInceptionConf is called.
 */
package com.ixtera.node.inception.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class InceptionServiceUtil {
    private static final Logger logger = LoggerFactory.getLogger(InceptionServiceUtil.class.getName());
    /**
     * Matches ${name} where name has no braces, so in "${a${b}}" only the inner "${b}" matches.
     */
    public static final Pattern PLACE_HOLDERS_PATTERN = Pattern.compile("\\$\\{([^\\{\\}]+)\\}");
    public static final String INCEPTION_ENV_PREFIX_KEY = "xplg.inception.";
    public static final String INCEPTION_CONFIG_NAME = "inception-conf.prop";


    public static void updateWithInceptionConf(Properties prop) {
        // Order matters: the factory's level must be set before it is applied to this class's
        // logger, which was created earlier.
        LoggerFactory.updateWithInceptionConf(prop);
        LoggerFactory.updateLogger(logger);
    }
    public static void dispose() {
        LoggerFactory.dispose();
    }

    public static Properties readInitProp() {
        // Reads xpologInit.prop from the user directory, the same file saveInitProp writes.
        return getXpoLogProp(getXpoLogInitPropFile());
    }

    public static Properties readDefaultsInceptionProp() {
        // Reads inception-conf.prop from the classpath, while readInceptionProp() reads the same
        // name from the user directory.
        return getXpoLogResourceProp(INCEPTION_CONFIG_NAME);
    }

    public static Properties readInceptionProp() {
        return getXpoLogProp(getInceptionConfPropFile());
    }

    public static Properties readInceptionProp(URI uri) {
        return getXpoLogUriProp(uri);
    }

    public static Properties updatePropertiesWithSpecialChars(Properties prop) {
        if (prop == null) {
            return prop;
        }
        Map<String, String> newEntries = new HashMap<>();
        for (String key : prop.stringPropertyNames()) {
            // Example: "log_level=INFO" adds "log-level=INFO" and keeps the original; an existing
            // dashed key is overwritten by the underscore value.
            if (key.contains("_")) {
                String newKey = key.replace("_", "-");
                newEntries.put(newKey, prop.getProperty(key));
            }
        }
        for (Map.Entry<String, String> entry: newEntries.entrySet()) {
            prop.setProperty(entry.getKey(), entry.getValue());
        }
        return prop;
    }

    public static Map<String, Object> convertPropToMap(Properties prop) {
        return prop.stringPropertyNames().stream()
                .collect(Collectors.toMap(key -> key, prop::getProperty));
    }
    public static void updateWithSystemConfig(Properties inceptionConfig) {
        updateWithSystemConfig(inceptionConfig, INCEPTION_ENV_PREFIX_KEY);
    }

    /**
     * Only keys starting with the prefix are copied, with the prefix stripped:
     * -Dxplg.inception.mode=x gives mode=x. An environment variable with the same stripped name is
     * put afterwards and wins over the system property.
     */
    public static void updateWithSystemConfig(Properties inceptionConfig, String prefix) {
        Properties properties = System.getProperties();

        Map<String, String> result = properties.entrySet().stream()
                .filter(entry -> entry.getKey().toString().startsWith(prefix))
                .collect(Collectors.toMap(
                        entry -> String.valueOf(entry.getKey()).substring(prefix.length()),
                        entry -> String.valueOf(entry.getValue())
                ));

        inceptionConfig.putAll(result);
        Map<String, String> env = System.getenv();
        env = env.entrySet().stream()
                .filter(entry -> entry.getKey().toString().startsWith(prefix))
                .collect(Collectors.toMap(
                        entry -> String.valueOf(entry.getKey()).substring(prefix.length()),
                        entry -> String.valueOf(entry.getValue())
                ));
        inceptionConfig.putAll(env);
    }


    public static Properties getXpoLogProp(File f) {
        Properties prop = new Properties();
        // A null file, as when no user directory exists, gives empty properties.
        if (f != null) {
            try (FileInputStream fis = new FileInputStream(f)) {
                prop = new Properties();
                prop.load(fis);
            } catch (Exception e) {
                // a missing or unreadable file yields empty properties
            }
        }
        return prop;
    }

    protected static Properties getXpoLogUriProp(URI resource) {
        Properties prop = new Properties();
        try (InputStream resourceAsStream = resource.toURL().openStream()){
            prop = new Properties();
            prop.load(resourceAsStream);
        } catch (Exception e) {
            // a missing or unreadable resource yields empty properties
        }
        return prop;
    }
    protected static Properties getXpoLogResourceProp(String resource) {
        Properties prop = new Properties();
        // getResourceAsStream returns null for a missing resource, which makes load throw; the
        // catch then leaves the properties empty.
        try (InputStream resourceAsStream = InceptionServiceUtil.class.getClassLoader().getResourceAsStream(resource)){
            prop = new Properties();
            prop.load(resourceAsStream);
        } catch (Exception e) {
            // a missing or unreadable resource yields empty properties
        }
        return prop;
    }

    /**
     * Tries xpolog.user.dir, then xpolog.dev.root.path, then user.dir, skipping unset or empty
     * values; returns null when the chosen path does not exist, without trying the next one.
     */
    public static File getUserDir() {
        File propDir = null;
        String userDir = System.getProperty("xpolog.user.dir");
        if (userDir == null || userDir.length() == 0) {
            userDir = System.getProperty("xpolog.dev.root.path");
        }
        if (userDir == null || userDir.length() == 0) {
            userDir = System.getProperty("user.dir");
        }
        if (userDir != null && userDir.length() > 0) {
            propDir = new File(userDir);
            if (!propDir.exists()) {
                propDir = null;
            }
        }
        return propDir;
    }
    public static File getXpoLogInitPropFile() {
        File xpoLogInitPropFile = null;
        File propDir = getUserDir();
        if (propDir != null) {
            xpoLogInitPropFile = new File(propDir, "xpologInit.prop");
        }
        return xpoLogInitPropFile;
    }

    public static File getInceptionConfPropFile() {
        File inceptionConfPropFile = null;
        File propDir = getUserDir();
        if (propDir != null) {
            inceptionConfPropFile = new File(propDir, INCEPTION_CONFIG_NAME);
        }
        return inceptionConfPropFile;
    }

    /**
     * Does nothing when no user directory exists; a write failure is rethrown as an IOException
     * naming the file.
     */
    public static void saveInitProp(Properties prop) throws Exception {
        File f = getXpoLogInitPropFile();
        if (f != null) {
            try (FileOutputStream output = new FileOutputStream(f.getAbsolutePath())) {
                prop.store(output, "Inception Flow Configuration Settings");
            } catch (IOException e) {
                throw new IOException("Unable to save " + f + " , reason: " + e.getMessage(), e);
            }
        }
    }

    public static void error(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }


    public static void log(String message) {
        logger.info(message);
    }

    /**
     * Example: "Windows 11" gives "win", "Linux" gives "unix" and "Mac OS X" gives "mac"; any
     * other name is returned lowercased as is, and an unset os.name gives an empty string.
     */
    public static String getOperationSystemType() {
        String osName =System.getProperty("os.name", "").toLowerCase();
        if (osName.contains("win")) {
            return "win";
        } else if (osName.contains("nix") || osName.contains("nux") || osName.contains("aix")) {
            return "unix";
        } else if (osName.contains("mac")) {
            return "mac";
        }
        return osName;
    }

    public static String replaceWithSystemPlaceholders(String message, Properties replacementMap) {
        return replaceWithSystemPlaceholders(message, replacementMap, false);
    }
    /**
     * Each ${name} is looked up in the given properties, then in system properties. Example:
     * "${home}/conf" with home=/opt gives "/opt/conf"; with no value anywhere it gives "/conf", or
     * "${home}/conf" when keepKeyToReplace is true.
     */
    public static String replaceWithSystemPlaceholders(String message, Properties replacementMap, boolean keepKeyToReplace) {
        if (message == null) {
            return null;
        }
        // Text without "${" is returned unchanged, as the same string object.
        if (!message.contains("${")) {
            return message;
        }
        StringBuffer sb = new StringBuffer();
        Matcher m = PLACE_HOLDERS_PATTERN.matcher(message);
        while (m.find()) {
            String g = m.group(1);
            String replaceTo = replacementMap == null ? null: replacementMap.getProperty(g);
            if (replaceTo == null) {
                replaceTo = System.getProperty(g);
            }
            boolean isEmpty = false;
            if (replaceTo == null) {
                replaceTo = "";
                isEmpty = true;
            } else {
                // treat the value literally, including '\' and '$'
                replaceTo = Matcher.quoteReplacement(replaceTo);
            }
            m.appendReplacement(sb, replaceTo);
            if (keepKeyToReplace && isEmpty) {
                // Appended straight to the buffer, bypassing appendReplacement, so the "$" and
                // braces are kept literally.
                sb.append("${" + g + "}");
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

}
