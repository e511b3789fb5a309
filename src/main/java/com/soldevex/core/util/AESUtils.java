/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding. The bytes of the 16-character key
 * string act as both the AES key and the initialization vector. The String overloads wrap the byte
 * overloads, carrying ciphertext as Base64 text.
 */
package com.soldevex.core.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {

    public static byte[] decrypt(String key,byte[] encrypted) throws Exception {
    	if(key==null){
    		throw new Exception("key is null !");
    	}else{
    		// The length is checked in chars, but getBytes uses the default charset. A 16-char key
    		// with non-ASCII chars can give more than 16 bytes, and cipher init then throws.
    		if(key.length()!=16)
    			throw new Exception("key length must be = 16 !");
    	}
    	byte[] bs = key.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(bs, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(bs);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
        byte[] original = cipher.doFinal(encrypted);
        return original;
    }
    
    public static String decrypt(String key,String encrypted) throws Exception {
    	// The text is decoded with Base64.DEFAULT, which reads the String encrypt output. The
    	// plaintext bytes become a String in the default charset.
    	byte[] original = AESUtils.decrypt(key,Base64.decode(encrypted, Base64.DEFAULT));
    	if(original!=null)
    		return new String(original);
    	else
    		return null;
    }

    public static byte[] encrypt(String key,byte[] clear) throws Exception {
    	if(key==null){
    		throw new Exception("key is null !");
    	}else{
    		if(key.length()!=16)
    			throw new Exception("key length must be = 16 !");
    	}
    	byte[] bs = key.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(bs, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(bs);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }
    
    public static String encrypt(String key,String clear) throws Exception {
    	byte[] encrypted = AESUtils.encrypt(key,clear.getBytes());
    	if(encrypted!=null)
    		return Base64.encodeToString(encrypted, Base64.DEFAULT);
    	else
    		return null;
    }
}
