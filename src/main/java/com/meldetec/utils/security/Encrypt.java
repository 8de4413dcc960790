package com.meldetec.utils.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the fields exchanged with the web service. AES is deterministic (the same text always
 * gives the same result), so an encrypted id can be found again by encrypting it once more. The
 * web service shares the key. Plain Java only, so the server side can use this same class.
 */
public final class Encrypt {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	/** 128-bit key shared with the web service */
	private static final byte[] KEY = "m3Ld3T3c-k3y-128".getBytes(StandardCharsets.UTF_8);

	private Encrypt() {
	}

	/**
	 * Encrypts a text with AES.
	 *
	 * @param text the plain text
	 * @return the encrypted text in Base64, or null for null
	 */
	public static String ecryptAES(String text) {
		if (text == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Decrypts a text encrypted by ecryptAES.
	 *
	 * @param text the encrypted text in Base64
	 * @return the plain text, or null for null or for a text that can't be decrypted
	 */
	public static String decryptAES(String text) {
		if (text == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * MD5 digest of a text.
	 *
	 * @param text the plain text
	 * @return the digest as 32 lower case hex digits, or null for null
	 */
	public static String ecryptMD5(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
