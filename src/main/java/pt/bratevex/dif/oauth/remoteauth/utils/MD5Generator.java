package pt.bratevex.dif.oauth.remoteauth.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Generates unguessable codes and tokens: the hex MD5 of random bytes.
 */
public class MD5Generator {

	private static final SecureRandom random = new SecureRandom();

	public String generateValue() throws NoSuchAlgorithmException {
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}
}
