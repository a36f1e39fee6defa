/*
 * Loader named "none" whose load step returns null instead of properties, so it supplies no
 * configuration at all.
 */
package com.ixtera.node.inception.impl.load;

import java.util.Properties;

public class NoneInceptionInitService extends AbstractConfigLoadService {
    @Override
    public String getName() {
        return "none";
    }

    @Override
    public Properties loadInceptionConfig(Properties inceptionConfig) {
        // do not read any resource to the init properties
        return null;
    }
}
