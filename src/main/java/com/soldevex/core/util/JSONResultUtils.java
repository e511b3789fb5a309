/*
 * Parses a JSON response into a JSONResult, copying result, resultCode, message and data when they
 * are present. When resultCode is absent, it builds one from type and the result flag.
 */
package com.soldevex.core.util;

import android.annotation.SuppressLint;

import com.soldevex.core.entity.JSONResult;

import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class JSONResultUtils {
	
	public static JSONResult handler(String type,String str)throws Exception{
		JSONResult data = new JSONResult();
		JSONObject obj = new JSONObject(str);
		if(obj.has("result")){
			data.result = obj.getBoolean("result");
		}
		if(obj.has("resultCode")){
			data.resultCode = obj.getString("resultCode");
		}
		if(obj.has("message")){
			data.msg = obj.getString("message");
		}
		if(obj.has("data")){
			data.data = obj.get("data");
			// A JSON null in data becomes a Java null.
			if(data.data!=null&&data.data.equals(JSONObject.NULL)){
				data.data = null;
			}
		}
		if(data.result){
			if(data.resultCode==null){
				// For example, type "Login" gives "core.login.success" when result is true and
				// "core.login.error" otherwise.
				data.resultCode = "core."+type.toLowerCase()+".success";
			}
		}else{
			if(data.resultCode==null){
				data.resultCode = "core."+type.toLowerCase()+".error";
			}
		}
		
		return data;
	}

}
