/*
 * Computes a hex HMAC-SHA256 signature over a parameter map. Values are flattened into name/value
 * pairs, sorted, joined as name followed by value with no separators, and signed with the key. Any
 * failure gives null.
 */
package com.soldevex.core.util;

import com.soldevex.core.comparator.NameValuePairComparator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DigestUtils {
	
	/**
	 * Returns lowercase hex of HMAC-SHA256 over the UTF-8 bytes of key and value. Any exception,
	 * including a null key or value, gives null.
	 */
	private static String digest(String key,String value){
		String result = null;
		try{
			Mac sha256 = Mac.getInstance("HmacSHA256");
			byte[] key_byte = key.getBytes("UTF-8");   
			byte[] value_byte = value.getBytes("UTF-8"); 
			SecretKey secret = new SecretKeySpec(key_byte, "HMACSHA256");   
			sha256.init(secret);   
			byte[] doFinal = sha256.doFinal(value_byte);  
			byte[] hexB = new Hex().encode(doFinal);
			result = new String(hexB, "UTF-8");   
	    }catch (Exception ex){}
		return result;
	}
	
	/**
	 * @param key_digest 一般为digest ,map 中要去掉这一项
	 */
	public static String digest(String key,Map<String,?> params,String key_digest){
		String digest = null;
		try{
			// The copy lets the signature field be removed without changing the caller's map.
			Map<String, Object> data = new HashMap<String, Object>(params);
			data.remove(key_digest);
			StringBuilder vb = new StringBuilder();
			List<NameValuePair> qparams = new LinkedList<NameValuePair>();
			
			Iterator<String> iterator = data.keySet().iterator();
            while (iterator.hasNext()) {
                String k = iterator.next();
                // Keys come from the copy, so the removed field is skipped, but values are read
                // from the original params.
                Object v = params.get(k);
                if(v!=null){
                	// String arrays and lists add one pair per non-null element under the same
                	// name; for example {a:[x,y]} gives a=x and a=y. Any other value uses
                	// toString, and null values are dropped.
                	if(v instanceof String[]){
                		String[] vs = (String[])v;
                		for(String vv : vs){
                			if(vv!=null){
                				NameValuePair nv = new BasicNameValuePair(k, vv);
                				qparams.add(nv);
                			}
                		}
                	}else if(v instanceof List<?>){
                		@SuppressWarnings("unchecked")
						List<String> vs = (List<String>)v;
                		for(String vv : vs){
                			if(vv!=null){
                				NameValuePair nv = new BasicNameValuePair(k, vv);
                				qparams.add(nv);
                			}
                		}
                	}else{
                		NameValuePair nv = new BasicNameValuePair(k, v.toString());
                        qparams.add(nv);
                	}
                }
            }
            
            // Sorting with NameValuePairComparator keeps HashMap iteration order out of the signed
            // string.
            Collections.sort(qparams,new NameValuePairComparator());
            
            for(int i=0;i<qparams.size();i++){
            	NameValuePair nv = qparams.get(i);
            	String k = nv.getName();
            	String v = nv.getValue();
            	// For example, pairs a=1 and b=2 give the string "a1b2".
            	vb.append(k).append(v);
            }
            
            digest = DigestUtils.digest(key,vb.toString());
            
		}catch(Exception ex){
			ex.printStackTrace();
		}
        
        return digest;
	}
	
	/**
	 * Uses "digest" as the name of the field left out of signing.
	 */
	public static String digest(String key,Map<String,?> params){
		return DigestUtils.digest(key, params, "digest");
	}
	
}
