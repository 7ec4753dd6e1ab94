package general;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import exceptions.ExceptionManager;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Security {

	static public String ManageData(String data) {

		String encryptedData = "";

		try {
			String secretKey = getSecurePassPhrase();
			String sslInitVector = getSecureInitVector();

			byte[] clearText = data.getBytes("UTF8");

			byte[] iv = sslInitVector.getBytes();
			byte[] raw = secretKey.getBytes();
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

			IvParameterSpec ivParams = new IvParameterSpec(iv);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParams);
			encryptedData = Base64.encodeToString(
					cipher.doFinal(clearText), Base64.DEFAULT);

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

	static private String getSecurePassPhrase() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(Registry.GetInstance());
		return pref.getString("passPhrase", "null");
	}

}
