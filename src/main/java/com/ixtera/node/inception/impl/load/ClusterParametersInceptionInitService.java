/*
 * Loader named "cluster-params" that keeps the inherited load step and returns its input
 * unchanged.
 */
package com.ixtera.node.inception.impl.load;

public class ClusterParametersInceptionInitService extends AbstractConfigLoadService {
    @Override
    public String getName() {
        return "cluster-params";
    }
}
