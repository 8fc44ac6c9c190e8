package com.syvitra.sdp.common.crypto;

import com.ibm.crypto.provider.IBMJCE;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * RSA encrypt and decrypt with keys from a JCEKS keystore, output as Base64 or hex, chunking data
 * that exceeds a single RSA block.
 */
public class JceEncryptionUtil
{
	 // private variables
    private static Logger logger = LogManager.getLogger(JceEncryptionUtil.class);
    public static final Provider provider = new IBMJCE();
    public static final String ALGORITHM = "RSA";
    /**
     * Cleartext is split into chunks of at most 100 bytes, each encrypted into one block of the
     * key's modulus size.
     */
    private static final int RSA_INPUTSIZE = 100;
    private X509Certificate cert = null;
    private Key key = null;
    private boolean isBase64 = true; // if false, then use hex
    
    private KeyLoader keyLoader = new KeyLoader();

    public JceEncryptionUtil() {}
    
    /**
     * Opening failures become IllegalStateException; the stream is then closed by
     * KeyLoader.loadKeyStore.
     */
    public JceEncryptionUtil(String keyStoreFile, String keyStorePassword) {
    	InputStream fis = null;
    	try {
    		fis = new FileInputStream(keyStoreFile);
    	}catch(Exception e) {
    		logger.error("An error occurred while opening key-store file - "+keyStoreFile,e);
    		throw new IllegalStateException("An error occurred while opening key-store file - "+keyStoreFile,e);
    	}
    	init(fis, keyStorePassword);
    }
    
    /**
     * Loads the private key for decrypt and the certificate for encrypt from the same alias, so
     * both halves of the pair match.
     */
    public void init(InputStream keyStoreStream,String keyStorePassword){
    	keyLoader.loadKeyStore(keyStoreStream, keyStorePassword.toCharArray());    	
    	setKey(keyLoader.getMasterKey()); // retrive private key to decrypt data
    	setCert(keyLoader.getMasterCertificate()); // retrive certificate to encrypt data
    }

    public void setCert(X509Certificate cert) {
        this.cert = cert;
    }

    public void setKey(Key key) {
        this.key = key;
    }

    public void setBase64(boolean isBase64) {
        this.isBase64 = isBase64;
    }
    
    /**
     * Encrypts with the certificate's public key and encodes the result per the isBase64 setting.
     */
    public String encrypt(byte[] cleartext)
        throws org.bouncycastle.openssl.EncryptionException
    {
        byte[] ciphertext = null;
        try {
            ciphertext = encrypt(CryptoUtil.transformKey(this.cert,
                JceEncryptionUtil.ALGORITHM, JceEncryptionUtil.provider), cleartext);
        } catch (Exception e) {
            throw new org.bouncycastle.openssl.EncryptionException(e.getMessage(),e);
        }

        String output = null;
        if (isBase64) {
            output = new String(Base64Encode.encode(ciphertext));
        } else {
            output = HexEncode.encode(ciphertext);
        }
        return output;
    }

    /**
     * The decoding mode must match the one used when encrypting, or decoding or decryption fails.
     */
    public byte[] decrypt(String ciphertext)
        throws org.bouncycastle.openssl.EncryptionException
    {
        byte[] input;
        if (isBase64) {
            try {
                input = Base64Encode.decode(ciphertext.toCharArray());
            } catch (EncodingException e) {
                throw new EncodingException(e.getMessage(),e);
            }
        } else {
            try {
                input = HexEncode.decode(ciphertext);
            } catch (InvalidHexEncodingException e) {
                throw new EncodingException(e.getMessage(),e);
            }
        }

        byte[] output = null;
        try {
            output = decrypt(key, input);
        } catch (org.bouncycastle.openssl.EncryptionException e) {
            throw new org.bouncycastle.openssl.EncryptionException(e.getMessage(),e);
        }

        return output;
    }

    /**
     * Encrypt the given data; check whether the cleartext needs to be encrypted in one
     * piece or multiple pieces.
     * 
     */
    public byte[] encrypt(Key key, byte[] cleartext)
        throws org.bouncycastle.openssl.EncryptionException
    {
        // Input up to 100 bytes fits one RSA block; anything longer goes through encryptMultiple.
        if (cleartext.length > RSA_INPUTSIZE) {
            return encryptMultiple(key, cleartext);
        } else {
            try {
                Cipher cipher = Cipher.getInstance(ALGORITHM);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                return cipher.doFinal(cleartext);
            } catch (BadPaddingException e) {
                throw new org.bouncycastle.openssl.EncryptionException(printExceptionInfo(e, String.valueOf(cleartext.length)),e);
            } catch (Exception e) {
                throw new org.bouncycastle.openssl.EncryptionException(printExceptionInfo(e, key.toString()),e);
            }
        }
    }

    /**
     * Decrypt a given data, checking whether the ciphertext must be decrypted in one piece or
     * multiple pieces.
     * 
     */
    public byte[] decrypt(Key key, byte[] ciphertext)
        throws org.bouncycastle.openssl.EncryptionException
    {
        // Any ciphertext longer than 100 bytes, including a single block, is handled by
        // decryptMultiple.
        if (ciphertext.length > RSA_INPUTSIZE) {
            return decryptMultiple(key, ciphertext);
        }

        // Decryption requires a private key; a public key or certificate key is rejected here.
        if (!(key instanceof PrivateKey)) {
            throw new org.bouncycastle.openssl.EncryptionException(key.toString());
        }

        PrivateKey privateKey = (PrivateKey) key;
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            return cipher.doFinal(ciphertext);
        } catch (BadPaddingException e) {
            throw new org.bouncycastle.openssl.EncryptionException(printExceptionInfo(e, ciphertext.toString()),e);
        } catch (Exception e) {
            throw new org.bouncycastle.openssl.EncryptionException(printExceptionInfo(e, key.toString()),e);
        }
    }

    /**
     * Encrypt multiple pieces of data and assign a continuous block to each encrypted output.
     * 
     */
    private static byte[] encryptMultiple(Key key, byte[] cleartext)
        throws org.bouncycastle.openssl.EncryptionException
    {
        int inputlen = cleartext.length;
        // Ceiling division: 250 bytes gives 3 chunks of 100, 100 and 50, and three output blocks.
        int iterations = (inputlen % RSA_INPUTSIZE == 0) ? (inputlen / RSA_INPUTSIZE) : (inputlen / RSA_INPUTSIZE + 1);
        int outputSize = outputSize(key);
        byte[] output = new byte[iterations * outputSize];
        // Every chunk writes a full block into temp, which is reused across iterations.
        byte[] temp = new byte[outputSize];

        try {
            for (int i = 0; i < iterations; i++) {
                int start = i * RSA_INPUTSIZE;
                int len = (inputlen - start > RSA_INPUTSIZE) ? RSA_INPUTSIZE : (inputlen - start);

                // A fresh Cipher per chunk, since each chunk is a separate RSA operation.
                Cipher c = Cipher.getInstance(ALGORITHM);
                c.init(Cipher.ENCRYPT_MODE, key);
                c.doFinal(cleartext, start, len, temp);

                System.arraycopy(temp, 0, output, i * outputSize, outputSize);

            }
        } catch (BadPaddingException e) {
            throw new org.bouncycastle.openssl.EncryptionException(printExceptionInfo(e, String.valueOf(cleartext.length)),e);
        } catch (Exception e) {
            throw new org.bouncycastle.openssl.EncryptionException(printExceptionInfo(e, key.toString()),e);
        }
        return output;
    }

    /**
     * Decrypt multiple pieces of data, each assigned to a continuous block and append the
     * decrypted pieces into a single output byte array.
     */
    private static byte[] decryptMultiple(Key key, byte[] ciphertext)
        throws org.bouncycastle.openssl.EncryptionException
    {
        // Cleartext is always shorter than the ciphertext, so this buffer is large enough; it is
        // trimmed at the end.
        byte[] output = new byte[ciphertext.length];
        int outputoffset = 0;
        int inputlen = ciphertext.length;
        // Ciphertext is read in blocks of the key's size, matching the layout written by encryptMultiple.
        int outputSize = outputSize(key);
        int iterations = (inputlen % outputSize == 0) ? (inputlen / outputSize) : (inputlen / outputSize + 1);

        if (!(key instanceof PrivateKey)) {
            throw new org.bouncycastle.openssl.EncryptionException(key.toString());
        }

        PrivateKey privateKey = (PrivateKey) key;
        try {
            for (int i = 0; i < iterations; i++) {
                int start = i * outputSize;
                int len = (inputlen - start > outputSize) ? outputSize : (inputlen - start);

                Cipher c = Cipher.getInstance(ALGORITHM);
                c.init(Cipher.DECRYPT_MODE, privateKey);
                byte[] temp = c.doFinal(ciphertext, start, len);

                // Each block decrypts to a variable length, up to 100 bytes, so pieces are
                // appended at a running offset.
                System.arraycopy(temp, 0, output, outputoffset, temp.length);
                outputoffset += temp.length;
            }
        } catch (BadPaddingException e) {
            throw new org.bouncycastle.openssl.EncryptionException(printExceptionInfo(e, key.toString()),e);
        } catch (Exception e) {
            throw new org.bouncycastle.openssl.EncryptionException(printExceptionInfo(e, key.toString()),e);
        }
        // Copy only the bytes actually produced: three blocks of 100, 100 and 50 bytes yield 250.
        byte[] result = new byte[outputoffset];
        System.arraycopy(output, 0, result, 0, outputoffset);
        return result;
    }

    /**
     * The ciphertext block size of an RSA key: 128 bytes for a 1024-bit key, 256 for 2048 bits.
     */
    private static int outputSize(Key key) {
        return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
    }

    private static String printExceptionInfo(Exception e, String text) {
        return text + "; JCE Exception: " + e.getMessage();
    }
}
