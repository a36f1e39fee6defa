/*
 * Selects a UIDCreateService found through ServiceLoader whose name equals the chosen algorithm,
 * and returns the UID that service creates.
 */
package com.ixtera.node.inception.util.uid;

import java.util.Properties;
import java.util.ServiceLoader;

/**
 * Find the service implementation based in the algorithm option and generate the UID.
 * 
 *
 */
public class NodeUIDBuilder {
	
	protected String algorithm = "short-hash-uuid";
	protected Properties uidParams;
	
	public NodeUIDBuilder setAlgorithm(String algorithm) {
		
		this.algorithm = algorithm;
		
		return this;
	}
	
	public NodeUIDBuilder setUidParams(Properties uidParams) {
		
		this.uidParams = uidParams;
		
		return this;
	}
	
	public String generateUID() {
		
		String result = null;
        ServiceLoader<UIDCreateService> serviceLoader = ServiceLoader.load(UIDCreateService.class);
        
        // Services are tried in loader order. A match returning null or "" does not stop the loop,
        // so a later service with the same name can still answer.
        for (UIDCreateService service : serviceLoader) {
            if (service.getName().equals(algorithm)) {
                result = service.createUID(uidParams);
                if (result != null && result.length() > 0) {
                	break;
                }
            }
        }
        
        // The random UUID fallback runs only for null, either when no service matched or when a
        // match returned null. An empty string from a match is returned as is.
        if (result == null) {
        	result = new FullUIDCreateService().createUID(uidParams);
        }
        
        return result;
	}
	
}
