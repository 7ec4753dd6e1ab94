/*
 * Provides the app's hashing, decryption and key-lookup helpers. Encrypt turns a password into a
 * dashed MD5 hex string by way of md5Hex and formatpwd. The static Decrypt overloads run AES in
 * CBC mode over Base64 text. The key getters feed Decrypt the ciphertext, passphrase and IV, taken
 * from device settings or app string resources. Several methods catch their own exceptions,
 * publish them through ExceptionManager and return an empty string instead of throwing.
 */
package utilities;

import android.util.Base64;

import exceptions.ExceptionManager;

import general.Registry;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import settings.beSetting;
import settings.daSettings;

import tracking.solutions.framework.R;

public class Encryption {

    public Encryption() {

    }

    /**
     * Returns an empty string if hashing fails, so a failure shows up as an empty result rather
     * than an exception.
     */
    public String Encrypt(String password) {
        String result = "";
        try {
            //Applying MD5 to the password
            result = md5Hex(password);
            //Formatting the password
            result = formatpwd(result);
        } catch (Exception ex) {

        }
        return result;
    }

    private String md5Hex(String pwd) throws Exception {
        String result = "";
        MessageDigest m;
        byte[] digest;
        StringBuffer sb;

        m = MessageDigest.getInstance("MD5");
        // The password is hashed as UTF-16LE bytes, two per character, so the same text hashed as
        // UTF-8 would give a different digest.
        digest = m.digest(pwd.getBytes("UTF-16LE"));
        sb = new StringBuffer(digest.length);
        int i;
        for (i = 0; i < digest.length; ++i) {
            // Masking maps the signed byte to 0..255 and the padding keeps two digits per byte:
            // 0x0A gives j = 10 and "0a", and -1 gives "ff". An MD5 digest thus becomes 32
            // lowercase hex characters.
            int j = digest[i] & 0xFF;
            if (j < 16)
                sb.append("0" + Integer.toHexString(j));
            else
                sb.append(Integer.toHexString(j));
        }

        result = sb.toString();

        return result;
    }

    private String formatpwd(String input) {

        String resultpwd = "";
        int i;
        for (i = 0; i < input.length(); i++) {
            // A dash follows each odd index except in the last pair, grouping the digits in twos.
            // "abcdef" gives "ab-cd-ef", and a 32-character digest gives 16 pairs joined by 15
            // dashes, 47 characters in all.
            if (i < input.length() - 2 && i % 2 == 1) {
                resultpwd += input.charAt(i) + "-";
            } else {
                resultpwd += input.charAt(i);
            }
        }

        return resultpwd;
    }

    public static String Decrypt(String encrypt) throws Exception {
        String passphrase = "<PASSPHRASE>";
        String initialvector = "<INITIAL_VECTOR>";
        return Decrypt(passphrase, initialvector, encrypt);
    }

    public static String Decrypt(String passphrase, String initialvector, String encrypt) throws Exception {
        String result = "";
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(passphrase.getBytes(), "CBC");
            IvParameterSpec ivspec = new IvParameterSpec(initialvector.getBytes());

            // The input must be Base64 text. The key and IV are the raw bytes of the passphrase
            // and IV strings in the platform default charset, and the plaintext is decoded with
            // that same charset.
            byte[] encrypted = Base64.decode(encrypt, Base64.DEFAULT);

            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivspec);
            byte[] decrypted = cipher.doFinal(encrypted);


            result = new String(decrypted);

        } catch (Exception ex) {
            // A bad key, IV, padding or Base64 input is published and yields an empty string
            // rather than an exception.
            ExceptionManager.Publish(ex, "Encryption", "Decrypt");
        }
        return result;
    }

    public static String GetGoogleURLKey(String url) {
        String result = "";
        try {
            // The key is joined with "&", so the URL is expected to already hold a query string.
            // If the key lookup fails, the URL ends in "&key=" with nothing after it.
            result = url + "&key=" + GetGoogleCryptoKey();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, "Encryption", "GetGoogleURLKey");
        }
        return result;
    }

    public static String GetGoogleCryptoKey() {
        String result = "";
        try {
            String passphrase = "", encrypted = "", initialvector = "";

            beSetting cfg = new daSettings().GetDeviceSetting("GOOGLE_KEYS");
            // The GOOGLE_KEYS device setting takes precedence. Its Value is JSON holding the
            // InitialVector, Value1 holds the ciphertext and Value2 the passphrase; without that
            // setting all four values come from app string resources.
            if (cfg != null) {

                JSONObject jobject = new JSONObject(cfg.Value);
                initialvector = jobject.getString("InitialVector");
                jobject.getString("ClientID");

                encrypted = cfg.Value1;
                passphrase = cfg.Value2;
            } else {
                Registry.GetInstance().getString(R.string.google_client);
                encrypted = Registry.GetInstance().getString(R.string.google_crypto_key);
                passphrase = Registry.GetInstance().getString(R.string.google_passphrase);
                initialvector = Registry.GetInstance().getString(R.string.google_initial_vector);
            }

            result = Decrypt(passphrase, initialvector, encrypted);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, "Encryption", "GetGoogleCryptoKey");
        }

        return result;
    }

    // aws secret key
    public static String GetBKN_KS_aws_secret_key() {
        String result = "";
        try {
            beSetting cfg = new daSettings().GetDeviceSetting("BKN_KS");
            // Only the ciphertext comes from the JSON Value of the BKN_KS setting; the passphrase
            // and IV are the same resources used for the Google key.
            String passphrase = Registry.GetInstance().getString(R.string.google_passphrase);
            String initialvector = Registry.GetInstance().getString(R.string.google_initial_vector);


            JSONObject jobject = new JSONObject(cfg.Value);
            String encrypted = cfg != null ? jobject.getString("SecretID") : "";

            result = Decrypt(passphrase, initialvector, encrypted);


        } catch (Exception ex) {
            ExceptionManager.Publish(ex, "Encryption", "GetBKN_KS_aws_secret_key");
        }

        return result;
    }

    // aws secret key ID
    public static String GetBKN_KS_aws_secret_id() {
        String result = "";
        try {
            beSetting cfg = new daSettings().GetDeviceSetting("BKN_KS");
            String passphrase = Registry.GetInstance().getString(R.string.google_passphrase);
            String initialvector = Registry.GetInstance().getString(R.string.google_initial_vector);

            JSONObject jobject = new JSONObject(cfg.Value);
            String encrypted = cfg != null ? jobject.getString("SecretKey") : "";


            result = Decrypt(passphrase, initialvector, encrypted);


        } catch (Exception ex) {
            ExceptionManager.Publish(ex, "Encryption", "GetBKN_KS_aws_aws_secret_id");
        }

        return result;
    }

    /**
     * Signs value with HMAC-SHA1 using the key's default-charset bytes and returns the 20-byte MAC
     * as 40 lowercase hex characters, or an empty string after publishing an error.
     */
    private static String hmacSha1(String value, String key)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException {
        String result = "";
        try {

            // Get an hmac_sha1 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");

            // Get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(value.getBytes());

            result = Encryption.bytesToHex(rawHmac);


        } catch (Exception ex) {
            ExceptionManager.Publish(ex, "Encryption", "hmacSha1");
        }

        return result;
    }

    final private static char[] hexArray = "0123456789abcdef".toCharArray();

    private static String bytesToHex(byte[] bytes) {
        String result = "";
        try {
            char[] hexChars = new char[bytes.length * 2];
            for (int j = 0; j < bytes.length; j++) {
                int v = bytes[j] & 0xFF;
                // Each byte yields two characters, high nibble first: 0xAB gives v = 171, then 171
                // >>> 4 = 10 gives 'a' and 171 & 0x0F = 11 gives 'b'.
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            result = new String(hexChars);

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, "Encryption", "bytesToHex");
        }

        return result;
    }

}
