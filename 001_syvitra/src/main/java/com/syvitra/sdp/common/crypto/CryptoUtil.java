/*
 * Makes 2048-bit RSA key pairs with the default provider and rebuilds a certificate's public key
 * inside a chosen provider.
 */
package com.syvitra.sdp.common.crypto;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA key helpers shared by KeyGenerator and JceEncryptionUtil.
 */
public class CryptoUtil {

	private static final int RSA_KEY_SIZE = 2048;

	public static KeyPair generateRSAKeyPair() throws NoSuchAlgorithmException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(RSA_KEY_SIZE);
		return generator.generateKeyPair();
	}

	/**
	 * Rebuilds the certificate's public key through the given provider.
	 */
	public static Key transformKey(X509Certificate cert, String algorithm, Provider provider) throws GeneralSecurityException {
		KeyFactory factory = KeyFactory.getInstance(algorithm, provider);
		// The key is read again from its X.509 encoded form, so the result is a key object of the
		// given provider. A key of another algorithm is rejected with a GeneralSecurityException.
		return factory.generatePublic(new X509EncodedKeySpec(cert.getPublicKey().getEncoded()));
	}
}
