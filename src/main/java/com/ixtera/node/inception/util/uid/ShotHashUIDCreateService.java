/*
 * Produces a short UID by hashing a fresh random UUID string with SHA-256 and keeping only the
 * first 4 bytes as hex.
 */
package com.ixtera.node.inception.util.uid;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.UUID;

public class ShotHashUIDCreateService implements UIDCreateService {

	@Override
	public String getName() {
		return "short-hash-uuid";
	}

	@Override
	public String createUID(Properties options) {
		return generateShortID(UUID.randomUUID().toString());
	}

	/**
	 * Deterministic for a given input string, so equal inputs always yield the same 8-character
	 * ID.
	 */
	public static String generateShortID(String input) {
        try {
            // Create a SHA-256 MessageDigest instance
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            // Perform the hashing operation
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));

            // Convert the first 4 bytes (32 bits) of the hash to a hexadecimal string
            StringBuilder shortID = new StringBuilder();
            // Each byte becomes two lowercase hex digits even when negative, e.g. (byte)-1 gives
            // "ff", so the result is always 8 characters.
            for (int i = 0; i < 4; i++) {
                // Append the hexadecimal representation of each byte
                shortID.append(String.format("%02x", hash[i]));
            }

            return shortID.toString();
        } catch (NoSuchAlgorithmException e) {
            // The unchecked exception fails UID generation outright instead of returning a partial
            // ID.
            throw new RuntimeException("SHA-256 algorithm not available", e);
        }
    }

}
