/*
 * Carries a generated RSA key pair, with both keys held as text, along with its key id, the JWT
 * signing algorithm name and the longest allowed token lifetime.
 */
package com.syvitra.sdp.common.crypto;

/**
 * A generated RSA key pair with its id, signing algorithm and maximum token lifetime in seconds.
 */
public class KeyDetails {

	private String keyId;
	private String algorithm;
	private String rsaPrivateKey;
	private String rsaPublicKey;
	/**
	 * In seconds. The tests add it to the current epoch second to set a token's expiry, and they
	 * expect 900.
	 */
	private int maxTokenExpiryTime;

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getRsaPrivateKey() {
		return rsaPrivateKey;
	}

	public void setRsaPrivateKey(String rsaPrivateKey) {
		this.rsaPrivateKey = rsaPrivateKey;
	}

	public String getRsaPublicKey() {
		return rsaPublicKey;
	}

	public void setRsaPublicKey(String rsaPublicKey) {
		this.rsaPublicKey = rsaPublicKey;
	}

	public int getMaxTokenExpiryTime() {
		return maxTokenExpiryTime;
	}

	public void setMaxTokenExpiryTime(int maxTokenExpiryTime) {
		this.maxTokenExpiryTime = maxTokenExpiryTime;
	}
}
