/*
 * Encrypts a string with AES in CBC mode using a key read from the app's default shared
 * preferences. It returns Base64 text of a random 16-byte IV followed by the ciphertext. Any
 * failure is published to ExceptionManager and turns the result into an empty string.
 */
package general;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import exceptions.ExceptionManager;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Security {

	/**
	 * A successful call never returns empty, since even empty input pads to one cipher block. For
	 * a 5-byte input, PKCS7 pads to 16 bytes, so 16 IV bytes plus 16 ciphertext bytes give 32
	 * bytes, which encode to 44 Base64 characters.
	 */
	static public String ManageData(String data) {

		String encryptedData = "";

		try {
			String secretKey = getSecurePassPhrase();

			byte[] clearText = data.getBytes("UTF8");

			// A fresh random IV for each call, sent ahead of the ciphertext.
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			// The key is the pass phrase's bytes in the platform charset, so its byte length must
			// be 16, 24 or 32; any other length makes init throw and the method return empty.
			byte[] raw = secretKey.getBytes();
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

			IvParameterSpec ivParams = new IvParameterSpec(iv);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParams);
			byte[] cipherText = cipher.doFinal(clearText);
			// copyOf gives an array of the full combined length with the IV at the front, and the
			// ciphertext is then copied in from offset 16.
			byte[] ivAndCipherText = Arrays.copyOf(iv, iv.length + cipherText.length);
			System.arraycopy(cipherText, 0, ivAndCipherText, iv.length, cipherText.length);
			encryptedData = Base64.encodeToString(ivAndCipherText, Base64.DEFAULT);

		} catch (Exception e) {
			ExceptionManager.Publish(e, "Security", "ManageData");
		}
		return encryptedData;
	}

	static private String getSecureInitVector() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(Registry.GetInstance());
		pref.edit();
		return pref.getString("initVector", "null");
	}

	/**
	 * If no "passPhrase" preference is stored, the four-character text "null" comes back, which is
	 * not a valid AES key length.
	 */
	static private String getSecurePassPhrase() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(Registry.GetInstance());
		return pref.getString("passPhrase", "null");
	}

}
