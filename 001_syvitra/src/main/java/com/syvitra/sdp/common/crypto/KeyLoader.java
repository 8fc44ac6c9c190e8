/*
 * Reads an RSA private key and its X.509 certificate from a JCEKS keystore under the alias
 * "master_key". loadKeyStore must run first, because it sets the keystore and the stored password
 * that both getters use. getMasterKey reuses the same password to unlock the key entry. Keystore
 * errors are rethrown as the unchecked KeyLoaderException, so callers such as
 * JceEncryptionUtil.init need no catch blocks.
 */
package com.syvitra.sdp.common.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeyLoader {
	static private Logger logger = LogManager.getLogger(KeyLoader.class);
	private KeyStore keystore;
	public static final String MASTER_KEY_ALIAS_KEYSTORE = "master_key";
	public static final String keystoreType = "JCEKS";
	private char[] keystorePassword = null;

	public KeyLoader() {
	}

	public void loadKeyStore(InputStream is, char[] keystorePassword) throws KeyLoaderException {
		try {
			// The caller's array is kept by reference and later used again as the key-entry
			// password.
			this.keystorePassword = keystorePassword;
			keystore = KeyStore.getInstance(keystoreType);
			keystore.load(is, keystorePassword);
		} catch (CertificateException e) {
			throw new KeyLoaderException(e.getMessage(), e);
		} catch (KeyStoreException e) {
			throw new KeyLoaderException(e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new KeyLoaderException(e.getMessage(), e);
		} catch (IOException e) {
			throw new KeyLoaderException(e.getMessage(), e);
		}finally {
			// The stream is closed whether loading succeeds or fails; a close error is only logged
			// at debug level.
			try {
				is.close();
			} catch (IOException e) {
				logger.debug("Exception in key loader stream closing: "+e.getMessage());
			}
		}
	}

	/**
	 * Retrieve the master Key from the keystore
	 * 
	 * @return a Key object that represents the decrypted master key
	 */
	public Key getMasterKey() throws KeyLoaderException {
		try {
			// Checking for a key entry first gives a clear message when the alias is absent or
			// holds only a certificate.
			if (!keystore.isKeyEntry(MASTER_KEY_ALIAS_KEYSTORE)) {
				throw new KeyLoaderException("Did not find key in keystore with alias: " + MASTER_KEY_ALIAS_KEYSTORE);
			}
		} catch (KeyStoreException e) {
			throw new KeyLoaderException("Reading keystore exception", e);
		}

		Key key = null;
		try {
			key = keystore.getKey(MASTER_KEY_ALIAS_KEYSTORE, keystorePassword);
		} catch (Exception e) {
			throw new KeyLoaderException(e.getMessage(), e);
		}

		// A secret key stored under the alias is rejected, so only a private key is ever returned.
		if (!(key instanceof PrivateKey)) {
			throw new KeyLoaderException("Extracted key is not private: " + MASTER_KEY_ALIAS_KEYSTORE);
		}
		return key;
	}

	/**
	 * Retrieve the master Certificate from the keystore
	 * 
	 * @return a Certificate object that represents the master certificate
	 */
	public X509Certificate getMasterCertificate() throws KeyLoaderException {
		Certificate cert = null;
		try {
			cert = keystore.getCertificate(MASTER_KEY_ALIAS_KEYSTORE);
		} catch (KeyStoreException e) {
			throw new KeyLoaderException(e.getMessage(), e);
		}

		// getCertificate yields null when the alias has no certificate.
		if (cert == null) {
			throw new KeyLoaderException("No cert found for alias: " + MASTER_KEY_ALIAS_KEYSTORE);
		}

		if (!(cert instanceof X509Certificate)) {
			throw new KeyLoaderException("Invalid certificate found: " + cert.getClass().getName());
		}

		return (X509Certificate) cert;
	}
}
