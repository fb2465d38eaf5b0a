/*
 * Encrypts and decrypts bytes or strings with AES-CBC under a key string hashed to 128 bits.
 * encrypt puts a fresh IV in front of the cipher text and Base64-encodes the pair, and decrypt
 * splits them apart again. The string forms only convert encodings around the byte forms. Any
 * exception, including a wrong key or bad padding, becomes null.
 */
package com.brivarel.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The symmetric cipher of the shop protocol and the packed {@code .dat} files. The text form is
 * Base64 of a random 16-byte IV followed by AES-128/CBC/PKCS5 cipher text, the AES key being the
 * first 16 bytes of SHA-256 over the UTF-8 key string. Every method returns null on failure.
 */
public final class CryptUtil {

	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final SecureRandom RANDOM = new SecureRandom();

	private CryptUtil() {
	}

	/**
	 * @return the Base64 text, as ASCII bytes
	 */
	public static byte[] encrypt(byte[] data, String key) {
		try {
			// A new random IV on every call, so the same data and key give different text each
			// time.
			byte[] iv = new byte[16];
			RANDOM.nextBytes(iv);
			Cipher c = Cipher.getInstance(CIPHER);
			c.init(Cipher.ENCRYPT_MODE, secret(key), new IvParameterSpec(iv));
			byte[] enc = c.doFinal(data);
			// The IV sits in the first 16 bytes, where decrypt reads it back.
			byte[] all = new byte[16 + enc.length];
			System.arraycopy(iv, 0, all, 0, 16);
			System.arraycopy(enc, 0, all, 16, enc.length);
			return Base64.getEncoder().encode(all);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reverses {@link #encrypt(byte[], String)}. Line breaks and other non-Base64 characters in
	 * the text are skipped.
	 */
	public static byte[] decrypt(byte[] text, String key) {
		try {
			// The MIME decoder skips line breaks, so wrapped text still decodes.
			byte[] all = Base64.getMimeDecoder().decode(text);
			Cipher c = Cipher.getInstance(CIPHER);
			// Input shorter than 16 decoded bytes throws here, and the caller gets null.
			c.init(Cipher.DECRYPT_MODE, secret(key), new IvParameterSpec(all, 0, 16));
			return c.doFinal(all, 16, all.length - 16);
		} catch (Exception e) {
			return null;
		}
	}

	public static String encryptString(String data, String key) {
		try {
			// If encrypt returns null, building the String throws, and that is also turned into
			// null.
			return new String(encrypt(data.getBytes("UTF-8"), key), "US-ASCII");
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] decryptString(String text, String key) {
		try {
			return decrypt(text.getBytes("US-ASCII"), key);
		} catch (Exception e) {
			return null;
		}
	}

	private static SecretKeySpec secret(String key) throws Exception {
		// SHA-256 gives 32 bytes; only the first 16 are kept, so the key is always AES-128
		// whatever the key string's length.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}
}
