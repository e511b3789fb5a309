/*
 * Sets up a storage directory with a cache subfolder, restores a saved user record from the
 * preferences store each subclass supplies, and copies its username and salt into static fields on
 * HttpUtils. It also offers helpers for preference writes that are checked by reading them back,
 * RSA public-key encryption to Base64, URL encoding and reading JSON strings. The constructor
 * calls the overridable getSharedPreferences before any subclass constructor body has run, so that
 * override must not rely on subclass fields.
 */
package com.soldevex.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.soldevex.core.util.FileUtils;
import com.soldevex.core.util.HttpUtils;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.json.JSONObject;

public abstract class AbstractDataService {
	protected Context context;
	protected JSONObject user;
	protected String dataPath = "/";
	protected RSAPublicKey publicKey;
	/**
	 * Throws if a stored user record lacks "username" or "salt", because JSONObject.getString
	 * throws on a missing key.
	 */
	public AbstractDataService(Context context, String dataPath) throws Exception {
		this.context = context;
		this.dataPath = FileUtils.createStorageDirectory(dataPath);
		FileUtils.mkdir(this.dataPath + "/cache/");
		SharedPreferences sp = this.getSharedPreferences(context);
		this.user = this.load(sp, "user");
		if (user != null) {
			HttpUtils.principal = user.getString("username");
			HttpUtils.digestKey = user.getString("salt");
		}
	}
	public String getPath(String path) {
		return this.dataPath + path;
	}
	
	public String load(SharedPreferences sp, String key, String defaultValue) {
		return sp.getString(key, defaultValue);
	}
	/**
	 * Returns null when the key is absent, when it holds an empty string, or when its text does
	 * not parse as a JSON object, since parse errors are swallowed.
	 */
	public JSONObject load(SharedPreferences sp, String key) {
		JSONObject v = null;
		String value = sp.getString(key, null);
		if (value != null && value.length() > 0) {
			try {
				v = new JSONObject(value);
			} catch (Exception ex) { }
		}
		return v;
	}

	/**
	 * Commits synchronously, then reads the key back and throws unless the stored value equals the
	 * one written; a null value passes only when the read-back is also null.
	 */
	public void save(SharedPreferences sp, String key, String value) throws Exception {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
		String v = sp.getString(key, null);
		boolean ok = false;
		if ((v == null && value == null) || (v != null && value != null && v.equals(value))) {
			ok = true;
		}
		if (!ok) {
			throw new Exception("save " + key + " error!");
		}
	}

	public void save(SharedPreferences sp, String key, JSONObject value) throws Exception {
		SharedPreferences.Editor editor = sp.edit();
		// A null object is written as a null string, so the same read-back check as in the string
		// overload applies.
		String vs = (value == null) ? null : value.toString();
		editor.putString(key, vs);
		editor.commit();
		String v = sp.getString(key, null);
		boolean ok = false;
		if ((v == null && vs == null) || (v != null && vs != null && v.equals(vs))) {
			ok = true;
		}
		if (!ok) {
			throw new Exception("save " + key + " error!");
		}
	}

	private byte[] encrypt(byte[] data)  throws Exception {
		Cipher localCipher = Cipher.getInstance("RSA/None/PKCS1Padding"); //加密填充方式
		localCipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return localCipher.doFinal(data);
	}
	/**
	 * Converts the text to bytes with the platform default charset before RSA; publicKey must
	 * already be assigned.
	 */
	protected String encrypt(String data) throws Exception {
		byte[] encryptText = this.encrypt(data.getBytes());
		return (encryptText != null) ? Base64.encodeToString(encryptText, Base64.DEFAULT) : null;
	}
	protected PublicKey getPublicKey(String modulus, String publicExponent)
			throws Exception {
		// Both arguments are Base64 text, and BigInteger reads the decoded bytes as a big-endian
		// two's-complement number.
		BigInteger bigIntModulus = new BigInteger(
				Base64.decode(modulus, Base64.DEFAULT));
		BigInteger bigIntPublicExponent = new BigInteger(
				Base64.decode(publicExponent, Base64.DEFAULT));
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(bigIntModulus,
				bigIntPublicExponent);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return keyFactory.generatePublic(keySpec);
	}

	public abstract SharedPreferences getSharedPreferences(Context context);
	public abstract String getPassword(Context context);
	public abstract String getUsername(Context context);
	public abstract void sync(Context context);


	/**
	 * Null input becomes the empty string, and an encoding failure also yields the empty string,
	 * so the result is never null.
	 */
	public String encodeUri(String text) {
		String value = "";
		if (text == null) {
			text = "";
		}
		try {
			value = URLEncoder.encode(text, "UTF-8");
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Returns null for a null object or key and for the literal text "null"; a missing key throws
	 * from JSONObject.getString.
	 */
	public String getString(JSONObject obj, String key) throws Exception {
		String value = null;
		if (obj != null && key != null) {
			value = obj.getString(key);
			if (value != null && (value.equals(JSONObject.NULL) || value.equals("null"))) {
				value = null;
			}
		}
		return value;
	}
}
