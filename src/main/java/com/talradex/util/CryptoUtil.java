package com.talradex.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * CryptoUtil.java
 * <pre>
 * Reversible encryption of the credentials kept in SQLite.
 * AES/CBC/PKCS5Padding; the AES key is the first 16 bytes of SHA-256(key), a random IV leads the
 * cipher text, and the whole is Base64 text. An empty string stays empty.
 * </pre>
 */
public class CryptoUtil {
	private static final String TRANSFORM = "AES/CBC/PKCS5Padding";

	public static String encrypt(String key, String text) throws Exception {
		// Null and empty both give "", and decrypt maps "" back to "", so no cipher runs for an
		// empty value.
		if (text == null || text.equals("")) {
			return "";
		}
		byte[] iv = new byte[16];
		// A fresh random IV on every call makes the same text encrypt to different strings.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORM);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		// The IV takes the first 16 bytes; decrypt reads it back from there, so the two layouts
		// must change together.
		byte[] out = Arrays.copyOf(iv, iv.length + body.length);
		System.arraycopy(body, 0, out, iv.length, body.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String key, String text) throws Exception {
		if (text == null || text.equals("")) {
			return "";
		}
		byte[] in = Base64.decode(text, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(TRANSFORM);
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(in, 0, 16));
		// A decoded input shorter than 16 bytes already fails in the IvParameterSpec above.
		return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
	}

	private static SecretKeySpec secretKey(String key) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		// Only 16 of the 32 digest bytes are used, so this is AES-128.
		return new SecretKeySpec(hash, 0, 16, "AES");
	}
}
