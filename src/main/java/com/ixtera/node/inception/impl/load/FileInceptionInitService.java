/*
 * Extends the loaded configuration with properties files listed under
 * "xplg-inception.file.resources". loadInceptionConfig splits that comma-separated list, resolves
 * placeholders in each entry and hands each path to loadAndUpdateInceptionConfig, which walks
 * directories and reads matching files. Every file read goes back through loadInceptionConfig, so
 * its keys also get dashed copies and any resources list it holds is followed in turn. Later files
 * overwrite earlier keys.
 */
package com.ixtera.node.inception.impl.load;

import com.ixtera.node.inception.util.InceptionServiceUtil;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;

public class FileInceptionInitService extends AbstractConfigLoadService {

    @Override
    public String getName() {
        return "file";
    }

    @Override
    public Properties loadInceptionConfig(Properties inceptionConfig) {
        Properties result = super.loadInceptionConfig(inceptionConfig);
        // Mutates and returns the same object, so the caller's properties gain dashed copies of
        // underscore keys here.
        result = InceptionServiceUtil.updatePropertiesWithSpecialChars(result);
        String resources = (String) inceptionConfig.get("xplg-inception." + getName() + ".resources");
        if (resources != null && resources.length() > 0) {
            // Files are merged into this copy, so their keys are not added to the caller's object.
            Properties prop = new Properties();
            prop.putAll(result);
            result = prop;
            String[] resourceArr = resources.split(",");
            for (String s : resourceArr) {
                s = s.trim();
                if (s.length() > 0) {
                    try {
                        s = InceptionServiceUtil.replaceWithSystemPlaceholders(s, inceptionConfig);
                        // a trailing "**" means the directory is scanned recursively
                        boolean recursive = false;
                        if (s.endsWith("**")) {
                            s = s.substring(0, s.length() - 2);
                            recursive = true;
                        }
                        URI uri = new File(s).toURI();
                        Path path = Path.of(uri);
                        loadAndUpdateInceptionConfig(prop, path, true, recursive);
                    } catch (Exception e) {
                        // A failing entry is printed and skipped, and the remaining entries are
                        // still loaded.
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    protected void loadAndUpdateInceptionConfig(Properties result, Path path, boolean forceCheckDirectory, boolean recursive) {
        try {
            if (!Files.exists(path)) {
                // don't do anything
                return;
            }
            // forceCheckDirectory is true only for the top-level path, so its direct children are
            // listed even when recursive is false; deeper directories are entered only when
            // recursive.
            if ((recursive || forceCheckDirectory) && Files.isDirectory(path)) {
                // read all properties files and update result
                try (Stream<Path> list = Files.list(path)) {
                    list.forEach(f -> {
                        loadAndUpdateInceptionConfig(result, f, false, recursive);
                    });
                }
            } else if (Files.isRegularFile(path) && (path.toString().endsWith(".properties") || path.toString().endsWith(".prop"))) {
                Properties properties = InceptionServiceUtil.readInceptionProp(path.toUri());
                log("loading inception file configuration " + path);
                if (properties != null) {
                    result.putAll(loadInceptionConfig(properties));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
