/*
 * Creates a new RSA key pair and packages it as a KeyDetails record for RS512 token signing. Both
 * keys are taken in their standard encoded form and MIME base64 encoded, the format JwtEncryptor
 * parses back. Each record gets a random UUID as key id and a 900-second maximum token lifetime.
 * main runs one generation and logs only the id.
 */
package com.syvitra.sdp.common.crypto;

import java.security.KeyPair;
import java.util.Base64;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeyGenerator {

	private static Logger logger = LogManager.getLogger(KeyGenerator.class);

	/**
	 * In seconds, i.e. 15 minutes.
	 */
	private static final int DEFAULT_MAX_TOKEN_EXPIRY_TIME = 900;

	public KeyDetails generatePublicPrivateKey() {
		byte[] publicKeyBytes = null;
		byte[] privateKeyBytes = null;

		KeyPair rsaKeyPair = null;
		try {
			rsaKeyPair = CryptoUtil.generateRSAKeyPair();
		} catch (Exception e) {
			// Any failure while generating the pair is rethrown as a KeyGenerationException with
			// the cause kept.
			throw new KeyGenerationException("Exception generating public-private key", e);
		}
		publicKeyBytes = rsaKeyPair.getPublic().getEncoded();
		privateKeyBytes = rsaKeyPair.getPrivate().getEncoded();

		String sdpPrivateKey = Base64.getMimeEncoder().encodeToString(privateKeyBytes);
		String sdpPublicKey = Base64.getMimeEncoder().encodeToString(publicKeyBytes);

		KeyDetails key = new KeyDetails();

		key.setKeyId(UUID.randomUUID().toString());
		key.setAlgorithm("RS512");
		key.setRsaPrivateKey(sdpPrivateKey);
		key.setRsaPublicKey(sdpPublicKey);
		key.setMaxTokenExpiryTime(DEFAULT_MAX_TOKEN_EXPIRY_TIME);
		return key;
	}

	public static void main(String[] args) {
		KeyGenerator keyGen = new KeyGenerator();
		KeyDetails key = keyGen.generatePublicPrivateKey();
		// Only the key id is logged; the key strings are not written out.
		logger.info("Public-private key generation is successful: " + key.getKeyId());
	}

}
