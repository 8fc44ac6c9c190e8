/*
 * Serializable holder for the values JwtEncryptor writes into a token and reads back out, with
 * times in epoch seconds.
 */
package com.syvitra.sdp.common.crypto;

import java.io.Serializable;

public class JwtPayload implements Serializable{

	
	private static final long serialVersionUID = 1L;
	/**
	 * Written as the "sub" claim, and left out on signing when blank.
	 */
	private String subject;
	//epoch seconds
	private Long issuedAtTime;
	//epoch seconds
	private Long expiryTime;
	/**
	 * Stored as the "isadm" claim; it stays false when a decoded token lacks that claim.
	 */
	private boolean isAdmin;
	/**
	 * Written as the "iss" claim, and left out on signing when blank.
	 */
	private String issuer;
	
	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Long getIssuedAtTime() {
		return issuedAtTime;
	}

	public void setIssuedAtTime(Long issuedAtTime) {
		this.issuedAtTime = issuedAtTime;
	}

	public Long getExpiryTime() {
		return expiryTime;
	}

	public void setExpiryTime(Long expiryTime) {
		this.expiryTime = expiryTime;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	@Override
	public String toString() {
		// JwtEncryptor puts this text into its signing error message, so it lists every field.
		return "JwtPayload [subject=" + subject + ", issuedAtTime=" + issuedAtTime + ", expiryTime=" + expiryTime
				+ ", isAdmin=" + isAdmin + ", issuer=" + issuer + "]";
	}

	
}
