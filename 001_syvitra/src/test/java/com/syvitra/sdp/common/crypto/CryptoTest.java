/*
 * Round-trips data through the crypto helpers: RS512 JWTs signed with a generated key pair, RSA
 * encryption in Base64 and hex form with a key pair from a JCEKS key store, and strict hex
 * decoding. Key stores are built in memory, so no files are needed.
 */
package com.syvitra.sdp.common.crypto;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.testng.annotations.Test;

import com.auth0.jwt.exceptions.JWTVerificationException;
import com.syvitra.sdp.common.test.ITestGroups;

@Test(groups = ITestGroups.UNIT_TESTS)
public class CryptoTest {

	private static JwtPayload payload(long expiryTime) {
		JwtPayload payload = new JwtPayload();
		payload.setSubject("user1");
		payload.setIssuer("syvitra");
		payload.setAdmin(true);
		// Times are in epoch seconds. Issuing a thousand seconds back keeps the issue time in the
		// past.
		payload.setIssuedAtTime(System.currentTimeMillis() / 1000 - 1000);
		payload.setExpiryTime(expiryTime);
		return payload;
	}

	public void generatedKeysSignAndVerifyJwt() throws Exception {
		KeyDetails key = new KeyGenerator().generatePublicPrivateKey();
		assertEquals(key.getAlgorithm(), "RS512");
		JwtEncryptor encryptor = new JwtEncryptor();
		long now = System.currentTimeMillis() / 1000;

		String token = encryptor.encrypt(key.getRsaPrivateKey(), payload(now + key.getMaxTokenExpiryTime()));
		JwtPayload read = encryptor.decrypt(key.getRsaPublicKey(), token);
		assertEquals(read.getSubject(), "user1");
		assertEquals(read.getIssuer(), "syvitra");
		assertEquals(read.isAdmin(), true);
		// With the generated lifetime of 900 seconds, the expiry read back is the one written.
		assertEquals(read.getExpiryTime().longValue(), now + 900);

		// past expiry and past the 120 s leeway
		String expired = encryptor.encrypt(key.getRsaPrivateKey(), payload(now - 500));
		assertThrows(JWTVerificationException.class, () -> encryptor.decrypt(key.getRsaPublicKey(), expired));
		// signed by another key
		KeyDetails other = new KeyGenerator().generatePublicPrivateKey();
		// Verifying against another pair's public key must fail, since the first private key made
		// the signature.
		assertThrows(JWTVerificationException.class, () -> encryptor.decrypt(other.getRsaPublicKey(), token));
	}

	/**
	 * Builds a key store in memory holding a fresh 2048-bit RSA private key with a self-signed
	 * certificate valid for one day (86400000 ms). The entry sits under KeyLoader's master key
	 * alias, with one password for both the store and the entry.
	 */
	private static byte[] keyStore(char[] password) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=master");
		Date from = new Date();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, from, new Date(from.getTime() + 86400000L), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore store = KeyStore.getInstance("JCEKS");
		store.load(null, password);
		store.setKeyEntry(KeyLoader.MASTER_KEY_ALIAS_KEYSTORE, pair.getPrivate(), password, new Certificate[] { cert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.store(out, password);
		return out.toByteArray();
	}

	public void jceEncryptionRoundTripsLongDataInBase64AndHex() throws Exception {
		byte[] store = keyStore("secret".toCharArray());
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 25; i++) {
			text.append("0123456789");
		}
		byte[] clear = text.toString().getBytes(StandardCharsets.UTF_8);

		JceEncryptionUtil util = new JceEncryptionUtil();
		util.init(new ByteArrayInputStream(store), "secret");
		String base64 = util.encrypt(clear);
		assertEquals(base64.length(), 1024); // three 256-byte blocks of a 2048-bit key
		assertEquals(util.decrypt(base64), clear);

		util.setBase64(false);
		String hex = util.encrypt(clear);
		// Each of the 768 cipher bytes takes two hex digits, giving 1536 characters, where the
		// same bytes take 1024 Base64 characters.
		assertEquals(hex.length(), 1536);
		assertEquals(util.decrypt(hex), clear);
		// Hex mode still encrypts, so the output is not the plain hex of the clear text.
		assertNotEquals(hex, HexEncode.encode(clear));
		// text in the wrong encoding for the mode
		assertThrows(EncodingException.class, () -> util.decrypt(base64));
	}

	public void hexEncodeRejectsInvalidHex() throws Exception {
		// Upper and lower case digits both decode, and ff becomes the signed byte -1.
		assertEquals(HexEncode.decode("1fFF"), new byte[] { 0x1f, -1 });
		// Odd length, non-hex digits and null are each rejected.
		assertThrows(InvalidHexEncodingException.class, () -> HexEncode.decode("abc"));
		assertThrows(InvalidHexEncodingException.class, () -> HexEncode.decode("zz"));
		assertThrows(InvalidHexEncodingException.class, () -> HexEncode.decode(null));
	}
}
