/*
 * Works out a node name from a semicolon-separated list of alternative patterns, filling
 * placeholders from the supplied properties. build first calls updateInfo, which adds "node-ip"
 * and "node-name" entries taken from the local network address only when the pattern mentions
 * them. It then returns the first alternative that resolves to non-empty text with no "${" left.
 * getCurrentNodeAddress prefers a non-loopback IPv4-style address, then the first IPv6 one, then
 * the local host address. setProperties must be called before build whenever the pattern names
 * either key.
 */
package com.ixtera.node.inception.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Builder to calculate the service node name.
 *
 */
public class NodeNameBuilder {
	
	protected Properties properties;
	protected String pattern = "";
	
	public static NodeNameBuilder builder() {
		return new NodeNameBuilder();
	}
	
	public NodeNameBuilder setProperties(Properties properties) {
		this.properties = properties;
		return this;
	}

	public NodeNameBuilder setPattern(String pattern) {
		this.pattern = pattern;
		return this;
	}
	
	public String build() {
		
		updateInfo();
		
		// split drops trailing empty strings, so a pattern made only of semicolons gives an empty
		// array and reaches the single-pattern branch below.
		String[] arr = pattern.split(";");
		
		if (arr == null || arr.length <= 0) {
			return InceptionServiceUtil.replaceWithSystemPlaceholders(pattern, properties);
		}
		
		String result = null;
		for (int i=0; i< arr.length && result == null; i++) {
			String namePattern = arr[i];
			// The third argument is true for every alternative except the last.
			String s = InceptionServiceUtil.replaceWithSystemPlaceholders(namePattern, properties, i < arr.length - 1); 
			if (s != null) {
				s = s.trim();
				// For "${a};${node-name}", if the first alternative still holds "${" after
				// replacement, the loop moves on to the second; null is returned if none
				// qualifies.
				if (s.length() > 0 && !s.contains("${")) {
					result = s;
				}
			}
		}
		return result;
	}

	protected void updateInfo() {
		
		// Entries the caller already set are never overwritten, so explicit values win over
		// detected ones.
		if (pattern.contains("node-name") || pattern.contains("node-ip")) {
			InetAddress address = getCurrentNodeAddress();
			// A null address leaves both keys unset, and placeholders for them stay unresolved.
			if (address == null) {
				return;
			}
			
			String hostAddress = address.getHostAddress();
			
			if (!properties.containsKey("node-ip")) {
				properties.setProperty("node-ip", hostAddress);
			}
			
			if (!properties.containsKey("node-name")) {
				// getHostName may do a reverse lookup; an empty result is stored as "" so the key
				// still exists.
				String hostName = address.getHostName();
				if (hostName != null && hostName.length() > 0) {
					properties.setProperty("node-name", hostName);
				}
				else {
					properties.setProperty("node-name", "");
				}
			}
		}
	}
	
	/**
	  * Get the host address.
	  * 
	  * @return a <code>InetAddress<code> object. This is the current server instance
	  * address in the cluster.
	  */
	 public static InetAddress getCurrentNodeAddress() {
		 InetAddress hostAddr = null;
		 InetAddress hostAddrV6 = null;
		 
		 try {
			 hostAddr = InetAddress.getLocalHost();
		 }
		 catch(Exception ex) {
			 // an unresolvable local host still lets the interfaces be scanned
		 }
		 
		 try {
			 InetAddress[] addresses = getCurrentNodeNonLoopbackAddresses();
				if (addresses == null) {
					return hostAddr;
				}

				for (int i=0; i < addresses.length; i++) {
					if (!addresses[i].isLoopbackAddress()) {
						// The class-name test treats anything not Inet6Address as IPv4 and returns
						// the first one found.
						if (!addresses[i].getClass().getName().equals("java.net.Inet6Address")) {
							// is not IPV6
							return addresses[i];
						}
						if (hostAddrV6 == null) {
							hostAddrV6 = addresses[i];
						}
					}
				}
		 }
		 catch(Exception ex) {
			 // ignore
		 }
		 
		 return hostAddrV6 != null ? hostAddrV6 : hostAddr;
	 }
	   
	  /**
	  * Get the host addresses.
	  * 
	  * @return an array with all IP for the current instance.
	  */
	 public static InetAddress[] getCurrentNodeNonLoopbackAddresses() {
		 List<InetAddress> ipAddresses = new ArrayList<>();
		 try {
			 Enumeration<NetworkInterface> e1 = NetworkInterface.getNetworkInterfaces();
			 NetworkInterface networkInterface = null;
			 InetAddress inetAddress = null;

			 if (e1 != null) {
				 while (e1.hasMoreElements()) {
					 networkInterface = e1.nextElement();
					 // Only interfaces that are up contribute; an exception part way through keeps
					 // the addresses collected so far.
					 if (networkInterface.isUp()) {
						 Enumeration<InetAddress> e2 = networkInterface.getInetAddresses();
						 if (e2 != null) {
							 while (e2.hasMoreElements()) {
								 inetAddress = e2.nextElement();
								 if (!inetAddress.isLoopbackAddress()) {
									 ipAddresses.add(inetAddress);
								 }
							 }
						 }
					 }
				 }
			 }
		 }
		 catch(Exception ex) {
			 // do nothing
		 }
			  
		 return ipAddresses.toArray(new InetAddress[ipAddresses.size()]);
	 }
}
