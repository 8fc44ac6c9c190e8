/*
 * Signs and verifies RS512 JSON Web Tokens with RSA keys passed as base64 strings. encrypt parses
 * a PKCS#8 private key, copies a JwtPayload into standard claims plus an "isadm" flag, and signs.
 * decrypt parses an X.509 public key, verifies the signature and time claims with a 120-second
 * leeway, checks the type header, and copies the claims back into a new JwtPayload. Times stay in
 * epoch seconds in the payload and become milliseconds only when handed to the token builder.
 */
package com.syvitra.sdp.common.crypto;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JwtEncryptor {

	private static final int LEEWAY_DIFFERENCE = 120;//seconds

	private static final Logger logger = LogManager.getLogger(JwtEncryptor.class);

	public String encrypt(String cipherPrivateKey, JwtPayload payload)
			throws NoSuchAlgorithmException, InvalidKeySpecException {		
		//Build private-key object from the private-key string
		PrivateKey pk = null;
		try {
			 pk = getPrivateKeyFromIssuer(cipherPrivateKey);
		} catch (NoSuchAlgorithmException e) {
			logger.error("RSA algorithm not available", e);
			throw e;
		}
		
		// Signing needs only the private key, so the public half is passed as null.
		Algorithm algorithm = Algorithm.RSA512(null,(RSAPrivateKey)pk);

		JWTCreator.Builder builder = JWT.create();
		
		if (StringUtils.isNotBlank(payload.getSubject())) { 
			builder.withSubject(payload.getSubject());
		}
		
		// The admin flag is written on every token, even when false, while subject and issuer are
		// left out when blank.
		builder.withClaim("isadm", payload.isAdmin());
		
		if (StringUtils.isNotBlank(payload.getIssuer())) { 
			builder.withIssuer(payload.getIssuer());
		}
		
		//Milli-seconds used by JWT
		builder.withIssuedAt(new Date(payload.getIssuedAtTime() * 1000L));
		// Both times are unboxed from Long, so a null issued-at or expiry time throws
		// NullPointerException; 900 seconds becomes 900000 ms.
		builder.withExpiresAt(new Date(payload.getExpiryTime() * 1000L));
		
		String token="";
		try {
			token = builder.sign(algorithm);
		} catch (JWTVerificationException e) {
			throw new JWTVerificationException("JWT encryption failed for payload: " + payload, e);
		}
		
		return token;
	}

	public JwtPayload decrypt(String cipherPublicKey, String token) throws InvalidKeySpecException, NoSuchAlgorithmException {
		PublicKey pk = null;
		try {
			pk = getPublicKeyFromIssuer(cipherPublicKey);
		} catch (NoSuchAlgorithmException e) {
			logger.error("RSA algorithm not available", e);
			throw e;
		}
		
		// Algorithm object to be used to verify the signature of the token
		Algorithm algorithm = Algorithm.RSA512((RSAPublicKey) pk, null);
		
		// Verification needs only the public key; with the leeway, a token that expired 60 seconds
		// ago still passes.
		JWTVerifier verifier = JWT.require(algorithm).acceptLeeway(LEEWAY_DIFFERENCE) // 120 seconds of leeway difference
				.build();
		
		DecodedJWT jwtDecoded = null;

		try {
			jwtDecoded = verifier.verify(token);
		}
		//If the token is invalid, it will raise this Exception
		catch (JWTVerificationException e) {
			// Rethrown with the token text and the original message, keeping the cause.
			throw new JWTVerificationException(String.format("JWT authentication verification failed for token: %s, Exception : %s", token,e.getMessage()),e);
		}
		
		// A token with a valid signature is still rejected unless its type header is exactly
		// "JWT".
		if (jwtDecoded.getType() != null && jwtDecoded.getType().equals("JWT")) {

			JwtPayload payload = new JwtPayload();
			if (jwtDecoded != null && jwtDecoded.getClaims() != null) {
				Map<String, Claim> claims = jwtDecoded.getClaims();
				// Only claims present in the token are copied; missing ones leave the subject,
				// issuer and times null and isAdmin false.
				if (claims.get("isadm") != null) {
					payload.setAdmin(claims.get("isadm").asBoolean());
				}
				if (claims.get("sub") != null) {
					payload.setSubject(claims.get("sub").asString());
				}
				if (claims.get("iss") != null) {
					payload.setIssuer(claims.get("iss").asString());
				}
				if (claims.get("iat") != null) {
					// iat and exp come back as epoch seconds, the unit encrypt started from.
					payload.setIssuedAtTime(claims.get("iat").asLong());
				}
				if (claims.get("exp") != null) {
					payload.setExpiryTime(claims.get("exp").asLong());
				}
			}
			return payload;

		} else {
			logger.error("Invalid type in token",jwtDecoded.getType());
			throw new JWTVerificationException("Invalid type in token:"+jwtDecoded.getType());
		}
	}

	private static PrivateKey getPrivateKeyFromIssuer(String cipherPrivateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
		PrivateKey privateKey = null;
		// The text is base64 of a PKCS#8 private key; the MIME decoder skips line separators such
		// as those the MIME encoder inserts.
		byte[] pkcs8EncodedBytes = Base64.getMimeDecoder().decode(cipherPrivateKey);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(pkcs8EncodedBytes);
		try {			
			privateKey = factory.generatePrivate(privateKeySpec);
		} catch (InvalidKeySpecException e) {
			logger.error("Error generating private key", e);
			throw e;
		}
		return privateKey;
	}

	private static PublicKey getPublicKeyFromIssuer(String cipherPublicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
		PublicKey publicKey = null;
		// These bytes are parsed as an X.509 SubjectPublicKeyInfo, the form KeyGenerator encodes
		// public keys in.
		byte[] pkcs8EncodedBytes = Base64.getMimeDecoder().decode(cipherPublicKey);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(pkcs8EncodedBytes);
		try {
			publicKey = factory.generatePublic(publicKeySpec);
		} catch (InvalidKeySpecException e) {
			logger.error("Error generating public key", e);
			throw e;
		}
		return publicKey;
	}
}
